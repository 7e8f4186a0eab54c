/*
 * Processes an HCS request on the server side and builds its signed reply. TraiterRequest parses
 * the request file and runs a series of checks: protocol version, header digest, bank key digests,
 * subscriber state and rights, transaction phase, timestamp and nonce, and the X002 authentication
 * signature. It then RSA-decrypts the transaction key, uses that key to AES-decrypt and unzip the
 * SignatureData, and verifies the A005 order signature found there. Its finally block stores the
 * transaction with whatever key, files, segment count, hash and signatures were gathered, so
 * fields stay null or empty when an early check throws. The GenererResponse overloads reuse the
 * TransactionID generated in the constructor.
 */
package mvc.message;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.interfaces.RSAPrivateKey;

import javax.crypto.spec.SecretKeySpec;

import mvc.entite.Ebics_Client;
import mvc.entite.imp.Ebics_SignManager;
import mvc.entite.imp.Ebics_Signature;
import mvc.entite.imp.Ebics_TimeStamp;
import mvc.entite.imp.Ebics_TimeStampManager;
import mvc.entite.imp.Ebics_TransactionID;
import mvc.obj.Ebics_Config;
import mvc.obj.Ebics_ReponseStructure;
import mvc.obj.Ebics_Server;
import mvc.obj.Ebics_SignXML;
import mvc.obj.Ebics_UtilityXML;
import mvc.obj.Ebics_XML;
import mvc.obj.ebics.Ebics_Exception;
import mvc.obj.ebics.Ebics_OrderAttribut;
import mvc.obj.ebics.Ebics_Return;
import mvc.obj.ebics.Ebics_Version;
import mvc.utils.Ebics_UtilityCano;
import mvc.utils.Ebics_UtilityCrypt;
import mvc.utils.Ebics_UtilityHash;
import mvc.utils.Ebics_UtilityIO;
import mvc.web.EbicsContext;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

/**
 * Classe managant le protocole de Message pour la commande HCS
 */
public class Ebics_MessageHCS extends Ebics_Message {
	/**
	 * Starts as the global logger so logging works even without a configuration; the constructor
	 * swaps in the configuration's logger when one is present.
	 */
	Logger logger = Ebics_Config.GetLogger();

	public Ebics_MessageHCS(EbicsContext pContext) {
		super(pContext);

		// Definie l'ordre
		set_orderType("HCS");

		// Logger
		if (_pConfig != null) {
			logger = _pConfig.getLogger();
		}

		// Generated once per message object, so the stored transaction and any response built by
		// this instance share the same identifier.
		TransactionID = Ebics_TransactionID.generateTransactionID(_pConfig);
	}

	/**
	 * Identifiant de la transaction
	 */
	String TransactionID;

	/**
	 * intermédiaire ; liste des signatures 
	 */
	Ebics_Signature _signList[];

