/*
 * Contract for data-access objects that read and write records over a JDBC Connection supplied by
 * the caller, plus shared regex patterns for checking input.
 */
package mvc.dao;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;

public interface IDao {
	
	
	
	/**
	 * Each pattern is a single character class followed by +, so when used with String.matches an
	 * empty string never matches.
	 */
	public static final String FORMAT_TEXTE ="[a-zA-Z0-9-./!#$%&'()*+-,:;<>=?@_{} ]+";
	public static final String FORMAT_EMAIL ="[a-zA-Z0-9@.-_;]+";
	public static final String FORMAT_NUMERIQUE ="[0-9,. ]+";
	public static final String FORMAT_ALPHANUM ="[a-zA-Z0-9]+";
	
	public static final int MODE_AJOUT=-1;
	
	/**
	 * No method here opens or closes a Connection; each operation receives one from the caller.
	 */
	Collection<?> getAll(Connection cnn) throws SQLException;
	
	Collection<?> getAll(Connection cnn,Object objet) throws SQLException;
	
	Collection<?> getAll (Connection cnn, String requete)throws SQLException;
	
	/**
	 * The key values of a record are passed as an untyped array, in an order each implementation
	 * defines.
	 */
	Object getOne(Connection cnn, Object[] params) throws SQLException, DaoException;
	
	void saveOne(Connection cnn, Object objet) throws SQLException, DaoException;
	
	void deleteOne(Connection cnn, Object[] params) throws SQLException, DaoException;

	void disableOne(Connection cnn, Object[] params) throws SQLException, DaoException;

	Object getdata(Connection cnn, Object[] params)throws SQLException, DaoException;
}
