/*
 * Reads the bank's [EBICS_SRV] rows from ced_bnk_params and turns them into X.509 checking
 * settings: key usage, allowed algorithms, validity margins before and after, and maximum
 * validity. Each public getter calls readParams first. Once rows have been found, readParams
 * caches the raw values and does not query again. For each row it finds, by reflection, the
 * private method named "ana" plus the key and invokes it with the value; that method parses the
 * value into a field and reports whether it accepted it. A field keeps its default when its key is
 * absent or rejected.
 */
package mvc.obj;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;

import mvc.entite.imp.Ebics_Manager;
import mvc.utils.NamedParameterStatement;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

public class Ebics_ConfigBDD extends Ebics_Manager {
	private static final String	CBN_CODE_FIELD = "CBN_CODE";
	private static final String	CBP_KEY_FIELD	= "CBP_KEY";
	private static final String	CBP_VAL_FIELD   = "CBP_VAL";
	private static final String	CBN_TAG	= "pCBN";
	private static final String EBICS_PARAMS = "[EBICS_SRV]";
	/**
	 * Selects every key that starts with the [EBICS_SRV] prefix for the bank code bound to pCBN.
	 */
	private static final String	REQUEST		= "SELECT * FROM ced_bnk_params WHERE CBP_KEY LIKE '" + EBICS_PARAMS + "%' AND CBN_CODE=:pCBN";
	private Logger _logger = Ebics_Config.GetLogger();

	/**
	 * getX509Algo returns this when no X509_ALGO value has been stored.
	 */
	public static final String[] ALL_ALGO = { "*" };
	public static final String DEFAULT_TIMEPRE = "00:00:00.000";
	public static final String DEFAULT_TIMEPOST= "00:00:00.000";
	
	// Paramètres [EBICS_SRV] lus en base :
	// - X509_KEYUSAGE (0/1)
	// - X509_ALGO (liste séparée par des virgules)
	// - X509_VALID_DATE_PRE (heures)
	// - X509_VALID_DATE_POST (heures)
	// - X509_MAX_VALIDITY
	
	private boolean  _x509KeyUsage = true;
	/**
	 * Null until X509_ALGO is read; the getter maps null to ALL_ALGO.
	 */
	private String[] _x509Algo = null;

	/**
	 * Margins are held in milliseconds, converted from hours by the ana methods.
	 */
	private long _timePre  = 0;
	private long _timePost = 0;

	/**
	 * Cache from key to raw value. Null means nothing has been loaded yet, and rejected values are
	 * stored with an "ERR:" prefix.
	 */
	private HashMap<String, String> _params = null;
	private int _x509MaxValidity = 5;
	private static final String HOUR_FORMAT = "HH:mm:ss.SSS";
			
	public Ebics_ConfigBDD(Ebics_Config pConfig) {
		super(pConfig);
		_logger = Ebics_Config.GetLogger();
		if(pConfig != null)
			_logger = pConfig.getLogger();
	}

	public boolean getX509KeyUsage() {
		readParams();
		return _x509KeyUsage;
	}
	
	/**
	 * Accepts only 0 or 1. Any other number, or text that is not a number, returns false and
	 * leaves the flag unchanged.
	 */
	private boolean anaX509_KEYUSAGE(String value) {
		if(value != null) {
			try {
				int iVal = Integer.parseInt(value);
				if(iVal != 0 && iVal !=1) return false;
				return _x509KeyUsage = ((iVal == 1)? true : false);
			} catch (Exception e){
				return false;
			}
			
		}
		return false;
	}

	public int getX509MaxValidity() {
		readParams();
		return _x509MaxValidity;
	}
	
	/**
	 * Any integer is taken, including zero or a negative number. Text that is not a number keeps
	 * the default of 5.
	 */
	private boolean anaX509_MAX_VALIDITY(String value) {
		try {
			 _x509MaxValidity = Integer.parseInt(value);
		} catch (Exception e){
			return false;
		}
		return true;
	}

	
	public String[] getX509Algo() {
		readParams();
		return (_x509Algo != null)?_x509Algo : ALL_ALGO; 
	}
	
	/**
	 * Splits on commas and trims each entry, so "RSA, DSA " gives {"RSA","DSA"}. split never
	 * returns an empty array, so any non-null value is accepted.
	 */
	private boolean anaX509_ALGO(String value) {
		if(value != null) {
			String[] algoList = value.split(",");
			if(algoList != null && algoList.length > 0) {
				_x509Algo = new String[algoList.length];
				int i=0;
				for(String str : algoList) {
					_x509Algo[i++] = str.trim(); 
				}
				return true;
			}
		}
		return false;
	}
	
	public long getTimePre() {
		readParams();
		return _timePre; 
	}

	private boolean anaX509_VALID_DATE_PRE(String value) {
		try {
			_timePre = Integer.parseInt(value);
			// Converts hours to milliseconds: 2 becomes 2*3600000 = 7200000. The product is
			// computed in long because _timePre is long.
			_timePre = _timePre*(1000*3600);
		} catch (Exception e){
			return false;
		}
		return true;
	}

