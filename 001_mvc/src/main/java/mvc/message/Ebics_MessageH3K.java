/*
 * Processes an H3K key-management request. It parses the request, accepts only EBICS version H005
 * when both the server and the subscriber allow it, and requires an active subscriber in the NEW,
 * LOCKED or PARTLY_INITIALISED state. TraiterRequest then calls RecupererOrderData, which pulls
 * the signature, authentication and encryption certificates out of the OrderData, validates them
 * and loads them into the client's three keys in memory. The signature over the OrderData is then
 * checked with that freshly loaded signature key. Only after that are the certificates saved and
 * the client moved to READY. GenererResponse writes the reply file and closes the transaction as
 * OK or failed.
 */
package mvc.message;

import dallavio.x509.EbicsX509Error;
import dallavio.x509.X509CheckException;
import dallavio.x509.X509CheckManager;
import dallavio.x509.X509_CFONB;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.security.DigestException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.HashMap;

import mvc.entite.Ebics_Client;
import mvc.entite.imp.Ebics_SignManager;
import mvc.obj.Ebics_BaseKey;
import mvc.obj.Ebics_BaseKey.enumTypeKey;
import mvc.obj.Ebics_Config;
import mvc.obj.Ebics_ConfigAC;
import mvc.obj.Ebics_SignXML;
import mvc.obj.Ebics_UtilityXML;
import mvc.obj.Ebics_XML;
import mvc.obj.Ebics_XML.enumTypeChamp;
import mvc.obj.ebics.Ebics_Cert;
import mvc.obj.ebics.Ebics_Exception;
import mvc.obj.ebics.Ebics_Exception.enumErrCode;
import mvc.obj.ebics.Ebics_Return;
import mvc.obj.ebics.Ebics_Version;
import mvc.utils.Ebics_UtilityCertificat;
import mvc.utils.Ebics_UtilityHash;
import mvc.utils.Ebics_UtilityIO;
import mvc.web.EbicsContext;

import org.apache.logging.log4j.Logger;

import static mvc.obj.ebics.Ebics_Exception.enumErrCode.EBICS_CERTIFICATES_VALIDATION_ERROR;
import static mvc.obj.ebics.Ebics_Exception.enumErrCode.EBICS_KEYMGMT_DUPLICATE_KEY;
import static mvc.obj.ebics.Ebics_Return.EBICS_OK;

/**
 * Message handler fixed to order type H3K. Its methods share the inherited request state (_xml,
 * _clientManager, _transaction, _ebicsVersion), so they only work after the request has been
 * parsed and the client identified by TraiterRequest.
 */
public class Ebics_MessageH3K extends Ebics_Message {
	/**
	 * Starts from the static configuration logger and is replaced in the constructor by the logger
	 * of the context's configuration.
	 */
	Logger logger = Ebics_Config.GetLogger();

	/**
	 * Binds the context configuration before anything else reads _pConfig, and sets the order type
	 * so the rest of the processing runs as H3K.
	 */
	public Ebics_MessageH3K(EbicsContext pContext) {
		super(pContext);
		_pConfig = pContext.config;
		set_orderType("H3K");
		logger = _pConfig.getLogger();
	}