	/**
	 * traitement de la requete (gère le Timestamp et la signature x002)
	 * 
	 * @throws Ebics_Exception
	 */
	public boolean TraiterRequest(String NameFile) throws Ebics_Exception {
		// These start as null or empty because the finally block passes them to
		// StockerTransactionNoOrderData even when a check throws before they are assigned.
		byte Transactionkeye[] = null;
		byte hashSign[] = null;
		String FileSignatureData = "";

		// Numéro de segment (téléchargement)
		int viNumSegment = 1;

		// There is no catch: every Ebics_Exception reaches the caller, but only after finally has
		// stored the transaction.
		try {

			// parser la requete
			_xml.ParserXML(NameFile, getSchema(schemas.ebics_request));
			_xml._nomFichier = NameFile;

			// test de la version
			logger.log(Level.INFO, "Contrôle de version de la norme : "
					+ _ebicsVersion.getVersion());

			// The server-wide version check runs first; the per-subscriber version check comes
			// later, once the client is known.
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

			// test du Hash du header
			logger.log(Level.INFO, "Contrôle du DIGEST du message...");
			// This pass checks only the digest of the authenticated parts; the signature itself is
			// checked later with the subscriber's authentication key.
			Ebics_SignXML viSign = Ebics_SignManager
					.getInstanceAuthSign(Ebics_SignManager.enumAuthProcess.AUTH_PROCESS_X002,
							_pConfig);
			viSign.Init(_xml);
			if (!viSign.VerifierHash(_pConfig)) {
				throw new Ebics_Exception(
						Ebics_Exception.enumErrCode.EBICS_SIGNATURE_VERIFICATION_FAILED,
						"Le Hash du message EBICS n'est pas valide : "
								+ viSign.getHash());
			}
			logger.log(Level.INFO, "DIGEST du message validé");

			// Controles des Certificats Publiques Banque
			logger.log(Level.INFO, "Contrôle des certificats de la banque...");
			// Runs before the subscriber is identified, so it depends only on the parsed request
			// and the configuration.
			CtrlBankPubKeyDigests(_xml);
			logger.log(Level.INFO, "Certificats valides");

			// Récupérer l'identifiant client
			IdentifierClient();

			// identifier le client
			Ebics_Client viClient = _clientManager.GetClient();
			// A null client means no subscriber matched; the partner and user IDs are formatted
			// into the configured USER_UNKNOWN text.
			if (viClient == null)
				throw new Ebics_Exception(
						Ebics_Exception.enumErrCode.EBICS_USER_UNKNOWN,
						null,
						String.format(_pConfig.getText("USER_UNKNOWN"),
								getPartnerID(), getUserID()));

			// controle des droits

			if (viClient.getUserEtat() == 0) {
				// A user state of 0 is treated as suspended and rejected before the EBICS state is
				// examined.
				throw new Ebics_Exception(
						Ebics_Exception.enumErrCode.EBICS_INVALID_USER_OR_USER_STATE, null,
						"Utilisateur suspendu");
			}

			// contrôle Etat du client
			Ebics_Client.enumEtatClient viEtat = viClient.getEtatEbics();

			// The EBICS state is compared by its string value, ignoring case.
			if (viEtat.getValue().equalsIgnoreCase(Ebics_Client.enumEtatClient.CLIENT_LOCKED.getValue()))
				throw new Ebics_Exception(
						Ebics_Exception.enumErrCode.EBICS_INVALID_USER_OR_USER_STATE,
						"etat non valide:locked");

			// contrôle les droits de l'utilisateur
			if (!_clientManager.RecupereEtatInfo())
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INVALID_USER_STATE,
						"Certificats non validés");

			// Second version gate: a version enabled on the server can still be refused for this
			// subscriber.
			if (!viClient.IsDroitVersionProto(this._ebicsVersion.getVersion())) {
				logger.log(
						Level.FATAL,
						"Version du protocole non autorisée pour l'abonné : "
								+ this._ebicsVersion.getVersion());
				throw new Ebics_Exception(
						Ebics_Exception.enumErrCode.EBICS_UNSUPPORTED_ORDER_TYPE,
						"Version de la norme non autorisée pour l'abonné : "
								+ this._ebicsVersion.getVersion());
			}

			// The OrderAttribute is inspected only for H003. A missing or non-ES attribute only
			// logs a warning and never rejects the request.
			if (_ebicsVersion == Ebics_Version.ebicsVersion_H003) {
				String orderAttribute = _xml.getBalise("OrderAttribute");
				logger.log(Level.INFO, "OrderAttribut:" + orderAttribute);
				Ebics_OrderAttribut OrderAtt = Ebics_OrderAttribut
						.GetInstance(orderAttribute);
				if (OrderAtt == null || !OrderAtt.isSignedES()) {
					// simple avertissement, le traitement continue
					logger.warn("L'OrderAttribut d'un message HCS doit être OZHNN et non "
							+ orderAttribute);
				}
			}

			// contrôle le mode démo
			if (viClient.getUserDemo() == true)
				throw new Ebics_Exception(
						Ebics_Exception.enumErrCode.EBICS_INVALID_USER_OR_USER_STATE, "");

			// contrôle si phase d'initialisation
			String viTransactionPhase = _xml.getBalise("TransactionPhase");
			// Only the initialisation phase is accepted. Any other TransactionPhase value, such as
			// "Transfer", is rejected.
			if (viTransactionPhase.equalsIgnoreCase("Initialisation") == false) {
				throw new Ebics_Exception(
						Ebics_Exception.enumErrCode.EBICS_INVALID_USER_OR_USER_STATE,
						"Pas en initialisation");
			}

			// verifier Timestamp et Nonce
			{
				// verification du timestamp
				String vitimeStamp = _xml.getBalise("Timestamp");
				String viNonce = _xml.getBalise("Nonce");

				// The timestamp is checked against the configured before and after tolerances. The
				// nonce is saved before its own check runs, so the pair is recorded even if that
				// check throws.
				Ebics_TimeStampManager viTimeStampManage = new Ebics_TimeStampManager(
						_pConfig);

				Ebics_TimeStamp viTimeStamp = viTimeStampManage
						.ChargerTimeStamp(vitimeStamp, viNonce);

				viTimeStamp.VerifierTimeStamp(_pConfig.getTimeBefore(),
						_pConfig.getTimeAfter());
				viTimeStamp.SauverTimeStampNonce();
				viTimeStamp.VerifierTimeStampNonce();
			}

			logger.log(Level.INFO, "Contrôle de la signature d'authentification...");

			// Verification de la signature d'authentification
			viSign = Ebics_SignManager.getInstanceAuthSign(Ebics_SignManager.enumAuthProcess.AUTH_PROCESS_X002,
					_pConfig);
			viSign.Init(_xml);
			// The second X002 pass verifies the signature with the subscriber's authentication
			// key. The error text shows the last error, or the signature value when there is none.
			if (!viSign.VerifierSignature(viClient._authenticationKey, _pConfig)) {
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_SIGNATURE_VERIFICATION_FAILED,
						"La signature n'est pas valide : "
								+ (viSign.getLastError() == null ? viSign
										.getSign() : viSign.getLastError()));
			}
			logger.log(Level.INFO, "Signature d'authentification valide");

