/*
 * Serves the EBICS HAA order on the server side. TraiterRequest runs the incoming request through
 * a fixed chain of checks: schema, H005 protocol version, message digest, bank key digests, client
 * identity and state, certificate dates, transaction phase, timestamp and nonce, and
 * authentication signature. It then loads the client's service list into ListServicesXml. The
 * three-argument GenererResponse wraps that list in HAAResponseOrderData, zips and encrypts it for
 * the client, and builds a one-segment download response that is hashed and signed with the server
 * key. The two-argument GenererResponse builds a signed error response instead. Both responses go
 * through a temp file that is copied to the caller's writer and recorded as the transaction
 * segment.
 */
package mvc.message;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import mvc.entite.Ebics_Client;
import mvc.entite.Ebics_Client.enumEtatClient;
import mvc.entite.imp.Ebics_SignManager;
import mvc.entite.imp.Ebics_SignManager.enumAuthProcess;
import mvc.entite.imp.Ebics_TimeStamp;
import mvc.entite.imp.Ebics_TimeStampManager;
import mvc.entite.imp.Ebics_TransactionID;
import mvc.obj.Ebics_Config;
import mvc.obj.Ebics_DoubleByte;
import mvc.obj.Ebics_ReponseDownload;
import mvc.obj.Ebics_Server;
import mvc.obj.Ebics_SignXML;
import mvc.obj.Ebics_UtilityXML;
import mvc.obj.ebics.Ebics_Exception;
import mvc.obj.ebics.Ebics_Exception.enumErrCode;
import mvc.obj.ebics.Ebics_Return;
import mvc.obj.ebics.Ebics_TransactionKey;
import mvc.obj.ebics.Ebics_Version;
import mvc.utils.Ebics_UtilityCano;
import mvc.utils.Ebics_UtilityCano.enumCano;
import mvc.utils.Ebics_UtilityCertificat;
import mvc.utils.Ebics_UtilityCrypt;
import mvc.utils.Ebics_UtilityHash;
import mvc.utils.Ebics_UtilityHash.enumHash;
import mvc.utils.Ebics_UtilityIO;
import mvc.web.EbicsContext;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

/**
 * Uses the request parser, configuration, client manager and transaction state kept by
 * Ebics_Message, and adds only the HAA-specific checks and response building.
 */
public class Ebics_MessageHAA extends Ebics_Message {

	/**
	 * Starts as the global logger; the constructor swaps in the configuration's logger when a
	 * configuration is present.
	 */
	Logger logger = Ebics_Config.GetLogger();
	/**
	 * Generated once per instance, so the stored transaction, the success response and the error
	 * response all carry the same ID.
	 */
	String TransactionID;
	Ebics_DoubleByte DE= null;
	/**
	 * Null until TraiterRequest passes every check; it is inserted as-is between the
	 * HAAResponseOrderData tags.
	 */
	String ListServicesXml;
	/*
	 * Constructeur
	 */
	public Ebics_MessageHAA(EbicsContext pContext) {
		super(pContext);
		// The order type is set right after the parent constructor, before the configuration is
		// read.
		set_orderType("HAA");
		// When the configuration is null, the global logger is kept and the transaction ID is
		// generated with that null configuration.
		if (_pConfig != null)
			this.logger = _pConfig.getLogger();

		//Création d'un transaction ID
		TransactionID = Ebics_TransactionID.generateTransactionID(_pConfig);
	}