	@Override
	public boolean TraiterRequest(String NameFile) throws Ebics_Exception {

		EcritLogDet ("TraiterRequest");
		
		// Stays empty until RecupererOrderData returns, so a request rejected earlier is stored by
		// the finally block with an empty OrderData name.
		String OrderDataNameFile = "";
		byte[] hashValue = null;
		byte[] hashFichier = null;
		byte[] hashCalcul = null;
		try {
			// Fills _xml from the request file, validated against the request schema; every later
			// tag lookup in this class reads _xml or documents derived from it.
			_xml.ParserXML(NameFile, getSchema(schemas.ebics_request));
			// Vérification Norme EBICS3
			if (this._ebicsVersion != Ebics_Version.ebicsVersion_H005)
				throw new Ebics_Exception(enumErrCode.EBICS_UNSUPPORTED_ORDER_TYPE,
						"HAA disponible en EBICS3 seulement");
			logger.log(org.apache.logging.log4j.Level.INFO,
					"Contrôle de version de la norme : " + this._ebicsVersion.getVersion());
			// Server-wide switch: even H005 is refused if the configured protocol versions do not
			// enable it.
			if (!_pConfig.getProtocoleVersions().isVersionEnabled(this._ebicsVersion.getVersion())) {
				logger.log(org.apache.logging.log4j.Level.FATAL,
						"Version du protocole non autorisée par le serveur : " + this._ebicsVersion.getVersion());
				throw new Ebics_Exception(enumErrCode.EBICS_UNSUPPORTED_ORDER_TYPE,
						"Version non supportée par le serveur : " + this._ebicsVersion.getVersion());
			}
			// Récupération du client
			IdentifierClient();
			// Récupération des caractèristiques du client
			Ebics_Client viClient = _clientManager.GetClient();

			// Renommage du fichier
			NameFile = moveFile(NameFile, viClient, "H3K");
			// Vérification du client
			if (viClient == null) {
				throw new Ebics_Exception(enumErrCode.EBICS_INVALID_USER_OR_USER_STATE, null,
						String.format(_pConfig.getText("USER_UNKNOWN"), getPartnerID(), getUserID()));
			}

			// This default is only used in the error text when reading the state throws.
			Ebics_Client.enumEtatClient viEtat = Ebics_Client.enumEtatClient.CLIENT_UNKNOWN;

			// vérification de l'état d'activation de l'abonné
			if (viClient.getUserEtat() == 0) {
				// A value of 0 rejects the user as suspended; any other value continues.
				throw new Ebics_Exception(enumErrCode.EBICS_INVALID_USER_OR_USER_STATE, null, "Utilisateur suspendu");
			}
			// Acceptation des états de l'utilisateur autorisés
			try {
				viEtat = viClient.getEtatEbics();
			} catch (Exception e) {
				// Any failure while reading the state is reported as an invalid user state rather
				// than propagated as-is.
				throw new Ebics_Exception(enumErrCode.EBICS_INVALID_USER_OR_USER_STATE, null,
						String.format(_pConfig.getText("USER_STATE"), getUserID(), viEtat.getValue()));
			}
			// Control des états NEW, LOCKED, PARTLY_INITIALISED sinon erreur !
			if (!viEtat.getValue().equalsIgnoreCase(Ebics_Client.enumEtatClient.CLIENT_LOCKED.getValue())
					& !viEtat.getValue().equalsIgnoreCase(Ebics_Client.enumEtatClient.CLIENT_NEW.getValue())
					& !viEtat.getValue()
							.equalsIgnoreCase(Ebics_Client.enumEtatClient.CLIENT_PARTLY_INITIALISED.getValue())) {
				// Only LOCKED, NEW and PARTLY_INITIALISED pass. For example, a client already in
				// READY is rejected here, so H3K cannot replace the keys of an initialised
				// subscriber.
				throw new Ebics_Exception(enumErrCode.EBICS_INVALID_USER_OR_USER_STATE, null,
						String.format(_pConfig.getText("USER_STATE"), getUserID(), viEtat.getValue()));
			}

			// Récupération de l'état du client
			if (_clientManager.RecupereEtatInfo()) {
				// A true result from RecupereEtatInfo rejects the request with the
				// USER_ALL_CERT_VALID text.
				throw new Ebics_Exception(enumErrCode.EBICS_INVALID_USER_STATE, null,
						_pConfig.getText("USER_ALL_CERT_VALID"));
			}

			// VersionsNorme autorisée pour le sous-participant
			if (!viClient.IsDroitVersionProto(_ebicsVersion.getVersion())) {
				// Per-subscriber permission, checked in addition to the server-wide version switch
				// above.
				logger.log(org.apache.logging.log4j.Level.FATAL,
						"Version du protocole non autorisée pour l'abonné : " + this._ebicsVersion.getVersion());
				throw new Ebics_Exception(enumErrCode.EBICS_UNSUPPORTED_ORDER_TYPE,
						"Version de la norme non autorisée pour l'abonné : " + this._ebicsVersion.getVersion());
			}

			if (this._ebicsVersion == Ebics_Version.ebicsVersion_H003) {
				// Controler l'ordrerAttribut (DZNNN)
				String viOrderAttribute = _xml.getBalise("OrderAttribute");
				if (!viOrderAttribute.equalsIgnoreCase("DZNNN")) {
					throw new Ebics_Exception(enumErrCode.EBICS_INCOMPATIBLE_ORDER_ATTRIBUTE, null,
							"OrderAttribute incorrect, attendu DZNNN : " + viOrderAttribute);
				}
				logger.log(org.apache.logging.log4j.Level.INFO, "OrderAttribut:" + viOrderAttribute);
			}

			// Lecture des orderData
			logger.log(org.apache.logging.log4j.Level.INFO,
					"Extraction de l'Orderdata pour récupérer les trois certicats");
			// Validates the three certificates and initialises the client's keys, then returns the
			// name of the decoded OrderData file that is hashed below.
			OrderDataNameFile = RecupererOrderData();

			// vérification de la signature
			logger.log(org.apache.logging.log4j.Level.INFO,
					"Les trois certicats semblent valides, on vérifie maintenant la signature...");
			String FileSignatureData;

			// Décompactage de la balise SignatureData
			byte[] SignatureDataTabTemp = Ebics_UtilityXML
					.DeZipper(_xml.getBaliseToByte("SignatureData", enumTypeChamp.CHAMP_BASE64, 0));

			// SignatureData arrives base64-encoded and compressed. It is decompressed, written to
			// a temporary sign.xml and parsed against the orders schema, because the parser reads
			// from a file.
			Ebics_XML _SignatureData = new Ebics_XML(_pConfig);
			FileSignatureData = Ebics_UtilityIO.FileCreateTemp(_pConfig, "sign.xml");
			Ebics_UtilityIO.ecrire(FileSignatureData, SignatureDataTabTemp);
			_SignatureData.ParserXML(FileSignatureData, getSchema(schemas.ebics_orders));
			// Index 0 selects the first SignatureValue element of the decoded SignatureData.
			byte[] SignatureDataTabTemp2 = _SignatureData.getBaliseToByte("SignatureValue",
					enumTypeChamp.CHAMP_BASE64, 0);
			String viSignatureVersion = _SignatureData.getBalise("SignatureVersion");
			logger.log(org.apache.logging.log4j.Level.INFO, "Version de la signature : " + viSignatureVersion);
			logger.log(org.apache.logging.log4j.Level.INFO, "Vérification de la signature...");
			// The signing helper is always created for the A005 process. The SignatureVersion read
			// above is passed to each verify call instead.
			Ebics_SignXML viSign = Ebics_SignManager.getInstanceSign(Ebics_SignManager.enumSignProcess.SIGN_PROCESS_A005, _pConfig);
			// A null result means the signature did not verify. A non-null result is kept as
			// hashValue and compared later with the hash computed from the OrderData.
			hashValue = viSign.VerifierSignature(SignatureDataTabTemp2, viClient._signKey, viSignatureVersion, _pConfig);
			if (hashValue == null) { // En cas d'échec la signature n'est pas
										// valide
				logger.log(org.apache.logging.log4j.Level.INFO, "Signature invalide");
				// The error text uses the helper's last error when there is one, and otherwise
				// falls back to the signature value it holds.
				throw new Ebics_Exception(enumErrCode.EBICS_SIGNATURE_VERIFICATION_FAILED,
						"La signature n'est pas valide : "
								+ (viSign.getLastError() == null ? viSign.getSign() : viSign.getLastError()));
			} else {
				logger.log(org.apache.logging.log4j.Level.INFO,
						"Signature valide vis à vis du certificat de signature");
			}
			logger.log(org.apache.logging.log4j.Level.INFO, "Vérification de l'orderData par rapport à la signature...");
			// Calcul du hash de l'orderData
			String filename = null;
			// Temporary file that receives the stream written by the digest helper while it reads
			// the OrderData.
			filename = Ebics_UtilityIO.FileCreateTemp(_pConfig, ".file2hash");
			try {
				// Computes the digest of the decoded OrderData file; the result is the value the
				// signer's hash must match.
				hashFichier = Ebics_UtilityHash.getMessageDigest(new FileInputStream(OrderDataNameFile),
						new FileOutputStream(filename));

			} catch (DigestException | NoSuchAlgorithmException | IOException ex) {
				ex.printStackTrace();
				// Digest, algorithm or I/O failures are all reported as a signature verification
				// failure.
				throw new Ebics_Exception(enumErrCode.EBICS_SIGNATURE_VERIFICATION_FAILED,
						"Erreur lors du calcul du hash de l'orderData : " + ex.getMessage());
			}

			logger.info("Hash fichier reçu : " + Ebics_UtilityXML.toHex(hashFichier));
			// For A005 the 19-byte prefix is placed first and the digest is copied from offset 19
			// into a 51-byte buffer, leaving room for 32 digest bytes. A longer digest would make
			// arraycopy throw an index exception; a shorter one leaves trailing zero bytes.
			if (viSignatureVersion.contentEquals("A005")) {
				byte[] SIGPREFIX = new byte[] { 0x30, 0x31, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01,
						0x65, 0x03, 0x04, 0x02, 0x01, 0x05, 0x00, 0x04, 0x20 };
				hashCalcul = new byte[51];
				System.arraycopy(SIGPREFIX, 0, hashCalcul, 0, SIGPREFIX.length);
				System.arraycopy(hashFichier, 0, hashCalcul, 19, hashFichier.length);
			} else if (viSignatureVersion.contentEquals("A006")) {
				// For A006 the bare digest is compared, with no prefix.
				hashCalcul = hashFichier;
			} else {
				// Any other SignatureVersion in the SignatureData is refused. This is separate
				// from the SignatureVersion of the OrderData certificate, which getSignCert
				// checks.
				throw new Ebics_Exception(enumErrCode.EBICS_KEYMGMT_UNSUPPORTED_VERSION_SIGNATURE,
						"Version de la signature non supportée : " + viSignatureVersion);
			}

			// Final comparison between the hash built from the OrderData and the value recovered
			// from the signature; false rejects the request.
			if (viSign.VerifySignTransTandTS(viClient._signKey, _pConfig, viSignatureVersion, hashCalcul,
					hashValue) == false) {
				throw new Ebics_Exception(enumErrCode.EBICS_SIGNATURE_VERIFICATION_FAILED,
						"La signature n'est pas valide");
			} else {
				logger.info("Signature Valide");
			}

			// Sauvegarde des certificats
			_clientManager.SauverCert(enumTypeKey.SIGNATURE_KEY, true);
			// The three certificates are persisted only after both signature checks succeed, so a
			// rejected H3K never overwrites stored keys.
			_clientManager.SauverCert(enumTypeKey.AUTHENTICATION_KEY, true);
			_clientManager.SauverCert(enumTypeKey.ENCRYPTION_KEY, true);

			// on passe à l'état de l'utilisateur à ready
			viClient.setEtatEbics(Ebics_Client.enumEtatClient.CLIENT_READY);
			// Persists the client with its new READY state.
			_clientManager.Sauver();
			String Title = _pConfig.getText("EVT_H3K_VALID_TITLE");
			String Msg = _pConfig.getText("EVT_H3K_VALID_MSG");

			String strTitle = String.format(Title);
			// The partner and user are joined with a slash, for example partner P1 and user U1
			// give "P1/U1".
			String strMessage = String.format(Msg, viClient.getPartnerID() + "/" + viClient.getUserID());
			// Utilisation de la méthode surchargeable
			CertificatValid(strTitle, strMessage);
			return (true);

		}

		finally {
			// Runs on success and on every exception, recording the renamed request file and the
			// OrderData file, which is empty if extraction never finished.
			StockerTransaction("", null, "", NameFile, OrderDataNameFile);
		}

	}