			// INTERPRETER LES DONNEES
			logger.log(Level.INFO, "Extraction et déchiffrement de la transaction Key...");
			String viNumSegments = _xml.getBalise("NumSegments");
			// A non-numeric NumSegments throws NumberFormatException out of this method, and
			// finally then stores the default of 1.
			viNumSegment = Integer.parseInt(viNumSegments);
			logger.log(Level.INFO, "Segment nombre " + viNumSegment);

			// DechiffreBalise
			Transactionkeye = Ebics_UtilityCrypt.deencrypt(
					_xml.getBaliseToByte("TransactionKey",
							Ebics_XML.enumTypeChamp.CHAMP_BASE64, 0),
					(RSAPrivateKey) server._encryptionKey.getPrivate());
			// A null result means the TransactionKey could not be decrypted with the server's
			// encryption private key.
			if (Transactionkeye == null) {
				logger.error("Impossible de décoder les données");
				throw new Ebics_Exception(
						Ebics_Exception.enumErrCode.EBICS_SIGNATURE_VERIFICATION_FAILED,
						"Décodage de la TransactionKey impossible");
			}

			logger.log(Level.INFO, "Transaction Key ready");

			logger.log(Level.INFO, "Extraction de la SignatureData via la TransactionKey...");
			// The decrypted bytes are used directly as the AES key, so their length (16, 24 or 32
			// bytes) sets the AES key size.
			SecretKeySpec KeyAES = new SecretKeySpec(Transactionkeye, "AES");

			//Unzip
			byte[] SignatureDataTabTemp = Ebics_UtilityXML.DeZipper(
					Ebics_UtilityCrypt.decryptDataAES(
							_xml.getBaliseToByte("SignatureData",
									Ebics_XML.enumTypeChamp.CHAMP_BASE64, 0), KeyAES));

			// ParserXML reads from a file name, so the decompressed SignatureData is first written
			// to a temporary .sgn file. That name is also stored with the transaction.
			Ebics_XML _SignatureData = new Ebics_XML(_pConfig);
			logger.log(Level.INFO, "SignatureData extraite");


			FileSignatureData = Ebics_UtilityIO.FileCreateTemp(_pConfig, ".sgn");
			Ebics_UtilityIO.ecrire(FileSignatureData, SignatureDataTabTemp);
			_SignatureData.ParserXML(FileSignatureData,
					getSchema(schemas.ebics_orders));

