/*
 * Opens and holds one JDBC connection per instance, to the host fixed at construction, building a
 * jdbc:mysql URL from the base, credentials, SSL choice, time zone and extra parameters given to
 * open. open reuses a live connection when base, login and password equal those of the last call,
 * and otherwise closes it and connects again. close and isOpened work on the same connection
 * field, and a failed open keeps the driver's message for getLastError.
 */
package com.dallavio.utils.bdd;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connexion JDBC (MySQL/MariaDB) à une base PMF
 */
public class BddCnx 
{
	private static Logger _logger = LoggerFactory.getLogger(BddCnx.class);
	
	private static final String DRIVER_MYSQL_JDBC = "com.mysql.cj.jdbc.Driver";
	private static final String DRIVER_URL ="jdbc:mysql://";
	
	private String _url;
	private String _driver = DRIVER_MYSQL_JDBC;
	private String _host = "";
	private String _base = "";
	private String _login = "";
	private String _pwd = "";
	private Boolean _SslEnabled = false;
	private String  _lastError;
	private Connection _connexion=null;

	
	public Connection getConnection() {
		return this._connexion;
	}
	public String getLastError() {
		return this._lastError;
	}
	public BddCnx(String host) {
		// Sets a JVM-wide system property; the two-argument constructor leaves it untouched.
		System.setProperty("https.protocols", "TLSv1.2");
		init(host, DRIVER_MYSQL_JDBC);
	}
	
	public BddCnx(String host, String driver) {
		init(host, driver);
	}
	
	private void init(String host, String driver) {
		_host = host;
		if( driver!=null)
			_driver = driver;

		try {
			// A failure to load the driver class is only printed, so construction still succeeds.
			Class.forName(_driver).newInstance();
		} catch (Exception e) {
			e.printStackTrace();	}
	}
	
	// Masque le mot de passe du keystore avant écriture de l'URL dans les logs
	private static String maskUrl(String url) {
		if (url == null)
			return null;
		// Replaces the value up to the next '&': "...Password=abc&x=1" becomes
		// "...Password=****&x=1".
		return url.replaceAll("trustCertificateKeyStorePassword=[^&]*", "trustCertificateKeyStorePassword=****");
	}
	
	public boolean open ( String base, String login,	String pwd, Boolean pSslEnabled, String ACKeystorePath, String ACKeystorePwd, String ServerTimeZone, String AdditionnalsParams) 
	{
		_lastError = "";
		// The dummy first parameter lets every later option start with '&'. Extra parameters are
		// appended as given, so they must carry their own leading '&'.
		String url =DRIVER_URL+_host+"/"+base +"?1=1";
		
		if ( pSslEnabled)
		{
			// Certificate verification needs both the keystore path and its password; with either
			// one missing, the URL only requires SSL.
			if ( (ACKeystorePath != null) && !ACKeystorePath.isEmpty() && (ACKeystorePwd != null) && !ACKeystorePwd.isEmpty() ) {
				url += "&sslMode=VERIFY_CA";
				url += "&trustCertificateKeyStoreUrl=file:"+ACKeystorePath;
				url += "&trustCertificateKeyStorePassword="+ACKeystorePwd;
			} else
				url += "&sslMode=REQUIRED";
		}
		// ServerTimeZone and AdditionnalsParams must not be null, since isEmpty is called on both,
		// and pSslEnabled must not be null either, since it is unboxed above.
		if ( !ServerTimeZone.isEmpty() ) 
			url += "&serverTimezone="+ServerTimeZone;
		if ( !AdditionnalsParams.isEmpty() ) 
			url += AdditionnalsParams;

		if (isOpened() ) {
			_logger.info("***** Connection already opened:"+maskUrl(_url));
			// The host is fixed per instance and SSL or other URL options are not compared, so
			// changing only those keeps the current connection.
			if (   (base.compareTo(_base) ==0)
				&& (login.compareTo(_login)==0)
				&& (pwd.compareTo(_pwd)==0)
				)
				// la connexion est toujours valable
				return true;
			
			close();
		}
		
		_logger.info("[[[[[ NEW Connection:"+maskUrl(url));
		_base = base;
		_login = login;
		_pwd = pwd;
		_SslEnabled = pSslEnabled;
		try {
			this._connexion=  DriverManager.getConnection(url,_login,_pwd);
			_logger.info("Bdd Connection Open");
			// _url is set only on success, so later log lines show the last URL that actually
			// connected.
			_url = url;
			return true;
		} catch (SQLException e) {
			_logger.error("Can't open database: "+maskUrl(url));
			_logger.error(e.getMessage());
			_logger.error(e.toString());
			System.out.println(e);
			_lastError = e.getMessage();
			return false;
		}
	}
	
	public void close(){
		_logger.info("]]]]] Connection Closed");
		if (isOpened() ) {
			try {
				_logger.info("SQL cnx: BaseCnx.close()");
				this._connexion.close();
			} catch (SQLException e) {
				_logger.error("Can't close connexion: "+maskUrl(_url));
			}
		}
		this._connexion =null;
	}
	
	public boolean isOpened(){
		try {
			if ( _connexion == null)
				return false;
			return !_connexion.isClosed();
		} catch (SQLException e) {
			_logger.error("Can't get connexion state:"+maskUrl(_url));
			_logger.error(e.getMessage());
			return false;
		}						
	}
}
