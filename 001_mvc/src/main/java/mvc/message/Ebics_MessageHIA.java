/*
 * Handles an EBICS HIA request, in which a subscriber sends its authentication and encryption X509
 * certificates. TraiterRequest parses the request, checks the protocol version and the
 * subscriber's state, then calls RecupererOrderData. That method unpacks OrderData, builds both
 * certificates, runs every certificate check and loads them into the client's keys. The flags in
 * _orderData carry back whether each certificate counts as already validated, which TraiterRequest
 * uses to pick between an event and a validation step before setting the client's state.
 * GenererResponse later writes the KeyMgnt answer and closes the transaction as OK or not OK.
 */
package mvc.message;

import dallavio.x509.EbicsX509Error;
import dallavio.x509.X509CheckException;
import dallavio.x509.X509CheckManager;
import dallavio.x509.X509_CFONB;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.HashMap;

import mvc.entite.Ebics_Client;
import mvc.entite.Ebics_Client.enumEtatClient;
import mvc.obj.Ebics_BaseKey;
import mvc.obj.Ebics_Capacity;
import mvc.obj.Ebics_Config;
import mvc.obj.Ebics_ConfigAC;
import mvc.obj.Ebics_ConfigValCertAuto;
import mvc.obj.Ebics_XML;
import mvc.obj.Ebics_XML.enumTypeChamp;
import mvc.obj.ebics.Ebics_Cert;
import mvc.obj.ebics.Ebics_Exception;
import mvc.obj.ebics.Ebics_Exception.enumErrCode;
import mvc.obj.ebics.Ebics_Return;
import mvc.obj.ebics.Ebics_Version;
import mvc.utils.Ebics_UtilityCertificat;
import mvc.utils.Ebics_UtilityIO;
import mvc.web.EbicsContext;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

/**
 * One instance serves one HIA request, because _orderData holds per-request flags that
 * RecupererOrderData sets and TraiterRequest reads.
 */
public class Ebics_MessageHIA extends Ebics_Message {

	/**
	 * Starts with the static config logger and is replaced in the constructor by the logger of
	 * this instance's configuration.
	 */
	Logger logger = Ebics_Config.GetLogger();

	/**
	 * <b>public class Ebics_HIA_OrderData</b><br>
	 * Classe interne de l'Ebics_MessageHIA.
	 * Stockage des informations requises liées au message HIA.
	 */
	public class Ebics_HIA_OrderData {

		//XXX <li>String <b>EncryptionVersion</b> Version de la clef de chiffrement transmise par l'abonné.</li>
		public String EncryptionVersion;
		
		//XXX <li>String <b>AuthenticationVersion</b> Version de la clef d'authentification transmise par l'abonné.</li>
		public String AuthenticationVersion;
		
		//XXX <li>String <b>UserID</b> Identifiant de l'utilisateur émetteur de la requète.</li>
		public String UserID;
		
		//XXX <li>String <b>PartnerID</b> Identifiant du Partenaire Ebics.</li>
		public String PartnerID;
		
		//XXX <li>int <b>ExponentSize</b> Non utilisé.</li>
		public int    ExponentSize;
		
		//XXX <li>byte[] <b>Exponent</b> Non utilisé.</li>
		public byte[] Exponent;

		/**
		 * <b>private boolean certValidAuth</b><br>          <b>private boolean certValidCrypt</b><br>
		 * Indicateurs des contôles effectués lors du traitement de la requête HIA.
		 */
		private boolean certValidAuth  = false;
		/**
		 * Both flags stay false unless RecupererOrderData finds a matching pre-certificate or
		 * automatic validation applies. TraiterRequest reads them to choose between
		 * CertificatValid and ValidationCertificat.
		 */
		private boolean certValidCrypt = false;
		
		/**
		 * <b>public boolean certOK</b><br>
		 * Indicateur public de vérification des certificats liés à la requête HIA.
		 */
		public boolean certOK       = false;
	}

	/**
	 * Information utilisées dans le message HIA.
	 */
	Ebics_HIA_OrderData _orderData = new Ebics_HIA_OrderData();

	/**
	 * Constructeur du message Ebics HIA.
	 */
	public Ebics_MessageHIA(EbicsContext pContext) {
	    super(pContext);
		set_orderType("HIA");
	    // Reassigned after super(pContext), since _pConfig is only usable once the parent
	    // constructor has run.
	    logger = _pConfig.getLogger();
	}

