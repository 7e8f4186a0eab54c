/*
 * Opens a JDBC connection described by the config's InfoBase text and closes it later.
 * createConnection loads the driver and cuts the text into host, database, user and password. It
 * logs the URL and keeps the connection in one static field, which it also returns.
 * closeConnection closes whatever that field last held, so it needs a prior successful create.
 */
package mvc.dao.factory.impl;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import mvc.dao.factory.DAOFactory;
import mvc.obj.Ebics_Config;

public class MySqlDAOFactory extends DAOFactory {

    public static final String DRIVER = "com.mysql.cj.jdbc.Driver";
    private static Connection connection = null;

    public static Connection createConnection (Ebics_Config pConfig) throws SQLException {
        String viJdbcCnx="(xxxxxxx)";
        try {
            Class.forName(DRIVER).newInstance();

            // InfoBase holds "xxx=host;base=...;user=...;pass=...;"
            String InfoBase=pConfig.getInfoBase();
            String host=InfoBase.substring(InfoBase.indexOf("=")+1,InfoBase.indexOf(";"));
            String base=InfoBase.substring(InfoBase.indexOf("base")+5,InfoBase.indexOf(";",InfoBase.indexOf("base")));
            String user=InfoBase.substring(InfoBase.indexOf("user")+5,InfoBase.indexOf(";",InfoBase.indexOf("user")));
            String passwd=InfoBase.substring(InfoBase.indexOf("pass")+5,InfoBase.indexOf(";",InfoBase.indexOf("pass")));
            
            viJdbcCnx="jdbc:mysql://"+host+"/"+base;            
            Ebics_Config.GetLogger().info("SQL cnx: MySqlDAOFactory.open("+viJdbcCnx+")");
            connection = DriverManager.getConnection ( viJdbcCnx, user,passwd );

        } catch ( Exception exception ) {
            // A missing key or ';' makes substring throw, and that, like a driver failure,
            // surfaces as this SQLException.
            throw new SQLException ( "Impossible d'établir la connexion à la base. ", exception );
        }
        return connection;
    }

    public static void closeConnection () throws SQLException {
        Ebics_Config.GetLogger().info("SQL cnx: MySqlDAOFactory.close()");
        connection.close ();
    }

	public static void main ( String[] arg ) {

	}

}
