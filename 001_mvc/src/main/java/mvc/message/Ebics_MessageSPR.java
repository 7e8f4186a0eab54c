/*
 * Handles an EBICS SPR order request and writes the signed response to it. TraiterRequest parses
 * and checks the request in a fixed order: protocol version, message digest, bank key digests,
 * subscriber state, transaction phase, timestamp and nonce, X002 authentication signature, and
 * finally the A005 signature on the AES-encrypted SignatureData. It then calls Bloquer on the
 * client manager. Each call records its transaction, even on failure, and the GenererResponse
 * overloads later reuse that transaction and the TransactionID fixed in the constructor, either
 * for a signed initialisation response or for a signed error response built from the ERROR_2
 * template.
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
import mvc.obj.ebics.Ebics_Return;
import mvc.obj.ebics.Ebics_Version;
import mvc.utils.Ebics_UtilityCano;
import mvc.utils.Ebics_UtilityCrypt;
import mvc.utils.Ebics_UtilityHash;
import mvc.utils.Ebics_UtilityIO;
import mvc.web.EbicsContext;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

public class Ebics_MessageSPR extends Ebics_Message {

	/**
	 * Starts with the global config logger and is replaced in the constructor by the context
	 * config's logger when one exists.
	 */
	Logger			logger	= Ebics_Config.GetLogger();
	/**
	 * Generated once per instance, so the stored transaction and either response carry the same
	 * ID.
	 */
	String			TransactionID;

	public Ebics_MessageSPR(EbicsContext pContext) {
		super(pContext);
		set_orderType("SPR");
		if (_pConfig != null) {
			logger = _pConfig.getLogger();
		}
		// Runs after the logger switch, so the ID comes from the same _pConfig used for the rest
		// of the message.
		TransactionID = Ebics_TransactionID.generateTransactionID(_pConfig);
	}

	/**
	 * Returns true only when every check passes; any failed check throws Ebics_Exception, and the
	 * finally block still stores the transaction.
	 */
	public boolean TraiterRequest(String NameFile)
		throws Ebics_Exception {

		Ebics_SignXML viSign;
		String viTransactionPhase;
		// Stays null unless decryption is reached, so a failed request is stored with a null
		// transaction key.
		byte[] Transactionkeye = null;

		try {
			_xml.ParserXML(NameFile, getSchema(Ebics_Message.schemas.ebics_request));
			_xml._nomFichier = NameFile;

			logger.log(Level.INFO, "Contrôle de version de la norme : " + this._ebicsVersion.getVersion());
			// The server-wide version check runs before any cryptographic work; the per-subscriber
			// version check comes later, once the client is known.
			if (!this._pConfig.getProtocoleVersions().isVersionEnabled(this._ebicsVersion.getVersion())) {
				logger.log(Level.FATAL, "Version du protocole non autorisée par le serveur : " + this._ebicsVersion.getVersion());
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_UNSUPPORTED_ORDER_TYPE,
										  "Version non supportée par le serveur : " + _ebicsVersion.getVersion());
			}

			logger.log(Level.INFO, "Contrôle du DIGEST du message...");

			viSign = Ebics_SignManager.getInstanceAuthSign(Ebics_SignManager.enumAuthProcess.AUTH_PROCESS_X002, _pConfig);
			viSign.Init(this._xml);

			if (!viSign.VerifierHash(_pConfig)) {
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_SIGNATURE_VERIFICATION_FAILED,
										  "Le Hash n est pas valide : " + viSign.getHash());
			}
			logger.log(Level.INFO, "DIGEST du message validé");

			logger.log(Level.INFO, "Contrôle des certificats de la banque...");
			this.CtrlBankPubKeyDigests(this._xml);
			logger.log(Level.INFO, "Certificats valides");

			// Must precede GetClient, which reads the client found by this call; a null result
			// means the partner/user pair is unknown.
			IdentifierClient();

			Ebics_Client viClient = _clientManager.GetClient();

			if (viClient == null) {
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_USER_UNKNOWN,
										  null,
										  String.format(_pConfig.getText("USER_UNKNOWN"),
														this.getPartnerID(),
														this.getUserID()));
			}

			// A user state of 0 is rejected before the EBICS state is examined.
			if (viClient.getUserEtat() == 0) {
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INVALID_USER_OR_USER_STATE, null, "Utilisateur suspendu");
			}

			Ebics_Client.enumEtatClient viEtat = viClient.getEtatEbics();
			// LOCKED is tested before the READY test so it gets the AUTHENTICATION_FAILED code
			// rather than the generic state error.
			if (viEtat.getValue().equalsIgnoreCase(Ebics_Client.enumEtatClient.CLIENT_LOCKED.getValue())) {
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_AUTHENTICATION_FAILED, "Etat locked");
			}

			if (!viEtat.getValue().equalsIgnoreCase(Ebics_Client.enumEtatClient.CLIENT_READY.getValue())) {
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INVALID_USER_OR_USER_STATE, null, "état non valide pour ce type de message :" + viEtat);
			}

			if (viClient.getUserDemo()) {
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INVALID_USER_OR_USER_STATE, "");
			}

			if (!viClient.IsDroitVersionProto(this._ebicsVersion.getVersion())) {
				logger.log(Level.FATAL, "Version du protocole non autorisée pour l'abonné : " + this._ebicsVersion.getVersion());
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_UNSUPPORTED_ORDER_TYPE,
										  "Version de la norme non autorisée pour l'abonné : " + _ebicsVersion.getVersion());
			}

			viTransactionPhase = _xml.getBalise("TransactionPhase");
			// Only the initialisation phase is accepted; a transfer or receipt phase is rejected.
			if (!viTransactionPhase.equalsIgnoreCase("Initialisation")) {
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INVALID_USER_OR_USER_STATE, "");
			}

			String vitimeStamp = _xml.getBalise("Timestamp");
			String viNonce = _xml.getBalise("Nonce");

			Ebics_TimeStampManager viTimeStampManage = new Ebics_TimeStampManager(_pConfig);
			Ebics_TimeStamp viTimeStamp = viTimeStampManage.ChargerTimeStamp(vitimeStamp, viNonce);
			// Checks the timestamp against the configured before/after bounds, then saves the
			// nonce before verifying it.
			viTimeStamp.VerifierTimeStamp(_pConfig.getTimeBefore(), _pConfig.getTimeAfter());
			viTimeStamp.SauverTimeStampNonce();
			viTimeStamp.VerifierTimeStampNonce();

			// For H005 the OrderID element must be empty; other versions skip this check.
			if (this._ebicsVersion == Ebics_Version.ebicsVersion_H005) {
				String viOrderID = _xml.getBalise("OrderID");
				if (!viOrderID.isEmpty()) {
					throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INVALID_REQUEST_CONTENT, "OrderID non autorisé pour ce type de message");
				}
			}

			// A fresh X002 instance is built here, so no state from the digest check is carried
			// into the signature check.
			viSign = Ebics_SignManager.getInstanceAuthSign(Ebics_SignManager.enumAuthProcess.AUTH_PROCESS_X002, _pConfig);
			viSign.Init(this._xml);

			if (!viSign.VerifierSignature(viClient._authenticationKey, _pConfig)) {
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_SIGNATURE_VERIFICATION_FAILED,
										  "La signature n'est pas valide : " + (viSign.getLastError() == null
										  ? viSign.getSign()
										  : viSign.getLastError()));
			}

			// The TransactionKey element is decoded from Base64 and decrypted with the server's
			// RSA encryption private key; the result is used directly as the AES key.
			Transactionkeye = Ebics_UtilityCrypt.deencrypt(_xml.getBaliseToByte("TransactionKey", Ebics_XML.enumTypeChamp.CHAMP_BASE64, 0),
														   (RSAPrivateKey) this.server._encryptionKey.getPrivate());
			SecretKeySpec KeyAES = new SecretKeySpec(Transactionkeye, "AES");

			// SignatureData is Base64-decoded, AES-decrypted with that key, then unzipped, in that
			// order.
			byte[] SignatureDataTabTemp =
				Ebics_UtilityXML.DeZipper(Ebics_UtilityCrypt.decryptDataAES(_xml.getBaliseToByte("SignatureData", Ebics_XML.enumTypeChamp.CHAMP_BASE64, 0), KeyAES));

			Ebics_XML _SignatureData = new Ebics_XML(_pConfig);

			// The plaintext is written to a temporary .dta file because ParserXML takes a file
			// name; it is validated against the orders schema.
			String FileSignatureData = Ebics_UtilityIO.FileCreateTemp(this._pConfig, ".dta");
			Ebics_UtilityIO.ecrire(FileSignatureData, SignatureDataTabTemp);

			_SignatureData.ParserXML(FileSignatureData, this.getSchema(Ebics_Message.schemas.ebics_orders));

			viSign = Ebics_SignManager.getInstanceSign(Ebics_SignManager.enumSignProcess.SIGN_PROCESS_A005, _pConfig);
			viSign.Init(_SignatureData);

			// A null hash means the A005 signature did not verify against the client's signing
			// key.
			byte[] hashSign = viSign.VerifierSignatureTransPort(viClient._signKey, _pConfig, viClient._signKey.GetCnVersion());
			if (hashSign == null) {
				logger.log(Level.INFO, "Signature invalide");
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_SIGNATURE_VERIFICATION_FAILED, "Erreur lors du décodage de la signature");
			}
			logger.log(Level.INFO, "signature valide");
			// Called only after both signatures are valid.
			_clientManager.Bloquer();

			return true;
		}
		finally {
			// Runs on success and on failure alike; message and segment IDs reach the event only
			// when they are non-zero.
			StockerTransactionSpe("", Transactionkeye, TransactionID, NameFile, "", "");
			if (GetTransactionManager().getTRA_ID() != 0)
				_evenement.setMessageID("" + GetTransactionManager().getTRA_ID());
			if (GetTransactionManager()._segID != 0)
				_evenement.setSegmentID("" + GetTransactionManager()._segID);
		}

	}

	/**
	 * Returns an empty string, so this order type supplies no order data.
	 */
	protected String RecupererOrderData()
		throws Ebics_Exception {
		return "";
	}

	/**
	 * Builds the response twice: the first pass is canonicalised over the authenticate='true'
	 * nodes and hashed with SHA-256, and the second pass embeds that hash so the SignedInfo can be
	 * canonicalised and signed.
	 */
	public boolean GenererResponse(PrintWriter printwriter, Ebics_Client viClient, Ebics_Return Code) {
		String NameFileResponse = Ebics_UtilityIO.FileCreateTemp(_pConfig, ".SPR.rsp");
		PrintWriter PW = null;
		try {
			PW = new PrintWriter(new BufferedWriter(new FileWriter(NameFileResponse)));

			Ebics_ReponseStructure Ebics_ReponsSPR = new Ebics_ReponseStructure(_pConfig, viClient.getB64ModeCfg(), TransactionID, this._ebicsVersion, null);
			String nameTempFic = Ebics_ReponsSPR.FullStructure("Initialisation");

			Ebics_UtilityCano Cano = new Ebics_UtilityCano(_pConfig);
			byte[] ReponseCano = Cano.Canonizer(nameTempFic, "//*[@authenticate='true']", Ebics_UtilityCano.enumCano.CANO_C14N, this._pConfig);

			byte[] resultatHash = Ebics_UtilityHash.digest(ReponseCano, Ebics_UtilityHash.enumHash.HASH_SHA256);

			String nameTempFicHash = Ebics_ReponsSPR.FullStructure("Initialisation", resultatHash);

			byte[] ReponseCanoSign = Cano.Canonizer(nameTempFicHash, "//yyy:AuthSignature/ds:SignedInfo", Ebics_UtilityCano.enumCano.CANO_C14N, this._pConfig);
			String viResp = new String(Ebics_UtilityIO.lecture(nameTempFicHash), StandardCharsets.UTF_8);
			// The server's authentication private key signs the SignedInfo hash. The Base64 output
			// contains no $ or \ characters, so it is safe as a replaceAll replacement string for
			// the placeholder.
			viResp =
				viResp.replaceAll("#SignatureValue#",
								  _clientManager.getB64Encoder()
												.encodeToString(Ebics_UtilityCrypt.cryptCypherpkcs1Aut(Ebics_UtilityHash.digestSign(ReponseCanoSign, Ebics_UtilityHash.enumHash.HASH_SHA256),
																									   (RSAPrivateKey) this.server._authenticationKey.getPrivate())));
			PW.println(viResp);
			PW.close();
		}
		catch (Exception ex) {
			logger.log(Level.FATAL, ex);
			return false;
		}

		try {
			// Copies the response file to the caller's writer; an IOException is only logged, and
			// the method still returns true.
			reader(printwriter, NameFileResponse);
		}
		catch (IOException e) {
			logger.log(Level.FATAL, e);
		}
		EcritLogInf("Réponse générée correctement");

		// On success the message is ended first and then the segment is updated with the response
		// file.
		_transaction.EndMessage(_transaction.getTRA_ID());

		_transaction.UpdateSegment(_transaction._segID, NameFileResponse);

		EcritLogInf("Réponse type SPR");

		return true;
	}

	/**
	 * Error response for a failed request. The digest is set and the file rewritten before
	 * SignedInfo is canonicalised, so the signature covers the digest value.
	 */
	public boolean GenererResponse(PrintWriter printwriter, Ebics_Return Code) {

		try {
			PrintWriter PW = null;
			String NameFileResponse = Ebics_UtilityIO.FileCreateTemp(this._pConfig, ".SPR.rsp");
			Ebics_Response response = null;
			String strRtn = null;

			PW = new PrintWriter(new BufferedWriter(new FileWriter(NameFileResponse)));

			// An error can occur before the server was loaded, so an instance is created on demand
			// to obtain the authentication key.
			if (this.server == null)
				this.server = new Ebics_Server(_pConfig);

			response = new Ebics_Response(_clientManager.getB64LinearizeCfg(), this._ebicsVersion, "ERROR_2");
			response.set("TRANSACTION_ID", this.TransactionID);
			response.set("RETURN_CODE", Code.ReturnCode);
			response.set("REPORT_TEXT", Code.ReportText);

			String filename = Ebics_UtilityIO.FileCreateTemp(_pConfig, ".premsg");
			Ebics_UtilityIO.ecrire(filename, response.getText().getBytes());

			Ebics_UtilityCano Cano = new Ebics_UtilityCano(_pConfig);
			byte[] ReponseCano = Cano.Canonizer(filename, "//*[@authenticate='true']", Ebics_UtilityCano.enumCano.CANO_C14N, this._pConfig);

			byte[] resultatHash = Ebics_UtilityHash.digest(ReponseCano, Ebics_UtilityHash.enumHash.HASH_SHA256);

			// The hash must be written back to the file, because the next canonicalisation reads
			// that file again.
			response.set("DIGEST_VALUE", _clientManager.getB64Encoder().encodeToString(resultatHash));
			Ebics_UtilityIO.ecrire(filename, response.getText().getBytes());

			PrivateKey privKeyEncBank = this.server._authenticationKey.getPrivate();

			byte[] ReponseCanoSign = Cano.Canonizer(filename, "//yyy:AuthSignature/ds:SignedInfo", Ebics_UtilityCano.enumCano.CANO_C14N, this._pConfig);
			byte[] hashSign = Ebics_UtilityHash.digestSign(ReponseCanoSign, Ebics_UtilityHash.enumHash.HASH_SHA256);
			logger.info("Hash to sign : " + Ebics_UtilityXML.toHex(hashSign));

			byte[] signature = Ebics_UtilityCrypt.cryptCypherpkcs1Aut(hashSign, (RSAPrivateKey) privKeyEncBank);

			response.set("SIGNATURE", _clientManager.getB64Encoder().encodeToString(signature));

			strRtn = response.getText();
			PW.write(strRtn);
			PW.close();

			try {
				reader(printwriter, NameFileResponse);
			}
			catch (IOException e) {
				logger.log(Level.FATAL, e);
			}

			// Here the segment is updated before the message is ended with the NOK return code,
			// the reverse of the success path.
			_transaction.UpdateSegment(_transaction._segID, NameFileResponse);
			_transaction.EndMessageNOK(_transaction.getTRA_ID(), Code);

			return true;

		}
		catch (Exception ex) {
			logger.log(Level.FATAL, ex);
			return false;

		}
	}
}
