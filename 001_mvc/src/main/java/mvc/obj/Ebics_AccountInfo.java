/*
 * Reads from the database the active IBAN-type accounts linked to a subscription and appends one
 * AccountInfo XML element per account to a parent element the caller supplies. Each element
 * carries currency, description and ID attributes plus AccountNumber and BankCode children. The
 * connection and logger come from the configuration passed to the constructor, which must not be
 * null.
 */
package mvc.obj;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import mvc.utils.NamedParameterStatement;

import org.apache.logging.log4j.Logger;
import org.jdom2.Element;

public class Ebics_AccountInfo extends Ebics_Object {

    protected Logger        logger = Ebics_Config.GetLogger();

	/**
	 * Connection taken from the configuration; this class closes only the statements it creates.
	 */
	public Connection _connection;
	
	protected Ebics_Config _config = null;

	public Ebics_AccountInfo  (Ebics_Config conf)
	{
		super (conf);		

		_config = conf;

		logger  = _config.getLogger();

		_connection = _config.getConnexion();
	}

	public int getXmlForPartner(Element parentElm, int pCAB_ID) throws SQLException {

		int result = -1;

        String viRequete = "";

		// An ID below 1 skips the query and leaves parentElm untouched.
		if (pCAB_ID >= 1)
		{		      				
	        viRequete  = "SELECT DISTINCT CED_CPT_EMT.*,CED_BNK.* ";
	        viRequete += "FROM CED_CPT_EMT ";
	        viRequete += "INNER JOIN CED_ABT_EMT_OPE ON (CED_ABT_EMT_OPE.CCE_ID = CED_CPT_EMT.CCE_ID) ";
	        viRequete += "INNER JOIN CED_SOCIETE ON (CED_CPT_EMT.CSO_ID = CED_SOCIETE.CSO_ID) ";
	        viRequete += "INNER JOIN CED_BNK ON (CED_BNK.CBN_CODE = CED_SOCIETE.CBN_CODE) ";
	        viRequete += "WHERE CED_ABT_EMT_OPE.CAB_ID = :P_CAB_ID ";
	        viRequete += "AND CED_CPT_EMT.CCE_BACTIF = 1 AND CED_CPT_EMT.CCE_TYPEIBAN = 1";
	
	        NamedParameterStatement selDrt = new NamedParameterStatement (_connection, viRequete);
	        try {
	
			selDrt.setLong("P_CAB_ID", pCAB_ID);
			
			EcritLogDet("[SQL > "+selDrt.getStatement().toString());
	
			ResultSet viRes = selDrt.executeQuery ();
	                
			EcritLogDet("Exécution de la requete OK");
			
			// first() tests for at least one row and beforeFirst() rewinds so the loop starts at
			// the first row; both moves need a scrollable result set.
			boolean resultat = viRes.first ();
			if (resultat == true)
			{    	
			    viRes.beforeFirst ();
			    while (viRes.next ()) 
			    {
			    	String viIBAN    = viRes.getString("CCE_IBAN");
			    	String viIBIC    = viRes.getString("CCE_BIC");
			        String viIBICBNK = viRes.getString("CBN_BIC");			        
			    	String viDevise  = viRes.getString("CDE_CODE");
			    	String viLibCpt  = viRes.getString("CCE_NOM");
			    	String viCCE_ID  = viRes.getString("CCE_ID");
			    	
					Element accountInfoElm = new Element("AccountInfo");
					// Null or empty column values become empty attributes, so every AccountInfo
					// carries Currency, Description and ID.
					accountInfoElm.setAttribute("Currency", (viDevise != null) 	? ((viDevise.isEmpty() == false) 	? viDevise : "") 	: ""); 
					accountInfoElm.setAttribute("Description", (viLibCpt != null) ? ((viLibCpt.isEmpty() == false) 	? viLibCpt : "") 	: "");
					accountInfoElm.setAttribute("ID", 	   		   (viCCE_ID != null) ? ((viCCE_ID.isEmpty() == false) 	? viCCE_ID : "")	: "");
					parentElm.addContent(accountInfoElm);
						
					Element accountNumberElm = new Element("AccountNumber");
					accountNumberElm.setAttribute("international","true");
					accountNumberElm.addContent(viIBAN);
					accountInfoElm.addContent(accountNumberElm);
						
					Element bankCodeElm = new Element("BankCode");
					bankCodeElm.setAttribute("international","true");
					// Falls back to the bank's BIC when the account's own BIC is null or empty.
					bankCodeElm.addContent((viIBIC != null) ? ((viIBIC.isEmpty() == false) ? viIBIC : viIBICBNK) : viIBICBNK);
					accountInfoElm.addContent(bankCodeElm);
			    } // While
			} // If
	        } finally {
	        	// Closing in finally releases the statement even when the query or a column read
	        	// throws.
	        	selDrt.getStatement().close();
	        }
		}

		return result;
	}
}