	// ////////////////////////////////////////////////////////////////////////////////
	// RecupereOrderData
	// Extrait les 3 certificats de l'OrderData
	// ////////////////////////////////////////////////////////////////////////////////
	@Override
	protected String RecupererOrderData() throws Ebics_Exception {
		// Decodes the base64, compressed OrderData into its own XML document. The signature
		// certificate must be issued by an authorised authority: it is chain-checked, its
		// revocation status is checked, and it must match a pre-registered certificate. A
		// self-signed signature certificate is refused. The authentication and encryption
		// certificates may be self-signed. When they are not, each must pass the CFONB template,
		// authority and revocation checks. The key-distinctness rule is then applied and the
		// client's three keys are initialised in memory only.
		Ebics_XML xmlOrderData = _xml.getBaliseXML("OrderData", enumTypeChamp.CHAMP_ZIP_BASE64, _evenement);
		Ebics_Cert signCert, authCert, encryptCert;
		Ebics_Client viClient = _clientManager.GetClient();

		// No client means the keys cannot be initialised, so the request is refused as an unknown
		// user.
		if (viClient == null) {
			throw new Ebics_Exception(enumErrCode.EBICS_USER_UNKNOWN, null,
					String.format(_pConfig.getText("USER_UNKNOWN"), getPartnerID(), getUserID()));
		}

		logger.info("Lecture du certificat de signature depuis l'orderData");
		signCert = getSignCert(xmlOrderData);
		// Fingerprint of the certificate file, stored with the certificate and passed to the key's
		// Init below.
		signCert.hash = Ebics_UtilityCertificat.empruntenumerique(signCert.certFile);
		logger.info("signCert.hash= " + signCert.hash);
		// Supplies both the list of accepted authorities and the authority certificate file used
		// for chain verification of all three certificates.
		Ebics_ConfigAC validAC = new Ebics_ConfigAC(_pConfig);

		if (!signCert.isAutosign()) {
			logger.info("Vérification du certificat de signature ");
			// Chain verification against the authority certificate file, with the pre/post time
			// margins and maximum validity taken from the configuration.
			Ebics_UtilityCertificat.verifyCert(signCert.x509Cert, 2, true,
					validAC.getACCertFile(_pConfig.getRepertoireTmp()), _pConfig.getTimeCertPre(),
					_pConfig.getTimeCertPost(), _pConfig.getMaxValidityCert());
			logger.info("Certificat de confiance utilisé pour la signature");

			logger.info("Recherche de l'autoritée du certificats parmis celles autorisées...");

			// The issuing authority must be one of the configured accepted authorities, even when
			// the chain itself verified.
			if (!validAC.isAuthorised(signCert.getAC())) {
				throw new Ebics_Exception(enumErrCode.EBICS_X509_UNKNOWN_CERTIFICATE_AUTHORITY, null,
						"AC='" + signCert.getAC() + "' non acceptée\n\n" + "Partner : "
								+ _clientManager.GetClient().getPartnerID() + "\n" + "User    : "
								+ _clientManager.GetClient().getUserID() + "\n" + "Cert    : '" + signCert.getCN()
								+ "'\n" + "n° de série: " + signCert.getSerial());
			}
			logger.info("Autoritée [" + signCert.getAC() + "] acceptée.");

			logger.info("Contrôle de la CRL auprès de cette autoritée");
			// Throws if the certificate is revoked or its status cannot be obtained; returning
			// means it passed.
			checkRevocationCert(signCert);
			logger.info("Certificat non révoqué");

			// A null map means nothing was pre-registered for this user's signature key, which is
			// a rejection below.
			HashMap<String, String> preCertFields = _clientManager.getPreCert(enumTypeKey.SIGNATURE_KEY);
			if (preCertFields != null) {
				logger.info("Comparaison avec les informations de pré-saisie renseignées pour cet utilisateur...");
				// isMapped compares the certificate with the pre-registered fields; getLastError
				// then explains the mismatch.
				if (!signCert.isMapped(preCertFields)) {
					throw new Ebics_Exception(enumErrCode.EBICS_CERTIFICATES_VALIDATION_ERROR, null,
							"Ne correspond pas au pré-certificat:\n" + signCert.getLastError());
				} else {
					logger.info("Certificat de signature accepté");
				}
			} else {
				throw (new Ebics_Exception(EBICS_CERTIFICATES_VALIDATION_ERROR, "",
						"Aucun certificat pré-saisi pour la signature, le message H3K ne peut donc être accepté"));
			}

		} else {
			// A self-signed signature certificate is refused with the same unknown-authority error
			// as an unaccepted issuer.
			logger.error("Certificat Autosigné non utilisable avec un H3K !");
			throw new Ebics_Exception(enumErrCode.EBICS_X509_UNKNOWN_CERTIFICATE_AUTHORITY, null,
					"AC='" + signCert.getAC() + "' non acceptée\n\n" + "Partner : "
							+ _clientManager.GetClient().getPartnerID() + "\n" + "User    : "
							+ _clientManager.GetClient().getUserID() + "\n" + "Cert    : '" + signCert.getCN() + "'\n"
							+ "n° de série: " + signCert.getSerial());
		}

		authCert = getAuthCert(xmlOrderData);
		logger.warn("Extraction et contôle du certificat d'authentification...");
		// Unlike the signature certificate, chain verification runs before the self-signed test,
		// so a self-signed authentication certificate also goes through verifyCert.
		Ebics_UtilityCertificat.verifyCert(authCert.x509Cert, 1, false,
				validAC.getACCertFile(_pConfig.getRepertoireTmp()), _pConfig.getTimeCertPre(),
				_pConfig.getTimeCertPost(), _pConfig.getMaxValidityCert());

		authCert.hash = Ebics_UtilityCertificat.empruntenumerique(authCert.certFile);
		if (authCert.isAutosign()) {
			logger.warn("Le certificat d'authentification est autosigné");
		} else {
			logger.warn("Le certificat d'authentification est de confiance");
			// Only certificates issued by an authority are checked against the CFONB template;
			// self-signed ones skip the template, authority and revocation checks.
			if (!checkCfonbTSGabarit(authCert.x509Cert)) {
				logger.error("le certificat ne correspond pas au gabarit Cfonb");
				throw new Ebics_Exception(enumErrCode.EBICS_X509_INVALID_BASIC_CONSTRAINTS);
			}
			if (!validAC.isAuthorised(authCert.getAC()))
				throw new Ebics_Exception(enumErrCode.EBICS_X509_UNKNOWN_CERTIFICATE_AUTHORITY, null,
						"AC='" + authCert.getAC() + "' non acceptée\n\n" + "Partner : "
								+ _clientManager.GetClient().getPartnerID() + "\n" + "User    : "
								+ _clientManager.GetClient().getUserID() + "\n" + "Cert    : '" + authCert.getCN() + "'\n"
								+ "n° de série: " + authCert.getSerial());

			checkRevocationCert(authCert);
		}

		logger.warn("Extraction et contôle du certificat de chiffrement...");
		encryptCert = getEncryptCert(xmlOrderData);
		// The encryption certificate uses the TimeBefore/TimeAfter settings rather than the
		// TimeCertPre/TimeCertPost margins used for the other two.
		Ebics_UtilityCertificat.verifyCert(encryptCert.x509Cert,
				20, false,
				validAC.getACCertFile(_pConfig.getRepertoireTmp()), _pConfig.getTimeBefore(), _pConfig.getTimeAfter(),
				_pConfig.getMaxValidityCert());

		encryptCert.hash = Ebics_UtilityCertificat.empruntenumerique(encryptCert.certFile);
		if (encryptCert.isAutosign()) {
			logger.warn("Le certificat de chiffrement est autosigné");
		} else {
			logger.warn("Le certificat de chiffrement est de confiance");
			if (!checkCfonbTSGabarit(encryptCert.x509Cert)) {
				logger.error("le certificat ne correspond pas au gabarit Cfonb");
				throw new Ebics_Exception(enumErrCode.EBICS_X509_INVALID_BASIC_CONSTRAINTS);
			}
			if (!validAC.isAuthorised(encryptCert.getAC()))
				throw new Ebics_Exception(enumErrCode.EBICS_X509_UNKNOWN_CERTIFICATE_AUTHORITY, null,
						"AC='" + encryptCert.getAC() + "' non acceptée\n\n" + "Partner : "
								+ _clientManager.GetClient().getPartnerID() + "\n" + "User    : "
								+ _clientManager.GetClient().getUserID() + "\n" + "Cert    : '" + encryptCert.getCN()
								+ "'\n" + "n° de série: " + encryptCert.getSerial());

			checkRevocationCert(encryptCert);
		}

		// False here only when neither the T nor the TS profile is enabled; duplicate keys under
		// TS throw from inside ebicsRules instead.
		if (!ebicsRules(authCert.x509Cert, encryptCert.x509Cert, signCert.x509Cert)) {
			logger.error("Signature ne respecte pas la norme EBICS");
			throw (new Ebics_Exception(enumErrCode.EBICS_X509_INVALID_BASIC_CONSTRAINTS, null));
		}

		logger.info("init des trois certificats pour sauvegarde ...");
		// Loads modulus, exponent, raw certificate, version and fingerprint into the client's
		// keys. These are in-memory only; TraiterRequest saves them after the signature check
		// succeeds.
		viClient._signKey.Init(signCert.modulus_bigint, signCert.exponent_bigint, signCert.data,
				signCert.version, signCert.hash, signCert.x509Cert);
		viClient._authenticationKey.Init(authCert.modulus_bigint, authCert.exponent_bigint,
				authCert.data, authCert.version, authCert.hash, authCert.x509Cert);
		viClient._encryptionKey.Init(encryptCert.modulus_bigint, encryptCert.exponent_bigint,
				encryptCert.data, encryptCert.version, encryptCert.hash, encryptCert.x509Cert);
		// Name of the file holding the decoded OrderData, which the caller hashes.
		return xmlOrderData._nomFichier;
	}

