/*
 * Reads the rights attached to one subscription id from the database and appends one OrderInfo
 * element per usable row to an element the caller supplies. The connection and logger are taken
 * from the Ebics_Config given to the constructor. Ebics_PartnerInfo calls this after it has built
 * the AddressInfo and BankInfo elements, so these OrderInfo elements follow them.
 */
package mvc.obj;

import java.sql.Connection;
import java.sql.ResultSet;

import mvc.utils.NamedParameterStatement;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;
import org.jdom2.Element;

public class Ebics_OrderInfo extends Ebics_Object{

	/**
	 * This is first set from the static GetLogger, then replaced in the constructor by the
	 * configuration's own logger.
	 */
	protected Logger logger = Ebics_Config.GetLogger(); 
	
	public Connection _connection;
	protected Ebics_Config _config;
	
	public Ebics_OrderInfo(Ebics_Config conf)	{
		super(conf);
		
		_config = conf;
		logger = _config.getLogger();
		_connection = _config.getConnexion();
	}
	

	
	
	/**
	 * Output goes only into parentElm. The returned value stays -1 on every path, and ids below 1
	 * skip the query entirely.
	 */
	public int getXmlDrtForPartner(Element parentElm,int pCAB_ID) {
		
		int result = -1;
		String viRequete = "";
		
		try {
			if(pCAB_ID >= 1) {
				// BTF becomes BTD for rows whose CSE_SENS is 'R' and BTU for any other value; it
				// is written as AdminOrderType.
				viRequete = "SELECT DISTINCT IF(CSE_SENS = 'R','BTD','BTU') as BTF, fe_decode_internat_lib_def(CBFS_LIBELLE, 'IT','FR') AS DESCRIPT," 
					+ "cbfs_ex.CBFS_BTFSRVNAME, cbfs_ex.CBFS_BTFSCOPE,"
					+ "cbfs_ex.CBFS_BTFSRVOPTION,"
					+ "cbfs_ex.CBFS_BTFCONTAINER,";
				
				viRequete += "cbfs_ex.CBFS_BTFMSGNAME,"
					+ "cbfs_ex.CBFS_BTFMSGVARIANCE,"
					+ "cbfs_ex.CBFS_BTFMSGVERSION,"
					+ "cbfs_ex.CBFS_BTFMSGFORMAT,"
					+ "ced_abt_droit.* ";
						
				viRequete += "FROM ced_bnk_flux_srv_ex cbfs_ex ";
				viRequete += "INNER JOIN ced_service ON (cbfs_ex.cse_type = ced_service.cse_type) ";
				viRequete += "INNER JOIN ced_abt_droit ON " 
					+ "(cbfs_ex.cfu_code = ced_abt_droit.cfu_code " 
					+ "AND cbfs_ex.cbn_code = ced_abt_droit.cbn_code " 
					+ "AND cbfs_ex.cse_type = ced_abt_droit.cse_type)";
				// The named parameter is bound just below with setLong.
				viRequete += "WHERE ced_abt_droit.CAB_ID = :P_CAB_ID ";
		
				NamedParameterStatement selDrt = new NamedParameterStatement(_connection, viRequete);
				try {
				selDrt.setLong("P_CAB_ID",pCAB_ID);
				EcritLogDet("[SQL > " + selDrt.getStatement().toString());
				
				ResultSet viRes = selDrt.executeQuery();
				EcritLogDet("Exécution de la requete OK");	
				
				// first() tests whether there is at least one row, and beforeFirst() rewinds so
				// that the while(next) loop also processes that first row.
				boolean resultat = viRes.first();
				if(resultat) {
					viRes.beforeFirst();
					while(viRes.next()) {
						String viBTF = viRes.getString("BTF");
						String viServiceName = viRes.getString("CBFS_BTFSRVNAME");
						String viScope = viRes.getString("CBFS_BTFSCOPE");
						String viSrvOption = viRes.getString("CBFS_BTFSRVOPTION");
						String viContainer = viRes.getString("CBFS_BTFCONTAINER");
						String viMsgName = viRes.getString("CBFS_BTFMSGNAME");
						String viDescription = viRes.getString("DESCRIPT");
						String viVariant = viRes.getString("CBFS_BTFMSGVARIANCE");
						String viVersion = viRes.getString("CBFS_BTFMSGVERSION");
						String viFormat = viRes.getString("CBFS_BTFMSGFORMAT");
						String viCAD_POIDS=viRes.getString("CAD_POIDS");
						// A row that has no message name or no service name produces no element;
						// it is logged as a configuration error and the loop moves on to the next
						// row.
						if (!viMsgName.isEmpty() && !viServiceName.isEmpty()){
							
							//<OrderInfo> 
							Element orderInfoElm = new Element("OrderInfo");
							parentElm.addContent(orderInfoElm);
							
							//<Service>
							Element serviceElm = new Element("Service");
							Element MsgNameElm = new Element("MsgName");
							orderInfoElm.addContent(new Element("AdminOrderType").addContent(viBTF));
							orderInfoElm.addContent(serviceElm);
							
							serviceElm.addContent(new Element("ServiceName").addContent(viServiceName));
							// Scope, ServiceOption and Container are added only when non-empty.
							// Container carries its value in the containerType attribute rather
							// than as text.
							if (!viScope.isEmpty()){
								serviceElm.addContent(new Element("Scope").addContent(viScope));	
							}
							if (!viSrvOption.isEmpty()){
								serviceElm.addContent(new Element("ServiceOption").addContent(viSrvOption));	
							}
							if (!viContainer.isEmpty()){
								serviceElm.addContent(new Element("Container").setAttribute("containerType",viContainer));	
							}
							if (viVariant.length()>0){
								MsgNameElm.setAttribute("variant", viVariant);
							}
							if (viVersion.length()>0){
								MsgNameElm.setAttribute("version", viVersion);
							}
							if (viFormat.length()>0){
								// The format is upper-cased, so "xml" is written as format="XML".
								MsgNameElm.setAttribute("format", viFormat.toUpperCase());
							}
							// MsgName is added last, giving the child order ServiceName, Scope,
							// ServiceOption, Container, MsgName.
							serviceElm.addContent(MsgNameElm.addContent(viMsgName));
							
							
							//</Service>
							orderInfoElm.addContent(new Element("Description").addContent(viDescription));
							// NumSigRequired is filled from the right's CAD_POIDS column.
							orderInfoElm.addContent(new Element("NumSigRequired").addContent(viCAD_POIDS));
							//</OrderInfo>
						}else{
							logger.log(Level.ERROR, "Le service "+viRes.getString("CSE_TYPE")+ " est mal configuré en base, il ne sera donc pas utilisable pour l'abonnement");
						}
					}
				}
				} finally {
					// The statement is closed in finally, even when reading a row throws.
					selDrt.getStatement().close();
				}
			}
			return result;
		} catch (Exception e) {
			// Exceptions are logged at FATAL and not rethrown; any OrderInfo elements already
			// appended stay in parentElm.
			logger.log(Level.FATAL,e);
		}
		return result;
	}
}
