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

/**
 * Handles the HTD order type, and only for H005. The request is checked in a fixed order: digest,
 * bank keys, client, states, certificates, phase, timestamp, then signature. The reply is a
 * one-segment download whose order data is zipped and keyed for the client's encryption key, and
 * it is signed with the server's authentication key.
 */
public class Ebics_MessageHTD extends Ebics_Message {
	
	/**
	 * Logger général de l'application
	 */
	Logger logger = Ebics_Config.GetLogger();
	String TransactionID;
	Ebics_DoubleByte DE = null;
	String htdinfo;

	
	/**
	 * The transaction ID is generated here rather than per request, so the finally block of
	 * TraiterRequest and both GenererResponse variants share the same ID even when a check fails
	 * early.
	 */
	public Ebics_MessageHTD(EbicsContext pContext) {
		super(pContext);

		set_orderType("HTD");
		if (_pConfig != null) {
			logger = _pConfig.getLogger();
		}

		// On génére nous même le TransactionID
		TransactionID = Ebics_TransactionID.generateTransactionID(_pConfig);

	}

	/**
	 * *******************************************************
	 * Traitement du message reçu.
	 * *******************************************************
	 
	 * @return retour
	 * @throws Ebics_Exception
	 */
	@Override
	public boolean TraiterRequest(String NameFile) throws Ebics_Exception {
		// On parser le message
		_xml.ParserXML(NameFile, getSchema(Ebics_Message.schemas.ebics_request));
		_xml._nomFichier = NameFile;

		// Every failed check surfaces as an Ebics_Exception, but the finally block still stores
		// the transaction, so rejected requests are recorded too.
		try {
			
			// Contrôles propre à cette classe
			
			// On gère juste la version H005
			if (_ebicsVersion != Ebics_Version.ebicsVersion_H005)
				throw new Ebics_Exception(
												Ebics_Exception.enumErrCode.EBICS_UNSUPPORTED_ORDER_TYPE,
												"HTD disponible en EBICS3 seulement");

			// Contrôle de version
			logger.log(Level.INFO,"Contrôle de version de la norme : " + _ebicsVersion.getVersion());
			if (_pConfig.getProtocoleVersions().isVersionEnabled(_ebicsVersion.getVersion())==false){
				logger.log(Level.FATAL,"Version du protocole non autorisée par le serveur : " + _ebicsVersion.getVersion());
				throw new  Ebics_Exception(
												Ebics_Exception.enumErrCode.EBICS_UNSUPPORTED_ORDER_TYPE,
												"Version non supportée par le serveur : " + _ebicsVersion.getVersion());
			}
				

			// On atque le digest du message
			logger.log(Level.INFO,"Contrôle du DIGEST du message...");
			// The digest is verified before the client is identified, so this step uses no client
			// key.
			Ebics_SignXML viSign = Ebics_SignManager.getInstanceAuthSign(Ebics_SignManager.enumAuthProcess.AUTH_PROCESS_X002, _pConfig);
			viSign.Init(_xml);
			
			if (viSign.VerifierHash(_pConfig) == false){
				throw new Ebics_Exception((Ebics_Exception.enumErrCode.EBICS_SIGNATURE_VERIFICATION_FAILED),
												"Le Hash du message EBICS n'est pas valide : " + viSign.getHash());
			}
			logger.log(Level.INFO,"DIGEST du message validé");
			
			// On vérifie les clés publiques de la banque par rapport au message 
			logger.log(Level.INFO,"Contrôle des certificats de la banque...");
			CtrlBankPubKeyDigests(_xml);
			logger.log(Level.INFO,"Certificats valides");			
			
		
			

			// Contrôle d'identification de l'appelant
			IdentifierClient();
			// After IdentifierClient, a null client means no subscriber matched the partner and
			// user of the message.
			Ebics_Client viClient = _clientManager.GetClient();
			if (viClient == null) {
				throw new Ebics_Exception(
												Ebics_Exception.enumErrCode.EBICS_USER_UNKNOWN,
												_evenement.getPartner() + " / "	+ _evenement.getUser(),
												String.format(_pConfig.getText("USER_UNKNOWN"),
																			getPartnerID(),
																			getUserID()));
			}
			

			// On renome le fichier de requête en mettant le vrai userID
			NameFile = moveFile(NameFile, viClient, "HTD");

			// Contrôle de l'état de l'utilisateur et du client
			if (viClient.getUserEtat() == 0) {
				// A user state of 0 is rejected as suspended.
				throw new Ebics_Exception(
												Ebics_Exception.enumErrCode.EBICS_INVALID_USER_OR_USER_STATE,
												null,
												"Utilisateur suspendu");
			}

			// Contrôle de l'état du client
			Ebics_Client.enumEtatClient viEtat = viClient.getEtatEbics();
			if (viEtat == null) {
				throw new Ebics_Exception(
												Ebics_Exception.enumErrCode.EBICS_INVALID_USER_OR_USER_STATE,
												"Etat de l'utilisateur invalide");
			}
			// LOCKED is tested first to get its own report text; any state other than READY is
			// then rejected below.
			if (viEtat.getValue().equalsIgnoreCase(Ebics_Client.enumEtatClient.CLIENT_LOCKED
					.getValue())) {
				throw new Ebics_Exception(
												Ebics_Exception.enumErrCode.EBICS_INVALID_USER_OR_USER_STATE,
												"état non valide:locked");
			}

			if (viEtat.getValue().equalsIgnoreCase(Ebics_Client.enumEtatClient.CLIENT_READY
					.getValue()) == false) {
				throw new Ebics_Exception(
												Ebics_Exception.enumErrCode.EBICS_INVALID_USER_OR_USER_STATE,
												null,
												"état non valide pour ce type de message :"+viEtat);
			}

			// Contrôle de la version de l'abonné
			if (viClient.IsDroitVersionProto(_ebicsVersion.getVersion()) == false) {
				logger.log(Level.FATAL,"Version du protocole non autorisée pour l'abonné : "	+ _ebicsVersion.getVersion());
				throw new Ebics_Exception(																	Ebics_Exception.enumErrCode.EBICS_UNSUPPORTED_ORDER_TYPE,
																					"Version de la norme non autorisée pour l'abonné : "+ _ebicsVersion.getVersion());
			}

			// Contrôle des certificats
			if (_pConfig.ctrlCertValidity()) {
				// Certificate dates are checked only when the configuration asks for it, and both
				// the authentication and encryption certificates must pass.
				X509Certificate authCertificat = viClient._authenticationKey.getX509Certificate();
				X509Certificate encryptCertificat =	viClient._encryptionKey.getX509Certificate();

				Ebics_UtilityCertificat.checkDate(	authCertificat,
													_pConfig.getTimeCertPre(),
													_pConfig.getTimeCertPost(),
													_pConfig.getMaxValidityCert());
				Ebics_UtilityCertificat.checkDate(	encryptCertificat,
														_pConfig.getTimeCertPre(),
														_pConfig.getTimeCertPost(),
														_pConfig.getMaxValidityCert());
			}
			// On vérifie que les certificats de l'utilisateur sont validés
			if (_clientManager.RecupereEtatInfo() == false){
				throw new Ebics_Exception(
												Ebics_Exception.enumErrCode.EBICS_INVALID_USER_STATE,
												"Certificats non validés");
			}
			
	
			// Contrôle de l'ordreType
			if (_ebicsVersion == Ebics_Version.ebicsVersion_H003) {
				String viOrderAttribute = _xml.getBalise("OrderAttribute");
				if (viOrderAttribute.equalsIgnoreCase("DZHNN") == false) {
					throw new Ebics_Exception(
													Ebics_Exception.enumErrCode.EBICS_INCOMPATIBLE_ORDER_ATTRIBUTE,
													"OrderAttribute incorrect, attendu DZNNN : "+ viOrderAttribute);
				}
			}
			
			// Only the initialisation phase is accepted, because the reply is built as a single
			// last segment (segment 1 of 1).
			String viTransactionPhase = _xml.getBalise("TransactionPhase");
			if (viTransactionPhase.equalsIgnoreCase("Initialisation") == false){
				throw new Ebics_Exception(
												Ebics_Exception.enumErrCode.EBICS_INVALID_USER_OR_USER_STATE,
												"Pas en initialisation");
			}

			// Contrôle de la cohérence du timeStamp et du Nonce
			String vitimeStamp = _xml.getBalise("Timestamp");
			String viNonce = _xml.getBalise("Nonce");
			Ebics_TimeStampManager viTimeStampManage = new Ebics_TimeStampManager(_pConfig);
			Ebics_TimeStamp viTimeStamp = viTimeStampManage.ChargerTimeStamp(vitimeStamp, viNonce);

			// The window check runs first, so a timestamp outside the configured before/after
			// range throws before its nonce is ever saved.
			viTimeStamp.VerifierTimeStamp(	_pConfig.getTimeBefore(),
											_pConfig.getTimeAfter());
			viTimeStamp.SauverTimeStampNonce();
			viTimeStamp.VerifierTimeStampNonce();

			// Vérification signature du message
			viSign = Ebics_SignManager.getInstanceAuthSign(
														Ebics_SignManager.enumAuthProcess.AUTH_PROCESS_X002,
														_pConfig);
			// A fresh signer is needed because only now is the client known, and its
			// authentication key verifies the signature.
			viSign.Init(_xml);
			if (viSign.VerifierSignature(viClient._authenticationKey,_pConfig) == false) {
				throw new Ebics_Exception(
												Ebics_Exception.enumErrCode.EBICS_SIGNATURE_VERIFICATION_FAILED,
												"La signature n'est pas valide : "
														+ (viSign.getLastError() == null ? viSign.getSign()
																				: viSign.getLastError()));
			}
			
			// Validation de la demande
			htdinfo = 	_clientManager.RecupereHTDInfo(_ebicsVersion);

		} finally {
			// On stock la connection et la requête dans la table des transactions
			StockerTransactionSpe("", null, TransactionID, NameFile, "", "");

			// On ajoute l'info TRA_ID et SegID du message au event
			if (GetTransactionManager().getTRA_ID() != 0)
				_evenement.setMessageID("" + GetTransactionManager().getTRA_ID());
			// IDs equal to 0 are not copied onto the event.
			if (GetTransactionManager()._segID != 0)
				_evenement.setSegmentID("" + GetTransactionManager()._segID);
		}

		return true;
	}

