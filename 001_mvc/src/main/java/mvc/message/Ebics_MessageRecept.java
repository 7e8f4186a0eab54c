/*
 * Handles the receipt (acknowledgement) step of an EBICS transaction on the server side.
 * TraiterRequest parses the client request, checks the protocol version for the server and the
 * subscriber, loads the transaction and client from the TransactionID, verifies the hash and
 * authentication signature, and stores the segment. Each GenererResponse builds a response, puts a
 * SHA-256 digest of its authenticated elements into it, signs its SignedInfo with the bank's RSA
 * authentication key, writes it to a temp file, copies it to the caller's writer, then updates the
 * segment and closes the transaction. The fields TransactionID, vcReceivedTransactionId,
 * NumSegment and _viTransaction are filled by TraiterRequest and read by the response methods.
 */
package mvc.message;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.interfaces.RSAPrivateKey;

import mvc.entite.Ebics_Client;
import mvc.entite.Ebics_Transaction;
import mvc.entite.imp.Ebics_SignManager;
import mvc.obj.Ebics_Config;
import mvc.obj.Ebics_HACAction;
import mvc.obj.Ebics_HACReasonCode;
import mvc.obj.Ebics_ReponseRecept;
import mvc.obj.Ebics_Server;
import mvc.obj.Ebics_SignXML;
import mvc.obj.ebics.Ebics_Exception;
import mvc.obj.ebics.Ebics_Return;
import mvc.utils.Ebics_UtilityCano;
import mvc.utils.Ebics_UtilityCrypt;
import mvc.utils.Ebics_UtilityHash;
import mvc.utils.Ebics_UtilityIO;
import mvc.web.EbicsContext;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

/**
 * <br>
 * Gestion des messages du client vers le serveur de type confirmation ou
 * acquittement. </br>
 */
public class Ebics_MessageRecept extends Ebics_Message {

	/**
	 * Logger instance.
	 */
	Logger logger = Ebics_Config.GetLogger();
	// Variable d'instance
	/**
	 * Transaction Identifier used in the response.
	 */
	String TransactionID;
	/**
	 * Transaction Identifier received from the EBICS client.
	 */
	String vcReceivedTransactionId;
	/**
	 * Current segment number in the transaction.
	 */
	int NumSegment;
	/** Entity Object for Ebics_Transaction. */
	private Ebics_Transaction _viTransaction;
	/**
	 * EBICS constant representing <code>EBICS_EMPTY_DATA</code>, which corresponds
	 * to 'no data'.
	 */
	private static final String EBICS_EMPTY_DATA = "0";



	/**
	 * Returns the file format of this transaction.
	 * @return format of the file for this message
	 */
	public String getFileFormat() {
		// Null until TraiterRequest has loaded a transaction, so callers get null before that or
		// when loading failed.
		if (this._viTransaction != null) {
			return _viTransaction.getFileFormat();
		}
		return null;
	}

	// **** Méthodes Publics *****

	/**
	 * Constructor for a Ebics_MessageRecept object.
	 * 
	 * @param pContext
	 *        <code>EbicsContext</code> contains information about the context of
	 *        the EBICS environment to maintain
	 */
	public Ebics_MessageRecept(final EbicsContext pContext) {
		super(pContext);
		// Replaces the class-level default logger only when a configuration is present.
		if (this._pConfig != null) {
			logger = _pConfig.getLogger(this);
		}
	}