	// ////////////////////////////////////////////////////////////////////////////////
	// getSignCert
	// ////////////////////////////////////////////////////////////////////////////////
	private Ebics_Cert getSignCert(Ebics_XML xml) throws Ebics_Exception {
		// Reads the first X509Certificate element; the authentication and encryption readers take
		// indexes 1 and 2, so the certificate order inside the OrderData matters.
		Ebics_Cert cert = new Ebics_Cert();
		cert.version = xml.getBalise("SignatureVersion");
		// The SignatureVersion must be a supported signing process, otherwise the certificate is
		// refused before any parsing.
		if (!mvc.obj.Ebics_Capacity.enumSignProcess.isSupported(cert.version)) {
			throw new Ebics_Exception(enumErrCode.EBICS_KEYMGMT_UNSUPPORTED_VERSION_SIGNATURE, null,
					_pConfig.getText("UNSUPPORTED_SIGN_VERSION") + cert.version);
		}
		cert.data = xml.getBaliseToByte("X509Certificate", enumTypeChamp.CHAMP_BASE64);
		// An empty certificate element means no X.509 data was sent, which this order type does
		// not accept.
		if (new String(cert.data).equalsIgnoreCase("")) {
			throw new Ebics_Exception(enumErrCode.EBICS_ONLY_X509_SUPPORT, null, "X509 obligatoire");
		}

		// The certificate is written to a temporary file because RecupereInfoCert parses it from a
		// file path.
		cert.certFile = Ebics_UtilityIO.FileCreateTemp(_pConfig, "SignCert.txt");
		Ebics_UtilityIO.ecrire(cert.certFile, cert.data);
		cert.x509Cert = Ebics_UtilityCertificat.RecupereInfoCert(cert.certFile);
		// The cast assumes an RSA key; a certificate with another key type makes it throw
		// ClassCastException.
		RSAPublicKey SignPubKey = (RSAPublicKey) cert.x509Cert.getPublicKey();
		cert.modulus_bigint = SignPubKey.getModulus();
		cert.exponent_bigint = SignPubKey.getPublicExponent();
		// BigInteger.toByteArray gives big-endian two's complement, so a modulus whose top bit is
		// set gains a leading zero byte.
		cert.modulus = cert.modulus_bigint.toByteArray();
		cert.exponent = cert.exponent_bigint.toByteArray();

		return cert;
	}