	@Override
	public boolean GenererResponse(PrintWriter printwriter, Ebics_Client viClient,Ebics_Return Code) {
		// On va travailler en fichier temporaire
		String NameFileResponse = Ebics_UtilityIO.FileCreateTemp(_pConfig,	".HTD.rsp");
		PrintWriter	PW = null;

		try {
			
			// The reply is first written to a temporary file and then streamed by reader, so the
			// segment record can point to that file.
			PW = new PrintWriter(new BufferedWriter(new FileWriter(NameFileResponse)));

			KeyFactory keyfact = KeyFactory.getInstance("RSA");
			// The client's encryption key is rebuilt as an RSA public key; it is cast to
			// RSAPublicKey below.
			PublicKey pubKeyEncClientBank = keyfact.generatePublic(viClient._encryptionKey.GetStruct());

			// On calcule la clé de transaction
			Ebics_DoubleByte DE = Ebics_TransactionKey.transactionKeyGenerateReception(
					Ebics_UtilityXML.Zipper(Ebics_UtilityIO.lecture(HTDOrderData(_pConfig, htdinfo))),
					pubKeyEncClientBank);

			// On va générer la réponse dans un fichier temporaire
			Ebics_ReponseDownload Ebics_ReponseDownload1 = new Ebics_ReponseDownload(
					_pConfig,
					viClient.getB64ModeCfg(),
					TransactionID,
					_ebicsVersion,
					null);

			// First pass: the response is built without a digest. The order data is the HTD XML
			// from HTDOrderData, zipped, with its transaction key derived for the client's key.
			String nameTempFic = Ebics_ReponseDownload1
					.FullStructureLastSeg(null,
										(RSAPublicKey) pubKeyEncClientBank,
										DE,
										1,
										1);

			// On fait le Hash et on valorise la forme complête
			Ebics_UtilityCano Cano = new Ebics_UtilityCano(_pConfig);
			// Everything marked authenticate='true' is canonicalised (C14N) and hashed with
			// SHA-256. The second build then inserts that hash, so SignedInfo is canonicalised
			// only after it contains the digest; reversing the order would sign a stale digest.
			byte[] ReponseCano = Cano.Canonizer(nameTempFic,
											"//*[@authenticate='true']",
											Ebics_UtilityCano.enumCano.CANO_C14N,
											_pConfig);
			byte[] resultatHash = Ebics_UtilityHash.digest(ReponseCano,
												Ebics_UtilityHash.enumHash.HASH_SHA256);
			String nameTempFicHash = Ebics_ReponseDownload1
					.FullStructureLastSegRecep(	resultatHash,
												null,
												(RSAPublicKey) pubKeyEncClientBank,
												DE,1,1);

			// On signe (cano) et on valorise la forme complête
			byte[] ReponseCanoSign = Cano.Canonizer(nameTempFicHash,
													"//yyy:AuthSignature/ds:SignedInfo",
													Ebics_UtilityCano.enumCano.CANO_C14N,
													_pConfig);
			
			// On doit charger le fichier pour traiter les accents
			String viResp = new String(Ebics_UtilityIO.lecture(nameTempFicHash),StandardCharsets.UTF_8);
			// The placeholder is replaced with the Base64 PKCS#1 signature made with the server's
			// authentication private key. The pattern holds no regex metacharacters, and Base64
			// output contains no '$' or '\', so replaceAll inserts it literally.
			viResp = viResp.replaceAll(	"#SignatureValue#",	_clientManager.getB64Encoder() 
																.encodeToString(Ebics_UtilityCrypt.cryptCypherpkcs1Aut(Ebics_UtilityHash.digestSign(
																															ReponseCanoSign,
																															Ebics_UtilityHash.enumHash.HASH_SHA256),
																														(RSAPrivateKey) server._authenticationKey.getPrivate())));
			
			PW.println(viResp);
			// On ferme tout
			PW.close();

		} catch (Exception ex) {
			// Any failure while building the reply returns false before anything is sent or
			// stored.
			logger.log(org.apache.logging.log4j.Level.FATAL, ex);
			return false;
		}

		// On envoi le fichier
		try {
			reader(printwriter, NameFileResponse);
		} catch (IOException e) {
			// A failure while sending is only logged; the segment is still updated and true is
			// returned.
			logger.log(org.apache.logging.log4j.Level.FATAL, e);
		}

		// On memorise le nom du fichier
		_transaction.UpdateSegment(_transaction._segID, NameFileResponse);

		logger.log(org.apache.logging.log4j.Level.INFO, "ok envoi Ebics_MessageHTD");
		return true;
	}
	
