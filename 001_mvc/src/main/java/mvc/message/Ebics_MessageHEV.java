/*
 * Answers an HEV request, which asks which protocol versions the server offers. TraiterRequest
 * parses the request, identifies the client, compares the HostID with the configured one ignoring
 * case, and checks that the version is enabled. Its finally block stores the transaction whether
 * or not a check throws. GenererResponse(Ebics_Return) builds the reply text, writes it to a
 * temporary file, records it and ends the transaction. The PrintWriter overload only logs an error
 * and returns false.
 */
package mvc.message;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import mvc.obj.Ebics_Config;
import mvc.obj.ebics.Ebics_Exception;
import mvc.obj.ebics.Ebics_Return;
import mvc.utils.Ebics_UtilityIO;
import mvc.web.EbicsContext;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

public class Ebics_MessageHEV extends Ebics_Message {
	/**
	 * Replaced in the constructor by the logger of the context's configuration.
	 */
	Logger logger = Ebics_Config.GetLogger();

	public Ebics_MessageHEV(EbicsContext context) {
		super(context);
		set_orderType("HEV");
		logger = context.config.getLogger();
	}

	/**
	 * cet ordre ne contient pas d'OrderData
	 */
	protected String RecupererOrderData() {
		return "";
	}

	public boolean TraiterRequest(String NameFile) throws Ebics_Exception {
		try {

			// A false result from ParserXML is turned into EBICS_INVALID_XML.
			if (!_xml.ParserXML(NameFile, getSchema(schemas.ebics_request)))
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INVALID_XML);

			String HostID = _xml.getBalise("HostID");
			logger.log(Level.INFO, "Host ID:" + HostID);
			logger.log(Level.INFO, "Host ID Config:" + _pConfig.gethostID());

			// The client is identified before the HostID comparison, so this runs even for a
			// request that is later rejected.
			IdentifierClient();

			if (!HostID.equalsIgnoreCase(this._pConfig.gethostID())) {
				throw new Ebics_Exception(
						Ebics_Exception.enumErrCode.EBICS_INVALID_HOST_ID,
						"HOST_ID non reconnu par le serveur");
			}

			// test de la version
			logger.log(Level.INFO, "Contrôle de version de la norme : "
					+ _ebicsVersion.getVersion());

			if (!_pConfig.getProtocoleVersions().isVersionEnabled(
					_ebicsVersion.getVersion())) {
				logger.log(Level.FATAL,
						"Version du protocole non autorisée par le serveur : "
								+ _ebicsVersion.getVersion());
				throw new Ebics_Exception(
						Ebics_Exception.enumErrCode.EBICS_UNSUPPORTED_ORDER_TYPE,
						"Version non supportée par le serveur : "
								+ _ebicsVersion.getVersion());
			}

		}

		finally {

			// Stocker la transaction
			StockerTransaction("", null, "", NameFile, "");
		}
		return true;
	}

	/**
	 * Reponse pour HEV avec la liste des versions
	 * @param Code
	 * @return
	 * @throws Ebics_Exception
	 */
	public String GenererResponse(Ebics_Return Code) throws Ebics_Exception {

		EcritLogInf("GenererResponse");

		// cree la reponse
		Ebics_Response response = new Ebics_Response(
				_clientManager.getB64LinearizeCfg(), _ebicsVersion, "HEV");
		response.set("RETURN_CODE", Code.ReturnCode);
		response.set("REPORT_TEXT", Code.ReportText);

		// défini la liste des versions
		// supporté par le serveur
		if (Code.ReturnCode == Ebics_Return.EBICS_OK) {
			String strVersion = "";
			// T_supported adds H003 02.40, and TS_supported adds H003 02.42 and H005 03.00. With
			// both flags set, three entries are sent; with neither, the list is empty.
			if (this._pConfig.T_supported)
				strVersion += "<VersionNumber ProtocolVersion=\""
						+ "H003" + "\">02.40</VersionNumber>";

			if (this._pConfig.TS_supported) {
				strVersion += "<VersionNumber ProtocolVersion=\""
						+ "H003" + "\">02.42</VersionNumber>";
				strVersion += "<VersionNumber ProtocolVersion=\""
						+ "H005" + "\">03.00</VersionNumber>";
			}

			response.set("VERSION_NUMBER", strVersion);
		}
		// sinon vide
		else
			response.set("VERSION_NUMBER", "<VersionNumber/>");

		// ecrire la réponse dans le fichier
		if (this._pConfig != null) {
			// The reply is written and recorded only when a configuration exists; otherwise the
			// text is returned without being stored.
			String NameFileResponse = Ebics_UtilityIO.FileCreateTemp(_pConfig,
					".HEV.rsp");
			try {
				FileWriter fw = new FileWriter(NameFileResponse);
				fw.write(response.getText());
				fw.close();
			} 
			catch (IOException e) {
				logger.log(Level.FATAL, e);
				// A write failure returns null instead of the reply text.
				return null;
			}

			// evénement
			EcritLogInf("okenvoiReponseCreer");
			EcritLogInf("okenvoiReponseEnvoyé");

			// stocker la réponse envoyé
			try {
				// Exceptions from updating or ending the transaction are ignored, so the reply
				// text is still returned.
				_transaction.UpdateSegment(_transaction._segID,NameFileResponse);
				_transaction.EndMessage(_transaction.getTRA_ID());
			} 
			catch (Exception e) {
			}
		}

		return response.getText();
		
	}

	public boolean GenererResponse(PrintWriter PW, Ebics_Return Code) {
		// This overload does not build a reply; it logs an error and returns false.
		logger.error("HEV::GenererResponse() - OLD Form");
		return false;
	}

}