	/**
	 * <b>public boolean TraiterRequest(String NameFile)</b><br>
	 * Traitement de la requête issue du client Ebics.
	 * 
	 * @param NameFile chemin absolu du fichier requête.
	 * @return boolean = traitement OK ou KO.
	 */
	@Override
	public boolean TraiterRequest(String NameFile) throws Ebics_Exception {
		// Stays empty until RecupererOrderData returns, so a failure before decompression records
		// the transaction with an empty order-data file name.
		String OrderDataNameFile = "";
		
		try {
			_xml.ParserXML(NameFile, getSchema(Ebics_Message.schemas.ebics_request));
					
			// Vérification de la version du protocole
			logger.log(Level.INFO,"Contrôle de version de la norme : "+_ebicsVersion.getVersion());
			// Server-wide version gate; a per-subscriber version right is checked further down,
			// once the client is known.
			if(!_pConfig.getProtocoleVersions().isVersionEnabled(_ebicsVersion.getVersion())) {
				logger.log(Level.FATAL, "Version du protocole non autorisée par le serveur : "+_ebicsVersion.getVersion());
				throw new Ebics_Exception(enumErrCode.EBICS_UNSUPPORTED_ORDER_TYPE,"Version non supportée par le serveur : "+_ebicsVersion.getVersion());
			}

			IdentifierClient();
			Ebics_Client viClient = _clientManager.GetClient();
			// A missing client and a suspended one (state 0) are both reported as an invalid user
			// or user state, with the unknown-user text built from the request's partner and user
			// IDs.
			if (viClient == null) throw new Ebics_Exception(enumErrCode.EBICS_INVALID_USER_OR_USER_STATE,null,String.format (_pConfig.getText("USER_UNKNOWN"),getPartnerID(),getUserID()) );
			if (viClient.getUserEtat() == 0) throw new Ebics_Exception(enumErrCode.EBICS_INVALID_USER_OR_USER_STATE,null,"Utilisateur suspendu");
			
			enumEtatClient viEtat;
			try{
				viEtat=viClient.getEtatEbics();
			}catch (Exception e){
				// Any failure while reading the EBICS state is folded into the same invalid-state
				// error, so an unreadable state never reaches the checks below.
				throw new Ebics_Exception(enumErrCode.EBICS_INVALID_USER_OR_USER_STATE,null,"l'état du client n'est pas correct");
			}
			
			// Only LOCKED, NEW and PARTLY_INITIALISED are accepted. The non-short-circuit &
			// evaluates all three comparisons, and a mismatch on all of them, e.g. CLIENT_READY,
			// raises authentication failed.
			if (!viEtat.CLIENT_LOCKED.getValue().equalsIgnoreCase(viEtat.getValue()) 		& 
				!viEtat.CLIENT_NEW.getValue().equalsIgnoreCase(viEtat.getValue())		&
				!viEtat.CLIENT_PARTLY_INITIALISED.getValue().equalsIgnoreCase(viEtat.getValue()) )
				throw new Ebics_Exception(enumErrCode.EBICS_AUTHENTICATION_FAILED,null,"Etat courant de l\'abonné incompatible avec le message reçu");
			
			
			// A true result means all three certificates are already stored, so a repeated HIA is
			// refused. The same call is made again after saving to decide whether the client
			// becomes ready.
			if (_clientManager.RecupereEtatInfo()) throw new Ebics_Exception(enumErrCode.EBICS_INVALID_USER_STATE,"Les trois certificats sont déjà enregistrés pour l\'abonné");
			
			// Vérification de la version du protocole
			if(!viClient.IsDroitVersionProto(_ebicsVersion.getVersion())){
				logger.log(Level.FATAL, "Version du protocole non autorisée pour l\'abonné : "+_ebicsVersion.getVersion());
				throw new Ebics_Exception(enumErrCode.EBICS_UNSUPPORTED_ORDER_TYPE,"Version de la norme non autorisée pour l\'abonné : "+_ebicsVersion.getVersion());
			}
			// Only H003 requests must carry the OrderAttribute DZNNN, compared case-insensitively;
			// other versions skip this check.
			if(_ebicsVersion == Ebics_Version.ebicsVersion_H003){
				String viOrderAttribute=_xml.getBalise("OrderAttribute");
				if(viOrderAttribute.equalsIgnoreCase("DZNNN") == false){
					throw new Ebics_Exception(enumErrCode.EBICS_INCOMPATIBLE_ORDER_ATTRIBUTE,"OrderAttribute incorrect, attendu DZNNN : "+viOrderAttribute);
				}
			}
			
			// Décompréssion et récupération des informations
			OrderDataNameFile = RecupererOrderData();

			// Sauvegarde
			if (_clientManager.SauverCert(Ebics_BaseKey.enumTypeKey.AUTHENTICATION_KEY, _orderData.certValidAuth)) {
				// Validation du Certificat ?
				if (_orderData.certValidAuth) {
					// Reached when SauverCert succeeds and the authentication certificate is
					// already validated. Both config templates are formatted with the key label,
					// and the message also gets partner/user.
					String Title=_pConfig.getText("EVT_NEWCERT_VALID_TITLE");
					String Msg=_pConfig.getText("EVT_NEWCERT_VALID_MSG");
					String strTitle=String.format(Title,"d'authentification");
					String strMessage=String.format(Msg,"d'authentification",
							 viClient.getPartnerID() + "/" + viClient.getUserID());
					CertificatValid(strTitle,strMessage);
				}
				else ValidationCertificat("d'authentification");
			}
			
			// Same flow for the encryption key, labelled "de transport". A failed save raises
			// neither the event nor the validation request.
			if (_clientManager.SauverCert(Ebics_BaseKey.enumTypeKey.ENCRYPTION_KEY,_orderData.certValidCrypt)) {
				if (_orderData.certValidCrypt){
						String Title=_pConfig.getText("EVT_NEWCERT_VALID_TITLE");
						String Msg=_pConfig.getText("EVT_NEWCERT_VALID_MSG");
						String strTitle=String.format(Title,"de transport");
						String strMessage=String.format(Msg,"de transport",
								  viClient.getPartnerID() + "/" + viClient.getUserID());
						CertificatValid(strTitle,strMessage);
					
				}
				else ValidationCertificat("de transport");
			}
			
			// Re-evaluated after both saves. A complete set moves the client to CLIENT_READY and
			// sends the mail and event; otherwise it stays partly initialised.
			if (_clientManager.RecupereEtatInfo()){
				viClient.setEtatEbics(enumEtatClient.CLIENT_READY);
				SendEmailValCertOk();
				SendEvtValCertOk();
			}
			else viClient.setEtatEbics(enumEtatClient.CLIENT_PARTLY_INITIALISED);
			
			// Persists the new state and keys; any exception above skips this, so the client is
			// not saved on failure.
			_clientManager.Sauver();
			return true;
		}
		finally {
			// Runs on success and on every exception, so the request and order-data files are
			// always stored with the transaction while the exception still propagates.
			StockerTransaction("", null, "", NameFile, OrderDataNameFile);
		}
	}

