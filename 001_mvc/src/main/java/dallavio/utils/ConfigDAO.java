/*
 * Base for classes that read settings from a MySQL database: a subclass implements readParams, and
 * each constructor calls it once _connection is set. The first constructor opens its own
 * connection from a connection string, runs readParams and closes it again; the second borrows the
 * configuration's connection and leaves it open. Exceptions from readParams are logged, never
 * rethrown. readParams runs inside the superclass constructor, before subclass field initializers,
 * so an initialized subclass field would overwrite what readParams stored.
 */
package dallavio.utils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import mvc.obj.Ebics_BddCnxParser;
import mvc.obj.Ebics_Config;

import org.apache.logging.log4j.Logger;

public abstract class ConfigDAO {
	protected Connection _connection;
	protected Ebics_Config _config;
	/**
	 * Default logger, replaced by the configuration's own when one is given.
	 */
	protected Logger _logger= Ebics_Config.GetLogger();
	  
    /** Constructeur */
    public ConfigDAO(String strCnxDatabase, Ebics_Config pConfig){
    	_config = pConfig;    	
    	if (pConfig != null) _logger= pConfig.getLogger();
    	if(strCnxDatabase!=null){
    		// A null connection skips readParams, so the subclass fields keep their defaults.
    		_connection = openConnexion(strCnxDatabase);
    		if (_connection != null) {
	    		try{
	    	       readParams();
	    		} catch(Exception e){
	    		    _logger.error("ConfigDAO : " + e.getMessage());
	    		}	        	   
	    		closeConnexion();
    		}
    	}
    }
    /** Constructeur */
    public ConfigDAO(Ebics_Config pConfig){
    	_config = pConfig;    	
    	if (pConfig != null) _logger= pConfig.getLogger();
    	// The connection belongs to the configuration, which is why this constructor never closes
    	// it.
    	_connection = pConfig.getConnexion();
        try{
           readParams();
        } catch(Exception e){
            _logger.error("ConfigDAO : Erreur lors de la lecture de paramètres : " + e.getMessage());
        }	        
    }
    
    protected abstract int readParams();

    private Connection openConnexion(String connectString){ 
        try{
          // Loads the MySQL Connector/J driver; if it cannot be loaded the method returns null and
          // no query runs.
          Class.forName("com.mysql.cj.jdbc.Driver").newInstance();
        } catch(Exception ex){
          return null;
        }
        String url;
        // Parsing du connectString
        Ebics_BddCnxParser viCnxParser = new Ebics_BddCnxParser(_config);
        if(viCnxParser.peParseCnxString(connectString)){
            try { 

            	// The dummy 1=1 parameter lets every later option be appended with a leading '&'.
            	url = "jdbc:mysql://" + viCnxParser.gethost() + "/" + viCnxParser.getBaseName() + "?1=1";
                if(viCnxParser.getSslEnable()){
                	// With both a trust store path and its password, VERIFY_CA checks the server
                	// certificate against that store; otherwise REQUIRED only demands encryption.
                	if (!viCnxParser.getAcTrustKeyStorePath().isEmpty() && !viCnxParser.getVcAcTrustPemPwd().isEmpty()) {
                    	url += "&sslMode=VERIFY_CA";
                        url += "&trustCertificateKeyStoreUrl=file:" + viCnxParser.getAcTrustKeyStorePath();
                        url += "&trustCertificateKeyStorePassword=" + viCnxParser.getVcAcTrustPemPwd();
                	}
                	else
                		url +="&sslMode=REQUIRED";                           		
                }
                if(!viCnxParser.getServerTimeZone().isEmpty())
                	url += "&serverTimezone=" + viCnxParser.getServerTimeZone();
                // Added unchanged, so these extra parameters must start with '&'.
                if(!viCnxParser.getAdditionnalsParams().isEmpty())
                	url += viCnxParser.getAdditionnalsParams();
                // Le mot de passe du keystore est masque dans la trace
                _logger.info("SQL cnx: ConfigDAO.open("+url.replaceAll("trustCertificateKeyStorePassword=[^&]*", "trustCertificateKeyStorePassword=****")+")");
                // The database user is the configuration's prefix followed by the parsed user
                // name.
                return (DriverManager.getConnection (
                		url, 
                		_config.getBddUser_Prefix() + viCnxParser.getUser(), 
                		viCnxParser.getPass()));

            }
            catch (SQLException ex) {
                _logger.info("SQLException: " + ex.getMessage());
                _logger.info("SQLState: " + ex.getSQLState());
                _logger.info("VendorError: " + ex.getErrorCode());
                return null;
            } 
        }
        // Reached when the connection string cannot be parsed.
        return null;
    }

    private void closeConnexion(){  
        if (_connection != null) {
            try {
                _logger.info("SQL cnx: ConfigDAO.close()");
                _connection.close ();
            } catch (SQLException ex) {
            	_logger.info("SQLException: " + ex.getMessage());
            }
        }
    }
}