	// ////////////////////////////////////////////////////////////////////////////////
	// getAuthCert
	// ////////////////////////////////////////////////////////////////////////////////
	private Ebics_Cert getAuthCert(Ebics_XML xml) throws Ebics_Exception {
		// Same steps as getSignCert, but it reads AuthenticationVersion and the second
		// X509Certificate element (index 1).
		Ebics_Cert cert = new Ebics_Cert();
		cert.version = xml.getBalise("AuthenticationVersion");
		logger.log(org.apache.logging.log4j.Level.INFO,
				"Version signature authentification du certificat : " + cert.version);
		logger.log(org.apache.logging.log4j.Level.INFO,
				"Version signature authentification accepté       : "
						+ mvc.obj.Ebics_Capacity.enumAuthProcess.isSupported(cert.version));
		if (!mvc.obj.Ebics_Capacity.enumAuthProcess.isSupported(cert.version)) {
			throw new Ebics_Exception(enumErrCode.EBICS_KEYMGMT_UNSUPPORTED_VERSION_AUTHENTICATION,
					"Process d'authentification non supporté : " + cert.version);
		}
		cert.data = xml.getBaliseToByte("X509Certificate", enumTypeChamp.CHAMP_BASE64, 1);
		if (new String(cert.data).equalsIgnoreCase("")) {
			throw new Ebics_Exception(enumErrCode.EBICS_ONLY_X509_SUPPORT, "X509 obligatoire");
		}

		cert.certFile = Ebics_UtilityIO.FileCreateTemp(_pConfig, "authCert.txt");
		Ebics_UtilityIO.ecrire(cert.certFile, cert.data);
		cert.x509Cert = Ebics_UtilityCertificat.RecupereInfoCert(cert.certFile);
		// Guards against a certificate file that could not be parsed, before its public key is
		// read.
		if (cert.x509Cert == null) {
			throw (new Ebics_Exception(enumErrCode.EBICS_ONLY_X509_SUPPORT));

		}
		RSAPublicKey AuthPubKey = (RSAPublicKey) cert.x509Cert.getPublicKey();
		cert.modulus_bigint = AuthPubKey.getModulus();
		cert.exponent_bigint = AuthPubKey.getPublicExponent();
		cert.modulus = cert.modulus_bigint.toByteArray();
		cert.exponent = cert.exponent_bigint.toByteArray();

		return cert;
	}

