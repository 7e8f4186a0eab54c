/*
 * Base class for database-backed managers. At construction it takes its logger and JDBC connection
 * from an Ebics_Config, which subclasses reuse through the protected fields. It offers a query
 * helper that returns the first row of a result as a column-to-string map. Connection state is
 * asked of the config on every call, while the connection reference itself is copied once in the
 * constructor.
 */
package mvc.entite.imp;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;

import mvc.entite.Ebics_Evenement;
import mvc.obj.Ebics_Config;
import mvc.obj.Ebics_Object;

import org.apache.logging.log4j.Logger;

public class Ebics_Manager extends Ebics_Object {
	/**
	 * This initial logger is replaced by the config's logger in the constructor.
	 */
	protected Logger logger = Ebics_Config.GetLogger();
	private String _connectionString;
	private Ebics_BaseCnx _baseCnx;
	public Connection _connection;
	protected Ebics_Evenement _evenement;
	protected Ebics_Config _config;

	public Ebics_Manager(Ebics_Config conf) {
		super(conf);
		this._config = conf;
		this.logger = _config.getLogger();
		// The connection reference is stored once here, while isConnected asks the config each
		// time it is called.
		this._connection = _config.getConnexion();
	}

	public Ebics_Config getConfig() {
		return _config;
	}

	public boolean isConnected() {
		return _config.isConnected();
	}

	public static Connection getConnection(Ebics_Config pConf){
		return pConf.getConnexion();
	}

		/**
		 * Exécute la requête et renvoie le premier enregistrement (colonne -> valeur)
		 */
	public HashMap<String, String> query(String request) {
		// Returns null when the config reports no connection, when the result has no rows, or on
		// SQLException; otherwise only the first row is read.
		logger.info("EbicsManager::query(" + request + ")...");
		if (!isConnected()) {
			logger.warn("Manager::Query() : database is deconnected");
			return null;
		}

		// A scrollable result set is requested because first() is used to position on the row.
		// Try-with-resources closes both the statement and the result set.
		try (Statement statement = _connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				ResultSet result = statement.executeQuery(request)) {
			if (result == null || !result.first()) {
				return null;
			}
			// on ne renvoie que le premier enregistrement
			HashMap<String, String> enreg =new HashMap<String, String>();
			ResultSetMetaData rsMetaData = result.getMetaData();
			for (int i = 1; i <= rsMetaData.getColumnCount(); i++) {
				// Keys are the column names from the metadata, so when several columns share a
				// name, the map keeps only the value of the last one.
				enreg.put(rsMetaData.getColumnName(i), result.getString(i));
			}
			return enreg;
		} catch (SQLException e) {
			e.printStackTrace();
			logger.error(e.getMessage());

		}
		return null;
	}
	
}
