/*
 * Handles an EBICS HPD exchange, which runs in two steps. First, TraiterRequest validates an
 * incoming request file and, on success, looks up the institute label into Cbn_libelle. Its
 * finally block records the transaction whether validation passed or threw. Next, one of two
 * GenererResponse methods runs. The client overload turns that label into order data via
 * HPDOrderData, zips it, builds a download response for the client's encryption key, and signs it
 * with the server authentication key. The error overload builds and signs an ERROR_2 response
 * instead. TransactionID, fixed in the constructor, links the stored transaction to whichever
 * response is sent.
 */
package mvc.message;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import mvc.entite.Ebics_Client;
import mvc.entite.imp.Ebics_SignManager;
import mvc.entite.imp.Ebics_Signature;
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
import mvc.obj.ebics.Ebics_Return;
import mvc.obj.ebics.Ebics_TransactionKey;
import mvc.obj.ebics.Ebics_Version;
import mvc.utils.Ebics_UtilityCano;
import mvc.utils.Ebics_UtilityCertificat;
import mvc.utils.Ebics_UtilityCrypt;
import mvc.utils.Ebics_UtilityHash;
import mvc.utils.Ebics_UtilityIO;
import mvc.web.EbicsContext;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

public class Ebics_MessageHPD extends Ebics_Message {
	Logger         logger = Ebics_Config.GetLogger();
	/**
	 * Generated once per instance, then reused by the stored transaction record and by both
	 * response builders.
	 */
	String         TransactionID;
	/**
	 * Institute label set only as the last step of a successful TraiterRequest; it stays null
	 * until then and is read by the client GenererResponse.
	 */
	String         Cbn_libelle;
	Ebics_Signature[] _signList;

	public Ebics_MessageHPD(EbicsContext pContext) {
		super(pContext);
		set_orderType("HPD");
		if (_pConfig != null)
			logger = _pConfig.getLogger();

		// Created here rather than during validation, so the finally block of TraiterRequest still
		// has an ID when validation fails early.
		TransactionID = Ebics_TransactionID.generateTransactionID(_pConfig);
	}

	@Override
	public boolean TraiterRequest(String NameFile) throws Ebics_Exception {
		try {

			_xml.ParserXML(NameFile, getSchema(Ebics_Message.schemas.ebics_request));
			_xml._nomFichier = NameFile;

			logger.log(Level.INFO, "Contrôle de version de la norme : " + _ebicsVersion.getVersion());
			// A version disabled in the server configuration is rejected before any cryptographic
			// work is done.
			if (!_pConfig.getProtocoleVersions().isVersionEnabled(_ebicsVersion.getVersion())) {
				logger.log(Level.FATAL, "Version du protocole non autorisée par le serveur : " + _ebicsVersion.getVersion());
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_UNSUPPORTED_ORDER_TYPE,
						"Version non supportée par le serveur : " + _ebicsVersion.getVersion());
			}


  			logger.log(Level.INFO,"Contrôle du DIGEST du message...");
			// The digest check needs no client key, so it runs before the client is identified; a
			// fresh X002 signer is obtained again later for the signature check.
			Ebics_SignXML viSign = Ebics_SignManager.getInstanceAuthSign(Ebics_SignManager.enumAuthProcess.AUTH_PROCESS_X002, _pConfig);
			viSign.Init(_xml);

			if (!viSign.VerifierHash(_pConfig)) {
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_SIGNATURE_VERIFICATION_FAILED,
						"Le Hash du message EBICS n'est pas valide : " + viSign.getHash());
			}

			logger.log(Level.INFO,"DIGEST du message validé");

			logger.log(Level.INFO,"Contrôle des certificats de la banque...");
			CtrlBankPubKeyDigests(_xml);
			logger.log(Level.INFO,"Certificats valides");
			
			
			
			// Fills _clientManager from the request; a null client afterwards means the
			// partner/user pair is unknown.
			IdentifierClient();