	// ////////////////////////////////////////////////////////////////////////////////
	// getEncryptCert
	// ////////////////////////////////////////////////////////////////////////////////
	private Ebics_Cert getEncryptCert(Ebics_XML xml) throws Ebics_Exception {
		// Same steps as getSignCert, but it reads EncryptionVersion and the third X509Certificate
		// element (index 2).
		Ebics_Cert cert = new Ebics_Cert();
		cert.version = xml.getBalise("EncryptionVersion");
		if (!mvc.obj.Ebics_Capacity.enumEncProcess.isSupported(cert.version)) {
			throw new Ebics_Exception(enumErrCode.EBICS_KEYMGMT_UNSUPPORTED_VERSION_ENCRYPTION,
					"Process de chiffrement non supporté : " + cert.version);
		}
		cert.data = xml.getBaliseToByte("X509Certificate", enumTypeChamp.CHAMP_BASE64, 2);

		if (new String(cert.data).equalsIgnoreCase("")) {
			throw new Ebics_Exception(enumErrCode.EBICS_ONLY_X509_SUPPORT, "X509 obligatoire");
		}
		cert.certFile = Ebics_UtilityIO.FileCreateTemp(_pConfig, "cryptCert.txt");
		Ebics_UtilityIO.ecrire(cert.certFile, cert.data);
		cert.x509Cert = Ebics_UtilityCertificat.RecupereInfoCert(cert.certFile);
		RSAPublicKey EncPubKey = (RSAPublicKey) cert.x509Cert.getPublicKey();
		cert.modulus_bigint = EncPubKey.getModulus();
		cert.exponent_bigint = EncPubKey.getPublicExponent();
		cert.modulus = cert.modulus_bigint.toByteArray();
		cert.exponent = cert.exponent_bigint.toByteArray();

		return cert;
	}

