/*
 * Handles an EBICS INI request, which registers a subscriber's signature certificate.
 * TraiterRequest parses and schema-checks the request, applies the server and subscriber
 * protocol-version gates and the subscriber-state rules, then calls RecupererOrderData, which
 * decodes the OrderData, reads the X509 signature certificate and runs the certificate checks. The
 * accepted key is saved through _clientManager, and the subscriber moves to ready or partly
 * initialised depending on RecupereEtatInfo. The shared _orderData flags carry the pre-certificate
 * result from RecupererOrderData back to TraiterRequest, where they select the validation path.
 * GenererResponse later writes the KeyMgnt response and closes the transaction as OK or NOK.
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
import java.util.HashMap;

import mvc.entite.Ebics_Client;
import mvc.obj.Ebics_BaseKey;
import mvc.obj.Ebics_Capacity;
import mvc.obj.Ebics_Config;
import mvc.obj.Ebics_ConfigAC;
import mvc.obj.Ebics_ConfigValCertAuto;
import mvc.obj.Ebics_XML;
import mvc.obj.ebics.Ebics_Cert;
import mvc.obj.ebics.Ebics_Exception;
import mvc.obj.ebics.Ebics_Return;
import mvc.obj.ebics.Ebics_Version;
import mvc.utils.Ebics_UtilityCertificat;
import mvc.utils.Ebics_UtilityIO;
import mvc.web.EbicsContext;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

/**
 * Cette classe traite les messages INI.
 * Elle recoit une requete xml sous forme de flux et repond par un flux xml
 */
public class Ebics_MessageINI extends Ebics_Message {
	/**
	 * Starts as the static configuration logger; the constructor replaces it with the logger of
	 * the request's configuration.
	 */
	Logger logger = Ebics_Config.GetLogger();
	
	/**
	 * OrderData du message INI
	 */
	public class Ebics_INI_OrderData {
		public String VersionNumber;
		public String UserID;
		public int ExponentSize;
		public byte[] Exponent;
		public int ModuloSize;
		public byte[] Modulo;
		//true si signature valide et à jour
		public boolean certOK = false;
		/**
		 * Set to true only in RecupererOrderData, when the signature certificate matches a
		 * registered pre-certificate; TraiterRequest passes it to SauverCert and uses it to choose
		 * between CertificatValid and ValidationCertificat.
		 */
		public boolean certValid = false;
	}
	
	/**
	 * One instance per message, so the flags describe only the certificate of this request.
	 */
	Ebics_INI_OrderData _orderData = new Ebics_INI_OrderData();
	
	/**
	 * Constructeur de l'objet
	 * @param  pContext - contexte Ebics de la requete
	 */
	public Ebics_MessageINI(EbicsContext pContext) {
		super(pContext);
		// The order type is set before any processing, so logs and the stored transaction carry
		// "INI" even when the request is rejected.
		set_orderType("INI");
		logger = _pConfig.getLogger();
	}
	