	/**
	 * En cas d'erreur de traitement, on envoie un message
	 * 
	 * @param printwriter
	 * @param Code
	 * @return true si la réponse a été générée
	 */
	@Override
	public boolean GenererResponse(PrintWriter printwriter, Ebics_Return Code) {

		try {
			PrintWriter PW = null;
			Ebics_Response response = null;

			String strRtn = null;

			// On va travailler en fichier temporaire
			String NameFileResponse = Ebics_UtilityIO.FileCreateTemp(_pConfig,
																	".HTD.rsp");
			// Error reply path: it uses the ERROR_2 template and carries the same TransactionID,
			// the return code and the report text.
			PW = new PrintWriter(new BufferedWriter(new FileWriter(	NameFileResponse)));
			// On genère le message pré-signature
			if (server == null)
				server = new Ebics_Server(_pConfig);


			response = new Ebics_Response(_clientManager.getB64LinearizeCfg(),
					_ebicsVersion,
					"ERROR_2");

			response.set("TRANSACTION_ID", TransactionID);
			// On valorise les balises nécessaires
			response.set("RETURN_CODE", Code.ReturnCode);
			response.set("REPORT_TEXT", Code.ReportText);

			// On crée un fichier temporaire pour le calcul du hash et de la signature
			String filename = Ebics_UtilityIO.FileCreateTemp(_pConfig, ".premsg");
			Ebics_UtilityIO.ecrire(filename, response.getText().getBytes());
			

			// On charge le fichier et on fait le Hash
			Ebics_UtilityCano Cano = new Ebics_UtilityCano(_pConfig);
			// The digest is computed on the template, set into the response, and the file is
			// rewritten before SignedInfo is canonicalised, so the signature covers the digest
			// value.
			byte[] ReponseCano = Cano.Canonizer(filename,
											"//*[@authenticate='true']",
											Ebics_UtilityCano.enumCano.CANO_C14N,
											_pConfig);
			byte[] resultatHash = Ebics_UtilityHash.digest(ReponseCano,
															Ebics_UtilityHash.enumHash.HASH_SHA256);
			response.set("DIGEST_VALUE", _clientManager.getB64Encoder()
					.encodeToString(resultatHash));

			// On re-ecrit le fichier
			Ebics_UtilityIO.ecrire(filename, response.getText().getBytes());

			// On peut faire la signature
			PrivateKey privKeyEncBank = server._authenticationKey.getPrivate();
			// The key is taken from server._authenticationKey; despite the variable name, this
			// signature uses the authentication key.
			byte[] ReponseCanoSign = Cano.Canonizer(filename,
											"//yyy:AuthSignature/ds:SignedInfo",
											Ebics_UtilityCano.enumCano.CANO_C14N,
											_pConfig);
			byte[] hashSign = Ebics_UtilityHash.digestSign(ReponseCanoSign,Ebics_UtilityHash.enumHash.HASH_SHA256);
			logger.info("Hash to sign : "+Ebics_UtilityXML.toHex(hashSign));
			byte[] signature = Ebics_UtilityCrypt.cryptCypherpkcs1Aut(hashSign,(RSAPrivateKey) privKeyEncBank);        

			response.set("SIGNATURE", _clientManager.getB64Encoder().encodeToString(signature));

			// On envoye la réponse finale
			strRtn = response.getText();
			PW.write(strRtn);
			PW.close();

			// On update la table des transactions
			_transaction.UpdateSegment(_transaction._segID, NameFileResponse);
			_transaction.EndMessageNOK(_transaction.getTRA_ID(), Code);

			// On envoi le fichier
			try {
				reader(printwriter, NameFileResponse);
			} catch (IOException e) {
				logger.log(org.apache.logging.log4j.Level.FATAL, e);
			}
			// On update la table des transactions
			_transaction.UpdateSegment(_transaction._segID, NameFileResponse);
			_transaction.EndMessageNOK(_transaction.getTRA_ID(), Code);

			return true;
		} catch (Exception ex) {
			logger.log(org.apache.logging.log4j.Level.FATAL, ex);
			return false;
		}
	}
	
