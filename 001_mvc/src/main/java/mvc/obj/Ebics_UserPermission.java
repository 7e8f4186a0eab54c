/*
 * Builds, from a user's rights rows, the Permission elements of an EBICS UserInfo XML tree.
 * getXmlUserElm runs one join over the rights, the bank's service definitions and the service
 * table for one CAB_ID and CUS_ID pair. It appends one Permission for each row that has both a
 * service name and a message name. The connection and logger come from the configuration given to
 * the constructor.
 */
package mvc.obj;

import java.sql.Connection;
import java.sql.ResultSet;

import mvc.utils.NamedParameterStatement;

import org.apache.logging.log4j.Logger;
import org.jdom2.Element;

/**
 * Droits d'un utilisateur (ced_usr_abt_droit) : éléments Permission du UserInfo (HTD, HKD).
 */
public class Ebics_UserPermission extends Ebics_Object {

	protected Logger logger = Ebics_Config.GetLogger();

	public Connection _connection;
	protected Ebics_Config _config;

	public Ebics_UserPermission(Ebics_Config conf) {
		super(conf);

		_config = conf;
		// The logger set by the field initializer is replaced by the one held by this
		// configuration.
		logger = _config.getLogger();
		_connection = _config.getConnexion();
	}

	/**
	 * Ajoute à UserInfo une Permission par service de l'utilisateur :
	 * AdminOrderType (BTU/BTD) et Service (nom, message).
	 */
	public void getXmlUserElm(Element parentElm, int pCAB_ID, int pCUS_ID) throws Exception {
		// CSE_SENS 'R' gives BTD, and any other value, null included, gives BTU. DISTINCT drops
		// identical rows only, so two rows that differ just by CUAD_ACTION still produce two
		// Permission elements.
		String viRequete = "SELECT DISTINCT IF(CSE_SENS = 'R','BTD','BTU') as BTF, cuad.CUAD_ACTION, "
			+ "cbfs_ex.CBFS_BTFSRVNAME, cbfs_ex.CBFS_BTFSCOPE, cbfs_ex.CBFS_BTFSRVOPTION, cbfs_ex.CBFS_BTFCONTAINER, "
			+ "cbfs_ex.CBFS_BTFMSGNAME, cbfs_ex.CBFS_BTFMSGVARIANCE, cbfs_ex.CBFS_BTFMSGVERSION, cbfs_ex.CBFS_BTFMSGFORMAT "
			+ "FROM ced_usr_abt_droit cuad "
			+ "INNER JOIN ced_bnk_flux_srv_ex cbfs_ex ON (cbfs_ex.cfu_code = cuad.cfu_code "
			+ "AND cbfs_ex.cbn_code = cuad.cbn_code AND cbfs_ex.cse_type = cuad.cse_type) "
			+ "INNER JOIN ced_service ON (cbfs_ex.cse_type = ced_service.cse_type) "
			+ "WHERE cuad.CAB_ID = :P_CAB_ID AND cuad.CUS_ID = :P_CUS_ID";

		NamedParameterStatement selDrt = new NamedParameterStatement(_connection, viRequete);
		selDrt.setLong("P_CAB_ID", pCAB_ID);
		selDrt.setLong("P_CUS_ID", pCUS_ID);
		EcritLogDet("[SQL > " + selDrt.getStatement().toString());

		ResultSet viRes = selDrt.executeQuery();
		while (viRes.next()) {
			String viServiceName = viRes.getString("CBFS_BTFSRVNAME");
			String viMsgName = viRes.getString("CBFS_BTFMSGNAME");
			// Rows with no ServiceName or no MsgName are skipped, so each Permission written has
			// both elements.
			if (viServiceName == null || viServiceName.isEmpty() || viMsgName == null || viMsgName.isEmpty())
				continue;

			// <Permission AuthorisationLevel="E|T">
			String viAction = viRes.getString("CUAD_ACTION");
			Element permissionElm = new Element("Permission");
			// A CUAD_ACTION that contains EBXSIGN anywhere, such as "EBXSIGN_VIEW", gives level E;
			// null or any other value gives T.
			permissionElm.setAttribute("AuthorisationLevel", (viAction != null && viAction.contains("EBXSIGN")) ? "E" : "T");
			permissionElm.addContent(new Element("AdminOrderType").addContent(viRes.getString("BTF")));

			Element serviceElm = new Element("Service");
			serviceElm.addContent(new Element("ServiceName").addContent(viServiceName));
			String viScope = viRes.getString("CBFS_BTFSCOPE");
			// Scope, ServiceOption, Container and the MsgName attributes are added only when the
			// column is non-empty, in this order.
			if (viScope != null && !viScope.isEmpty())
				serviceElm.addContent(new Element("Scope").addContent(viScope));
			String viSrvOption = viRes.getString("CBFS_BTFSRVOPTION");
			if (viSrvOption != null && !viSrvOption.isEmpty())
				serviceElm.addContent(new Element("ServiceOption").addContent(viSrvOption));
			String viContainer = viRes.getString("CBFS_BTFCONTAINER");
			if (viContainer != null && !viContainer.isEmpty())
				serviceElm.addContent(new Element("Container").setAttribute("containerType", viContainer));
			Element msgNameElm = new Element("MsgName").addContent(viMsgName);
			String viVariant = viRes.getString("CBFS_BTFMSGVARIANCE");
			if (viVariant != null && !viVariant.isEmpty())
				msgNameElm.setAttribute("variant", viVariant);
			String viVersion = viRes.getString("CBFS_BTFMSGVERSION");
			if (viVersion != null && !viVersion.isEmpty())
				msgNameElm.setAttribute("version", viVersion);
			String viFormat = viRes.getString("CBFS_BTFMSGFORMAT");
			// The format is written in upper case, so "xml" becomes "XML".
			if (viFormat != null && !viFormat.isEmpty())
				msgNameElm.setAttribute("format", viFormat.toUpperCase());
			serviceElm.addContent(msgNameElm);
			permissionElm.addContent(serviceElm);

			parentElm.addContent(permissionElm);
		}
		selDrt.close();
	}
}
