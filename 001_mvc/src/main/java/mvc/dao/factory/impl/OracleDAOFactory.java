/*
 * Offers the same static create/close pair as the sibling factories, but createConnection opens
 * nothing and returns the static field as it stands; closeConnection closes that field.
 */
package mvc.dao.factory.impl;

import java.sql.Connection;
import java.sql.SQLException;

import mvc.dao.factory.DAOFactory;

public class OracleDAOFactory extends DAOFactory {

	public static final String DRIVER = "com.mysql.cj.jdbc.Driver";
    private static Connection connection = null;

	public static Connection createConnection () throws SQLException {
        return connection;
    }

	public static void closeConnection () throws SQLException {
		connection.close ();
	}

}