	/**
	 * <b>private Ebics_Cert getAuthCert(Ebics_XML xml)</b><br>
	 * Création du certificat d'authentification
	 * 
	 */
	private Ebics_Cert getAuthCert(Ebics_XML xml) throws Ebics_Exception {
		// The requested authentication version must be supported before the certificate is read,
		// so an unsupported version fails without touching any file.
		Ebics_Cert cert=new Ebics_Cert();
		cert.version=xml.getBalise("AuthenticationVersion");
		logger.log(Level.INFO,"Version signature d'authentification souhaitée : "+cert.version);
		logger.log(Level.INFO,"Version signature d'authentification supportée  : "+Ebics_Capacity.enumAuthProcess.isSupported(cert.version));
		if(Ebics_Capacity.enumAuthProcess.isSupported(cert.version) == false){
			throw new Ebics_Exception(enumErrCode.EBICS_KEYMGMT_UNSUPPORTED_VERSION_AUTHENTICATION,"Process de authentification non supporté : "+cert.version);
		}
		
		// Certificat X509 : obligatoire
		cert.data=xml.getBaliseToByte("X509Certificate",enumTypeChamp.CHAMP_BASE64, 0);
		// Takes the first X509Certificate element (index 0); the encryption certificate is index
		// 1. An empty byte array becomes "" and is refused as non-X509.
		if (new String(cert.data).equalsIgnoreCase("")) throw new Ebics_Exception(enumErrCode.EBICS_ONLY_X509_SUPPORT,"X509 obligatoire");

		// Ecriture du certificat
		cert.certFile = Ebics_UtilityIO.FileCreateTemp(_pConfig,"authCert.txt");
		// The certificate is written to a temp file because RecupereInfoCert and later the
		// fingerprint both read it from that file; a null parse result is refused.
		Ebics_UtilityIO.ecrire(cert.certFile, cert.data);
		
		cert.x509Cert  = Ebics_UtilityCertificat.RecupereInfoCert(cert.certFile);
		if (cert.x509Cert==null)	throw new Ebics_Exception(enumErrCode.EBICS_ONLY_X509_SUPPORT);
		
		// The key is read as RSA. Modulus and exponent are kept both as BigInteger and as
		// toByteArray bytes, which are two's complement. A 2048-bit modulus with its top bit set
		// therefore yields 257 bytes with a leading zero.
		RSAPublicKey AuthPubKey=(RSAPublicKey) cert.x509Cert.getPublicKey();
		cert.modulus_bigint=AuthPubKey.getModulus();
		cert.exponent_bigint=AuthPubKey.getPublicExponent();
		cert.modulus = cert.modulus_bigint.toByteArray();
		cert.exponent= cert.exponent_bigint.toByteArray();
		return cert;
	}

