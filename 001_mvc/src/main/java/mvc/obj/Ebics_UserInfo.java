/*
 * Builds the UserInfo XML fragment for one user from the ced_user table. The constructor takes the
 * logger and JDBC connection from the config. getXmlForUser queries by cus_id, maps the stored
 * state code to a numeric status, lets Ebics_UserPermission append the permission elements, and
 * pretty-prints the result without an XML declaration. Any exception is logged and gives an empty
 * string.
 */
package mvc.obj;

import java.sql.Connection;
import java.sql.ResultSet;

import mvc.utils.NamedParameterStatement;

import org.apache.logging.log4j.Logger;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public class Ebics_UserInfo extends Ebics_Object
{


	protected Logger 				logger = Ebics_Config.GetLogger();

	/**
	 * Taken from the config at construction and reused for every query; this class does not close
	 * it.
	 */
	public  Connection 				_connection;  

	protected Ebics_Config 			_config;

	// -------------------------------------------------------------------------
	/** Le constructeur
	 */
	public Ebics_UserInfo ( Ebics_Config conf)
	{
		super( conf);

		_config	= conf;
		logger = _config.getLogger();
		_connection = _config.getConnexion();
	}

	public String  getXmlForUser( int pUserID)
	{
		String xmlString = "";
		String viUserID = "";
		int viCAB_ID = 0;
		String viCUS_NOM = "";
		String viEtat = "";

		try
		{
			Ebics_UserPermission xmlUserPermission = new Ebics_UserPermission( _config);

			String viRequete = "SELECT * FROM ced_user WHERE cus_id = :P_CUS_ID ";

			NamedParameterStatement selSrv =new NamedParameterStatement( _connection, viRequete);
			selSrv.setLong("P_CUS_ID", pUserID);

			this.EcritLogDet("[SQL > " + selSrv.getStatement().toString());

			ResultSet viRes;
			viRes    = selSrv.executeQuery();
			EcritLogDet("Exécution de la requete OK");
			
			// With no matching row the defaults stay: empty UserID, CAB_ID 0, and an empty state
			// that maps to status 1.
			boolean resultat = viRes.first();

			if (resultat)
			{
				// A NULL in CUS_ETATEBICS or CUS_NOM makes a later call throw, so the method
				// returns an empty string.
				viUserID = viRes.getString("CUS_USERID");
				viCAB_ID = (int) viRes.getLong("CAB_ID");
				viEtat = viRes.getString("CUS_ETATEBICS");
				viCUS_NOM = viRes.getString("CUS_NOM");
			}
			// The statement is closed as soon as the columns are copied out, before any XML is
			// built.
			viRes.getStatement().close();
			viRes.close();

			Element userInfoElm = new Element( "UserInfo");
			Document doc = new Document( userInfoElm);

			Element userID = new Element( "UserID");
			userID.addContent( viUserID);
			userID.setAttribute( "Status", String.valueOf( this.getStatusFromEtat( viEtat)));
			userInfoElm.addContent( userID);

			if (viCUS_NOM.length() > 0)
				userInfoElm.addContent( new Element( "Name").addContent( viCUS_NOM));

			// Permissions are looked up with the CAB_ID read from the same row and appended under
			// UserInfo.
			xmlUserPermission.getXmlUserElm( userInfoElm, viCAB_ID, pUserID);

			XMLOutputter outter = new XMLOutputter();
		    outter.setFormat( Format.getPrettyFormat().setOmitDeclaration( true));
		    xmlString = outter.outputString( doc);

		    return xmlString;
		}
		catch( Exception e)
		{
			logger.error( "Erreur lors de la construction du XML UserInfo pour l'utilisateur " + pUserID, e);
			return xmlString;
		}

	}

	/**
	 * Maps the state code, ignoring case: RDY 1, NEW 2, PINI 3, LOCK 8, SUSP 9, anything else 1.
	 * For example, "lock" gives 8.
	 */
	private int getStatusFromEtat( String pEtat)
	{
		int status = 1; // Status Enabled par defaut

		if( pEtat.equalsIgnoreCase( "RDY") )
		{
			status = 1;
		}
		else if( pEtat.equalsIgnoreCase( "NEW") )
		{
			status = 2;
		}
		else if( pEtat.equalsIgnoreCase( "LOCK") )
		{
			status = 8;
		}
		else if( pEtat.equalsIgnoreCase( "PINI") )
		{
			status = 3;
		}
		else if( pEtat.equalsIgnoreCase( "SUSP") )
		{
			status = 9;
		}

		return status;
	}
}