	/**
	 * Each check throws Ebics_Exception on failure, so reaching the end means every check passed.
	 * The XML is parsed first because every later getBalise reads from the parsed document.
	 */
	@Override
	public boolean TraiterRequest(String NameFile) throws Ebics_Exception {
		
		// The finally block stores the transaction and copies its IDs into the event even when a
		// check throws, so a rejected request is recorded as well.
		try{
	
		// 1- Controler que le fichier requete XML est conforme au schema EBICS
		_xml.ParserXML(NameFile, this.getSchema(Ebics_Message.schemas.ebics_request));

		// The file name is recorded on the parser only after schema parsing has succeeded.
		_xml._nomFichier = NameFile;
		// 2- Controle de version
		if (_ebicsVersion != Ebics_Version.ebicsVersion_H005)
			throw new Ebics_Exception(enumErrCode.EBICS_UNSUPPORTED_ORDER_TYPE, "HAA disponible en EBICS3 seulement");
		// HAA is accepted only under H005, and the server configuration must also enable that
		// version.
		logger.log(Level.INFO, "Contr\u00f4le de version de la norme : " + _ebicsVersion.getVersion());
		if (_pConfig.getProtocoleVersions().isVersionEnabled(_ebicsVersion.getVersion()) == false) {
			logger.log(Level.FATAL, "Version du protocole non autoris\u00e9e par le serveur : " + _ebicsVersion.getVersion());
			throw new Ebics_Exception(enumErrCode.EBICS_UNSUPPORTED_ORDER_TYPE, "Version non support\u00e9e par le serveur : " + _ebicsVersion.getVersion());
		}
		
		// 3- Controler le Hash de la requete XML
			// Preparer la verification d'un signature EBICS
			logger.log(Level.INFO, "Contr\u00f4le du digest du message EBICS...");
			// The X002 authentication process is used both for this digest check and for the
			// signature check further down.
			Ebics_SignXML viSign = Ebics_SignManager.getInstanceAuthSign(enumAuthProcess.AUTH_PROCESS_X002, _pConfig);
			viSign.Init(_xml); // controler le hash
			if (viSign.VerifierHash(_pConfig) == false)
				throw new Ebics_Exception(enumErrCode.EBICS_SIGNATURE_VERIFICATION_FAILED, "Le Hash du message EBICS n'est pas valide : " + viSign.getHash());
			logger.log(Level.INFO, "Digest valide");

		// 4- Controle des certificats de la banque (alias -> Digest)
			logger.log(Level.INFO, "Contr\u00f4le des certificats de la banque...");
			// Runs before the client is identified, so a request whose bank key digests do not
			// match is rejected without any client lookup.
			CtrlBankPubKeyDigests(_xml);
			logger.log(Level.INFO, "Certificats valides");

		// 5- Identifier le client suivant l'algo passe dans le Manager
			IdentifierClient();
		
		// 6- Charger le client suivant l'identifiant dans le Manager
		Ebics_Client viClient = _clientManager.GetClient();
		// The client is read from the manager that IdentifierClient has just filled; null means no
		// matching partner and user.
		if (viClient == null)
			throw new Ebics_Exception(enumErrCode.EBICS_USER_UNKNOWN, _evenement.getPartner() + " / " + _evenement.getUser(), String.format(_pConfig.getText("USER_UNKNOWN"), getPartnerID(), getUserID()));
		
		// 7- Controler l'etat de l'utilisateur
		if (viClient.getUserEtat() == 0)
			throw new Ebics_Exception(enumErrCode.EBICS_INVALID_USER_OR_USER_STATE, null, "Utilisateur suspendu");

		// 8- Verifier l'etat de l'utilisateur
		Ebics_Client.enumEtatClient viEtat = viClient.getEtatEbics();
		// The state must be present and equal READY, compared case-insensitively. LOCKED is tested
		// first so it gets its own message, and any other state is rejected with the generic one.
		if (viEtat == null)
			throw new Ebics_Exception(enumErrCode.EBICS_INVALID_USER_OR_USER_STATE, "Etat de l'utilisateur invalide");
		if (viEtat.getValue().equalsIgnoreCase(enumEtatClient.CLIENT_LOCKED.getValue()))
			throw new Ebics_Exception(enumErrCode.EBICS_INVALID_USER_OR_USER_STATE, "\u00e9tat non valide:locked");
		if (!(viEtat.getValue().equalsIgnoreCase(enumEtatClient.CLIENT_READY.getValue())))
			throw new Ebics_Exception(enumErrCode.EBICS_INVALID_USER_OR_USER_STATE, null, "\u00e9tat non valide pour ce type de message :" + viEtat);

		// 9- Controler le lien version Client-proto
		if (!viClient.IsDroitVersionProto(_ebicsVersion.getVersion())) {
			logger.log(Level.FATAL, "Version du protocole non autoris\u00e9e pour l'abonn\u00e9 : " + _ebicsVersion.getVersion());
			throw new Ebics_Exception(enumErrCode.EBICS_UNSUPPORTED_ORDER_TYPE, "Version de la norme non autoris\u00e9e pour l'abonn\u00e9 : " + _ebicsVersion.getVersion());
		}

		// 10- Controler la validite des certificats d'authentification et chiffrement
			if (_pConfig.ctrlCertValidity()){
				// Runs only when the configuration asks for it; both certificates are checked
				// against the same pre and post margins and maximum validity.
				X509Certificate authCertificat = viClient._authenticationKey.getX509Certificate();
				X509Certificate encryptCertificat = viClient._encryptionKey.getX509Certificate();
				Ebics_UtilityCertificat.checkDate(authCertificat, _pConfig.getTimeCertPre(), _pConfig.getTimeCertPost(), _pConfig.getMaxValidityCert());
				Ebics_UtilityCertificat.checkDate(encryptCertificat, _pConfig.getTimeCertPre(), _pConfig.getTimeCertPost(),_pConfig.getMaxValidityCert());
			}

		// 11- Controler que les certificats sont digerees
		if (_clientManager.RecupereEtatInfo() == false)
			throw new Ebics_Exception(enumErrCode.EBICS_INVALID_USER_STATE, "Certificats non valid\u00e9s");

		// 12- Controler l'OrderAttribute (uniquement en H003)
		if (_ebicsVersion == Ebics_Version.ebicsVersion_H003)
		{
		String viOrderAttribute = _xml.getBalise("OrderAttribute");
		if (viOrderAttribute.equalsIgnoreCase("DZHNN") == false)
			throw new Ebics_Exception(enumErrCode.EBICS_INCOMPATIBLE_ORDER_ATTRIBUTE, "OrderAttribute incorrect, attendu DZNNN : " + viOrderAttribute);
		}
		
		// 14- Controle Phase de transaction
		String viTransactionPhase = _xml.getBalise("TransactionPhase");
		// Only the initialisation phase is accepted, which matches the response being built as
		// segment 1 of 1.
		if (viTransactionPhase.equalsIgnoreCase("Initialisation") == false)
			throw new Ebics_Exception(enumErrCode.EBICS_INVALID_USER_OR_USER_STATE, "Pas en initialisation");

		// 15- Controler le Timestamp et Nonce
			String vitimeStamp = _xml.getBalise("Timestamp");
			// Timestamp and nonce are loaded together, the timestamp is checked against the
			// configured before and after tolerances, and then the pair is saved and verified in
			// that order.
			String viNonce = _xml.getBalise("Nonce");
			Ebics_TimeStampManager viTimeStampManage = new Ebics_TimeStampManager(_pConfig);
			Ebics_TimeStamp viTimeStamp = viTimeStampManage.ChargerTimeStamp(vitimeStamp, viNonce);
			viTimeStamp.VerifierTimeStamp(_pConfig.getTimeBefore(), _pConfig.getTimeAfter());
			viTimeStamp.SauverTimeStampNonce();
			viTimeStamp.VerifierTimeStampNonce();
		// 16- Controle de la signature d'authentification
			// Preparer la signature
			viSign = Ebics_SignManager.getInstanceAuthSign(enumAuthProcess.AUTH_PROCESS_X002, _pConfig);
			viSign.Init(_xml);
			if (viSign.VerifierSignature(viClient._authenticationKey, _pConfig) == false)
				throw new Ebics_Exception(enumErrCode.EBICS_SIGNATURE_VERIFICATION_FAILED, "La signature n'est pas valide : " + ((viSign.getLastError() == null) ? viSign.getSign() : viSign.getLastError()));
			
		// The service list is fetched only after all checks pass, for the protocol version of the
		// request.
		ListServicesXml = _clientManager.RecupereHAAInfo(this._ebicsVersion);
			
		} 
		finally {
			// The transaction is stored with empty strings and a null object besides the ID and
			// request file. Message and segment IDs are copied to the event only when they are
			// non-zero.
			StockerTransactionSpe("",null,this.TransactionID,NameFile,"","");
			if (this.GetTransactionManager().getTRA_ID()!= 0)
				this._evenement.setMessageID(this.GetTransactionManager().getTRA_ID()+"");
			 // renseigné le TRA_ID au niveau de l'évènement
			if (this.GetTransactionManager()._segID!=0)
				this._evenement.setSegmentID(this.GetTransactionManager()._segID+""); 
		}
		
		
 return true;
	// Retour ok du controle, l'appelant est autorise à generer une reponse
	}

