/*
 * Builds the PartnerInfo XML for one subscription id. It reads the name and address from
 * ced_abonnement and adds the configured host id. Ebics_AccountInfo and then Ebics_OrderInfo
 * append their elements under the same root. The tree is then serialised to a pretty-printed
 * string with no XML declaration. On any exception it logs at FATAL and returns the empty string.
 */
package mvc.obj;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import mvc.utils.NamedParameterStatement;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public class Ebics_PartnerInfo extends Ebics_Object{

	protected Logger logger = Ebics_Config.GetLogger(); 
	
	public Connection _connection;
	protected Ebics_Config _config;
	
	public Ebics_PartnerInfo(Ebics_Config conf)	{
		super(conf);
		
		_config = conf;
		logger = _config.getLogger();
		_connection = _config.getConnexion();
	}
	
	
	/**
	 * The address fields start as "", so a missing subscription row still yields empty Name,
	 * Street, PostCode and City elements.
	 */
	public String getXmlForPartner(int cab_id) {
		
		String xmlString = "";
		String viName = "";
		String viStreet = "";
		String viPostCode = "";
		String viCity = "";
		String viRegion = "";
		String viCountry = "";
		String viXmlOrderInfo = "";
		
		try {
			Ebics_OrderInfo xmlOrderInfo = new Ebics_OrderInfo(_config);
						
			Ebics_AccountInfo xmlAccountInfo = new Ebics_AccountInfo(_config);
			
			
			//Récupération du nom du client à partir du cab_id
			String viRequete = "SELECT * FROM ced_abonnement WHERE cab_id = :P_CAB_ID ";
			NamedParameterStatement selSrv = new NamedParameterStatement(_connection, viRequete);
			selSrv.setLong("P_CAB_ID",cab_id);
			EcritLogDet("[SQL > " + selSrv.getStatement().toString());
			
			ResultSet viRes = selSrv.executeQuery();
			EcritLogDet("Exécution de la requete OK");	
			
			Statement viStmt = viRes.getStatement();
			try {
				// Only the first matching row is read.
				boolean resultat = viRes.first();
				if(resultat) {
					viName = viRes.getString("CAB_NOM");
					viStreet = viRes.getString("CAB_ADR1");
					viPostCode = viRes.getString("CAB_CP");
					viCity = viRes.getString("CAB_VILLE");
				}
			} finally {
				// The result set and its statement are closed before the XML is built, even if
				// reading them fails.
				viRes.close();
				viStmt.close();
			}
			

			//<PartnerInfo>
			Element partnedInfoElm = new Element("PartnerInfo");
			//<AddressInfo>
			Element addrInfoElm = new Element("AddressInfo");
			//<BankInfo>
			Element bankInfoElm = new Element("BankInfo");
			
			//doc
			Document doc = new Document(partnedInfoElm);
			//on ajoute <AddressInfo> puis les elements et leurs valeurs
			partnedInfoElm.addContent(addrInfoElm);
			addrInfoElm.addContent(new Element("Name").addContent(viName));
			addrInfoElm.addContent(new Element("Street").addContent(viStreet));
			addrInfoElm.addContent(new Element("PostCode").addContent(viPostCode));
			addrInfoElm.addContent(new Element("City").addContent(viCity));

			//on ajoute <BankInfo>
			partnedInfoElm.addContent(bankInfoElm);
			// BankInfo holds only the host id from the configuration.
			bankInfoElm.addContent(new Element("HostID").addContent(_config.gethostID()));
				
			// The call order fixes the document order: account elements come before the OrderInfo
			// elements under PartnerInfo.
			xmlAccountInfo.getXmlForPartner(partnedInfoElm,cab_id);
			xmlOrderInfo.getXmlDrtForPartner(partnedInfoElm,cab_id);

			XMLOutputter outter = new XMLOutputter();
			outter.setFormat(Format.getPrettyFormat().setOmitDeclaration(true));
			// xmlString is assigned only here, so any earlier exception leaves the empty string as
			// the result.
			xmlString = outter.outputString(doc);
			
			
			return xmlString;
		} catch (Exception e) {
			logger.log(Level.FATAL,e);
		}
		return xmlString;
	}
	
	/**
	 * Runs the builder for subscription 1 with a default configuration and discards the returned
	 * XML.
	 */
	public static void main(String [] arg) {
		Ebics_PartnerInfo test = new Ebics_PartnerInfo(new Ebics_Config());
		
		test.getXmlForPartner(1);
	}
}