	/*********************
	 * Génération du fichier d'informatio HTD
	 * @param viConfig configurationdu serveur
	 * @param htdXmlInfo contenu du fichier HTD
	 * @return nom du fichier généré, null en cas d'erreur
	 */
	public String HTDOrderData(Ebics_Config viConfig,String htdXmlInfo){
		// This writes the order data document in UTF-8. The namespace follows _ebicsVersion, and
		// htdXmlInfo is inserted verbatim between the root tags, so it must already be well-formed
		// XML content for HTDResponseOrderData.
		String nameFicHTDorderData = Ebics_UtilityIO.FileCreateTemp(viConfig,".dta");	
		try {
			OutputStream out = new FileOutputStream(new File(nameFicHTDorderData));
			PrintWriter PW = new PrintWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
			PW.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			if (_ebicsVersion == Ebics_Version.ebicsVersion_H003) {
				PW.println("<HTDResponseOrderData xmlns=\"urn:org:ebics:H003\" xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.ebics.org/H003 http://www.ebics.org/H003/ebics_orders.xsd\">");
			}
			else {
				PW.println("<HTDResponseOrderData xmlns=\"urn:org:ebics:H005\" xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"urn:org:ebics:H005 ebics_orders_H005.xsd\">");
			}
			PW.println(htdXmlInfo);
			PW.println("</HTDResponseOrderData>");
			PW.close();
			return nameFicHTDorderData;
		} catch (Exception e) {
			Logger log = Ebics_Config.GetLogger();
			log.fatal(e.getMessage());
			// On any I/O error the temporary name is not returned; callers get null instead.
			return null;
		}
	}
	@Override
	protected String RecupererOrderData() throws Ebics_Exception {
		// HTD carries no order data in the request, so there is nothing to extract.
		return "";
	}
	
}