	/**
	 * <b>private Ebics_Cert getEncryptCert(Ebics_XML xml)</b><br>
	 * Création du certificat de chiffrement
	 * 
	 */
	private Ebics_Cert getEncryptCert(Ebics_XML xml) throws Ebics_Exception {
		// Mirrors getAuthCert for the second X509Certificate element, checking the version against
		// the encryption process list and writing to cryptCert.txt.
		Ebics_Cert cert=new Ebics_Cert();
		cert.version  = xml.getBalise("EncryptionVersion");		
		if(Ebics_Capacity.enumEncProcess.isSupported(cert.version) == false) throw new Ebics_Exception(enumErrCode.EBICS_KEYMGMT_UNSUPPORTED_VERSION_ENCRYPTION,"Processus de chiffrement non supporté : "+cert.version);
		
		// Certificat X509 : obligatoire
		cert.data = xml.getBaliseToByte("X509Certificate",enumTypeChamp.CHAMP_BASE64, 1);
		if (new String(cert.data).equalsIgnoreCase("")) throw new Ebics_Exception(enumErrCode.EBICS_ONLY_X509_SUPPORT,"X509 obligatoire");
		// Ecriture Certificat		
		cert.certFile = Ebics_UtilityIO.FileCreateTemp(_pConfig,"cryptCert.txt");
		Ebics_UtilityIO.ecrire(cert.certFile, cert.data);
		cert.x509Cert  = Ebics_UtilityCertificat.RecupereInfoCert(cert.certFile);
		if (cert.x509Cert==null)	throw new Ebics_Exception(enumErrCode.EBICS_ONLY_X509_SUPPORT);
		
		RSAPublicKey EncPubKey=(RSAPublicKey) cert.x509Cert.getPublicKey();
		cert.modulus_bigint = EncPubKey.getModulus();
		cert.exponent_bigint = EncPubKey.getPublicExponent();
		cert.modulus = cert.modulus_bigint.toByteArray();
		cert.exponent= cert.exponent_bigint.toByteArray();
		return cert;
	}