	/**
	 * Traite la requete XML
	 * @param  NameFile - fichier XML de la requete
	 * @return true si la requete a été traitée
	 */
	@Override
	public boolean TraiterRequest(String NameFile) throws Ebics_Exception {
		EcritLogDet("TraiterRequest");
		// Stays empty unless RecupererOrderData returns, so a request rejected earlier is stored
		// by the finally block with an empty OrderData name.
		String OrderDataNameFile = "";
		try {
			// Schema validation comes first, so a malformed request fails before any subscriber
			// lookup or version check.
			_xml.ParserXML(NameFile, getSchema(schemas.ebics_request));
			logger.log(Level.INFO,"Contrôle de version de la norme : " +_ebicsVersion.getVersion() );
			// This is the first of two version gates: this one is server-wide, and the second one
			// below applies per subscriber.
			if (!_pConfig.getProtocoleVersions().isVersionEnabled(_ebicsVersion.getVersion())) {
				logger.log(Level.FATAL,"Version du protocole non autorisée par le serveur : " + _ebicsVersion.getVersion());
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_UNSUPPORTED_ORDER_TYPE, "Version non supportée par le serveur : " + _ebicsVersion.getVersion());
			}
			IdentifierClient();
			// GetClient reads the client resolved by IdentifierClient just above, so the order of
			// these two calls matters; a null client is rejected a few lines below.
			Ebics_Client viClient = _clientManager.GetClient();
			// The moved path replaces NameFile, so the finally block records the file at its new
			// location.
			NameFile = moveFile(NameFile, viClient,"INI");


			if (viClient == null) {
                throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INVALID_USER_OR_USER_STATE, null , String.format(_pConfig.getText("USER_UNKNOWN"),getPartnerID(),getUserID()));
			}
			if (viClient.getUserEtat() == 0) {
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INVALID_USER_OR_USER_STATE, null, "Utilisateur suspendu");
			}
			// Preset to CLIENT_UNKNOWN so that the error text built in the catch has a state value
			// even when getEtatEbics throws.
			Ebics_Client.enumEtatClient viEtat = Ebics_Client.enumEtatClient.CLIENT_UNKNOWN;
			try {
				viEtat = viClient.getEtatEbics();
			} catch (Exception e) {
                throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INVALID_USER_OR_USER_STATE, null , String.format(_pConfig.getText("USER_STATE"),getUserID(),viEtat.getValue()));
			}
			// INI is accepted only from the locked, new or partly-initialised states; for example,
			// a subscriber already in the ready state gets USER_STATE here.
			if (!viEtat.getValue().equalsIgnoreCase(Ebics_Client.enumEtatClient.CLIENT_LOCKED.getValue()) 
					&  !viEtat.getValue().equalsIgnoreCase(Ebics_Client.enumEtatClient.CLIENT_NEW.getValue()) 
					&  !viEtat.getValue().equalsIgnoreCase(Ebics_Client.enumEtatClient.CLIENT_PARTLY_INITIALISED.getValue()) ) 
			{
                throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INVALID_USER_OR_USER_STATE, null, String.format(_pConfig.getText("USER_STATE"),getUserID(),viEtat.getValue()));
			}
			// A true result is reported with the USER_ALL_CERT_VALID text, so the INI is refused
			// before any certificate is read.
			if (_clientManager.RecupereEtatInfo()) {
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INVALID_USER_STATE, null, _pConfig.getText("USER_ALL_CERT_VALID"));
			}
			if (!viClient.IsDroitVersionProto(_ebicsVersion.getVersion())) {
				logger.log(Level.FATAL,"Version du protocole non autorisée pour l'abonné : "+_ebicsVersion.getVersion());
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_UNSUPPORTED_ORDER_TYPE,"Version de la norme non autorisée pour l'abonné : " + _ebicsVersion.getVersion());
			}
			// Only protocol H003 carries OrderAttribute, and it must equal DZNNN, ignoring case.
			if (_ebicsVersion==Ebics_Version.ebicsVersion_H003) {
				String viOrderAttribute = _xml.getBalise("OrderAttribute");
            	if (!viOrderAttribute.equalsIgnoreCase("DZNNN"))  {
    				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INCOMPATIBLE_ORDER_ATTRIBUTE,null,"OrderAttribute incorrect, attendu DZNNN : " + viOrderAttribute);            		   
            	}
            	logger.log(Level.INFO,"OrderAttribut:" + viOrderAttribute);
			}
			logger.log(Level.INFO,"orderdata");
			// SauverCert and Sauver run only after this returns, so a certificate rejected by any
			// check inside is never persisted by this method.
			OrderDataNameFile = RecupererOrderData();
			_clientManager.SauverCert(Ebics_BaseKey.enumTypeKey.SIGNATURE_KEY, _orderData.certValid );
			// RecupereEtatInfo is evaluated again after the new signature certificate is saved:
			// true moves the subscriber to READY, false to PARTLY_INITIALISED.
			if (_clientManager.RecupereEtatInfo()) {
				viClient.setEtatEbics(Ebics_Client.enumEtatClient.CLIENT_READY);
			} else {
				viClient.setEtatEbics(Ebics_Client.enumEtatClient.CLIENT_PARTLY_INITIALISED);
			}
			_clientManager.Sauver();

			// A certificate matched against a pre-certificate is announced as valid at once;
			// otherwise ValidationCertificat starts the validation of the signature key.
			if( _orderData.certValid) {
				String Title = _pConfig.getText("EVT_NEWCERT_VALID_TITLE");
				String Msg   = _pConfig.getText("EVT_NEWCERT_VALID_MSG");
				String strTitle   = String.format(Title,"de Signature");
				String strMessage = String.format(Msg,"de Signature", viClient.getPartnerID()+"/"+viClient.getUserID());
				
				CertificatValid(strTitle,strMessage);
			} else {
				ValidationCertificat("de Signature");
			}

			return true;
		} finally {
			 // ajout dans la transaction
			StockerTransaction("",null,"",NameFile,OrderDataNameFile);
		}
	}
	
	/**
	 * Reads SignatureVersion and rejects unsupported versions, then base64-decodes
	 * X509Certificate, writes it to a temporary file, parses it and copies the RSA modulus and
	 * exponent both as BigInteger and as byte arrays.
	 */
	private Ebics_Cert getSignCert(Ebics_XML xml) throws Ebics_Exception {
		Ebics_Cert cert = new Ebics_Cert();
		
		cert.version = xml.getBalise("SignatureVersion");
		//contrôle version
		if(!Ebics_Capacity.enumSignProcess.isSupported( cert.version) )  {
			throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_KEYMGMT_UNSUPPORTED_VERSION_SIGNATURE, null, _pConfig.getText("UNSUPPORTED_SIGN_VERSION") + cert.version);
		}
		//certificat obligatoire
		cert.data = xml.getBaliseToByte("X509Certificate", Ebics_XML.enumTypeChamp.CHAMP_BASE64);
		// An X509Certificate field that decodes to no text is refused with
		// EBICS_ONLY_X509_SUPPORT.
		if( new String(cert.data).equalsIgnoreCase("")) {
			throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_ONLY_X509_SUPPORT, null,  "X509 obligatoire");
		}
		//crée un fichier temporaire
		cert.certFile =  Ebics_UtilityIO.FileCreateTemp(_pConfig,"SignCert.txt");
		Ebics_UtilityIO.ecrire(cert.certFile, cert.data);
		//recup les infos du certif crée
		cert.x509Cert = Ebics_UtilityCertificat.RecupereInfoCert(cert.certFile);
		
        //recuperer la clée du certificat 
        java.security.interfaces.RSAPublicKey SignPubKey = (java.security.interfaces.RSAPublicKey)cert.x509Cert.getPublicKey();
        // The cast on the line above fails with ClassCastException when the certificate key is not
        // RSA.
        cert.modulus_bigint = SignPubKey.getModulus();
        cert.exponent_bigint = SignPubKey.getPublicExponent();
        // toByteArray gives signed big-endian bytes, so a 2048-bit modulus with its top bit set
        // yields 257 bytes, with a leading zero.
        cert.modulus = cert.modulus_bigint.toByteArray();
        cert.exponent = cert.exponent_bigint.toByteArray();
        
		return cert;
	}
	
	/**
	 * A self-signed certificate skips the check and returns true. Otherwise the X509CheckManager
	 * code is mapped: -1 is an internal error, 1 is a revoked certificate and 2 is an unknown
	 * state, each thrown with the partner, user and certificate details. Any other code passes.
	 */
	private boolean checkRevocationCert(Ebics_Cert cert) throws Ebics_Exception  {
		//a faire uniquement avec les certif d'autorité
		if (cert.isAutosign()) {
			return true;
		}
		
		try {
			X509CheckManager checkManager = new X509CheckManager( _pConfig.getCertifCheck() );
			int rtn = checkManager.check(cert.x509Cert, _pConfig);
			 
			if( rtn==-1 ) {
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INTERNAL_ERROR, null,  "Erreur Interne WS_Ctrl_Crl\n\nPartner : " + _clientManager.GetClient().getPartnerID() + 
						"\nUser    : " + _clientManager.GetClient().getUserID() +
						"\n" + cert.getInfosCert(2));
			} else if( rtn==1 ) {
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_X509_CTL_INVALID, "Certificat révoqué","Certificat révoqué"
												+ "\n\nPartner : " + _clientManager.GetClient().getPartnerID() + 
						                        "\nUser    : " + _clientManager.GetClient().getUserID() +
						                        "\n" + cert.getInfosCert(2));
			} else if( rtn==2 ) {
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_X509_CTL_INVALID, "Unknown ws_check error"
												, "CRL: Etat non valide ou Certificat non reconnu"
												+ "\n\nPartner : " + _clientManager.GetClient().getPartnerID() + 
						                        "\nUser    : " + _clientManager.GetClient().getUserID() +
						                        "\n" + cert.getInfosCert(2));
		    }
	
		} catch( X509CheckException e) {
			// A failure to reach the check service is also a rejection, with the service's message
			// included.
			throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_X509_CTL_INVALID, null,  "Problème d'accès au Web Service Ctrl_Crl (" + e.getMessage() + ")"
					+ "\n\nPartner : " + _clientManager.GetClient().getPartnerID() + 
                    "\nUser    : " + _clientManager.GetClient().getUserID() +
                    "\n" + cert.getInfosCert(2));

		}
		return true;
	}
	
    
	
	
	/**
	 * Vérification des règles établies :
	 * - différent Authentication
	 * - différent Encryption 
	 * @param authCert
	 * @param encryptCert
	 * @param signCert
	 * @return true si les règles sont respectées
	 * @throws Ebics_Exception
	 */
	private boolean ebicsRules(X509Certificate authCert, X509Certificate encryptCert, X509Certificate signCert) throws Ebics_Exception {
		// The new signature certificate must differ from the authentication and encryption
		// certificates the client already holds. A null certificate is skipped, so each rule
		// applies only once that key exists. The method either throws EBICS_KEYMGMT_DUPLICATE_KEY
		// or returns true.
		if( authCert != null ) {
			if( Ebics_BaseKey.isCertsEqual(signCert, authCert)) {
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_KEYMGMT_DUPLICATE_KEY, null,  "les Certifcats de Signature et d'Authentification sont identiques"
						+ "\n\nPartner : " + _clientManager.GetClient().getPartnerID() + 
                        "\nUser    : " + _clientManager.GetClient().getUserID());
			}
		}
		if( encryptCert != null) {
			if ( Ebics_BaseKey.isCertsEqual(signCert, encryptCert)) {
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_KEYMGMT_DUPLICATE_KEY, null,  "les Certifcats de Signature et de Chiffrement sont identiques"
						+ "\n\nPartner : " + _clientManager.GetClient().getPartnerID() + 
                        "\nUser    : " + _clientManager.GetClient().getUserID());
			}
		}
		return true;
	}
	
	private EbicsX509Error cfonGabarit(X509Certificate cert) {
		// When the CFONB template check is disabled in the configuration, the result is always
		// CERTIFICAT_VALID.
		if(_pConfig.getCfonbGabarit()) {
			//Vérifie le gabarit CFonB du certificat si activé
			X509_CFONB cfonb = new X509_CFONB( cert );
			logger.info("vérification CFont-B ...");
			// Any result other than CERTIFICAT_VALID from checkSignatureTS is logged and returned
			// unchanged to the caller.
			EbicsX509Error err = cfonb.checkSignatureTS();
			if (err != EbicsX509Error.CERTIFICAT_VALID) {
				logger.error("CFon-B: " + err.getValeur());
				return err;
			}
		}
        return EbicsX509Error.CERTIFICAT_VALID;
	}
    
    
	
	/**
	 * Lit et contrôle le certificat de signature, puis le charge dans la clé signature
	 * @return String le nom du fichier de l'OrderData
	 */
	@Override
	protected String RecupererOrderData() throws Ebics_Exception {
		//sauve le fichier xml
		Ebics_XML xmlOrderData = _xml.getBaliseXML("OrderData", Ebics_XML.enumTypeChamp.CHAMP_ZIP_BASE64, _evenement);

        // xmlOrderData, built just above, comes from the base64 and zip-encoded OrderData element.
        _orderData.UserID =  xmlOrderData.getBalise("UserID"); // UserID
        Ebics_Client viClient = _clientManager.GetClient();
		if (viClient==null) {
			throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_USER_UNKNOWN, null, String.format(_pConfig.getText("USER_UNKNOWN"),getPartnerID(),getUserID()));
		}
		//recup certificat
		//------------------- INFO CERTIFICAT -------------------------
		logger.info("Lecture du certificat");
		// Check order: read the certificate, hash it, verify validity against the allowed
		// authorities, check key usage, authority and revocation, check uniqueness against the
		// other keys, check the CFONB template, then compare with the pre-certificate.
		Ebics_Cert signCert = getSignCert(xmlOrderData);
		//-------------------- ANALYSE CERT -------------------------------
		//emprunte Numerique
		signCert.hash		=	Ebics_UtilityCertificat.empruntenumerique(signCert.certFile);
		logger.info("signCert.hash= "+signCert.hash);

		//récupère les certificats d'autorité
		Ebics_ConfigAC validAC = new Ebics_ConfigAC(_pConfig);
		logger.info("Vérification certificat");
		// The certificate is checked against the authority file from Ebics_ConfigAC, with the
		// configured time windows before and after validity and the maximum validity length.
		Ebics_UtilityCertificat.verifyCert(signCert.x509Cert, -1 , false, validAC.getACCertFile(_pConfig.getRepertoireTmp()) ,_pConfig.getTimeCertPre(), _pConfig.getTimeCertPost(), _pConfig.getMaxValidityCert());
		// Self-signed certificates only run verifyKeyUsages. Certificates from an authority must
		// pass key usage, an authorised authority and the revocation check, or an exception is
		// thrown.
		if ( signCert.isAutosign() ) {
			logger.warn("Sign Certificat is Autosign");
			//vérifie key usage en autoSign
			Ebics_UtilityCertificat.verifyKeyUsages(signCert.x509Cert, 2);
		} else {
			logger.info("Certificat de confiance");
			//vérifie key usage
			if (!Ebics_UtilityCertificat.verifyKeyUsages(signCert.x509Cert, 2))
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_X509_WRONG_KEY_USAGE, null, "SignCert: Wrong Key usage");
			if(!validAC.isAuthorised( signCert.getAC() )) {
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_X509_UNKNOWN_CERTIFICATE_AUTHORITY, null, "AC='"+signCert.getAC()+"' non acceptée"
							+ "\n\nPartner : " + _clientManager.GetClient().getPartnerID() + 
	                        "\nUser    : " + _clientManager.GetClient().getUserID() +
	                        "\nCert    : '" + signCert.getCN() +
	                        "'\nn° de série: " + signCert.getSerial());
			}
			//contrôle la revocation d'un certificat via le Web Service
			this.checkRevocationCert( signCert );
		}
		
		//contrôle authentication et encryption
		X509Certificate authCert = null;
		X509Certificate encryptCert = null;
		authCert = viClient._authenticationKey.getX509Certificate();
		encryptCert = viClient._encryptionKey.getX509Certificate();
		// ebicsRules either throws or returns true.
		if( !this.ebicsRules(authCert, encryptCert, signCert.x509Cert) ) {
			logger.error("Signature ne respecte pas EBICS");
			throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_X509_INVALID_BASIC_CONSTRAINTS, null);
		}
		
		//contrôle gabarit CFonB
		if(!signCert.isAutosign() && _pConfig.TS_supported) {
			EbicsX509Error err = cfonGabarit( signCert.x509Cert );
			if (err != EbicsX509Error.CERTIFICAT_VALID) { 
				logger.error("Signature Hors Gabarit CFonB");
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_X509_INVALID_BASIC_CONSTRAINTS, null, "Signature Hors gabarit CFONB\n" + err.getValeur() );
			}
		}

		//contrôle pré-certificat
		HashMap<String,String> preCertFields =  _clientManager.getPreCert(Ebics_BaseKey.enumTypeKey.SIGNATURE_KEY);
    	// When a pre-certificate exists, a mismatch rejects the INI, and in auto-validation mode 1
    	// a KO event is sent first; a match sets certValid. Without a pre-certificate, certValid
    	// stays false and only a warning is logged, for an authority-issued certificate under
    	// TS_supported.
    	if( preCertFields!= null) {
    		 logger.info("comparaison avec pré-certificat");
    		 if( !signCert.isMapped( preCertFields ) ) {
    			 //Auto Validation Certificat, envoi email si non correct
   				 Ebics_ConfigValCertAuto viModeVal = new Ebics_ConfigValCertAuto(_pConfig);
    			 if( viModeVal.getMode() == 1) {
    				SendEvtValCertKo( signCert, preCertFields );
    			 }
    			 throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_X509_INVALID_BASIC_CONSTRAINTS, null,"Ne correspond pas au pré-certificat:\n" + signCert.getLastError() );
    		 }

    		 //Auto validation certificat
    		 _orderData.certValid = true;
    	} else if( _pConfig.TS_supported && !signCert.isAutosign() ) {
    		logger.warn("Pas de pré-certificat de défini pour la signature");
    	}
		
		//charge le pub et sig dans la clé signature 
		logger.info("init pour sauvegarde ...");
		// The key is loaded into the in-memory signature key only; it is persisted later by
		// SauverCert in TraiterRequest.
		viClient._signKey.Init(signCert.modulus_bigint, signCert.exponent_bigint, signCert.data, signCert.version, signCert.hash, signCert.x509Cert);
		
		//tout est OK
		_orderData.certOK = true;
		
		Ebics_ConfigValCertAuto viModeVal = new Ebics_ConfigValCertAuto(_pConfig);
		// Auto-activation requires mode 1, a pre-certificate match and a CountCertificat(false)
		// result of at least 2. It then validates the authentication and encryption keys and sends
		// the OK email and the OK events.
		if( viModeVal.getMode() == 1 && _orderData.certValid && 
				_clientManager.CountCertificat(false) >= 2 ) {
			//Auto Validation Certificat, Activation certificats Authent et Encrypt
			_clientManager.valideCert( Ebics_BaseKey.enumTypeKey.AUTHENTICATION_KEY );
			_clientManager.valideCert( Ebics_BaseKey.enumTypeKey.ENCRYPTION_KEY );
			SendEmailValCertOk();
			// Envoi events certificats : CertificateActivated
			SendEvtValCertOk();
		}
		// The OrderData file name is returned so that TraiterRequest's finally block can store it
		// with the transaction.
		return xmlOrderData._nomFichier;
	}

	/**
	 * Génère la réponse et l'enregistre dans la transaction
	 * @return le texte de la réponse, null si l'écriture du fichier a échoué
	 * @throws Ebics_Exception 
	 */
	public String GenererResponse(Ebics_Return Code) throws Ebics_Exception  {
		// Builds a KeyMgnt response from the return code and report text, writes it to a temporary
		// ".INI.rsp" file, then attaches that file to the current segment and ends the message. A
		// failed file write returns null before any database update.
		EcritLogInf("GenererResponse");
		// Création de la réponse
		Ebics_Response response = new Ebics_Response(_clientManager.getB64LinearizeCfg(),_ebicsVersion, "KeyMgnt");
		response.set("RETURN_CODE", Code.ReturnCode);
		response.set("REPORT_TEXT", Code.ReportText);

		// - calcule le nom du fichier de sortie 
		String NameFileResponse = Ebics_UtilityIO.FileCreateTemp(_pConfig, ".INI.rsp");
		logger.info("fichier temporaire:" + NameFileResponse );
		
		try {
			FileWriter fw = new FileWriter(NameFileResponse);
			fw.write(response.getText());
			fw.close();
		} catch (IOException e) {
			logger.error("Ecriture fichier:"+e.getMessage());
			return null;
		}
		logger.info("okenvoiReponseCreer");
		try {
			// Only EBICS_OK ends the message normally; any other return code goes through
			// EndMessageNOK, with Code recorded.
			if (Code.ReturnCode==Ebics_Return.EBICS_OK) {
				// - ajoute dans la base
				_transaction.UpdateSegment(_transaction._segID, NameFileResponse);
				_transaction.EndMessage(_transaction.getTRA_ID());
			} else {
				_transaction.UpdateSegment(_transaction._segID, NameFileResponse);
				_transaction.EndMessageNOK(_transaction.getTRA_ID(),Code);
			}
			
		} catch (Exception e) {
			// Database errors are only logged, so the caller still receives the response text.
			logger.error("PB Ecriture en base: "+e.getMessage());
		}
		return response.getText();
	}
	
	
	
	
	
	/**
	 * Ancienne forme, non supportée
	 * @return false
	 * @throws Ebics_Exception 
	 */
	@Override
	public boolean GenererResponse(PrintWriter printwriter, Ebics_Return Code) throws Ebics_Exception  {
		// The PrintWriter form is not supported for INI: it logs an error and returns false
		// without writing anything.
		logger.error("INI::GenererResponse() - OLD Form");
		return false;
	}

}