	/**
	 * Self-signed certificates are not checked and pass. Otherwise the configured checker's result
	 * decides: -1 is an internal error, 1 revoked, and 2 an invalid or unknown status; any other
	 * value passes. The method either returns true or throws, so callers ignore its result.
	 */
	private boolean checkRevocationCert(Ebics_Cert cert) throws Ebics_Exception {
		if (cert.isAutosign()) {
			return true;
		}
		try {
			X509CheckManager checkManager = new X509CheckManager(_pConfig.getCertifCheck());
			int rtn = checkManager.check(cert.x509Cert, _pConfig);
			if (rtn == -1) {
				throw new Ebics_Exception(enumErrCode.EBICS_INTERNAL_ERROR, null,
						"Erreur Interne WS_Ctrl_Crl\n\n" + "Partner : "
								+ _clientManager.GetClient().getPartnerID() + "\n" + "User    : "
								+ _clientManager.GetClient().getUserID() + "\n" + cert.getInfosCert(2));
			} else if (rtn == 1) {
				throw new Ebics_Exception(enumErrCode.EBICS_X509_CTL_INVALID, "Certificat révoqué",
						"Certificat révoqué\n\n" + "Partner : " + _clientManager.GetClient().getPartnerID() + "\n"
								+ "User    : " + _clientManager.GetClient().getUserID() + "\n" + cert.getInfosCert(2));
			} else if (rtn == 2) {
				throw new Ebics_Exception(enumErrCode.EBICS_X509_CTL_INVALID, "Unknown ws_check error",
						"CRL: Etat non valide ou Certificat non reconnu\n\n" + "Partner : "
								+ _clientManager.GetClient().getPartnerID() + "\n" + "User    : "
								+ _clientManager.GetClient().getUserID() + "\n" + cert.getInfosCert(2));
			}
		} catch (X509CheckException e) {
			// A failure to reach the checking service is a rejection, not a pass.
			throw new Ebics_Exception(enumErrCode.EBICS_X509_CTL_INVALID, null,
					"Problème d'accès au Web Service Ctrl_Crl (" + e.getMessage() + ")\n\n" + "Partner : "
							+ _clientManager.GetClient().getPartnerID() + "\n" + "User    : "
							+ _clientManager.GetClient().getUserID() + "\n" + cert.getInfosCert(2));
		}
		return true;
	}