	/**
	 * <b>private boolean certCheck(Ebics_Cert cert)</b><br>
	 * Vérification de validité du certificat
	 * 
	 */
	private boolean certCheck(Ebics_Cert cert) throws Ebics_Exception {
		// A self-signed certificate returns true at once, with no revocation call.
		if(cert.isAutosign() == true) return true;
		
		// Certificat 'trusted' : on contrôle maintenant l'état du certificat
		try {
			 // check returns an int: -1 is an internal error, 1 revoked, and 2 an unknown state or
			 // certificate. Any other value accepts the certificate.
			 X509CheckManager checkManager = new X509CheckManager(_pConfig.getCertifCheck());
			 int rtn = checkManager.check(cert.x509Cert, _pConfig);
			 if (rtn == -1){
				  throw new Ebics_Exception( enumErrCode.EBICS_INTERNAL_ERROR,null,
						  		"Erreur Interne WS_Ctrl_Crl\n\n"
						  		+ "Partner : " + _clientManager.GetClient().getPartnerID() + "\n"
								+ "User    : " + _clientManager.GetClient().getUserID() + "\n"
							    + cert.getInfosCert(2));
			 }
			 else if (rtn == 1){
				  throw new Ebics_Exception(enumErrCode.EBICS_X509_CTL_INVALID,null,
					  	  "Certificat Révoqué\n\n"
					  	  + "Partner : " + _clientManager.GetClient().getPartnerID() + "\n"
					  	  + "User    : " + _clientManager.GetClient().getUserID() + "\n"
					  	  + cert.getInfosCert(2));
			 }			   
			 else if (rtn == 2){
				  throw new Ebics_Exception(enumErrCode.EBICS_X509_CTL_INVALID,"Unknown ws_check error",
						  "CRL: Etat Inconnu ou Certificat non reconnu\n\n"
						  + "Partner : " + _clientManager.GetClient().getPartnerID() + "\n"
						  + "User    : " + _clientManager.GetClient().getUserID() + "\n"
						  + cert.getInfosCert(2));
			 }
			 return true;
		}
		catch (X509CheckException e) {
			// Failure to reach the check service is reported as an invalid certificate. The caller
			// has already ensured a client exists, which the partner/user text relies on.
			logger.error("CheckCert[Auth]: "+e.getError()+"-"+e.getMessage());
			throw new Ebics_Exception(enumErrCode.EBICS_X509_CTL_INVALID,null,
	  			  	"Problème d'accès au Web Service Ctrl_Crl\n\n"
		  			+ "Partner : " + _clientManager.GetClient().getPartnerID() + "\n"
					+ "User    : " + _clientManager.GetClient().getUserID() + "\n"
	  		  		+ cert.getInfosCert(2));
		}
	}

	/**
	 * <b>private boolean ebicsRules(X509Certificate authCert, X509Certificate encryptCert, X509Certificate signCert)</b><br>
	 * Vérifier la concordance des certificats
	 * 
	 */
	private boolean ebicsRules(X509Certificate authCert, X509Certificate encryptCert, X509Certificate signCert) throws Ebics_Exception {
		
		// When T is supported every combination is accepted. When neither T nor TS is supported,
		// false is returned, and the caller turns that into DUPLICATE_KEY.
		if (_pConfig.T_supported) return true;
		else if (_pConfig.TS_supported==false) return false;

		// Only the pairs with the signature certificate are compared, and only when that
		// certificate exists; equal certificates throw DUPLICATE_KEY.
		if(signCert != null){
			if(Ebics_BaseKey.isCertsEqual(authCert, signCert) == true) throw new Ebics_Exception(enumErrCode.EBICS_KEYMGMT_DUPLICATE_KEY);
		}

		if(signCert != null){
			if(Ebics_BaseKey.isCertsEqual(encryptCert, signCert) == true) throw new Ebics_Exception(enumErrCode.EBICS_KEYMGMT_DUPLICATE_KEY);
		}
		return true;
	}

	/**
	 * <b>private boolean checkCfonbGabarit(X509Certificate certAuth, X509Certificate certEncrypt)</b><br>
	 * Vérifier la conformité des certificats au gabarit CFONB
	 * 
	 */
	private boolean checkCfonbGabarit(X509Certificate certAuth, X509Certificate certEncrypt) {
		// With the CFONB template check disabled in config, both certificates pass. Otherwise each
		// must return CERTIFICAT_VALID from checkAuthentificationTS, or the result is false.
		if(_pConfig.getCfonbGabarit() == false) return true;
		
		X509_CFONB cfonbAuth=new X509_CFONB(certAuth);
		if(cfonbAuth.checkAuthentificationTS() != EbicsX509Error.CERTIFICAT_VALID)  return false;
			
		X509_CFONB cfonbEncrypt=new X509_CFONB(certEncrypt);
		if(cfonbEncrypt.checkAuthentificationTS() != EbicsX509Error.CERTIFICAT_VALID)  return false;
		
		return true;
	}