	public long getTimePost() {
		readParams();
		return _timePost;
	}

	private boolean anaX509_VALID_DATE_POST(String value) {
		try {
			_timePost = Integer.parseInt(value);
			// Uses the same hour to millisecond conversion as the pre margin, so 24 gives
			// 86400000.
			_timePost = _timePost*(1000*3600);
		} catch (Exception e){
			return false;
		}
		return true;
	}
	
	
	private static SimpleDateFormat dateFormat = new SimpleDateFormat(HOUR_FORMAT);
	private long getTimeValue(String value) throws ParseException {
		String strTime = getTimeValueStr(value);
		return dateFormat.parse(strTime).getTime();
	}
	
	/**
	 * Accepts hours 0 to 23 and pads a single digit with a zero: 7 gives "07:00:00.000" and 15
	 * gives "15:00:00.000". An hour outside that range is logged and gives null. Non-numeric text
	 * throws NumberFormatException.
	 */
	private String getTimeValueStr(String value) throws NumberFormatException {
		String strTime = null;
		if(value != null) {
			int iVal = Integer.parseInt(value);
			if(iVal >= 0 && iVal < 24)
				strTime =	((iVal <= 9)?"0" +iVal  : iVal) + ":00:00.000"; 
			else
				_logger.warn("time value is not accepted: " + iVal);
		}
		return strTime;
	}
	

	/**
	 * Returns the number of cached keys, or -1 when no row matched or the query failed. With no
	 * rows, _params stays null, so the next getter queries again.
	 */
	protected int readParams() {
		
		if(_params != null) {
			return _params.size();
		}
		
		_logger.info("sql: readparams() ...");
		NamedParameterStatement selParams = null;
		try {
			selParams = new NamedParameterStatement(_connection, REQUEST);
			selParams.setString(CBN_TAG, _config.getCbnCode());
			
			_logger.info( "[SQL > " + selParams.getStatement().toString());

			ResultSet viRes = selParams.executeQuery();
			
			_logger.info( "sql: -> " + (viRes != null ? "ok" : "FAILED"));
			
			if (viRes.first()) {
				_params = new HashMap<String, String>();
				do {
					_logger.info("Params " + viRes.getString(CBP_KEY_FIELD) + "= '" + viRes.getString(CBP_VAL_FIELD) + "'");

					// Strips the prefix, so [EBICS_SRV]X509_ALGO becomes X509_ALGO, which selects
					// anaX509_ALGO.
					String key = viRes.getString(CBP_KEY_FIELD).substring(EBICS_PARAMS.length());
					String value = viRes.getString(CBP_VAL_FIELD);
				
					// recherche de la methode ana<PARAMS>
					Method[] mthList = getClass().getDeclaredMethods();
					for(Method mth : mthList) {
						if(mth.getName().compareTo("ana" + key) == 0) {
							try {
								// The handler's boolean decides whether the value is cached as it
								// is or with "ERR:". A key with no matching handler, or one whose
								// handler throws, is not cached. getClass() means a subclass
								// searches only its own declared methods.
								if((Boolean) mth.invoke(this, value)) 
									   _params.put(key, value);
								else
									   _params.put(key, "ERR:"+ value);
								break;
							} catch (IllegalAccessException e) {
								_logger.warn(" ana" + key + "() not allowed");
							} catch (IllegalArgumentException e) {
								_logger.warn(" ana" + key + "() param failed");
							} catch (InvocationTargetException e) {
								_logger.warn(" ana" + key + "() wrong invocation");
							} catch (Exception e) {
								_logger.warn(" ana" + key + "() exception" + e.getMessage());
							}
						}
					}
				} while (viRes.next());
				
				return _params.size();
			}
			// first() returning false means the bank has no such rows.
			return -1;
		} catch (SQLException e) {
			_logger.log(Level.ERROR, "SQL Request failed ");
			return -1;
		}
		catch (Exception e) {
			_logger.log(Level.ERROR, "SQL Request failed " + e.getMessage());
			return -1;
			
		}
		finally {
			// Closes the statement on every path, including the early returns above.
			if (selParams != null) {
				try {
					selParams.close();
				} catch (Exception e) {
					_logger.warn("SQL close failed " + e.getMessage());
				}
			}
		}
	}

	/**
	 * Returns a copy of the cache in which each ana handler without a row is added with the marker
	 * "DEF: (default)"; for example, a missing X509_MAX_VALIDITY shows that marker. Returns null
	 * when nothing was loaded.
	 */
	public HashMap<String, String> dbgGetParams() {
		readParams();
		HashMap<String, String> prmChecked = null;
		if(_params != null) {
			prmChecked = (HashMap<String, String>) _params.clone();
 		  	Method[] mthList = getClass().getDeclaredMethods();
		  	for(Method mth : mthList) {
				if(mth.getName().startsWith("ana")) {
				// Check si la clef est defini en base
				  if(prmChecked.get(mth.getName().substring(3)) == null)
					prmChecked.put(mth.getName().substring(3), "DEF: (default)");
				}
			}
		  }
		return prmChecked;
	}
}