	/**
	 * 
	 * @param xmlRequestFile
	 *        includes the EBICS request sent by the EBICS Client
	 */
	@Override
	public boolean TraiterRequest(String xmlRequestFile) throws Ebics_Exception {
		try {
			// Charger le fichier dans Ebics_Xml
			_xml.ParserXML(xmlRequestFile, getSchema(Ebics_Message.schemas.ebics_request));
			_xml._nomFichier = xmlRequestFile;
			logger.log(Level.INFO, "Contrôle de version de la norme : " + _ebicsVersion.getVersion());
			// Server-wide version check, done before the subscriber is known; a refusal is
			// reported with the EBICS_UNSUPPORTED_ORDER_TYPE code.
			if (!_pConfig.getProtocoleVersions().isVersionEnabled(_ebicsVersion.getVersion())) {
				logger.log(Level.FATAL, "Version du protocole non autorisée par le serveur : " + _ebicsVersion.getVersion());
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_UNSUPPORTED_ORDER_TYPE, "Version non supportée par le serveur : " + _ebicsVersion.getVersion());
			}

			IdentifierClient();

			// This one request value keys both the transaction lookup and the client lookup below.
			vcReceivedTransactionId = _xml.getBalise("TransactionID");
			logger.info("***** TRANSACTION: " + vcReceivedTransactionId);
			// Once _viTransaction is set, the catch block also stores the segment and records a
			// HAC step on failure.
			_viTransaction = _transaction.ChargerTransaction(this._clientManager, vcReceivedTransactionId);
			_transaction.SetTransaction(_viTransaction);

			logger.log(Level.INFO, "OrderType:" + _viTransaction.getOrderType());
			logger.log(Level.INFO, "OrderType:" + _transaction.GetTransaction().getOrderType());
			set_orderType(_viTransaction.getOrderType());

			// Le nombre segments de la transaction identifié.
			NumSegment = _viTransaction.getNbrSegmentActuel();
			logger.info("base [orderType]      : " + get_orderType());
			logger.info("base [NumSegment]     : " + NumSegment);

			// info pour la gestion des exceptions
			TransactionID = vcReceivedTransactionId;

			// The client is looked up by transaction id; a null result is reported as an unknown
			// transaction id.
			Ebics_Client viClient = this._clientManager.ChargerClient(vcReceivedTransactionId);

			if (viClient == null) {
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_TX_UNKNOWN_TXID);
			}
			// Second version check, this time against the rights of this subscriber.
			if (!viClient.IsDroitVersionProto(this._ebicsVersion.getVersion())) {
				logger.log(Level.FATAL, "Version du protocole non autorisée pour l'abonné : " + _ebicsVersion.getVersion());
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_UNSUPPORTED_ORDER_TYPE, "Version de la norme non autorisée pour l'abonné : " + _ebicsVersion.getVersion());
			}
			this._pConfig.setPartnerID(viClient.getPartnerID());
			this._pConfig.setUserID(viClient.getNom());
			// Initialiser l'event
			this._evenement.setPartner(this._clientManager.GetClient().getPartnerID());
			this._evenement.setUser(this._clientManager.GetClient().getNom());
			this._evenement.setCseType(_transaction.getCSETYPE());

			/*
			 * Vérification d'intégrité des données
			 */
			Ebics_SignXML viSign = Ebics_SignManager.getInstanceAuthSign(Ebics_SignManager.enumAuthProcess.AUTH_PROCESS_X002, _pConfig);
			viSign.Init(_xml);
			// The hash check must pass before the signature is checked.
			if (!viSign.VerifierHash(_pConfig)) {
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_SIGNATURE_VERIFICATION_FAILED, "Le Hash n est pas valide : " + viSign.getHash());
			}
			// Vérification de la signature d'authentification
			viSign = Ebics_SignManager.getInstanceAuthSign(Ebics_SignManager.enumAuthProcess.AUTH_PROCESS_X002, _pConfig);
			// A fresh signer instance is initialised for the signature check instead of reusing
			// the one from the hash check.
			viSign.Init(_xml);

			// Verified with the subscriber's authentication key; the message shows the signer's
			// last error when it has one, else the raw signature.
			if (!viSign.VerifierSignature(viClient._authenticationKey, _pConfig)) {
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_SIGNATURE_VERIFICATION_FAILED, "La signature n'est pas valide : " + (viSign.getLastError() == null ? viSign.getSign() : viSign.getLastError()));
			}
			// Reached only when both checks pass; the request file is kept as the segment content.
			this.StockerSegment(null, vcReceivedTransactionId, xmlRequestFile, "");

			// For BTD downloads the receipt confirms the file was received, so a FILE_DOWNLOAD
			// step with reason TS01 is recorded.
			if (_viTransaction.getOrderType().equalsIgnoreCase("BTD")) {
				// Étape HAC de téléchargement réussi
				_transaction.CreerHACStep(GetTransactionManager().getTRA_ID(), Ebics_HACAction.FILE_DOWNLOAD, Ebics_HACReasonCode.TS01, false);
			}

			return true;
		} catch (Exception e) {
			// Failures before the transaction loads (parsing, version, identification) skip this;
			// later ones still store the segment and, for BTD, record the download step with
			// reason TA01.
			if (_viTransaction != null) {
				this.StockerSegment(null, vcReceivedTransactionId, xmlRequestFile, "");

				if (_viTransaction.getOrderType().equalsIgnoreCase("BTD")) {
					// Étape HAC de téléchargement en erreur
					_transaction.CreerHACStep(GetTransactionManager().getTRA_ID(), Ebics_HACAction.FILE_DOWNLOAD, Ebics_HACReasonCode.TA01, false);
				}
			}
			// The original exception is rethrown so the caller can build the error response from
			// it.
			if (e instanceof Ebics_Exception) {
				throw (Ebics_Exception) e;
			} else {
				throw e;
			}
		}
	}

	/**
	 * Error response: fills the "ERROR_2" template with the return code and report text. Returns
	 * false only if building it fails, and then the segment and transaction are left untouched.
	 */
	@Override
	public boolean GenererResponse(PrintWriter printwriter, final Ebics_Return Code) {
		PrintWriter PW = null;
		final String NameFileResponse = Ebics_UtilityIO.FileCreateTemp(_pConfig, ".Rcpt.rsp");
		String strRtn = null;

		Ebics_Response response = null;
		try {
			PW = new PrintWriter(new BufferedWriter(new FileWriter(NameFileResponse)));
			if (server == null) {
				server = new Ebics_Server(_pConfig);
			}
			response = new Ebics_Response(this._clientManager.getB64LinearizeCfg(), _ebicsVersion, "ERROR_2");
			// TransactionID is copied only after the transaction has loaded, so when loading
			// failed the raw received id is echoed instead.
			if (TransactionID != null) {
				response.set("TRANSACTION_ID", TransactionID);
			}
			else {
				response.set("TRANSACTION_ID", vcReceivedTransactionId);
			}
			response.set("RETURN_CODE", Code.ReturnCode);
			response.set("REPORT_TEXT", Code.ReportText);

			// The template goes to a file because the canonicaliser reads from a file.
			final String filename = Ebics_UtilityIO.FileCreateTemp(_pConfig, ".premsg");
			Ebics_UtilityIO.ecrire(filename, response.getText().getBytes());
			final Ebics_UtilityCano Cano = new Ebics_UtilityCano(_pConfig);
			// Digest over every element marked authenticate='true', canonicalised with C14N and
			// hashed with SHA-256.
			final byte[] ReponseCano = Cano.Canonizer(filename, "//*[@authenticate='true']", Ebics_UtilityCano.enumCano.CANO_C14N, this._pConfig);
			final byte[] resultatHash = Ebics_UtilityHash.digest(ReponseCano, Ebics_UtilityHash.enumHash.HASH_SHA256);

			response.set("DIGEST_VALUE", _clientManager.getB64Encoder().encodeToString(resultatHash));
			// Rewritten so the SignedInfo canonicalised next already holds DIGEST_VALUE; signing
			// before this would sign an incomplete SignedInfo.
			Ebics_UtilityIO.ecrire(filename, response.getText().getBytes());
			final PrivateKey privKeyEncBank = server._authenticationKey.getPrivate();

			final byte[] ReponseCanoSign = Cano.Canonizer(filename, "//yyy:AuthSignature/ds:SignedInfo", Ebics_UtilityCano.enumCano.CANO_C14N, this._pConfig);

			final byte[] hashSign = Ebics_UtilityHash.digestSign(ReponseCanoSign, Ebics_UtilityHash.enumHash.HASH_SHA256);
			// The SHA-256 hash of the canonical SignedInfo is signed with the bank's private
			// authentication key (PKCS#1).
			final byte[] signature = Ebics_UtilityCrypt.cryptCypherpkcs1Aut(hashSign, (RSAPrivateKey) privKeyEncBank);

			response.set("SIGNATURE", _clientManager.getB64Encoder().encodeToString(signature));
			strRtn = response.getText();
			PW.write(strRtn);
			// Closed before reader() reads the file back, so buffered output is flushed.
			PW.close();
		} catch (Exception ex) {
			logger.log(Level.FATAL, ex);
			return false;
		}

		// A copy failure is only logged; the method still updates state and returns true.
		try {
			reader(printwriter, NameFileResponse);
		} catch (IOException e) {
			logger.log(Level.FATAL, e);
		}

		// Mettre à jour le status du segment quoi qu'il arrive.
		_transaction.UpdateSegment(_transaction._segID, NameFileResponse);
		// The transaction is closed as failed, carrying the given return code.
		_transaction.EndMessageNOK(_transaction.getTRA_ID(), Code);

		return true;
	}

	/**
	 * Success response for the last segment, numbered with NumSegment. An unknown statement mode
	 * throws only after the response is sent and the segment updated.
	 */
	@Override
	public boolean GenererResponse(PrintWriter printwriter, final Ebics_Client viClient, final Ebics_Return Code) throws Ebics_Exception {
		final String NameFileResponse = Ebics_UtilityIO.FileCreateTemp(_pConfig, ".Rcpt.rsp");
		PrintWriter PW = null;

		try {
			PW = new PrintWriter(new BufferedWriter(new FileWriter(NameFileResponse)));
			// The server object is rebuilt on every call, unlike the error variant, which reuses
			// an existing one.
			this.server = new Ebics_Server(this._pConfig);
			final Ebics_ReponseRecept EbicsRepRecept = new Ebics_ReponseRecept(this._pConfig, viClient.getB64ModeCfg(), this.TransactionID, _ebicsVersion);

			// First build has no digest yet; the hash computed from it is then fed into the second
			// build.
			final String nameTempFic = EbicsRepRecept.FullStructureLastSeg(NumSegment);

			final Ebics_UtilityCano Cano = new Ebics_UtilityCano(_pConfig);
			final byte[] ReponseCano = Cano.Canonizer(nameTempFic, "//*[@authenticate='true']", Ebics_UtilityCano.enumCano.CANO_C14N, this._pConfig);
			final byte[] resultatHash = Ebics_UtilityHash.digest(ReponseCano, Ebics_UtilityHash.enumHash.HASH_SHA256);

			// Construction du fichier avec le digest_value
			final String nameTempFicHash = EbicsRepRecept.FullStructureLastSegRecep(resultatHash, NumSegment);

			// Canonicalised from the second file, so SignedInfo already holds the digest.
			final byte[] ReponseCanoSign = Cano.Canonizer(nameTempFicHash, "//yyy:AuthSignature/ds:SignedInfo", Ebics_UtilityCano.enumCano.CANO_C14N, this._pConfig);
			logger.log(Level.INFO, "TransactionID : " + TransactionID);
			String viResp = new String(Ebics_UtilityIO.lecture(nameTempFicHash), StandardCharsets.UTF_8);
			// Base64 output holds no '$' or '\', so replaceAll inserts the signature literally in
			// place of the placeholder.
			viResp = viResp.replaceAll("#SignatureValue#", _clientManager.getB64Encoder().encodeToString(Ebics_UtilityCrypt.cryptCypherpkcs1Aut(Ebics_UtilityHash.digestSign(ReponseCanoSign, Ebics_UtilityHash.enumHash.HASH_SHA256), (RSAPrivateKey) this.server._authenticationKey.getPrivate())));
			PW.println(viResp);

			PW.close();

		} catch (final Exception ex) {
			logger.log(Level.FATAL, ex);
			return false;
		}

		// As in the error variant, a copy failure is only logged.
		try {
			reader(printwriter, NameFileResponse);
		} catch (IOException e) {
			logger.log(Level.FATAL, e);
		}

		// Mettre à jour le statut du segment quoi qu'il arrive.
		EcritLogInf("ok envoi Reponse");
		// The segment is updated before any order-type handling that could throw.
		_transaction.UpdateSegment(_transaction._segID, NameFileResponse);
		logger.log(Level.INFO, "type de Message: " + _transaction.GetTransaction().getOrderType());
		// FDL and BTD are statement downloads: BASE updates the ticket by transaction id, SOAP or
		// REST also passes cabinet, user, bank code and file format, FILE does nothing, and any
		// other mode throws.
		if (_transaction.GetTransaction().getOrderType().equalsIgnoreCase("FDL") || _transaction.GetTransaction().getOrderType().equalsIgnoreCase("BTD")) {
			logger.log(Level.INFO, "Mode acquittement des relevés : " + _pConfig.get_ModeRLV());

			if (_pConfig.get_ModeRLV().equalsIgnoreCase("BASE")) {// si
																	// recuperation
																	// BASE
				logger.log(Level.INFO, "recuperation Transaction: BASE");
				MAJTicket(_transaction.getTRA_ID());
			} else if (_pConfig.get_ModeRLV().equalsIgnoreCase("SOAP") || _pConfig.get_ModeRLV().equalsIgnoreCase("REST")) {
				logger.log(Level.INFO, "récupération relevés : SOAP/REST");
				MAJTicket(_transaction.getTRA_ID(), this._clientManager.getCAB_ID(), this._clientManager.getUSR_ID(), _pConfig.getCbnCode(), getFileFormat());
			} else if (_pConfig.get_ModeRLV().equalsIgnoreCase("FILE")) {
				logger.log(Level.INFO, "recuperation Transaction: FILE");
			} else {
				logger.log(Level.INFO, "recuperation Transaction: Mode Inconnu");
				// throw exception
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INTERNAL_ERROR, "Mode de récupération des relevés inconnu");
			}

		} else if (_transaction.GetTransaction().getOrderType().equalsIgnoreCase("HAC")) {
			// HAC transactions update their own records through MAJHAC instead of tickets.
			MAJHAC(_transaction.getTRA_ID());
		}

		// Reached only when no mode error was thrown, so an unknown mode leaves the transaction
		// open.
		_transaction.EndMessage(_transaction.getTRA_ID());
		EcritLogInf("ok envoi Recept");
		return true;
	}

	/**
	 * A receipt request carries no order data, so an empty string is returned.
	 */
	@Override
	protected String RecupererOrderData() throws Ebics_Exception {
		return "";
	}

}