			// The A005 process checks the order signature against the subscriber's signature key
			// and its certificate version. It returns the signed hash, or null on failure.
			viSign = Ebics_SignManager.getInstanceSign(Ebics_SignManager.enumSignProcess.SIGN_PROCESS_A005,
					_pConfig);
			viSign.Init(_SignatureData);
			hashSign = viSign.VerifierSignatureTransPort(
					viClient._signKey, _pConfig, viClient._signKey.GetCnVersion());
			if (hashSign == null) {
				logger.log(Level.INFO, "Signature invalide");
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_SIGNATURE_VERIFICATION_FAILED,
						"La signature n'est pas valide : "
								+ (viSign.getLastError() == null ? viSign
										.getSign() : viSign.getLastError()));
			}

			logger.log(Level.INFO, "signature valide");
			// Kept in the field so that finally can store the signatures alongside the hash.
			_signList = viSign.getSignatures();

			// OK
			return true;
		} finally {
			// Stocker la transaction
			StockerTransactionNoOrderData("", Transactionkeye, TransactionID,
					NameFile, FileSignatureData, viNumSegment, hashSign,
					_signList);

			// Tracer le message ID
			if (this.GetTransactionManager().getTRA_ID() != 0)
				this._evenement.setMessageID(""
						+ this.GetTransactionManager().getTRA_ID());
			// A zero ID is treated as unset; only non-zero transaction and segment IDs are
			// attached to the event.
			if (this.GetTransactionManager()._segID != 0)
				this._evenement
						.setSegmentID("" + GetTransactionManager()._segID);

		}
	}

	/**
	 * récupére la données de l'ordre
	 * 
	 * @return
	 * @throws Ebics_Exception
	 */
	protected String RecupererOrderData() throws Ebics_Exception {
		// cet ordre ne contient pas d'OrderData
		return "";
	}

	/**
	 * Generer une response
	 * 
	 * @param printwriter
	 * @param viClient
	 * @param Code
	 * @return
	 */
	public boolean GenererResponse(PrintWriter printwriter,
			Ebics_Client viClient, Ebics_Return Code) {

		// The reply gets its own temporary file, which is later streamed to the caller and
		// recorded as the transaction segment.
		String NameFileResponse = Ebics_UtilityIO.FileCreateTemp(_pConfig,
				".HCS.rsp");

		PrintWriter PW = null;
		try {
			PW = new PrintWriter(new BufferedWriter(new FileWriter(
					NameFileResponse)));

			// init de la structure pour créer la reponse
			Ebics_ReponseStructure Ebics_ReponseHCS = new Ebics_ReponseStructure(
					_pConfig, viClient.getB64ModeCfg(), TransactionID,
					_ebicsVersion, null);

			/* 1 - remplir la structure exepté la signature */
			// La fonction FullStructure retourne le nom du fichier créé
			String nameTempFic = Ebics_ReponseHCS.FullStructure("Initialisation");

			// Canonization du chemin authentifié pour recupere le HASH de la
			// reponse
			Ebics_UtilityCano Cano = new Ebics_UtilityCano(this._pConfig);
			// Signing takes two passes. First, the elements marked authenticate='true' are
			// canonicalized with C14N and hashed with SHA-256, and a second FullStructure embeds
			// that digest. Then SignedInfo, which now contains the digest, is canonicalized,
			// hashed and encrypted with the server's authentication private key to replace
			// #SignatureValue#.
			byte[] ReponseCano = Cano.Canonizer(nameTempFic,
					"//*[@authenticate='true']", Ebics_UtilityCano.enumCano.CANO_C14N,
					this._pConfig);

			// Calcul du digest
			byte[] resultatHash = Ebics_UtilityHash.digest(ReponseCano,
					Ebics_UtilityHash.enumHash.HASH_SHA256);

			// on integre le digest en Base64 dans la structure
			String nameTempFicHash = Ebics_ReponseHCS.FullStructure(
					"Initialisation", resultatHash);

			// on recannonise (canonicalize) le fichier avec le digest
			byte[] ReponseCanoSign = Cano.Canonizer(nameTempFicHash,
					"//yyy:AuthSignature/ds:SignedInfo",
					Ebics_UtilityCano.enumCano.CANO_C14N, this._pConfig);

			/* Lecture du fichier de reponse contenant le digest */
			String viResp = new String(Ebics_UtilityIO.lecture(nameTempFicHash),
					StandardCharsets.UTF_8);

			// On signe le digest
			viResp = viResp
					.replaceAll(
							"#SignatureValue#",
							this._clientManager
									.getB64Encoder()
									.encodeToString(
											Ebics_UtilityCrypt
													.cryptCypherpkcs1Aut(
															Ebics_UtilityHash
																	.digestSign(
																			ReponseCanoSign,
																			Ebics_UtilityHash.enumHash.HASH_SHA256),
															(RSAPrivateKey) server._authenticationKey
																	.getPrivate())));

			// on sauve la réponse avec la signature
			PW.println(viResp);
			// Closed before reader opens the same file, so the buffered text is fully written
			// first.
			PW.close();

		} catch (Exception ex) {
			// Any failure while building the reply returns false: nothing is sent and the segment
			// is not updated.
			logger.log(Level.FATAL, ex);
			return false;
		}
		try {
			// A read failure is only logged; the segment is still updated and the method returns
			// true.
			reader(printwriter, NameFileResponse);
		} catch (IOException e) {
			logger.log(Level.FATAL, e);
		}

		// mettre à jour l'état de la transaction
		EcritLogInf("okenvoiReponseEnvoyée");
		this._transaction.UpdateSegment(_transaction._segID, NameFileResponse);

		return true;
	}

	/**
	 * Builds an error reply from the ERROR_2 template with the return code and report text. It is
	 * signed the same two-pass way, and the transaction is ended as failed.
	 */
	public boolean GenererResponse(PrintWriter printwriter, Ebics_Return Code) {
		try {
			String NameFileResponse = Ebics_UtilityIO.FileCreateTemp(_pConfig,
					".HCS.rsp");
			PrintWriter PW = null;
			Ebics_Response response = null;
			String strRtn = null;

			PW = new PrintWriter(new BufferedWriter(new FileWriter(
					NameFileResponse)));

			// Created on demand because its authentication private key signs this reply.
			if (server == null)
				server = new Ebics_Server(this._pConfig);

			response = new Ebics_Response(_clientManager.getB64LinearizeCfg(),
					this._ebicsVersion, "ERROR_2");
			response.set("TRANSACTION_ID", TransactionID);
			response.set("RETURN_CODE", Code.ReturnCode);
			response.set("REPORT_TEXT", Code.ReportText);

			String filename = Ebics_UtilityIO
					.FileCreateTemp(_pConfig, ".premsg");
			// The text is first written without a digest so the authenticated elements can be
			// hashed. It is rewritten after DIGEST_VALUE is set, so SignedInfo is canonicalized
			// with the digest in place.
			Ebics_UtilityIO.ecrire(filename, response.getText().getBytes());

			Ebics_UtilityCano Cano = new Ebics_UtilityCano(this._pConfig);
			byte[] ReponseCano = Cano.Canonizer(filename,
					"//*[@authenticate='true']",
					Ebics_UtilityCano.enumCano.CANO_C14N, this._pConfig);

			byte[] resultatHash = Ebics_UtilityHash.digest(ReponseCano,
					Ebics_UtilityHash.enumHash.HASH_SHA256);

			response.set(
					"DIGEST_VALUE",
					this._clientManager.getB64Encoder().encodeToString(
							resultatHash));

			Ebics_UtilityIO.ecrire(filename, response.getText().getBytes());

			PrivateKey privKeyEncBank = server._authenticationKey.getPrivate();

			byte[] ReponseCanoSign = Cano.Canonizer(filename,
					"//yyy:AuthSignature/ds:SignedInfo",
					Ebics_UtilityCano.enumCano.CANO_C14N, this._pConfig);
			byte[] hashSign = Ebics_UtilityHash.digestSign(ReponseCanoSign,
					Ebics_UtilityHash.enumHash.HASH_SHA256);
			// Logs the SignedInfo hash in hex before it is signed.
			logger.info("Hash to sign : " + Ebics_UtilityXML.toHex(hashSign));

			byte[] signature = Ebics_UtilityCrypt.cryptCypherpkcs1Aut(hashSign,
					(RSAPrivateKey) privKeyEncBank);
			response.set("SIGNATURE", this._clientManager.getB64Encoder()
					.encodeToString(signature));

			strRtn = response.getText();

			PW.write(strRtn);
			PW.close();

			try {
				reader(printwriter, NameFileResponse);
			} catch (IOException e) {
				logger.log(Level.FATAL, e);
			}

			this._transaction.UpdateSegment(_transaction._segID,
					NameFileResponse);
			// Records the supplied return code as the transaction's failing outcome, after the
			// reply file is stored as the segment.
			this._transaction.EndMessageNOK(_transaction.getTRA_ID(), Code);

			return true;
		} catch (Exception ex) {
			// Any exception while building, writing or recording the reply is logged and the
			// method returns false.
			logger.log(Level.FATAL, ex);
			return false;
		}

	}

}
