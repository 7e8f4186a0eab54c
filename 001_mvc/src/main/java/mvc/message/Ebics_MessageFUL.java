/*
 * Handles an EBICS FUL upload initialisation request and builds the signed reply. TraiterRequest
 * parses and checks the request step by step: digest, protocol version, subscriber identity and
 * state, certificate dates, bank key hashes, rights, OrderID uniqueness, replay and the order
 * attribute. It then decrypts the transaction key and SignatureData and verifies either a
 * transport (T) signature or one or more electronic (TS) signatures, the latter through
 * verifySignersPMF. It ends by storing the transaction. If a failure happens before any
 * transaction id exists, it records a KO transaction and rethrows the exception. TransactionID,
 * OrderID, _fileFormat, _signList and the loaded server are shared state: TraiterRequest fills
 * them, and the GenererResponse variants reuse them to write either a signed success reply or a
 * signed error reply to the caller's writer.
 */
package mvc.message;

import dallavio.x509.X509CheckException;
import dallavio.x509.X509CheckManager;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.spec.SecretKeySpec;

import mvc.entite.Ebics_Client;
import mvc.entite.Ebics_ClientAction;
import mvc.entite.imp.Ebics_BaseConfig;
import mvc.entite.imp.Ebics_ClientManager;
import mvc.entite.imp.Ebics_SignManager;
import mvc.entite.imp.Ebics_Signature;
import mvc.entite.imp.Ebics_TimeStamp;
import mvc.entite.imp.Ebics_TimeStampManager;
import mvc.entite.imp.Ebics_TransactionID;
import mvc.obj.Ebics_Config;
import mvc.obj.Ebics_ConfigHabiFine;
import mvc.obj.Ebics_ReponseStructure;
import mvc.obj.Ebics_Server;
import mvc.obj.Ebics_SignXML;
import mvc.obj.Ebics_UtilityXML;
import mvc.obj.Ebics_XML;
import mvc.obj.ebics.Ebics_Cert;
import mvc.obj.ebics.Ebics_CountryCode;
import mvc.obj.ebics.Ebics_Exception;
import mvc.obj.ebics.Ebics_OrderAttribut;
import mvc.obj.ebics.Ebics_OrderID;
import mvc.obj.ebics.Ebics_Return;
import mvc.obj.ebics.Ebics_Version;
import mvc.utils.Ebics_UtilityCano;
import mvc.utils.Ebics_UtilityCertificat;
import mvc.utils.Ebics_UtilityCrypt;
import mvc.utils.Ebics_UtilityHash;
import mvc.utils.Ebics_UtilityIO;
import mvc.web.EbicsContext;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

/*
   Cette classe implémente le packaging du message FUL
 */

public class Ebics_MessageFUL extends Ebics_Message {

	// Classe Logger
	protected Logger _logger = Ebics_Config.GetLogger();
	
	/**
	 * Generated once in the constructor, so even a request that fails early has an id; it goes
	 * into every storage call and into both response variants.
	 */
	String TransactionID ;
	/**
	 * Stays null until TraiterRequest reads the OrderID element, so a KO record written for an
	 * early failure carries a null order id.
	 */
	String OrderID;
    // signataire(s) le cas echeant
    Ebics_ClientManager[] _signers	= null;

    /**
     * Null until TraiterRequest reads the FileFormat element; getFileFormat can therefore return
     * null when the catch block stores a KO transaction.
     */
    private String _fileFormat = null;
    /**
     * Filled from the signer's parsed SignatureData in the T or TS branch; verifySignersPMF
     * attaches certificates to it by index, which works because the TS branch passes this same
     * array in as its signatures.
     */
    Ebics_Signature[] _signList;
    
    public String getFileFormat()
    {
        return _fileFormat;
    }
    
    /**
     * Returns 0 before any signatures were extracted; the TS branch uses this count to size
     * signData and signUser so they line up one-to-one with _signList.
     */
    public int signers()
    {
        return (_signList!=null)?_signList.length:0;
    }
    
    /**
     * Returns null for an index at or beyond the signature count, or when no list has been set
     * yet.
     */
    public String getSignerPartner(int i)
    {
        if (_signList!=null && i<_signList.length)
        {
            return _signList[i].getPartnerID();
        }
        return null;
    }
    public String getSignerUser(int i)
    {
        if (_signList!=null && i<_signList.length)
        {
            return _signList[i].getUserID();
        }
        return null;
    }
    /**
     * A certificate is set here by verifySignersPMF only for signers that were loaded, found READY
     * and not suspended; for any other entry it is whatever the signature object already held.
     */
    public Ebics_Cert getSignerCert(int i)
    {
        if (_signList!=null && i<_signList.length)
        {
            return _signList[i].getCert();
        }
        return null;
    }

    /**
     * Package-private; TraiterRequest calls it twice with the same OrderID element, once early so
     * failure records have it.
     */
    void setOrderID(String pOrderID)
    {
    	OrderID = pOrderID;
    }
    
    public String getOrderID()
    {
    	return OrderID;
    }
    
    /**
    * Initialisation de la classe par son constructeur.
    * 
    * @param pContext contexte appelant
    */	
	public Ebics_MessageFUL(EbicsContext pContext) {
		super(pContext);

		if (_pConfig != null)
		{
			// Replaces the inherited logger with one from the configuration when a configuration
			// exists; the _logger field is a separate logger taken from Ebics_Config.
			logger = _pConfig.getLogger(this);
		}
		
		TransactionID = Ebics_TransactionID.generateTransactionID(_pConfig);
		// The order type set here is later passed to the OrderID uniqueness check, so duplicates
		// are detected per FUL order type.
		set_orderType ("FUL");
	}
	
