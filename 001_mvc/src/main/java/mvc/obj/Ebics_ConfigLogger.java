/*
 * Wraps a Log4j logger so each message gets a four-digit hex number and the identifiers set at
 * that moment as a prefix. The prefix is chosen at every call: partner and user together take
 * precedence over the host. The format strings are public fields that callers may replace. info,
 * warn, error, fatal and log(Level, Exception) all end in log(Level, String).
 */
package mvc.obj;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Ebics_ConfigLogger
{
	private String _HostID = null;
	private String _PartnerID = null;
	private String _UserID = null;
	private int _num = 0;
	private Logger _logger;
	
	public String[] strVars = new String[]{"HostID", "PartnerID","UserID"};
	
	/**
	 * "%04X" prints _num as uppercase hex padded to four digits, so 26 gives "[001A]".
	 */
	public String strFormat = "[%04X] %s / %s : %s";
	public String strFormat2 = "[%04X] %s : %s";
	public String strFormat3 = "[%04X] %s : %s";
	
	public Ebics_ConfigLogger(){
    	// Uses a logger named after this class and sets no identifiers.
    	_logger = LogManager.getLogger(Ebics_ConfigLogger.class);
	}
	
	public Ebics_ConfigLogger(String hostID, Logger logger){
    	_HostID = hostID;
    	_logger = logger;
    }
    
	public Ebics_ConfigLogger(String hostID, Logger logger,int num){
    	_HostID = hostID;
    	_logger = logger;
    	_num = num;
    }
    
    public void info(String msg){
        this.log(Level.INFO,msg);
    }

    /**
     * Objects other than strings are logged through their toString text.
     */
    public void error(Object msg){
    	if(msg instanceof String) {
            this.log(Level.ERROR, (String)msg);
    	} else {
            this.log(Level.ERROR, msg.toString());
    	}
    }
    
    public void warn(String msg){
        this.log(Level.WARN,msg);
    }

    public void fatal(String msg){
        this.log(Level.FATAL,msg);
    }

    /**
     * Only the exception's message is logged, not its stack trace.
     */
    public void log(Level level, Exception e)
    {
        this.log(level, e.getMessage());
    }
    
    
    public void log(Level level, String msg)
    {
    	String str;
    	
		// Partner and user must both be non-null for this form; with only one of them set, the
		// host form is used instead. For example, num 5, host "H" and partner null give "[0005] H
		// : msg".
		if(_PartnerID!=null && _UserID!=null) {
	        str = String.format(strFormat, _num, _PartnerID, _UserID, msg);
		} else {
			if(_HostID != null) {
				str = String.format(strFormat2, _num, _HostID, msg);
			} else {
				str = String.format(strFormat3, _num, msg);
			}
		}
    	_logger.log(level, str);
    }

    
	public Logger getLogger() {
		return _logger;
	}

	public void setLogger(Logger logger) {
		this._logger = logger;
	}
	
	public void setNum(int num) {
		this._num = num;
	}
	
	public int getNum() {
		return this._num;
	}

	public void setHostID(String hostID){
		this._HostID = hostID;
	}
	
	public String getHostID(){
		return this._HostID;
	}
	
	
	public void setPartnerID(String partnerID){
		this._PartnerID = partnerID;
	}
	
	public String getPartnerID(){
		return this._PartnerID;
	}
	
	public void setUserID(String userID){
		this._UserID = userID;
	}
	
	public String getUserID(){
		return this._UserID;
	}
}