	/**
	 * When the CFONB template option is off, every certificate passes. Otherwise only a result of
	 * CERTIFICAT_VALID passes.
	 */
	private boolean checkCfonbTSGabarit(X509Certificate cert) {
		if (!_pConfig.getCfonbGabarit())
			return (true);
		X509_CFONB cfonbCert = new X509_CFONB(cert);
		if (cfonbCert.checkAuthentificationTS() != EbicsX509Error.CERTIFICAT_VALID)
			return (false);
		return (true);
	}

	/**
	 * The T profile is checked first and wins when both flags are set. Under TS only, for example,
	 * a signature certificate equal to the authentication certificate throws a duplicate-key
	 * error.
	 */
	private boolean ebicsRules(X509Certificate authCert, X509Certificate encryptCert, X509Certificate signCert)
			throws Ebics_Exception {
		/*
		 * En profil T : aucun contrôle de distinction des clés.
		 * En profil TS : la clé de signature doit être distincte des clés
		 * d'authentification et de chiffrement.
		 */
		if (_pConfig.T_supported) {
			return true;
		} else if (_pConfig.TS_supported) {
			// sign doit etre differente de authent et de encrypt
			if ((signCert != null) && (Ebics_BaseKey.isCertsEqual(authCert, signCert))) {
				throw (new Ebics_Exception(EBICS_KEYMGMT_DUPLICATE_KEY));
			}
			if ((signCert != null) && (Ebics_BaseKey.isCertsEqual(encryptCert, signCert))) {
				throw (new Ebics_Exception(EBICS_KEYMGMT_DUPLICATE_KEY));
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Builds the key-management response with the given return code and report text and writes it
	 * to a temporary .H3K.rsp file. It then stores that file as the current segment and closes the
	 * transaction as OK or failed. It returns the response text, or null if the file could not be
	 * written, in which case the transaction is left untouched.
	 */
	public String GenererResponse(Ebics_Return Code) throws Ebics_Exception {
		EcritLogInf("GenererResponse");
		Ebics_Response response = new Ebics_Response(_clientManager.getB64LinearizeCfg(), _ebicsVersion, "KeyMgnt");
		response.set("RETURN_CODE", Code.ReturnCode);
		response.set("REPORT_TEXT", Code.ReportText);

		// Création du fichier response
		FileWriter fw;
		String NameFileResponse;
		NameFileResponse = Ebics_UtilityIO.FileCreateTemp(_pConfig, ".H3K.rsp");
		try {
			// FileWriter encodes with the platform default charset.
			fw = new FileWriter(NameFileResponse);
			fw.write(response.getText());
			fw.close();
		} catch (IOException e) {
			logger.log(org.apache.logging.log4j.Level.FATAL, e);
			return null;
		}
		EcritLogInf("okenvoiReponseCreer");
		EcritLogInf("okenvoiReponseEnvoyé");
		// Both branches store the response segment; only how the transaction ends differs, with
		// the failed path passing the return code along.
		if (Code.ReturnCode == EBICS_OK) {
			_transaction.UpdateSegment(_transaction._segID, NameFileResponse);
			_transaction.EndMessage(_transaction.getTRA_ID());
		} else {
			_transaction.UpdateSegment(_transaction._segID, NameFileResponse);
			_transaction.EndMessageNOK(_transaction.getTRA_ID(), Code);
		}
		return response.getText();
	}

	@Override
	public boolean GenererResponse(PrintWriter PW, Ebics_Return Code) throws Ebics_Exception {
		return false;
	}

}
