/*
 * Handles an HVU order on the server side. TraiterRequest parses the incoming request and runs a
 * fixed chain of checks: protocol version, message digest, bank key digests, subscriber state,
 * order attribute, transaction phase, timestamp and nonce, and the X002 authentication signature.
 * If all pass, it stores a transaction under the ID made in the constructor. The first
 * GenererResponse builds a signed download response whose payload is the zipped, encrypted output
 * of HVUOrderData. The second GenererResponse builds a signed error response from a return code.
 * Both write a temporary file and then copy it to the caller's writer through reader.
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
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import mvc.entite.Ebics_Client;
import mvc.entite.imp.Ebics_SignManager;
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
import mvc.obj.ebics.Ebics_OrderAttribut;
import mvc.obj.ebics.Ebics_Return;
import mvc.obj.ebics.Ebics_TransactionKey;
import mvc.utils.Ebics_UtilityCano;
import mvc.utils.Ebics_UtilityCrypt;
import mvc.utils.Ebics_UtilityHash;
import mvc.utils.Ebics_UtilityIO;
import mvc.web.EbicsContext;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

public class Ebics_MessageHVU extends Ebics_Message {
	Logger logger = Ebics_Config.GetLogger();
	/**
	 * Made once in the constructor, then stored by TraiterRequest and written into either
	 * response, so one instance serves a single transaction.
	 */
	String TransactionID;// Identifiant de la tranaction.
	String vidateRangeStart;
	String vidateRangeEnd;
	Ebics_DoubleByte DE = null;	
	
	public Ebics_MessageHVU(EbicsContext pContext) {
		super(pContext);
		set_orderType("HVU");
		// Prefers the logger of this context's config over the static one taken when the field was
		// initialised.
		if (_pConfig != null) logger = _pConfig.getLogger();
		// Generation de l'identifiant de la transaction
		TransactionID= Ebics_TransactionID.generateTransactionID(_pConfig);
	}

	/**
	 * Any failing check throws Ebics_Exception with its own error code, so true is returned only
	 * when every step passes. Parsing must come first because each later step reads tags from
	 * _xml.
	 */
	@Override
	public boolean TraiterRequest(String NameFile) throws Ebics_Exception {
		// ICI _xml contient la requette du système d'abonné
		_xml.ParserXML(NameFile, getSchema(Ebics_Message.schemas.ebics_request));
		_xml._nomFichier = NameFile;

		logger.log(Level.INFO,"Contrôle de version de la norme : " + _ebicsVersion.getVersion());
		// The version is checked here against the server-wide list, and again further down against
		// the subscriber's own rights.
		if (!_pConfig.getProtocoleVersions().isVersionEnabled(_ebicsVersion.getVersion())) {
			logger.log(	Level.FATAL,"Version du protocole non autorisée par le serveur : " + _ebicsVersion.getVersion());
			throw new Ebics_Exception( Ebics_Exception.enumErrCode.EBICS_UNSUPPORTED_ORDER_TYPE,	"Version non supportée par le serveur : " + _ebicsVersion.getVersion());
		}
		
		logger.log(Level.INFO,"Contrôle du DIGEST du message...");
		// The hash of the authenticated parts is checked before any client lookup, so a tampered
		// message fails without touching client data.
		Ebics_SignXML viSign = Ebics_SignManager.getInstanceAuthSign(Ebics_SignManager.enumAuthProcess.AUTH_PROCESS_X002, _pConfig);
		viSign.Init(_xml);
		if (!viSign.VerifierHash(_pConfig)) {
			throw new Ebics_Exception( Ebics_Exception.enumErrCode.EBICS_SIGNATURE_VERIFICATION_FAILED, "Le Hash du message EBICS n'est pas valide : " + viSign.getHash());
		}
		logger.log(Level.INFO,"DIGEST du message validé");
		// Contrôle des certificats de la banque
		logger.log(Level.INFO,"Contrôle des certificats de la banque...");
		CtrlBankPubKeyDigests(_xml);

		logger.log(Level.INFO,"Certificats valides");

		// Récuperations des infos pour la base internes :
		IdentifierClient();
		
		// GetClient only has a subscriber to return after IdentifierClient has run on the parsed
		// IDs.
		Ebics_Client viClient = _clientManager.GetClient();
		if (viClient == null) {
			throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_USER_UNKNOWN, null,String.format(_pConfig.getText("USER_UNKNOWN"),getPartnerID(), getUserID()));
		}

		if (viClient.getUserEtat() == 0)// user supendu
		{
			throw new Ebics_Exception(	Ebics_Exception.enumErrCode.EBICS_INVALID_USER_OR_USER_STATE, null,"Utilisateur suspendu");
		}

		Ebics_Client.enumEtatClient viEtat = viClient.getEtatEbics();
		if (viEtat == null)		{
			throw new Ebics_Exception(	Ebics_Exception.enumErrCode.EBICS_INVALID_USER_OR_USER_STATE,"etat non valide ,Non reconnaisance du client");
		}

		// Locked is tested before ready so that a locked client gets its own message. Any other
		// state that is not ready falls through to the next test, which puts the state in its
		// text.
		if (viEtat.getValue().equalsIgnoreCase(Ebics_Client.enumEtatClient.CLIENT_LOCKED.getValue())) {
			// Bloqué
			throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INVALID_USER_OR_USER_STATE, "etat non valide:locked");
		}

		if (!viEtat.getValue().equalsIgnoreCase(Ebics_Client.enumEtatClient.CLIENT_READY.getValue())) {
			// Si non Intialisé.
			throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INVALID_USER_OR_USER_STATE,null,"état non valide pour ce type de message :"+ viEtat);
		}

		if (!_clientManager.RecupereEtatInfo())
		{
			throw new Ebics_Exception(	Ebics_Exception.enumErrCode.EBICS_INVALID_USER_STATE,"Certificats non validés");
		}

		if (!viClient.IsDroitVersionProto(_ebicsVersion.getVersion()))
		{
			logger.log(Level.FATAL,"Version du protocole non autorisée pour l'abonné : "+ _ebicsVersion.getVersion());
			throw new Ebics_Exception(
					Ebics_Exception.enumErrCode.EBICS_UNSUPPORTED_ORDER_TYPE,"Version de la norme non autorisée pour l'abonné : "+ _ebicsVersion.getVersion());
		}

		Ebics_OrderAttribut OrderAtt = Ebics_OrderAttribut.GetInstance(_xml.getBalise("OrderAttribute"));
		// A missing attribute and an unencrypted one give the same error code.
		if (OrderAtt == null || !OrderAtt.isEncrypted()) {// Require EncryptionPubKeyDigest
			throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INCOMPATIBLE_ORDER_ATTRIBUTE,"OrderAttribute incorrect, attendu  : ");
		}

		// Only the initialisation phase is accepted, compared ignoring case; no later phase is
		// handled by this method.
		String viTransactionPhase = _xml.getBalise("TransactionPhase");
		// Contrôle de la phase de transaction
		if (!viTransactionPhase.equalsIgnoreCase("Initialisation")) {
			throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INVALID_USER_OR_USER_STATE,"Pas en initialisation");
		}

		String vitimeStamp = _xml.getBalise("Timestamp");
		String viNonce = _xml.getBalise("Nonce");
		Ebics_TimeStampManager viTimeStampManage = new Ebics_TimeStampManager(_pConfig);
		Ebics_TimeStamp viTimeStamp = viTimeStampManage.ChargerTimeStamp(vitimeStamp, viNonce);

		// Contrôle si le timeStamp est dans la plage autorisée
		viTimeStamp.VerifierTimeStamp(_pConfig.getTimeBefore(),_pConfig.getTimeAfter());

		// The nonce is stored only after the range check and before its own verification.
		// Reordering these calls changes which requests leave a stored nonce behind.
		viTimeStamp.SauverTimeStampNonce(); // Sauvegarde le nonce.
		viTimeStamp.VerifierTimeStampNonce(); // Vérifie le nonce
		// Verification de la Signature
		viSign = Ebics_SignManager.getInstanceAuthSign(Ebics_SignManager.enumAuthProcess.AUTH_PROCESS_X002, _pConfig);
		viSign.Init(_xml);
		
		if (!viSign.VerifierSignature(viClient._authenticationKey, _pConfig)) {
			throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_SIGNATURE_VERIFICATION_FAILED,	"La signature n'est pas valide : " + (viSign.getLastError() == null ? viSign.getSign():viSign.getLastError()));
		}
		
		// creation de la transaction
		StockerTransactionSpe("",null,TransactionID, NameFile,"","");
		
		return true;
	}
	

	/**
	 * Returns false, after logging, if building the response file fails. A failure while copying
	 * to printwriter is only logged, and the segment is still updated and true returned.
	 */
	@Override
	public boolean GenererResponse(PrintWriter printwriter, Ebics_Client viClient, Ebics_Return Code) {
		// Response generation
		String NameFileResponse = Ebics_UtilityIO.FileCreateTemp(_pConfig, ".HVU.rsp");
		PrintWriter PW = null;
		try {
			PW = new PrintWriter(new BufferedWriter(new FileWriter(
					NameFileResponse)));

			// Use the helper signature API to read public keys
			KeyFactory keyfact = KeyFactory.getInstance("RSA");			
			// Rebuilds the subscriber's encryption public key from its stored key structure with
			// the RSA KeyFactory.
			PublicKey pubKeyEncClientBank = keyfact.generatePublic(viClient._encryptionKey.GetStruct());						
			// zipped HVU order data
			// create transaction key
			Ebics_DoubleByte DE=Ebics_TransactionKey.transactionKeyGenerateReception(Ebics_UtilityXML.Zipper(Ebics_UtilityIO.lecture(HVUOrderData(_pConfig))),pubKeyEncClientBank);			

			Ebics_ReponseDownload reponseDownload = new Ebics_ReponseDownload(_pConfig, viClient.getB64ModeCfg(), TransactionID,
					_ebicsVersion,null);
				// The first build passes no hash. It serves only to canonicalise the elements
				// marked authenticate='true' and hash them with SHA-256.
				String nameTempFic = reponseDownload.FullStructureLastSeg(null,(RSAPublicKey)pubKeyEncClientBank ,DE,1,1);
				Ebics_UtilityCano Cano = new Ebics_UtilityCano(_pConfig);
				// canonizing of tempFic
				byte[] ReponseCano = Cano.Canonizer(nameTempFic,"//*[@authenticate='true']",Ebics_UtilityCano.enumCano.CANO_C14N, _pConfig);
				byte[] resultatHash = Ebics_UtilityHash.digest(ReponseCano,Ebics_UtilityHash.enumHash.HASH_SHA256);// Hashing of r
				// The second build embeds that hash and the same key, data and segment arguments.
				// This is the file that gets signed and sent.
				String nameTempFicHash = reponseDownload.FullStructureLastSegRecep(resultatHash,null,(RSAPublicKey)pubKeyEncClientBank ,
						DE,1,1);
				// SignedInfo is canonicalised from the second file, because only that file
				// contains the digest the signature must cover.
				byte[] ReponseCanoSign = Cano.Canonizer(nameTempFicHash,"//yyy:AuthSignature/ds:SignedInfo",Ebics_UtilityCano.enumCano.CANO_C14N,	_pConfig);// canonizing
				String viResp;
				// Signature de la réponse
				viResp = new String(Ebics_UtilityIO.lecture(nameTempFicHash),StandardCharsets.UTF_8);
				// The #SignatureValue# placeholder is replaced by the Base64 text of the PKCS#1
				// signature over the SignedInfo hash, made with the server's authentication
				// private key.
				viResp = viResp.replaceAll("#SignatureValue#",
						_clientManager.getB64Encoder().encodeToString(Ebics_UtilityCrypt.cryptCypherpkcs1Aut(
								Ebics_UtilityHash.digestSign(ReponseCanoSign,
								Ebics_UtilityHash.enumHash.HASH_SHA256),(RSAPrivateKey) server._authenticationKey.getPrivate())));
				
				PW.println(viResp);
			
			PW.close();

		} catch (Exception ex) {
			logger.log(Level.FATAL,ex);
			return false;

		}

		try {
			// Copies the finished response file to the caller's writer.
			reader(printwriter,NameFileResponse);
		} catch (IOException e) {
			logger.log(	Level.FATAL,	e);
		}

		// Stores the response file name on the current segment of the transaction.
		_transaction.UpdateSegment(_transaction._segID,NameFileResponse);
		logger.log(Level.INFO,"okenvoi Ebics_MessageHVU");

		return true;
	}

	/**
	 * Builds an error response from the ERROR_2 template. It carries TransactionID with the return
	 * code and report text from Code.
	 */
	@Override
	public boolean GenererResponse(PrintWriter printwriter, Ebics_Return Code) {
		String NameFileResponse = Ebics_UtilityIO.FileCreateTemp(_pConfig,".HVU.rsp");
		Ebics_Response response = null;
		String strRtn = null;
		PrintWriter PW = null;
		try {
			PW = new PrintWriter(new BufferedWriter(new FileWriter(	NameFileResponse)));

			// Created here when absent, because its authentication key signs the response.
			if (server == null)server = new Ebics_Server(_pConfig);

			response = new Ebics_Response(_clientManager.getB64LinearizeCfg(),_ebicsVersion, "ERROR_2");

			// Element header
			response.set("TRANSACTION_ID", TransactionID);
			response.set("RETURN_CODE", Code.ReturnCode);
			response.set("REPORT_TEXT", Code.ReportText);
			// The text is written once without a digest so that the authenticated elements can be
			// canonicalised and hashed.
			String filename = Ebics_UtilityIO.FileCreateTemp(_pConfig,".premsg");
			Ebics_UtilityIO.ecrire(filename, response.getText().getBytes());

			// compute the digest digval of the message without signature.
			Ebics_UtilityCano Cano = new Ebics_UtilityCano(_pConfig);
			byte[] ReponseCano = Cano.Canonizer(filename,"//*[@authenticate='true']",Ebics_UtilityCano.enumCano.CANO_C14N, _pConfig);// canonizing
			// Hashing of r
			byte[] resultatHash = Ebics_UtilityHash.digest(ReponseCano,Ebics_UtilityHash.enumHash.HASH_SHA256);
			
			response.set("DIGEST_VALUE", _clientManager.getB64Encoder().encodeToString(resultatHash));
			// The file is rewritten after DIGEST_VALUE is set, so the SignedInfo canonicalised
			// next contains the digest. Signing before this step would give a signature that does
			// not cover the digest sent.
			Ebics_UtilityIO.ecrire(filename, response.getText().getBytes());

			// Despite the variable name, this is the server's authentication private key, the same
			// one the download response signs with.
			PrivateKey privKeyEncBank = server._authenticationKey.getPrivate();

			byte[] ReponseCanoSign = Cano.Canonizer(filename,"//yyy:AuthSignature/ds:SignedInfo",Ebics_UtilityCano.enumCano.CANO_C14N,_pConfig);// canonizing
			
			byte[] hashSign = Ebics_UtilityHash.digestSign(ReponseCanoSign,Ebics_UtilityHash.enumHash.HASH_SHA256);
			
			// Logs the exact bytes being signed, in hex, to help compare with the subscriber's
			// verification.
			logger.info("Hash to sign : "+Ebics_UtilityXML.toHex(hashSign));
			byte[] signature = Ebics_UtilityCrypt.cryptCypherpkcs1Aut(hashSign,(RSAPrivateKey) privKeyEncBank);
			
			response.set("SIGNATURE", _clientManager.getB64Encoder().encodeToString(signature));			
			// The final text, now including the signature, is written with write rather than
			// println.
			strRtn = response.getText();
			PW.write(strRtn);
			PW.close();

		} catch (Exception ex) {
			logger.log(Level.FATAL,ex);
			return false;
		}

		try {
			reader(printwriter,NameFileResponse);
		} catch (IOException e) {
			logger.log(	Level.FATAL,	e);
		}
		return true;

	}

	/**
	 * Writes a fixed XML order-details document, whatever the request, to a temporary .dta file
	 * and returns its path. It returns null if writing fails. The document describes one order
	 * with two signer entries and one originator entry.
	 */
	public static String HVUOrderData(Ebics_Config viConfig) {
		String nameFicHPBorderData = Ebics_UtilityIO.FileCreateTemp(viConfig,".dta");
		OutputStream out;
		try {
			out = new FileOutputStream(new File(nameFicHPBorderData));
			PrintWriter PW = new PrintWriter(out);

			PW.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			// The root element uses the H003 namespace with its schema location.
			PW.println("<HVUResponseOrderData xmlns=\"http://www.ebics.org/H003\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.ebics.org/H003 http://www.ebics.org/H003/ebics_orders.xsd\" >");
			PW.println("<OrderDetails>");
			PW.println("<OrderType>IZV</OrderType>");
			PW.println("<OrderID>OR01</OrderID>");
			PW.println("<OrderDataSize>123456</OrderDataSize>");
			PW.println("<SigningInfo NumSigRequired=\"4\" readyToBeSigned=\"true\" NumSigDone=\"2\"/>");
			PW.println("<SignerInfo>");
			PW.println("<PartnerID>CUSTM001</PartnerID>");
			PW.println("<UserID>USR100</UserID>");
			PW.println("<Name>John Doe</Name>");
			PW.println("<Timestamp>2005-01-31T16:30:45.123Z</Timestamp>");
			PW.println("<Permission AuthorisationLevel=\"A\"/>");
			PW.println("</SignerInfo>");
			PW.println("<SignerInfo>");
			PW.println("<PartnerID>CUSTM002</PartnerID>");
			PW.println("<UserID>USR200</UserID>");
			PW.println("<Name>Jackie Smith</Name>");
			PW.println("<Timestamp>2005-01-31T17:30:45.123Z</Timestamp>");
			PW.println("<Permission AuthorisationLevel=\"B\"/>");
			PW.println("</SignerInfo>");
			PW.println("<OriginatorInfo>");
			PW.println("<PartnerID>CUSTM001</PartnerID>");
			PW.println("<UserID>USR300</UserID>");
			PW.println("<Name>Ophelia Originator</Name>");
			PW.println("<Timestamp>2005-01-30T15:30:45.123Z</Timestamp>");
			PW.println("</OriginatorInfo>");
			PW.println("</OrderDetails>");
			PW.println("</HVUResponseOrderData>");
		
			PW.close();

			return nameFicHPBorderData;

		} catch (Exception e) {
			Logger log = Ebics_Config.GetLogger();
			log.fatal(e);
			return null;
		}
	}

	/**
	 * Returns an empty string, so no order data is taken from this message.
	 */
	@Override
	protected String RecupererOrderData() throws Ebics_Exception {		
		return "";
	}

}
