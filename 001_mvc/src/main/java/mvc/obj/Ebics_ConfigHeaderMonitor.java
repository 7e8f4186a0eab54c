/*
 * Loads one bank code's list of header names from the bank parameter table and answers whether a
 * given header name is in it. readParams runs the named-parameter query with the bank code taken
 * from the configuration and uses only the first row's value to fill the list. isHeaderToMonitor
 * and getHeaders read that list afterwards, so until a read finds a non-empty value they answer
 * false and null. The connection, configuration and logger fields used here are inherited.
 */
package mvc.obj;

import dallavio.utils.ConfigDAO;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import mvc.utils.NamedParameterStatement;

import org.apache.logging.log4j.Level;

public class Ebics_ConfigHeaderMonitor extends ConfigDAO {
	
    private ArrayList<String> _Headerlist;

    private static final String REQUEST = "SELECT * " +
            "FROM ced_bnk_params " +
            "WHERE CBN_CODE = :p_CBN_CODE " +
            "AND CBP_KEY = '[EBICS_SRV]HEADER_MONITOR'";


    public Ebics_ConfigHeaderMonitor(Ebics_Config pConfig) {
        super(pConfig);

        if(pConfig != null)
            _logger = pConfig.getLogger();
    }

    @Override
    protected int readParams(){
        if(_config == null)
            return -1;

        try {
            NamedParameterStatement selHeadReq = new NamedParameterStatement(_connection, REQUEST);

            selHeadReq.setString("p_CBN_CODE",_config.getCbnCode());
            ResultSet viRes = selHeadReq.executeQuery();

            String value;

            // Carriage returns become commas, so "A\rB,C" splits into A, B and C. Empty pieces,
            // such as the one between ",,", are dropped, but a piece made only of spaces is
            // trimmed and kept as an empty string.
            if(viRes.first() && !(value = viRes.getString("CBP_VAL").replace("\r", ",")).isEmpty())
            {
                _Headerlist = new ArrayList<String>();
                String[] strList = value.split(",");

                for(String str:strList) {
                    if (!str.isEmpty())
                        _Headerlist.add(str.trim());
                }
            }

            selHeadReq.close();
        }
        catch (SQLException e)
        {
            _logger.log(Level.ERROR,"SQL Request failed ");
        }
        catch (Exception e)
        {
            _logger.log(Level.ERROR,"SQL Request failed "+e.getMessage());
        }

        // Returns how many headers are held, or -1 when no list has been built.
        return(_Headerlist != null ? _Headerlist.size() : -1);
    }

    public boolean isHeaderToMonitor(String pHeaderName){
    	if(_Headerlist != null) {
	    	for(String str:_Headerlist){
	    		// The match is exact and case-sensitive, with no trimming of the argument.
	    		if(pHeaderName.compareTo(str) == 0)
	    			return true;
	    		}    
    	}	  	
    	return false;
    }


    public String[] getHeaders(){
        if(_Headerlist != null) {
            // Copies the entries into a new array, so changes to the returned array do not touch
            // the list.
            String[] headerList = new String[_Headerlist.size()];
            for (int i = 0; i < _Headerlist.size(); i++)
                headerList[i] = _Headerlist.get(i);
            return headerList;
        }
        return null;
    }

}