	/**
	 * Success response; it relies on TraiterRequest having set ListServicesXml and the
	 * transaction.
	 */
	@Override
	public boolean GenererResponse(PrintWriter printwriter, Ebics_Client viClient, Ebics_Return Code){

		String NameFileResponse = Ebics_UtilityIO.FileCreateTemp(_pConfig, ".HAA.rsp");

		PrintWriter PW = null;
		try {
			PW = new PrintWriter(new BufferedWriter(new FileWriter(NameFileResponse)));
			// 1- Chiffrer le HAA
			// Récuperer la clé publique client
			KeyFactory keyfact = KeyFactory.getInstance("RSA");
			// Rebuilds the client's RSA encryption public key from its stored key structure.
			PublicKey pubKeyEncClientBank = keyfact.generatePublic(viClient._encryptionKey.GetStruct());
		
			// Order data flow: HAAOrderData writes the XML to a temp file, its bytes are read and
			// zipped, then encrypted under a transaction key generated for the client's public
			// key.
			Ebics_DoubleByte DE = Ebics_TransactionKey.transactionKeyGenerateReception(Ebics_UtilityXML.Zipper(Ebics_UtilityIO.lecture(HAAOrderData(_pConfig,ListServicesXml))), pubKeyEncClientBank);
			
			Ebics_ReponseDownload Ebics_ReponseDownload1 = new Ebics_ReponseDownload(_pConfig,viClient.getB64ModeCfg(),this.TransactionID,_ebicsVersion,null); 
		

			// First pass of the response, built without a hash. The trailing 1,1 marks segment 1
			// of 1.
			String nameTempFic = Ebics_ReponseDownload1.FullStructureLastSeg(null,(RSAPublicKey)pubKeyEncClientBank,DE,1,1);
			

			// 2- Preparer la signature off-line de transaction
			Ebics_UtilityCano Cano = new Ebics_UtilityCano(_pConfig);
			// The elements marked authenticate='true' are canonicalised with C14N and hashed with
			// SHA-256. That hash is then passed to the second pass, which writes the complete
			// file.
			byte[] ReponseCano = Cano.Canonizer(nameTempFic, "//*[@authenticate='true']", enumCano.CANO_C14N, _pConfig);
			byte[] resultatHash = Ebics_UtilityHash.digest(ReponseCano, enumHash.HASH_SHA256);

			// 3- On complete avec le hash
			String nameTempFicHash = Ebics_ReponseDownload1.FullStructureLastSegRecep(resultatHash,null,(RSAPublicKey)pubKeyEncClientBank,DE,1,1);
			
			
			
			// 4- Preparer la signature d'authentification
			byte[] ReponseCanoSign = Cano.Canonizer(nameTempFicHash, "//yyy:AuthSignature/ds:SignedInfo", enumCano.CANO_C14N, _pConfig);

			// 5- On complete la Signature
			String viResp = new String(Ebics_UtilityIO.lecture(nameTempFicHash), StandardCharsets.UTF_8);
			// The #SignatureValue# placeholder is replaced with the Base64 PKCS#1 signature of the
			// SHA-256 digest of the canonical SignedInfo, made with the server authentication
			// private key. Base64 text contains no '$' or '\', so replaceAll inserts it literally.
			viResp = viResp.replaceAll("#SignatureValue#", _clientManager.getB64Encoder().encodeToString(Ebics_UtilityCrypt.cryptCypherpkcs1Aut(Ebics_UtilityHash.digestSign(ReponseCanoSign, enumHash.HASH_SHA256), (RSAPrivateKey) server._authenticationKey.getPrivate())));
			PW.println(viResp);
			PW.close();
		}
		
		catch (Exception ex) {
			// Any failure while building the response returns false; nothing is copied to the
			// caller and no segment is recorded.
			logger.log(Level.FATAL, ex);
			return false;
		}
		try{
		// A copy failure is only logged: the segment is still recorded and true is returned.
		reader(printwriter, NameFileResponse);
		}
		catch(IOException e)
		{
		logger.log(Level.FATAL, e);
		}
		
		// Records the response file as the content of the current segment.
		_transaction.UpdateSegment(_transaction._segID,NameFileResponse); // Ajoute le segment en table BDD
		logger.log(Level.INFO, "ok envoi Ebics_MessageHAA");
		
		return true;
	}