	/**
 	 * <b>protected String RecupererOrderData()</b><br>
 	 * Récupérer et stocker la requête Ebics Client.
 	 * 
 	 */
	@Override
	protected String RecupererOrderData() throws Ebics_Exception {
		// Décompression des données
		Ebics_XML xmlOrderData = _xml.getBaliseXML("OrderData",enumTypeChamp.CHAMP_ZIP_BASE64,_evenement);
		// OrderData is base64 and zip decoded into its own XML; null means it could not be read.
		if (xmlOrderData == null)  throw new Ebics_Exception(enumErrCode.EBICS_INVALID_XML);
		
		// Récupération des données
		_orderData.UserID    = xmlOrderData.getBalise("UserID");
		_orderData.PartnerID = xmlOrderData.getBalise("PartnerID");
		Ebics_Client viClient = _clientManager.GetClient();
		// Checked again here because this method uses the client directly for its signature key
		// and for loading the new keys.
		if (viClient == null) throw new Ebics_Exception(enumErrCode.EBICS_USER_UNKNOWN,null, String.format(_pConfig.getText("USER_UNKNOWN"),getPartnerID(),getUserID()));

		// The authentication certificate is built first, so its version or format errors are
		// reported before any encryption error.
		Ebics_Cert authCert    = getAuthCert(xmlOrderData);
		Ebics_Cert encryptCert = getEncryptCert(xmlOrderData);

		Ebics_ConfigAC validAC = new Ebics_ConfigAC(_pConfig);

		// Contrôle du Certificat d'authentification AUT
		logger.warn("Controle du certificat d'authentification");
		Ebics_UtilityCertificat.verifyCert(authCert.x509Cert,1,false, 
				validAC.getACCertFile(_pConfig.getRepertoireTmp()),
				_pConfig.getTimeCertPre(),_pConfig.getTimeCertPost(),_pConfig.getMaxValidityCert());
		// The fingerprint is taken from the temp file only after verifyCert returns for that
		// certificate.
		authCert.hash = Ebics_UtilityCertificat.empruntenumerique(authCert.certFile);
		
		// Contrôle du Certificat de chiffrement CRYPT
		logger.warn("Controle du certificat de chiffrement");
		// The third verifyCert argument is true only when TS is supported and T is not; otherwise
		// the same call runs with false.
		if(_pConfig.TS_supported == true && _pConfig.T_supported == false){
			Ebics_UtilityCertificat.verifyCert(encryptCert.x509Cert,20,true, 
					validAC.getACCertFile(_pConfig.getRepertoireTmp()),
					_pConfig.getTimeCertPre(),_pConfig.getTimeCertPost(),_pConfig.getMaxValidityCert());
		}
		else {
			Ebics_UtilityCertificat.verifyCert(encryptCert.x509Cert,20,false, 
					validAC.getACCertFile(_pConfig.getRepertoireTmp()),
					_pConfig.getTimeCertPre(),_pConfig.getTimeCertPost(),_pConfig.getMaxValidityCert());
		}
		encryptCert.hash = Ebics_UtilityCertificat.empruntenumerique(encryptCert.certFile);


		// Auto-signé
		if(authCert.isAutosign() == true) logger.warn("Le certificat d'authentification est autosigné");
		else {
			logger.warn("Le certificat d'authentification est de confiance");

			// Contrôle du gabarit CFONB des certificats
			if(checkCfonbGabarit(authCert.x509Cert, encryptCert.x509Cert) == false){
				logger.error("Auth: Ne correspond pas au gabarit Cfonb");
				throw new Ebics_Exception(enumErrCode.EBICS_X509_INVALID_BASIC_CONSTRAINTS);
			}
			// The authority is checked only for a non-self-signed certificate. The error text
			// names the authority, partner, user, CN and serial number.
			if(validAC.isAuthorised(authCert.getAC()) == false)
				throw new Ebics_Exception(enumErrCode.EBICS_X509_UNKNOWN_CERTIFICATE_AUTHORITY, null,
			    "AC='"+authCert.getAC()+"' non acceptée\n\n"
			  + "Partner : " + _clientManager.GetClient().getPartnerID() + "\n"
			  + "User    : " + _clientManager.GetClient().getUserID() + "\n"
			  + "Cert    : " + "'"+authCert.getCN()+"'\n"
			  + "n° de série: "+authCert.getSerial());

			// Certificat d'authentification, controle 
			certCheck(authCert);
		}
		
		// May be null when no signature certificate is held, in which case ebicsRules skips both
		// comparisons.
		X509Certificate signCert = viClient._signKey.getX509Certificate();
		if (ebicsRules(authCert.x509Cert,encryptCert.x509Cert,signCert) == false){
			logger.error("Il y a des certificats identiques -> Non Conforme Ebics");
			throw new Ebics_Exception(enumErrCode.EBICS_KEYMGMT_DUPLICATE_KEY);
		}
		// With a stored pre-certificate, the new certificate must match its fields and is then
		// marked validated. Without one (null), no match is needed and the flag stays false.
		HashMap<String,String> preCertFields = _clientManager.getPreCert(Ebics_BaseKey.enumTypeKey.AUTHENTICATION_KEY);
		if (preCertFields!=null) {
			if (! authCert.isMapped(preCertFields)) throw new Ebics_Exception(enumErrCode.EBICS_X509_INVALID_BASIC_CONSTRAINTS,null,"Ne correspond pas au pré-certificat d'autentification:\n"+authCert.getLastError());
			_orderData.certValidAuth = true;
		}
		preCertFields = _clientManager.getPreCert(Ebics_BaseKey.enumTypeKey.ENCRYPTION_KEY);
		if (preCertFields!=null) {
			if (! encryptCert.isMapped(preCertFields)) throw new Ebics_Exception(enumErrCode.EBICS_X509_INVALID_BASIC_CONSTRAINTS,null,"Ne correspond pas au pré-certificat de chiffrement :\n"+encryptCert.getLastError());
			_orderData.certValidCrypt=true;
		}

		// Keys are loaded only after every check above has passed, so a failing certificate leaves
		// the client's keys unchanged by this method.
		viClient._authenticationKey.Init(authCert.modulus_bigint, authCert.exponent_bigint, authCert.data,  authCert.version, authCert.hash, authCert.x509Cert);
		viClient._encryptionKey.Init(encryptCert.modulus_bigint, encryptCert.exponent_bigint, encryptCert.data, encryptCert.version,encryptCert.hash, encryptCert.x509Cert);
		_orderData.certOK = true;
		
		Ebics_ConfigValCertAuto viModeVal=new Ebics_ConfigValCertAuto(_pConfig);
		// In mode 1, both flags become true if at least one personal signature certificate is
		// counted, even without a pre-certificate.
		if (viModeVal.getMode()==1) //Validation Automatique
			if ( _clientManager.CountSignCertificatPerso(true) > 0 ){ // des certificats en cours existent pour au moins un des types de certificat
				_orderData.certValidAuth=true;
				_orderData.certValidCrypt=true;
			}
		// TraiterRequest hands this decompressed file name to StockerTransaction in its finally
		// block.
		return xmlOrderData._nomFichier ;
	}