	/**
	 * Reception et traitement du message
	 * 
	 * @return vrai si traitement correctement effectué
	 * @throws Ebics_Exception en cas d'erreur sur le message reçu
	 */
	@Override
	public boolean TraiterRequest(String NameFile) throws Ebics_Exception
	{
		logger.info("--> TraiterRequest() ...");

		// Declared outside the try so the catch block can pass it to the KO record; it becomes 1
		// only for a TEST=TRUE parameter.
		int viTestTransaction = 0;
		
		try {
			// lecture et contrôle format xml
			// 1- controle basique du format
			_xml.ParserXML (NameFile, getSchema(schemas.ebics_request));
			_xml._nomFichier=NameFile;

			// on vérifie s'il s'agit d'un message de test
			String viParameterName = _xml.getBalise("Name");
			String viParameterValue = _xml.getBalise("Value");
			// Both comparisons ignore case, so Name "test" with Value "True" also marks the
			// transaction as a test.
			if (viParameterName.equalsIgnoreCase("TEST") && viParameterValue.equalsIgnoreCase("TRUE") )
			{
				viTestTransaction = 1;
			}
			logger.log (Level.INFO,     "Transaction de Test : "+(viTestTransaction==1?"true":"false"));
		
			// Contrôle de la version de la norme
			if (_ebicsVersion == Ebics_Version.ebicsVersion_H005)
				throw new Ebics_Exception (  Ebics_Exception.enumErrCode.EBICS_UNSUPPORTED_ORDER_TYPE, "FUL disponible en EBICS2 seulement");
			
			// 2- contrôle du hash
			logger.log (Level.INFO,     "Contrôle du DIGEST du message...");
			// The H005 rejection above runs before this point. The X002 authentication signer
			// checks the digest of the authenticated parts before the sender is identified, so a
			// tampered message is rejected before any client lookup.
			Ebics_SignXML viSign = Ebics_SignManager.getInstanceAuthSign (Ebics_SignManager.enumAuthProcess.AUTH_PROCESS_X002, this._pConfig);
			viSign.Init (_xml);
			if (!viSign.VerifierHash (_pConfig))
				throw new Ebics_Exception (  Ebics_Exception.enumErrCode.EBICS_SIGNATURE_VERIFICATION_FAILED, 
																	  "Le Hash du message EBICS n'est pas valide : "+viSign.getHash());
			logger.log (Level.INFO,     "DIGEST du message validé");

			// 2- contrôle de la version de la norme
			logger.log (Level.INFO,     "Contrôle de version de la norme : "+this._ebicsVersion.getVersion());
			// Server-wide version switch; step 5 applies a second, per-subscriber version check
			// once the client is known.
			if (!_pConfig.getProtocoleVersions().isVersionEnabled(_ebicsVersion.getVersion()) )
			{
				logger.log(Level.FATAL, "Version du protocole non autorisée par le serveur : "+this._ebicsVersion.getVersion());
				throw new Ebics_Exception (  Ebics_Exception.enumErrCode.EBICS_UNSUPPORTED_ORDER_TYPE, "Version non supportée par le serveur : "+this._ebicsVersion.getVersion());
			}

			// FileFormat and OrderID are captured early so that the catch block's KO record can
			// include them even if a later check fails.
			this._fileFormat   = this._xml.getBalise("FileFormat");
			logger.log (Level.INFO,     "xmlReq [FileFormat] : "+this._fileFormat);
			setOrderID(this._xml.getBalise("OrderID"));
			
			// 3- identification de l'emetteur du message
			IdentifierClient();
			// IdentifierClient resolves the sender into _clientManager; a null client means the
			// partner/user pair is unknown.
			Ebics_Client viClient = _clientManager.GetClient();

			if (viClient == null)
			{
				throw new Ebics_Exception (Ebics_Exception.enumErrCode.EBICS_USER_UNKNOWN, null,
							String.format(_pConfig.getText("USER_UNKNOWN"), getPartnerID(), getUserID()));
			}
				

			// A user state of 0 rejects the request as suspended; verifySignersPMF applies a
			// stricter rule to signers, requiring exactly 1.
			if (viClient.getUserEtat() == 0)
			{
			    throw new Ebics_Exception (Ebics_Exception.enumErrCode.EBICS_INVALID_USER_OR_USER_STATE, null,
					"Utilisateur suspendu");
			}

			// 4- controle de l'état du client 
			Ebics_Client.enumEtatClient viEtat = viClient.getEtatEbics();
			logger.log (Level.INFO,     "client [signKey] : version: "+viClient._signKey.getVersion() + ", CNversion: "+viClient._signKey.GetCnVersion());
		
			// The states are compared by their string values, ignoring case. LOCKED maps to an
			// authentication failure, and any other state that is not READY maps to an
			// invalid-state error.
			if (viEtat.getValue().equalsIgnoreCase(Ebics_Client.enumEtatClient.CLIENT_LOCKED.getValue()))
			{
				throw new Ebics_Exception (Ebics_Exception.enumErrCode.EBICS_AUTHENTICATION_FAILED, null,
											  "Etat locked");
			}

			if (!viEtat.getValue().equalsIgnoreCase(Ebics_Client.enumEtatClient.CLIENT_READY.getValue()))
			{
				throw new Ebics_Exception (Ebics_Exception.enumErrCode.EBICS_INVALID_USER_OR_USER_STATE, null,
									"état non valide pour ce type de message :"+viEtat);
			}

			// 5- Controle des versions autorisées pour l'abonné (I/H00n)
			if (!viClient.IsDroitVersionProto(this._ebicsVersion.getVersion()) )
			{
				logger.log(Level.FATAL, "Version du protocole non autorisée pour l'abonné : "+this._ebicsVersion.getVersion());
				throw new Ebics_Exception (  Ebics_Exception.enumErrCode.EBICS_UNSUPPORTED_ORDER_TYPE, "Version de la norme non autorisée pour l'abonné : "+this._ebicsVersion.getVersion());
			}

			// 6- contrôle temporel du certificat d'authentification (Not Before + Not After)
			if (_pConfig.ctrlCertValidity ()) {
				// Only the authentication certificate's dates are checked here; the signature
				// certificate is date-checked later, only in the T branch.
				X509Certificate authCertificat = viClient._authenticationKey.getX509Certificate ();
				viClient._encryptionKey.getX509Certificate ();
				viClient._signKey.getX509Certificate ();

				logger.log (Level.INFO,     "Contrôle de la validité du certificat d'authentification du client...");
				// checkDate applies the configured before/after tolerances and maximum validity,
				// and throws an Ebics_Exception when the certificate falls outside them.
				Ebics_UtilityCertificat.checkDate (authCertificat, this._pConfig.getTimeCertPre (), this._pConfig.getTimeCertPost (), this._pConfig.getMaxValidityCert ());
				logger.log (Level.INFO,     "Certificat d'authentification valide.");
			}

			// 6- contrôle hash banque
			logger.log (Level.INFO,     "Contrôle des hashs du serveur... ");
			// Takes the first base64 Authentication element, which is the hash of the bank
			// authentication key the client holds, and decodes it for comparison with the server's
			// actual key.
			byte[] viAuth	= this._xml.getBaliseToByte("Authentication",Ebics_XML.enumTypeChamp.CHAMP_BASE64, 0);
			
		        // Chargement des certificats du serveur
			server = new Ebics_Server(_pConfig);
			// The server loaded here stays in the field; the success GenererResponse signs with
			// server._authenticationKey and relies on this load having happened.
			byte[] viAuthServer = Ebics_UtilityHash.getHash((RSAPublicKey)server._authenticationKey.getPublic ());
			logger.log (Level.INFO,     "Auth rcv   Hash : "+Ebics_UtilityXML.toHex (viAuth));
			logger.log (Level.INFO,     "AuthServer Hash : "+Ebics_UtilityXML.toHex (viAuthServer));

			byte[] viEnc	= this._xml.getBaliseToByte ("Encryption",Ebics_XML.enumTypeChamp.CHAMP_BASE64, 0);
			byte[] viEncServer	= Ebics_UtilityHash.getHash ((RSAPublicKey)server._encryptionKey.getPublic ());
			logger.log (Level.INFO,     "Crypt rcv   Hash: "+Ebics_UtilityXML.toHex(viEnc));
			logger.log (Level.INFO,     "CryptServer Hash: "+Ebics_UtilityXML.toHex(viEncServer));
			// A mismatch on either hash means the client holds outdated bank keys, so both cases
			// report BANK_PUBKEY_UPDATE_REQUIRED.
			if (!Arrays.equals (viAuth, viAuthServer)) 
				throw new Ebics_Exception ( Ebics_Exception.enumErrCode.EBICS_BANK_PUBKEY_UPDATE_REQUIRED, "Le hash du certificat d'authentification de la banque n'est pas valide");
			if (!Arrays.equals (viEnc, viEncServer) ) 
				throw new Ebics_Exception ( Ebics_Exception.enumErrCode.EBICS_BANK_PUBKEY_UPDATE_REQUIRED, "Le hash du certificat d'encryption de la banque n'est pas valide");

			logger.log (Level.INFO,     "Les hashs du serveur sont valides");
			
			// 7- Controle des droits EBICS (Infos EBICS + Infos Client)
			Ebics_BaseConfig baseConfig = new Ebics_BaseConfig (_pConfig);
			
			// NameFile is reassigned to the moved path, so later storage calls and any KO record
			// in the catch block use the new location.
			NameFile   = moveFile (NameFile, viClient, "FUL");
			
			// Rejects a file format whose end date for emission under access type "A" has passed,
			// before the rights lookup.
			boolean endDate = baseConfig.isEndDate (this._fileFormat, "A", "EMISSION");
			if (endDate) {
				throw new Ebics_Exception (Ebics_Exception.enumErrCode.EBICS_UNSUPPORTED_ORDER_TYPE, null,
						"La date de fin dépassée pour ce FileFormat: "+this._fileFormat);
			}
				
			boolean bDroits = this._clientManager.RecupereDroitInfo (this._fileFormat, "A", "EMISSION");
			// The CSE type is copied into the event before the rights test, so it is logged even
			// when the rights check rejects the request.
			_evenement.setCseType(_clientManager.getCSE_type());
			
			// 8- Controle des droits EBICS (Infos EBICS + Infos Client)
			if  (!bDroits) {
				throw new Ebics_Exception (Ebics_Exception.enumErrCode.EBICS_AUTHORISATION_ORDER_TYPE_FAILED, null,
							"Droit en EMISSION non ouvert pour ce FileFormat : "+this._fileFormat);
			}

			// 8b- Controle des certificats valides
			if (!this._clientManager.RecupereEtatInfo()) {
				// Rights alone are not enough; RecupereEtatInfo must also report the subscriber's
				// certificates as validated.
				throw new Ebics_Exception (Ebics_Exception.enumErrCode.EBICS_INVALID_USER_STATE, null,
					"Certificats non validés : "+viClient.getEtatName ());
			}
			
			// 9- Vérification de l'orderID et de OrderAttribut
			String viOrderID = "";
			viOrderID = this._xml.getBalise ("OrderID");
			// Reads the same OrderID element already stored at step 2, so the stored value is
			// unchanged.
			setOrderID(this._xml.getBalise("OrderID"));
			logger.log (Level.INFO,     "xmlReq [OrderID] : "+viOrderID);
			// Built before the format check only so the error message can include it.
			Ebics_OrderID orderID = new Ebics_OrderID(viOrderID);
			// controle de l'orderID
			if (! Ebics_OrderID.Check(viOrderID)) {
			    logger.error("### "+Ebics_Exception.enumErrCode.EBICS_ORDERID_UNKNOWN );
			    throw new Ebics_Exception (Ebics_Exception.enumErrCode.EBICS_ORDERID_UNKNOWN, null,
									"OrderID "+orderID+ " unknown");
			}

			String OrderIDTime = baseConfig.RecupereInfo ("OrderIDTimeVerify");
			// An empty OrderIDTimeVerify setting falls back to "2", and that value is passed as a
			// string to the uniqueness check.
			if (OrderIDTime.equalsIgnoreCase("")) OrderIDTime = "2";
			// Uses the non-short-circuit &, so IsUniqueOrderID is evaluated for every user, but
			// only non-demo users are rejected on a duplicate. For example, a reused OrderID from
			// a demo user passes.
			if ((!this._clientManager.IsUniqueOrderID (viOrderID, this.get_orderType(), OrderIDTime)) & (!viClient.getUserDemo ())) {
				throw new Ebics_Exception ( Ebics_Exception.enumErrCode.EBICS_ORDERID_ALREADY_EXISTS, null, "OrderID: "+viOrderID);
			}

			// on vérifie le countryCode
			// pour params avec FileFormat CountryCode="xx"
			Ebics_CountryCode CounTryCode;
			// Country codes are validated only when the configuration value is "1"; otherwise an
			// empty code is stored with the transaction.
			if (_pConfig.getCountryCode ().equalsIgnoreCase ("1")) {
				String viFileFormatAttribut = this._xml.getAttribute ("FileFormat", "CountryCode");
				CounTryCode = new Ebics_CountryCode (viFileFormatAttribut);
				if (!CounTryCode.Check ()) throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INVALID_ORDER_PARAMS, "CountryCode");
			}
			else {
				CounTryCode = new Ebics_CountryCode ("");
			}

			// Transaction Phase
			String viTransactionPhase = this._xml.getBalise("TransactionPhase");
			logger.info("xmlReq [TransactionPhase] : "+viTransactionPhase);
			// Only the Initialisation phase is accepted by this handler; any other phase is
			// rejected with an invalid-state code.
			if (!viTransactionPhase.equalsIgnoreCase ("Initialisation"))
				throw new Ebics_Exception (  Ebics_Exception.enumErrCode.EBICS_INVALID_USER_OR_USER_STATE, null,
						"Transaction Phase est différente d'INITIALISATION");

			// mise en place du tripet de contrôle temporel
			String vitimeStamp = this._xml.getBalise("Timestamp");
			String viNonce	= this._xml.getBalise("Nonce");
			Ebics_TimeStampManager viTimeStampManage = new Ebics_TimeStampManager (this._pConfig);
			Ebics_TimeStamp viTimeStamp =  viTimeStampManage.ChargerTimeStamp (vitimeStamp, viNonce);
			// A false return means the timestamp/nonce pair was already stored, which is a replay.
			// The pair is stored before VerifierTimeStampNonce checks the time window.
			if (!viTimeStamp.SauverTimeStampNonce ()) {
				logger.error("Message déjà reçu (timestamp, nonce)");
				throw new Ebics_Exception (  Ebics_Exception.enumErrCode.EBICS_TX_MESSAGE_REPLAY, "Message déjà reçu") ;
			}
			// Verification temporelle
			viTimeStamp.VerifierTimeStampNonce ();
		    String strOrderAttr = this._xml.getBalise ("OrderAttribute");
			    
		    logger.info("xml [OrderAttribute] : "+strOrderAttr);
		    Ebics_OrderAttribut OrderAtt = Ebics_OrderAttribut.GetInstance(strOrderAttr);
		    // The attribute must exist and be encrypted. A transport-signed attribute then needs T
		    // support in the configuration; any other attribute must carry ES signatures and needs
		    // TS support.
		    if (OrderAtt == null || !OrderAtt.isEncrypted () ) {
		    	logger.error(Ebics_Exception.enumErrCode.EBICS_INCOMPATIBLE_ORDER_ATTRIBUTE);
		    	throw new Ebics_Exception (Ebics_Exception.enumErrCode.EBICS_INCOMPATIBLE_ORDER_ATTRIBUTE,
		    			"OrderAttribute incorrect, attendu  : ");
		    }
		    if (OrderAtt.isSignedTransPort ()) {
		    	logger.info("(conf) T supported : "+_pConfig.T_supported);
			    if (!_pConfig.T_supported) {
			    	logger.error(Ebics_Exception.enumErrCode.EBICS_UNSUPPORTED_REQUEST_FOR_ORDER_INSTANCE);
			        throw new Ebics_Exception (Ebics_Exception.enumErrCode.EBICS_UNSUPPORTED_REQUEST_FOR_ORDER_INSTANCE);
			    }
		    }
		    else { 
		    	if (!OrderAtt.isSignedES () ) {
			    	logger.error(Ebics_Exception.enumErrCode.EBICS_INCOMPATIBLE_ORDER_ATTRIBUTE);
			    	throw new Ebics_Exception (Ebics_Exception.enumErrCode.EBICS_INCOMPATIBLE_ORDER_ATTRIBUTE);
		    	}
		    	logger.info("(conf) TS supported : "+_pConfig.TS_supported);
			    if (!_pConfig.TS_supported) {
			    	logger.error(Ebics_Exception.enumErrCode.EBICS_UNSUPPORTED_REQUEST_FOR_ORDER_INSTANCE);
			        throw new Ebics_Exception (Ebics_Exception.enumErrCode.EBICS_UNSUPPORTED_REQUEST_FOR_ORDER_INSTANCE);
			    }
		    }
		    
		    // 10 - Vérification du nombre de segments
		    // limitation ici dans la version serveur
		    String viNumSegments = this._xml.getBalise("NumSegments");
		    // A non-numeric value throws NumberFormatException, which the catch block records as
		    // KO and rethrows unchanged.
		    int viNumSegment = Integer.parseInt (viNumSegments);
		    logger.log (Level.INFO,     "xmlReq [NumSegments]   : "+viNumSegment);
		    logger.log (Level.INFO,     "config [NbMaxSegments] : "+_pConfig.getNbSegmentMax ());
		    // The comparison uses >=, so a count equal to the configured maximum is rejected. For
		    // example, with a maximum of 10, NumSegments 10 fails and 9 passes.
		    if (viNumSegment >= (int) _pConfig.getNbSegmentMax ())
		    	throw new Ebics_Exception (  Ebics_Exception.enumErrCode.EBICS_MAX_SEGMENTS_EXCEEDED, "Nombre de segments trop important");

		    // 10b - Vérification de la signature d'autheentification
		    logger.log (Level.INFO,     "Contrôle de la signature d'authentification...");
		    // A fresh authentication signer now verifies the signature against the identified
		    // client's authentication key; earlier, at step 2, only the digest could be checked.
		    viSign = Ebics_SignManager.getInstanceAuthSign (Ebics_SignManager.enumAuthProcess.AUTH_PROCESS_X002, this._pConfig);
		    viSign.Init (this._xml);
		    if (!viSign.VerifierSignature(viClient._authenticationKey, _pConfig))
		    	throw new Ebics_Exception (  Ebics_Exception.enumErrCode.EBICS_SIGNATURE_VERIFICATION_FAILED,
		    			"La signature d'authentification n'est pas valide : "+
		    				(viSign.getLastError() == null?viSign.getSign(): viSign.getLastError ()));
		    logger.log (Level.INFO,     "Signature d'authentification valide");

		    // 11a - déchiffrement de la clé de transaction
		    logger.log (Level.INFO,     "Extraction et déchiffrement de la transaction Key...");
		    // The TransactionKey element is base64-decoded and then RSA-decrypted with the bank's
		    // private encryption key; a null result signals that decryption failed.
		    byte[] Transactionkeye = Ebics_UtilityCrypt.deencrypt (this._xml.getBaliseToByte ("TransactionKey", Ebics_XML.enumTypeChamp.CHAMP_BASE64, 0),
														(RSAPrivateKey) server._encryptionKey.getPrivate ());
		    	    // si retour de NULL, problème de décodage de la clef de transaction
		    if (Transactionkeye == null) {
		    	logger.error("Impossible de décoder les données");
		    	throw new Ebics_Exception (  Ebics_Exception.enumErrCode.EBICS_SIGNATURE_VERIFICATION_FAILED, "Décodage de la TransactionKey impossible");
		    }
		    
		    logger.log (Level.INFO,     "Transaction Key ready");
		    
		    // 12 - déchiffrement de la data Signature
		    logger.log (Level.INFO,     "Extraction de la SignatureData via la TransactionKey...");
		    SecretKeySpec KeyAES = new SecretKeySpec (Transactionkeye, "AES");
    	    // SignatureData is decoded in three steps: base64-decoded, AES-decrypted with the
    	    // transaction key, then unzipped.
    	    byte[] SignatureDataTabTemp = Ebics_UtilityXML.DeZipper (Ebics_UtilityCrypt.decryptDataAES (this._xml.getBaliseToByte ("SignatureData", Ebics_XML.enumTypeChamp.CHAMP_BASE64, 0), KeyAES));
    	    Ebics_XML _SignatureData = new Ebics_XML (this._pConfig);
    	    logger.log (Level.INFO,     "SignatureData extraite");

    	    // 13 - chargement de la Data Signature
    	    String FileSignatureData = Ebics_UtilityIO.FileCreateTemp (this._pConfig, "sign.xml");
    	    // The SignatureData is written to a temporary sign.xml file because ParserXML takes a
    	    // file name; it is then validated against the orders schema.
    	    Ebics_UtilityIO.ecrire (FileSignatureData, SignatureDataTabTemp);
    	    _SignatureData.ParserXML (FileSignatureData, getSchema (Ebics_Message.schemas.ebics_orders));

    	    // 14 - Controle de la signature T
    	    logger.info("(conf): "+OrderAtt.getValue()+" & T supported="+_pConfig.T_supported);
		    // The T branch needs both T support in the configuration and a transport-signed
		    // attribute.
		    if ( this._pConfig.T_supported && OrderAtt.isSignedTransPort ()) {
		    	// Controle spécifique PMF
				    if (this._pConfig.PMF_Compat) {
						// Under PMF compatibility, the requester needs emission rights. A flow
						// that requires an EBICS signature but has no web-signature option is
						// refused a transport-only signature.
						Ebics_ClientAction userAct = this._clientManager.RecupereDroitInfo (this._fileFormat, "A");
						logger.info ("?? Signature(s) necessaire(s): signObl:"+userAct.signObl+", web:"+userAct.aboWebSign+", ebx:"+userAct.aboEbicsSign);
				
						if (!userAct.emission) {
							logger.error ("Pas de droits en emission");
							throw new Ebics_Exception (  Ebics_Exception.enumErrCode.EBICS_AUTHORISATION_ORDER_TYPE_FAILED, null, "Pas de Droits en EMISSION pour ce FileFormat");
						}
						
						if (userAct.aboEbicsSign && !userAct.aboWebSign) {
							logger.error (Ebics_Exception.enumErrCode.EBICS_AUTHORISATION_ORDER_TYPE_FAILED);
							throw new Ebics_Exception(  Ebics_Exception.enumErrCode.EBICS_AUTHORISATION_ORDER_TYPE_FAILED, null, "Signature demandée pour ce FileFormat");
						}
				    }
				    logger.log (Level.INFO,     "Contrôle de la signature EBICS_T");
				    // Controle de la validités du (des) certificats
				    
				    if (_pConfig.ctrlCertValidity ()) {
				    	// The signer's certificate dates are checked with the same tolerances used
				    	// for the authentication certificate.
				    	X509Certificate signCertificat = viClient._signKey.getX509Certificate ();
				    		
						logger.log (Level.INFO,     "Contrôle de la validité du certificat de signature du client...");
						Ebics_UtilityCertificat.checkDate (signCertificat, this._pConfig.getTimeCertPre (), this._pConfig.getTimeCertPost (), this._pConfig.getMaxValidityCert ());
						logger.log (Level.INFO,     "Certificat de signature valide.");
				    }
				    
				    // controle
				    viSign = Ebics_SignManager.getInstanceSign (Ebics_SignManager.enumSignProcess.SIGN_PROCESS_A005, this._pConfig);
				    viSign.Init (_SignatureData);
				    
				    // Verifies the transport signature with the client's signature key and its CN
				    // version, and returns the signature bytes to store; null means the signature
				    // could not be decoded.
				    byte[] SignatureTransport = viSign.VerifierSignatureTransPort (viClient._signKey, this._pConfig, viClient._signKey.GetCnVersion ());
				    // signature null = echec decodage
				    if (SignatureTransport == null) {
						   throw new Ebics_Exception (  Ebics_Exception.enumErrCode.EBICS_SIGNATURE_VERIFICATION_FAILED, "Erreur lors du décodage de la signature");
				    }
				    logger.log (Level.INFO, "Signature controlée");
				    
				    // The signature list is captured before storage so it is saved with the
				    // transaction and stays readable through the getSigner accessors.
				    _signList = viSign.getSignatures();
					// stockage du fichier
					// FileFormat, Transaction Key, Signaturetransport
					StockerTransactionFul (this._clientManager.getCSE_type(), Transactionkeye,
									this.TransactionID,
									NameFile,
									"",
									-1,
									this._fileFormat,
									SignatureTransport,
									viNumSegment,
									viTestTransaction,
									viOrderID,
									OrderAtt.getValue(),
									CounTryCode.getCountryCode(),
									_signList
									);
			}
		    // TS
		    logger.info("(conf) "+OrderAtt.getValue()+" & TS supported="+_pConfig.TS_supported);
		    // The TS branch is a separate if rather than an else, so its own flags decide whether
		    // it runs.
		    if (_pConfig.TS_supported  && OrderAtt.isSignedES()) {
		    	// Controle spécifique PMF
			    if (this._pConfig.PMF_Compat) {
					Ebics_ClientAction userAct = this._clientManager.RecupereDroitInfo (this._fileFormat, "A");
					logger.info ("?? Flux: Signature Ebics      : "+userAct.aboEbicsSign);
			
					// Under PMF compatibility, TS is refused unless the flow allows EBICS
					// signatures.
					if (!userAct.aboEbicsSign) {
						logger.error ("Signature EBICS non définie pour le flux "+this._fileFormat);
						throw new Ebics_Exception (  Ebics_Exception.enumErrCode.EBICS_AUTHORISATION_ORDER_TYPE_FAILED, null, "Aucune signature TS n'est autorisée pour le service demandé");
					}
			    }
			    logger.log (Level.INFO,     "Contrôle de la signature EBICS_TS");
			    // controle
			    viSign = Ebics_SignManager.getInstanceSign (Ebics_SignManager.enumSignProcess.SIGN_PROCESS_A005, this._pConfig);
			    viSign.Init (_SignatureData);
			    // _signList is taken from the signer first, so signers() below sizes the output
			    // arrays by the number of signatures found.
			    _signList = viSign.getSignatures();
			    
			    // signData[i] receives the verified data for signature i and signUser[i] that
			    // signer's user id; verifySignersPMF fills both and throws if the signature
			    // requirements are not met.
			    byte[][] signData = new byte[signers()][];
			    int[]	 signUser = new int[signers()];
			    
			    // controle spec PMF s'il y a lieu
			    verifySignersPMF (baseConfig, viClient.getPartnerID(), viSign, _signList,this._fileFormat, signData, signUser);

			    logger.log (Level.INFO, "Signature(s) controlée(s)");
			    
			    // stockage du fichier
			    StockerTransactionFulTS (this._clientManager.getCSE_type(), Transactionkeye,
			    		this.TransactionID,
			    		NameFile,
			    		"",
			    		-1,
			    		this._fileFormat,
			    		signData,
			    		signUser,
			    		viNumSegment,
			    		viTestTransaction,
			    		viOrderID,
			    		OrderAtt.getValue(),
			    		CounTryCode.getCountryCode(),
			    		_signList
			    		);
			    
		    }
		    		   
			// remplissage objet de log, si transaction in et terminée
			if (this.GetTransactionManager().getTRA_ID() != 0 )
			{
				// The ids are copied into the event only when the transaction manager holds
				// non-zero values, meaning a transaction was created.
				this._evenement.setMessageID(""+this.GetTransactionManager().getTRA_ID());
			}
			
			if (this.GetTransactionManager()._segID != 0)
			{
				this._evenement.setSegmentID(""+this.GetTransactionManager()._segID);
			}
						
			logger.info(".. TraiterRequest() -->");
			return true;
		} catch (Exception e) {
			// si un incident s'est produit avant le début de la transaction, 
			// on enregistre le fatal
			if (GetTransactionManager().getTRA_ID() == 0) {
				// A KO transaction is stored only when no transaction id exists yet, so a failure
				// after storage does not create a second record. The CSE type defaults to an empty
				// string when the client manager is null.
				StockerTransactionFulKO (
						_clientManager != null ? _clientManager.getCSE_type() : "", 
						null,
						TransactionID,
						NameFile,
						"",
						-1,
						this.getFileFormat(),
						this.getOrderID(),
						viTestTransaction);
			}
			if (this.GetTransactionManager().getTRA_ID() != 0 ) {
				this._evenement.setMessageID(""+this.GetTransactionManager().getTRA_ID());
			}
			if (this.GetTransactionManager()._segID != 0) {
				this._evenement.setSegmentID(""+this.GetTransactionManager()._segID);
			}
			// Rethrows the original exception, keeping its type, after the event and KO
			// bookkeeping.
			if (e instanceof Ebics_Exception)
				throw (Ebics_Exception) e;
			else throw e;
		}
	}

	/**
	 * Contrôle des signature(s) TS du flux : signataires, droits, certificats,
	 * révocation et nombre de signatures attendues
	 * 
	 * @return vrai si le contrôle est effectué sans erreur
	 * @throws Ebics_Exception
	 */
	private boolean verifySignersPMF (Ebics_BaseConfig baseConfig, String partnerID, Ebics_SignXML viSign, Ebics_Signature[] signatures,
			String fileFormat,
			byte[][] signData,
			int [] signUser
			) throws Ebics_Exception {
		// instance de manager de verif CRL (si requis). peut generer des exceptions
		X509CheckManager checkManager = new X509CheckManager (_pConfig.getCertifCheck());
		// contrôles assimilés à ceux effectués par PMF
	    // on recupère le signataire
		logger.log (Level.INFO,     "Nombre de signatures détectées dans le message :  "+signatures.length);

		// controle doublon de signataire + correspondance des sign / partenaire
		if (signatures.length>0) {
			// Checks the signatures pairwise. Every signature must belong to the requester's
			// partner, and no user may sign twice; for example, P1/U1 appearing twice is rejected
			// as a duplicate signature.
			for (int i=0; i<signatures.length; i++) {
				String userID = signatures[i].getUserID();
				if (signatures[i].getPartnerID().compareTo (partnerID) != 0) {
					throw new Ebics_Exception (Ebics_Exception.enumErrCode.EBICS_PARTNER_ID_MISMATCH, null, "Utilisateur d'un abonnement différent: "+signatures[i].getPartnerID());
				}
				for (int j=i+1; j<signatures.length; j++) {
					if (signatures[j].getPartnerID().compareTo (partnerID) != 0) {
						throw new Ebics_Exception (Ebics_Exception.enumErrCode.EBICS_PARTNER_ID_MISMATCH, null, "Utilisateur d'un abonnement différent: "+signatures[j].getPartnerID());
					}
					else if (signatures[j].getUserID().compareTo (userID) == 0) {
						throw new Ebics_Exception (Ebics_Exception.enumErrCode.EBICS_DUPLICATE_SIGNATURE, null, "Double signature par le même utilisateur: "+userID);
					}
				}
			}
		}
		
		// signNum is the shared index into signatures, except, signData, signUser and _signList,
		// so all five stay aligned.
		int signNum = 0;
		int viNbSignatureValide = 0;
		
		Ebics_Client viClientSign = null;
		Ebics_ClientAction userAct = null;
		// One slot per signature; a slot left null at the end means that signature was accepted.
		Ebics_Exception [] except = new Ebics_Exception [signatures.length];
		// The requester's rights for this file format supply nbSign and the subscription flags
		// used in the final count check.
		userAct = this._clientManager.RecupereDroitInfo (fileFormat,"A");
		
		// Collects the data of signatures accepted so far, so AllReadySend can reject a signature
		// value already seen in this message.
		List<byte[]> viListSignatures = new ArrayList<byte[]>();
		
		// controle de chaque signature
		for (Ebics_Signature signature : signatures) {
			logger.log (Level.INFO,     "Contrôle de la signature : "+(signNum+1));
			// on initialise le client
			Ebics_ClientManager clientManager = new Ebics_ClientManager (this._pConfig, this._evenement);
			viClientSign = clientManager.ChargerClient (signature.getPartnerID (), signature.getUserID (), null);
			// Failures are recorded in except rather than thrown, so every signature is evaluated
			// and reported in the summary.
			if (viClientSign != null)
			{
				// Controle de l'etat, sinon utilisateur non autorise
				if (viClientSign.getEtatEbics() != Ebics_Client.enumEtatClient.CLIENT_READY||
					viClientSign.getUserEtat()!=1) {
					// A signer must be READY and have user state exactly 1; otherwise the
					// remaining checks are skipped for this signature.
					except[signNum] = new Ebics_Exception (  Ebics_Exception.enumErrCode.EBICS_INVALID_SIGNER_STATE, 
									null, "Signataire "+signature.getUserID()+" non initialisé ou suspendu");
					// on n'efectue pas les autres contrôles, mais global
					logger.error("Signataire non prêt pour signer");
				}				
				else {
					// Contrôles de Certificat et Droits
					Ebics_Cert signCert = new Ebics_Cert ();
					// The signer's certificate is attached to the matching _signList entry even if
					// later checks reject the signature.
					signCert.data = viClientSign._signKey.getCertificat();
					// on ajoute ce certificat à la signature
					this._signList[signNum].setCert(signCert);
					// A self-signed certificate cannot be used for a TS signature.
					if  (signCert.isAutosign()) {
						except[signNum] = new Ebics_Exception (Ebics_Exception.enumErrCode.EBICS_X509_UNKNOWN_CERTIFICATE_AUTHORITY, null,
							"Signature T non valide en TS");
						logger.error("Certificat Autosigné, non utilisable pour la signature TS");
					}
					else {
						// on peut controler les droits	
						if (clientManager.RecupereDroitInfo (fileFormat, "A", "EBXSIGN")) {
							// Controle de la validités du (des) certificats
			    				if (_pConfig.ctrlCertValidity ()) {
			    					X509Certificate signCertificat = viClientSign._signKey.getX509Certificate ();
							    		
									logger.log (Level.INFO,     "Contrôle de la validité du certificat de signature du signataire "+signNum);
									// A date failure is caught and recorded in the slot instead of
									// aborting the loop over the remaining signatures.
									try {
										Ebics_UtilityCertificat.checkDate (signCertificat, this._pConfig.getTimeCertPre (), this._pConfig.getTimeCertPost (), this._pConfig.getMaxValidityCert ());
										logger.log (Level.INFO,     "Certificat de signature valide.");
									} catch (Ebics_Exception e) {
										except[signNum] = e;
									}
			    				}
			    				// controle de l'unicité signature
			    				if (except[signNum] == null && signature.AllReadySend(viListSignatures))
			    				{
			    					except[signNum] = new Ebics_Exception (Ebics_Exception.enumErrCode.EBICS_DUPLICATE_SIGNATURE, null, "Signature déjà envoyée\n");
			    				}
			    				// on appelle la vérification des signatures
			    				if (except[signNum] == null) {
						    		_logger.info ("*** Signature: "+signature.getVersion()+": "+signature.getPartnerID()+"/"+signature.getUserID()+" : ");
						    		_logger.info ("***     value: "+Ebics_UtilityXML.toHex (signature.getData ()));
						    		// VerifierSignature returns the verified data for storage, or
						    		// null when decoding fails.
						    		signData[signNum] = viSign.VerifierSignature (signature.getData (), viClientSign._signKey, viClientSign._signKey.GetCnVersion(), this._pConfig);
			    					if (signData[signNum] == null) {
						    			_logger.error("Erreur sur décodage de la signature ...");
							    		except[signNum] = new Ebics_Exception (  Ebics_Exception.enumErrCode.EBICS_SIGNATURE_VERIFICATION_FAILED, 
							    				null, "Erreur lors du décodage de la signature\n"+signCert.getInfosCert(8));
							    	}
			    				}
						    	// controle CRL
			    				if (except[signNum] == null) {
						    		// controle de révocation du certificat de signature
							    	try {
							    		// check returns -1 for an internal error, 1 for revoked
							    		// and 2 for an unknown state; any other value leaves the
							    		// signature accepted.
							    		int rtn = checkManager.check (viClientSign._signKey.getX509Certificate (), this._pConfig);
							 		    if (rtn == -1) {
								    		except[signNum] = new Ebics_Exception (  Ebics_Exception.enumErrCode.EBICS_INTERNAL_ERROR, null,
									    			"Erreur Interne WS_Ctrl_Crl\n"+signCert.getInfosCert(8));
								    	}
								    	else if (rtn == 1) {
								    		except[signNum] = new Ebics_Exception (  Ebics_Exception.enumErrCode.EBICS_X509_CTL_INVALID, null,
									    			"Certificat Révoqué\n"+signCert.getInfosCert(8));
								    	}
								    	else if (rtn == 2) {
								    		except[signNum] = new Ebics_Exception (  Ebics_Exception.enumErrCode.EBICS_X509_CTL_INVALID, "",
									    			"CRL: Etat Inconnu ou Certificat non reconnu\n"+signCert.getInfosCert(8));
								    	}
							    	} catch (X509CheckException e) {
							    		// A failure to reach the revocation service rejects this
							    		// signature, not the whole message.
							    		_logger.error("CheckCert: "+e.getError()+"-"+e.getMessage());
							    		except[signNum] = new Ebics_Exception (  Ebics_Exception.enumErrCode.EBICS_X509_CTL_INVALID, null,
								    			"Problème d'accès au Web Service WS_CTRL_CRL\n"+signCert.getInfosCert(8));
							    	}
						    	}
						    	
			    				// Only fully accepted signatures count and are added to the
			    				// duplicate list; a rejected one has its signData entry cleared.
			    				if (except[signNum] == null) {
						    		viNbSignatureValide++;
						    		logger.error("Signature valide");
						    		viListSignatures.add(signature.getData ());
						    	}
					    		else signData[signNum] = null;
					    		// The signer's user id is recorded whether or not the signature
					    		// passed, but only for signers that reached the rights check.
					    		signUser[signNum] = clientManager.getUSR_ID ();
					    }
					    else {
					    	// The signer exists and is ready but has no EBXSIGN right for this
					    	// format.
					    	except[signNum] = new Ebics_Exception ( Ebics_Exception.enumErrCode.EBICS_AUTHORISATION_ORDER_TYPE_FAILED, null, "Pas de droit de signature pour l'utilisateur");
			    		}
					}
		    	}
			}
			else {
				logger.error("Signataire inconnu");
				except[signNum] = new Ebics_Exception(  Ebics_Exception.enumErrCode.EBICS_SIGNER_UNKNOWN,  null,
						"Signataire "+signature.getUserID()+" inconnu");
			}
			
			// Incremented once per signature whatever its outcome, keeping the index aligned.
			signNum++;
		}
		
		int iError = -1;
		// Builds a summary with one line per signature, giving either "Signature valide" or that
		// signature's error message; it is logged and included in any rejection message.
		String strError = "\n   Liste des signatures : \n";
		for (int i=0; i<except.length; i++) {
			strError += "      "+signatures[i].getPartnerID()+" / "+signatures[i].getUserID()+" : ";
			if (except[i] == null) {
				strError +="Signature valide";
			}
			else {
				if (iError == -1) iError = i;
				strError += except[i].getMessage();
			}
			strError += "\n";
		}
		logger.error("Bilan du contrôle des signatures présentes dans le message");
		logger.error(strError);
		// si aucune signature n'est valide...
		if (viNbSignatureValide == 0) {
			this._logger.error("Pas de signataire ou de signature valide détecté");
			throw new Ebics_Exception ( Ebics_Exception.enumErrCode.EBICS_SIGNER_UNKNOWN, null, strError+"\n"+
					" Aucune signature valide pour ce message ("+userAct.nbSign+" attendue(s))");
		}
			
		Ebics_ConfigHabiFine viModeHabi = new Ebics_ConfigHabiFine (_pConfig);
		this._logger.info("Mode habilitations fines pour la banque : "+viModeHabi.getMode());
			
		// In mode 1, the V2 fine-habilitation case skips counting: the format must use fine
		// habilitation, the subscription must control rights or delegate signing, and nbSign must
		// be -1. Otherwise the valid count must equal nbSign exactly; for example, 3 valid against
		// 2 expected is rejected.
		if (viModeHabi.getMode()==1) {
			this._logger.error("Drt abo "+userAct.aboCtrlDrt);
			this._logger.error("Deleg abo "+userAct.aboSignDeleg);
			if (baseConfig.isHabilitationFine (fileFormat) && (userAct.aboCtrlDrt || userAct.aboSignDeleg) && userAct.nbSign == -1) {
				this._logger.info("Les habilitations fines V2 sont activées sur cette abonnement "+partnerID);
			}
			// contrôle du nombre de signataires par défaut
			else {
				// controle du nombre de signatures valides par rapport à l'attente
				if (viNbSignatureValide != userAct.nbSign) {
					this._logger.error("Nombre de signatures valides différent de celui attendu : "+viNbSignatureValide+"/"+userAct.nbSign);
					throw new Ebics_Exception ( Ebics_Exception.enumErrCode.EBICS_SIGNER_UNKNOWN, null, strError+"\n"+
							" Nombre de signatures valides différent de celui attendu : "+viNbSignatureValide+"/"+userAct.nbSign+
							" attendu(s)");
				}
				this._logger.error("Nombre de signatures attendues valide, fichier accepté");
			}
		}
		else if (baseConfig.isHabilitationFine (fileFormat) && this._clientManager.GetClient ().isAbonnementHabilitationFineActive ()) {
			this._logger.info("Les habilitations fines V1 sont activées sur cet abonnement "+partnerID);
		}
		// contrôles standard
		else {
			// The standard rule needs at least nbSign valid signatures. For example, 1 valid
			// against 2 expected is rejected, while 3 against 2 is accepted.
			if (viNbSignatureValide < userAct.nbSign) {
				this._logger.error("Nombre de signatures valides insuffisant : "+viNbSignatureValide+"/"+userAct.nbSign);
				throw new Ebics_Exception ( Ebics_Exception.enumErrCode.EBICS_SIGNER_UNKNOWN, null, strError+"\n"+
						" Nombre de signatures valides insuffisant : "+viNbSignatureValide+"/"+userAct.nbSign+
						" attendu(s)");
			}
			logger.error("Nombre de signatures attendues atteind, fichier accepté");
		}
		
		// Every failure path throws, so the returned value is always true and the caller ignores
		// it.
		return true;
	}
	
	/**
	 * A FUL initialisation returns no order data, so the response carries an empty payload.
	 */
	@Override
	protected String RecupererOrderData() throws Ebics_Exception
	{
		// nothing to do
		return "";
	}
	
	@Override
	public boolean GenererResponse(PrintWriter printwriter, Ebics_Client viClient, Ebics_Return Code) {
		
		EcritLogInf("GenererResponse");
		// création du fichier temp
		String NameFileResponse = Ebics_UtilityIO.FileCreateTemp(this._pConfig, "FUL.rsp");
		
		PrintWriter PW = null;

		
		try { 
			
			PW = new PrintWriter(
			         new BufferedWriter(new FileWriter(NameFileResponse)));
			
			// Builds the success reply for this TransactionID, using the client's base64 mode and
			// the request's protocol version.
			Ebics_ReponseStructure Ebics_ReponseFul = new Ebics_ReponseStructure (
					this._pConfig,
					viClient.getB64ModeCfg(),
					this.TransactionID,
					this._ebicsVersion, null);
			
			
			// The first structure has no digest. Its authenticate='true' nodes are canonicalised
			// with C14N and hashed with SHA-256, and that hash is placed in the second structure.
			String  nameTempFic = Ebics_ReponseFul.FullStructure("Initialisation");
			// Récupérer le hash pour le placer le resultat
			// digest C14N
			Ebics_UtilityCano Cano = new Ebics_UtilityCano (_pConfig);
			byte[] ReponseCano = Cano.Canonizer (nameTempFic,
					"//*[@authenticate='true']", Ebics_UtilityCano.enumCano.CANO_C14N, this._pConfig);
			
			byte[] resultatHash = Ebics_UtilityHash.digest (ReponseCano,
					Ebics_UtilityHash.enumHash.HASH_SHA256);
			
			String  nameTempFicHash = Ebics_ReponseFul.FullStructure("Initialisation",resultatHash);
			
			// SignedInfo is canonicalised from the structure that already contains the digest, so
			// the signature covers the digest value.
			byte[] ReponseCanoSign = Cano.Canonizer (nameTempFicHash,
					"//yyy:AuthSignature/ds:SignedInfo", Ebics_UtilityCano.enumCano.CANO_C14N, this._pConfig);
			
			
			// The #SignatureValue# placeholder is replaced with a base64 RSA PKCS#1 signature made
			// with the bank's authentication key from the server field set by TraiterRequest.
			// replaceAll is safe for the replacement text because base64 contains neither $ nor
			// backslash.
			String viResp = new String(Ebics_UtilityIO.lecture(nameTempFicHash), StandardCharsets.UTF_8 );
			
			// digest Sign
			viResp = viResp.replaceAll("#SignatureValue#", 
					this._clientManager.getB64Encoder().encodeToString(Ebics_UtilityCrypt.cryptCypherpkcs1Aut (
							Ebics_UtilityHash.digestSign (ReponseCanoSign, Ebics_UtilityHash.enumHash.HASH_SHA256),
							(RSAPrivateKey) this.server._authenticationKey.getPrivate ())));
			
			PW.println(viResp);
			// The file is closed so its contents are flushed before reader streams it to the
			// caller's writer.
			PW.close();		
			
			EcritLogInf("okenvoiReponseCreer");
			try {
				// If copying to the caller fails, the method returns false and leaves the
				// transaction segment and message untouched.
				reader(printwriter, NameFileResponse);
			} catch (IOException e) {
				this.logger.log(Level.FATAL, e);
				return false;
			}
			// After a successful send, the response file is stored on the current segment and the
			// message is updated.
			EcritLogInf("ok envoi Réponse Envoyé");
			// stockage du fichier réponse, si le message est OK
			_transaction.UpdateSegment(_transaction._segID, NameFileResponse);
			_transaction.UpdateMessage (_transaction.getTRA_ID());
		
			// logger
			this.logger.info("***** TRANSACTION: "+this.TransactionID);
		}
		catch(Exception ex)
		{
			// Any failure in building the reply is logged and reported as false.
			this.logger.log(Level.FATAL, ex);
			return false;
		}
		return true;
	}

	
	@Override
	public boolean GenererResponse(PrintWriter printwriter, Ebics_Return Code) {
		
		// création du fichier temp
		String NameFileResponse = Ebics_UtilityIO.FileCreateTemp(this._pConfig, ".FUL.rsp");
		Ebics_Response response = null;
		String strRtn = null;
		
		PrintWriter PW = null;
		
		try { 
			
			PW = new PrintWriter(
			         new BufferedWriter(new FileWriter(NameFileResponse)));

			// charger serveur
			if (this.server == null) {
				// The server may not be loaded yet if the request failed before TraiterRequest
				// reached step 6, so it is loaded here when missing.
				this.server = new Ebics_Server (_pConfig);
			}
			
			// objet de réponse estandard
			response = new Ebics_Response(this._clientManager.getB64LinearizeCfg(), this._ebicsVersion, "ERROR_2");

			// Fills the ERROR_2 template with the transaction id and the return code and text
			// supplied by the caller.
			response.set("TRANSACTION_ID",this.TransactionID);
			response.set("RETURN_CODE", Code.ReturnCode);
			response.set("REPORT_TEXT", Code.ReportText);
		
			// constitution de structure servant à la signature
			String filename = Ebics_UtilityIO.FileCreateTemp(this._pConfig, ".premsg");
			// The unsigned text is written to a file because the canonicaliser reads from a file.
			// The digest is computed from it, set as DIGEST_VALUE, and the file is rewritten so
			// SignedInfo contains the digest before it is signed.
			Ebics_UtilityIO.ecrire(filename, response.getText().getBytes());
			
			// calcul hash
			Ebics_UtilityCano Cano = new Ebics_UtilityCano (_pConfig);
			byte[] ReponseCano = Cano.Canonizer (filename,
					"//*[@authenticate='true']", Ebics_UtilityCano.enumCano.CANO_C14N, this._pConfig);
			
			byte[] resultatHash = Ebics_UtilityHash.digest (ReponseCano,
					Ebics_UtilityHash.enumHash.HASH_SHA256);
			
			response.set("DIGEST_VALUE",  this._clientManager.getB64Encoder().encodeToString(resultatHash));
			// reecriture avec DIGEST_VALUE
			Ebics_UtilityIO.ecrire(filename, response.getText().getBytes());
			
			// calcul signature
			PrivateKey privKeyEncBank = server._authenticationKey.getPrivate();
			// résultat du canonizer
			// récup du node par défaut, puis Canonisation
			byte[] ReponseCanoSign = Cano.Canonizer (filename,
					"//yyy:AuthSignature/ds:SignedInfo", Ebics_UtilityCano.enumCano.CANO_C14N, this._pConfig);
			// Hashes the canonical SignedInfo for signing and logs the hash in hex.
			byte[] hashSign = Ebics_UtilityHash.digestSign (ReponseCanoSign, Ebics_UtilityHash.enumHash.HASH_SHA256);
			_logger.info ("Hash to sign : "+Ebics_UtilityXML.toHex (hashSign));
			// Signs with the bank's authentication private key, like the success reply.
			byte[] signature = Ebics_UtilityCrypt.cryptCypherpkcs1Aut(hashSign, (RSAPrivateKey)privKeyEncBank);
			
			// ajout de la signature
			response.set("SIGNATURE", this._clientManager.getB64Encoder().encodeToString(signature));
			strRtn = response.getText();
			// The signed text is written to the response file, which reader streams to the caller
			// below.
			PW.write(strRtn);
			PW.close();
		}
		catch(Exception ex)
		{
			// A failure while building the reply returns false before anything is sent or stored.
			this.logger.log(Level.FATAL, ex);

			return false;
		}
		
		try {
			// A failure while sending is only logged; the transaction is still closed and the
			// method returns true.
			reader (printwriter, NameFileResponse);
		} catch (IOException e) {
			this.logger.log(Level.FATAL, e);
		}
		// stockage du fichier réponse et clôture du message en erreur
		this._transaction.UpdateSegment(_transaction._segID, NameFileResponse);
		// Stores the error reply on the segment and closes the message as failed with the given
		// return code.
		this._transaction.EndMessageNOK (_transaction.getTRA_ID(), Code);
		
		return true;
	}
}