	@Override
	protected String RecupererOrderData() throws Ebics_Exception {
		// No order data is taken from an HAA request; the response data come from ListServicesXml.
		return "";
	}

	/**
	 * Error response built from the ERROR_2 template. Its digest must be inserted before
	 * SignedInfo is canonicalised, because SignedInfo contains that digest.
	 */
	@Override
	public boolean GenererResponse(PrintWriter printwriter, Ebics_Return Code) {
		// Reponse d'erreur signee par le serveur
		try {
			PrintWriter PW = null;
			String NameFileResponse = Ebics_UtilityIO.FileCreateTemp(_pConfig, ".HAA.rsp");
			PW = new PrintWriter(new BufferedWriter(new FileWriter(NameFileResponse)));
			
			// The server keys are created from the configuration only when they are not already
			// loaded.
			if (server == null)
			{
			server= new Ebics_Server(_pConfig);
			}

			Ebics_Response response = new Ebics_Response(_clientManager.getB64LinearizeCfg(), _ebicsVersion, "ERROR_2");
			response.set("TRANSACTION_ID", TransactionID);
			response.set("RETURN_CODE", Code.ReturnCode);
			response.set("REPORT_TEXT", Code.ReportText);
			String filename = Ebics_UtilityIO.FileCreateTemp(_pConfig, ".premsg");
			// The template is written to a file because the canonicaliser reads from a file name.
			Ebics_UtilityIO.ecrire(filename, response.getText().getBytes());

			// Preparer le Hash
			Ebics_UtilityCano Cano = new Ebics_UtilityCano(_pConfig);
			byte[] ReponseCano = Cano.Canonizer(filename, "//*[@authenticate='true']", enumCano.CANO_C14N, _pConfig);
			byte[] resultatHash = Ebics_UtilityHash.digest(ReponseCano, enumHash.HASH_SHA256);
			response.set("DIGEST_VALUE", _clientManager.getB64Encoder().encodeToString(resultatHash));
			// The file is rewritten so that the SignedInfo canonicalised next includes the digest
			// value just set.
			Ebics_UtilityIO.ecrire(filename, response.getText().getBytes());


			// Signer EBICS
			PrivateKey privKeyAuthBank = server._authenticationKey.getPrivate();
			byte[] ReponseCanoSign = Cano.Canonizer(filename, "//yyy:AuthSignature/ds:SignedInfo", enumCano.CANO_C14N, _pConfig);
			byte[] hashSign = Ebics_UtilityHash.digestSign(ReponseCanoSign, enumHash.HASH_SHA256);
			byte[] signature = Ebics_UtilityCrypt.cryptCypherpkcs1Aut(hashSign, (RSAPrivateKey) privKeyAuthBank);
			response.set("SIGNATURE", _clientManager.getB64Encoder().encodeToString(signature));

			PW.write(response.getText());
			PW.close();
			
			try{
			reader(printwriter, NameFileResponse);
			}
			catch(IOException e)
			{
			logger.log(Level.FATAL, e);
			}
			
			_transaction.UpdateSegment(_transaction._segID,NameFileResponse);
			// Unlike the success path, the transaction is closed here as failed with the given
			// return code.
			_transaction.EndMessageNOK(_transaction.getTRA_ID(), Code);
			return true;
		} catch (Exception ex) {
			logger.log(Level.FATAL, ex);
			return false;
		}
	}


	/**
	 * Writes the HAA order data document to a temp .dta file and returns its path. On any
	 * exception it logs the message and returns null. The namespace is fixed to H005, the only
	 * version TraiterRequest accepts.
	 */
	public static String HAAOrderData(Ebics_Config viConfig, String ListServicesXml) {
		String nameFicHPDorderData = Ebics_UtilityIO.FileCreateTemp(viConfig, ".dta");
		try {
			OutputStream out = new FileOutputStream(new File(nameFicHPDorderData));
			PrintWriter PW = new PrintWriter(out);
			PW.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			PW.println("<HAAResponseOrderData xmlns=\"urn:org:ebics:H005\" xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"urn:org:ebics:H005 ebics_orders_H005.xsd\">");
			PW.println(ListServicesXml);
			PW.println("</HAAResponseOrderData>");
			PW.close();
			return nameFicHPDorderData;
		} catch (Exception e) {
			Logger log = Ebics_Config.GetLogger();
			log.fatal(e.getMessage());
		}
		return null;
	}

}