	/**
	 * <b>public String GenererResponse(Ebics_Return Code)</b><br>
	 * Stocker la reponse soit OK soit KO et retourner la chaine caractère de la réponse.
	 * 
	 */
	public String GenererResponse(Ebics_Return Code) throws Ebics_Exception {
		// Builds the response from the return code and report text, using the client's base64
		// linearisation settings and the request's version.
		EcritLogInf("GenererResponse");

		Ebics_Response response = new Ebics_Response(_clientManager.getB64LinearizeCfg(),_ebicsVersion,"KeyMgnt");		
		response.set("RETURN_CODE", Code.ReturnCode);
		response.set("REPORT_TEXT", Code.ReportText);

		// On an IOException while writing the temp file the method logs and returns null, leaving
		// the transaction segment and message untouched.
		String NameFileResponse = Ebics_UtilityIO.FileCreateTemp(_pConfig,".HIA.rsp");
		try {
			FileWriter fw = new FileWriter(NameFileResponse);
			fw.write(response.getText());
			fw.close();
		}
		catch (IOException e) {
			logger.log(Level.FATAL, e);
			return null;
		}

		EcritLogInf("okenvoiReponseCreer");
		EcritLogInf("okenvoiReponseEnvoyé");
		
		// Both branches store the response file in the current segment; only the ending differs,
		// with EndMessageNOK also receiving the return code.
		if(Code.ReturnCode == Ebics_Return.EBICS_OK) {
			_transaction.UpdateSegment(_transaction._segID, NameFileResponse);
			_transaction.EndMessage(_transaction.getTRA_ID());
		}
		else {
			_transaction.UpdateSegment(_transaction._segID, NameFileResponse);
			_transaction.EndMessageNOK(_transaction.getTRA_ID(),Code);
		}
		return response.getText();
	}

	/**
	 * This PrintWriter form writes nothing and always returns false; the String-returning overload
	 * produces the actual response.
	 */
	@Override
	public boolean GenererResponse(PrintWriter printwriter,Ebics_Return Code) throws Ebics_Exception {
		logger.error("HIA::GenererResponse() - OLD Form");
		return false;
	}
}