			Ebics_Client viClient = _clientManager.GetClient();
			if (viClient == null) {
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_USER_UNKNOWN, null,
						String.format(_pConfig.getText("USER_UNKNOWN"), getPartnerID(), getUserID()));
			}


			// A user state of 0 is reported as a suspended user.
			if (viClient.getUserEtat() == 0) {
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INVALID_USER_OR_USER_STATE,
						null,"Utilisateur suspendu");
			}
			Ebics_Client.enumEtatClient viEtat = viClient.getEtatEbics();

			// Locked is tested before the READY test so that a locked client gets
			// AUTHENTICATION_FAILED rather than the generic invalid-state code.
			if (viEtat.getValue().equalsIgnoreCase(Ebics_Client.enumEtatClient.CLIENT_LOCKED.getValue())) {
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_AUTHENTICATION_FAILED,
						"Etat locked");
			}

	
			if (!viEtat.getValue().equalsIgnoreCase(Ebics_Client.enumEtatClient.CLIENT_READY.getValue())) {
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INVALID_USER_OR_USER_STATE,
						null, "état non valide pour ce type de message :" + viEtat);
			}
			
	 		if(! _clientManager.RecupereEtatInfo()) {
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INVALID_USER_STATE,
						"Certificats non validés");
	 		}
	 		
			// Besides the server-wide check above, each subscriber has its own list of allowed
			// protocol versions.
			if (!viClient.IsDroitVersionProto(_ebicsVersion.getVersion())) {
				logger.log(Level.FATAL, "Version du protocole non autorisée pour l'abonné : " + _ebicsVersion.getVersion());
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_UNSUPPORTED_ORDER_TYPE,
						"Version de la norme non autorisée pour l'abonné : " + _ebicsVersion.getVersion());
			}
			

			// Certificate dates are checked only when the configuration enables it, using its
			// pre/post tolerances and maximum validity.
			if(_pConfig.ctrlCertValidity()){
				X509Certificate authCertificat = viClient._authenticationKey.getX509Certificate();
				X509Certificate encryptCertificat = viClient._encryptionKey.getX509Certificate();					

				Ebics_UtilityCertificat.checkDate(authCertificat,_pConfig.getTimeCertPre(), _pConfig.getTimeCertPost(), _pConfig.getMaxValidityCert());
				Ebics_UtilityCertificat.checkDate(encryptCertificat,_pConfig.getTimeCertPre(),_pConfig.getTimeCertPost(),_pConfig.getMaxValidityCert());
			}

			// Only H003 requests must carry OrderAttribute DZHNN; other versions skip this check.
			if(_ebicsVersion == Ebics_Version.ebicsVersion_H003){
				String viOrderAttribute = _xml.getBalise("OrderAttribute");
				if(! viOrderAttribute.equalsIgnoreCase("DZHNN"))
				{
					throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INCOMPATIBLE_ORDER_ATTRIBUTE,
							"OrderAttribute incorrect, attendu DZHNN : " + viOrderAttribute);
				}
			
			}



			String viTransactionPhase = _xml.getBalise("TransactionPhase");
			
			// HPD is answered in a single initialisation step, so any other transaction phase is
			// refused.
			if(!viTransactionPhase.equalsIgnoreCase("Initialisation")) {
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INVALID_USER_OR_USER_STATE,"");
			}


			// Contrôle du Timestamp et du Nonce de la requête
			String vitimeStamp = _xml.getBalise("Timestamp");
			String viNonce = _xml.getBalise("Nonce");

			Ebics_TimeStampManager viTimeStampManage = new Ebics_TimeStampManager(_pConfig);

			Ebics_TimeStamp viTimeStamp = viTimeStampManage.ChargerTimeStamp(vitimeStamp, viNonce);

			// The request timestamp must fall inside the window given by the configured
			// before/after margins.
			viTimeStamp.VerifierTimeStamp(_pConfig.getTimeBefore(),_pConfig.getTimeAfter());

			viTimeStamp.SauverTimeStampNonce();

			viTimeStamp.VerifierTimeStampNonce();

			// Signature d'authentification
			viSign = Ebics_SignManager.getInstanceAuthSign(Ebics_SignManager.enumAuthProcess.AUTH_PROCESS_X002, _pConfig);

			viSign.Init(_xml);

			// Verified against the client's own authentication key; the error text shows the
			// signer's last error when there is one, else the signature value.
			if (!viSign.VerifierSignature(viClient._authenticationKey, _pConfig)) {

				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_SIGNATURE_VERIFICATION_FAILED,
						"La signature n'est pas valide : " + (viSign.getLastError() == null ? viSign.getSign() : viSign.getLastError()));
			}

	
			// The label is looked up by the configured CBN code and is later written into the
			// Institute element of the order data.
			Cbn_libelle =       _transaction.RecupererInstitute(_pConfig.getCbnCode());
		    return true;
		}
		finally {

			// Stores the transaction with empty order data on both success and failure, so a
			// rejected request is still traceable.
			StockerTransactionNoOrderData("", null, 
					 TransactionID, NameFile, "", 1, null, null);
			
			
			// IDs are copied to the event only when the transaction manager actually assigned
			// them, i.e. non-zero.
			if (GetTransactionManager().getTRA_ID() != 0) {
				_evenement.setMessageID(""+GetTransactionManager().getTRA_ID());
			}
			if (GetTransactionManager()._segID != 0) {
				_evenement.setSegmentID(""+GetTransactionManager()._segID);
			}
		}

	}

	@Override
	public boolean GenererResponse(PrintWriter printwriter,
								   Ebics_Client viClient,Ebics_Return Code) {

		String NameFileResponse =  Ebics_UtilityIO.FileCreateTemp(_pConfig, ".HPD.rsp");
		PrintWriter PW = null;

		try {

			PW = new PrintWriter(new BufferedWriter(new FileWriter(NameFileResponse)));

			KeyFactory keyfact = KeyFactory.getInstance("RSA");
			PublicKey pubKeyEncClientBank = keyfact.generatePublic(viClient._encryptionKey.GetStruct());
		
			// HPDOrderData writes the XML to a temp file; its bytes are read, zipped, and passed
			// with the client's encryption public key to produce the transaction key material DE.
			Ebics_DoubleByte DE = Ebics_TransactionKey.transactionKeyGenerateReception(Ebics_UtilityXML.Zipper(Ebics_UtilityIO.lecture(HPDOrderData(_pConfig,Cbn_libelle) )),
					pubKeyEncClientBank);

			Ebics_ReponseDownload reponseDownload = new Ebics_ReponseDownload(_pConfig, 
					viClient.getB64ModeCfg(),
					TransactionID,_ebicsVersion,null);
			
			String nameTempFic = reponseDownload.FullStructureLastSeg( null,
					(RSAPublicKey)pubKeyEncClientBank
					,DE,1,
					1);

			Ebics_UtilityCano Cano = new Ebics_UtilityCano(_pConfig);

			// Elements marked authenticate='true' are canonicalised (C14N) and hashed with SHA-256
			// to form the digest.
			byte[] ReponseCano =Cano.Canonizer(nameTempFic,"//*[@authenticate='true']",
					Ebics_UtilityCano.enumCano.CANO_C14N,_pConfig);


			byte[] resultatHash =Ebics_UtilityHash.digest(ReponseCano,
					Ebics_UtilityHash.enumHash.HASH_SHA256);

			// The response is rebuilt with that digest inside it, because SignedInfo contains the
			// digest and must be canonicalised only after the digest is present.
			String nameTempFicHash = reponseDownload.FullStructureLastSegRecep(resultatHash, null,
					(RSAPublicKey)pubKeyEncClientBank
					,DE,1,
					1);

			byte[] ReponseCanoSign =Cano.Canonizer(nameTempFicHash,"//yyy:AuthSignature/ds:SignedInfo",
					Ebics_UtilityCano.enumCano.CANO_C14N,_pConfig);

			String viResp = new String(Ebics_UtilityIO.lecture(nameTempFicHash), StandardCharsets.UTF_8);
			
			// The #SignatureValue# placeholder is replaced with the Base64 form of the SignedInfo
			// hash, encrypted with PKCS#1 under the server's private authentication key.
			viResp = viResp.replaceAll("#SignatureValue#",
					_clientManager.getB64Encoder().encodeToString(Ebics_UtilityCrypt.cryptCypherpkcs1Aut(
							Ebics_UtilityHash.digestSign(
									 ReponseCanoSign,Ebics_UtilityHash.enumHash.HASH_SHA256),
									(RSAPrivateKey)server._authenticationKey.getPrivate())));

			PW.println(viResp);

			PW.close();

		}
		catch(Exception ex) {
			logger.log(Level.FATAL, ex);
			return false;
		}

		try {
			// Copies the finished file to the caller; an I/O error here is only logged and the
			// method still returns true.
			reader(printwriter, NameFileResponse);
		}
		catch (IOException e) {
			logger.log(Level.FATAL, e);
		}

		// Links the response file to the current segment of the transaction.
		_transaction.UpdateSegment(_transaction._segID,NameFileResponse);

		logger.log(Level.INFO, "ok envoi Ebics_MessageHPD");
		return true;
	}


	@Override
	public boolean GenererResponse(PrintWriter printwriter,
								   Ebics_Return Code) {

		try {
			String NameFileResponse =  Ebics_UtilityIO.FileCreateTemp(_pConfig, ".HPD.rsp");
			PrintWriter PW = null;
			Ebics_Response response = null;
			String strRtn = null;


			PW = new PrintWriter(new BufferedWriter(new FileWriter(NameFileResponse)));

			// The server object holding the bank keys is created only when it is missing.
			if (server == null) server = new Ebics_Server(_pConfig);

			//Construction de la réponse d'erreur
			response = new Ebics_Response(_clientManager.getB64LinearizeCfg(), _ebicsVersion, "ERROR_2");
			response.set("TRANSACTION_ID", TransactionID);
			response.set("RETURN_CODE", Code.ReturnCode);
			response.set("REPORT_TEXT", Code.ReportText);

			//Génération du DigestValue
			String filename = Ebics_UtilityIO.FileCreateTemp(_pConfig, ".premsg");
			// The text is written to a temp file because the canonicaliser reads from a file name.
			Ebics_UtilityIO.ecrire(filename, response.getText().getBytes());

			Ebics_UtilityCano Cano = new Ebics_UtilityCano(_pConfig);

			byte[] ReponseCano =Cano.Canonizer(filename,"//*[@authenticate='true']",
					Ebics_UtilityCano.enumCano.CANO_C14N,_pConfig);

			byte[] resultatHash =Ebics_UtilityHash.digest(ReponseCano,
					Ebics_UtilityHash.enumHash.HASH_SHA256);

			response.set("DIGEST_VALUE", _clientManager.getB64Encoder().encodeToString(resultatHash));


			// Rewritten with DIGEST_VALUE filled in, so the SignedInfo canonicalised next includes
			// the digest it signs.
			Ebics_UtilityIO.ecrire(filename, response.getText().getBytes());

			//Génération de SIGNATURE

			PrivateKey privKeyEncBank = server._authenticationKey.getPrivate();

			byte[] ReponseCanoSign =Cano.Canonizer(filename,"//yyy:AuthSignature/ds:SignedInfo",
					Ebics_UtilityCano.enumCano.CANO_C14N,_pConfig);

			byte[] hashSign = Ebics_UtilityHash.digestSign(ReponseCanoSign,
					Ebics_UtilityHash.enumHash.HASH_SHA256);

			logger.info("Hash to sign : "+Ebics_UtilityXML.toHex(hashSign));

			byte[] signature = Ebics_UtilityCrypt.cryptCypherpkcs1Aut(hashSign, (RSAPrivateKey)privKeyEncBank);

			response.set("SIGNATURE", _clientManager.getB64Encoder().encodeToString(signature));

			// Ecriture et fermeture du fichier de réponse.
			strRtn = response.getText();

			PW.write(strRtn);
			PW.close();

			try {
				reader(printwriter, NameFileResponse);
			}
			catch (IOException e) {
				logger.log(Level.FATAL, e);
			}

			_transaction.UpdateSegment(_transaction._segID, NameFileResponse);
			// Closes the transaction as failed and records the return code sent to the client.
			_transaction.EndMessageNOK(_transaction.getTRA_ID(), Code);

			return true;
		}
		catch(Exception ex) {
			logger.log(Level.FATAL, ex);
			return false;
		}
	}

	/**
	 * Returns an empty string because HPD response content comes from HPDOrderData, not from
	 * request order data.
	 */
	@Override
	protected String RecupererOrderData() throws Ebics_Exception {
		return "";
	}

	/**
	 * Writes UTF-8 XML describing access and protocol parameters to a temp .dta file and returns
	 * its path, or null on any exception.
	 */
	public String HPDOrderData(Ebics_Config viConfig, String pInstitute) {

		String nameFicHPDorderData = Ebics_UtilityIO.FileCreateTemp(viConfig, ".dta");

		try {
			OutputStream out = new FileOutputStream(new File(nameFicHPDorderData));
			PrintWriter PW = new PrintWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
			PW.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
	
			// Any version other than H003 receives the H005 namespace and protocol name.
			if (_ebicsVersion == Ebics_Version.ebicsVersion_H003) {
				PW.println( "<HPDResponseOrderData xmlns=\"http://www.ebics.org/H003\" xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.ebics.org/H003 http://www.ebics.org/H003/ebics_orders.xsd\">");

			}
			else   {
				PW.println( "<HPDResponseOrderData xmlns=\"urn:org:ebics:H005\" xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"urn:org:ebics:H005 ebics_orders_H005.xsd\">");
			}
			
			// URL and HostID come from configuration; Institute is the label passed in.
			PW.println("<AccessParams>");
			PW.print("<URL>");
			PW.print(viConfig.getURL());
			PW.println("</URL>");
			
			PW.print("<Institute>");
			PW.print(pInstitute);
			PW.println("</Institute>");
			
			PW.print("<HostID>");
			PW.print(viConfig.gethostID());
			PW.println("</HostID>");
			PW.println("</AccessParams>");

			PW.println("<ProtocolParams>");

			PW.println("<Version>");
			PW.print("<Protocol>");
			if (_ebicsVersion == Ebics_Version.ebicsVersion_H003)   PW.print("H003");
			else PW.print("H005");
			

			PW.println("</Protocol>");
			// The advertised authentication, encryption and signature versions are fixed here and
			// do not depend on the protocol version.
			PW.print("<Authentication>");
			PW.print("X002");
			PW.println("</Authentication>");
			PW.print("<Encryption>");
			PW.print("E002");
			PW.println("</Encryption>");
			PW.print("<Signature>");
			PW.print("A005 A006");
			PW.println("</Signature>");
			PW.println("</Version>");

			// Recovery is always advertised as supported and pre-validation as unsupported.
			PW.println("<Recovery supported=\"true\"/>");
			PW.println("<PreValidation supported=\"false\"/>");
			
			if (_ebicsVersion == Ebics_Version.ebicsVersion_H003)   PW.println("<X509Data supported=\"true\"/>");
			// These flags require exactly H005, unlike the namespace choice above, which treats
			// every non-H003 version as H005.
			if (_ebicsVersion == Ebics_Version.ebicsVersion_H005)   PW.println("<ClientDataDownload supported=\"true\"/>");
			
			if (_ebicsVersion == Ebics_Version.ebicsVersion_H005)   PW.println("<DownloadableOrderData supported=\"true\"/>");
			PW.println("</ProtocolParams>");
			PW.println("</HPDResponseOrderData>");

			PW.close();
		}
		catch(Exception e) {
			Logger log = Ebics_Config.GetLogger();
			log.fatal(e.getMessage());
			return null;
		}

		return nameFicHPDorderData;
	}
}
