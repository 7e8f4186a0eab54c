/*
 * Server-side handling of an EBICS BTU upload initialisation request, plus the signed responses
 * sent back for it. TraiterRequest parses the request and checks it in a fixed sequence: the
 * protocol version, the bank key digests, the order parameters, the client's state and rights, the
 * timestamp and nonce, the T or TS mode and the segment count. It then verifies the X002
 * authentication, decrypts the transaction key and the signature data, and checks the electronic
 * signatures, delegating the per-signer TS checks to verifySignersPMF. It ends by storing a
 * pending transaction, or, on any failure, a KO record and a HAC step before rethrowing. The
 * TransactionID made by the constructor, the OrderID and the signature list filled by
 * TraiterRequest are then read by the GenererResponse overloads and the signer accessors.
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
import java.util.ArrayList;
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
import mvc.obj.Ebics_HACAction;
import mvc.obj.Ebics_HACReasonCode;
import mvc.obj.Ebics_ReponseStructure;
import mvc.obj.Ebics_Server;
import mvc.obj.Ebics_SignXML;
import mvc.obj.Ebics_UtilityXML;
import mvc.obj.Ebics_XML;
import mvc.obj.ebics.Ebics_BTFOrderParams;
import mvc.obj.ebics.Ebics_Cert;
import mvc.obj.ebics.Ebics_Exception;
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

public class Ebics_MessageBTU
	extends Ebics_Message
{
	/**
	 * Separate from the inherited logger, which the constructor may replace; this one is used by
	 * verifySignersPMF and the error response.
	 */
	protected Logger _logger = Ebics_Config.GetLogger();
	/**
	 * Generated once per instance in the constructor, so it is available to the stored
	 * transaction, the KO record and both responses, even when parsing fails.
	 */
	String TransactionID;
	/**
	 * Stays null until TraiterRequest has identified the client and drawn the next order id;
	 * setOrderID can also set it.
	 */
	String OrderID;
	Ebics_ClientManager []_signers = null;
	/**
	 * Raw XML text of the BTUOrderParams element as extracted from the request; a null or empty
	 * value aborts the request.
	 */
	private String _BTUOrderParams = null;
	/**
	 * Parsed form of the order parameters; it is still null if an exception occurs before parsing,
	 * and it is passed as such to the KO record in that case.
	 */
	private Ebics_BTFOrderParams orderParamsInfo = null;
	/**
	 * CSE type resolved from the base configuration; an empty string means no service matched.
	 * verifySignersPMF reads it again for the fine-grained rights check.
	 */
	private String _OrderParamsCSEType="";

	/**
	 * Filled only in the T or TS branch of TraiterRequest; verifySignersPMF attaches each signer's
	 * certificate to its entries, and the accessor methods read them.
	 */
	Ebics_Signature[] _signList; 

	/**
	 * 
	 * @return string BTUOrderParams du message
	 */
	public String getBTUOrderParams() {
		return _BTUOrderParams;
	}

	/**
	 * 
	 * @return nombre de signataires du message
	 */
	public int signers() {
		// Gives 0 before any signature data has been parsed or when the request failed earlier.
		return (_signList != null ? _signList.length : 0);
	}

	/**
	 * 
	 * @param i - index du signataire
	 * @return identifiant du partner de ce signataire 
	 */
	public String getSignerPartner (int i) {
		// Gives null when no list exists or when the index is at or past the end of the list; the
		// user and certificate accessors below follow the same rule.
		if (_signList != null && i < _signList.length)
			return _signList[i].getPartnerID();
		else
			return null;
	}

	/**
	 * 
	 * @param i - index du signataire
	 * @return identifiant du user de ce signataire 
	 */
	public String getSignerUser(int i) {
		if (_signList != null && i < _signList.length)
			return _signList[i].getUserID();
		else
			return null;
	}

	/**
	 * 
	 * @param i - index du signataire
	 * @return le certificat de signature du signataire
	 */
	public Ebics_Cert getSignerCert(int i) {
		if (_signList != null && i < _signList.length)
			return _signList[i].getCert();
		else
			return null;
	}

	/**
	 * 
	 * @param pOrderID Positionne l'OrderID
	 */
	void setOrderID(String pOrderID)
	{
		OrderID = pOrderID;
	}

	/**
	 * 
	 * @return OrderID
	 */
	public String getOrderID() {
		return OrderID;
	}

	/**
	 *  message de type BTU
	 * @param pContext - contexte du serveur
	 */
	public Ebics_MessageBTU(EbicsContext pContext)
	{
		// The logger is replaced by the configuration's logger only when the parent constructor
		// has provided a configuration.
		super(pContext);
		if (_pConfig!=null) logger = _pConfig.getLogger(this);

		// The id is created before any request is parsed, so every outcome, including early
		// failures, carries a transaction id.
		TransactionID = Ebics_TransactionID.generateTransactionID(_pConfig);
		set_orderType("BTU");
	}

	/**
	 * Traitement d'une requete BTU
	 * @param	NameFile Nom du fichier contenant la requete BTU
	 */
	@Override
	public boolean TraiterRequest (String NameFile)
	throws Exception
	{
		logger.info("--> TraiterRequest() ...");

		// Set to 0 or 1 and stored with the transaction, both on success and in the KO record.
		int testTransaction = 0;
		
		try
		{
			// The request is validated against the ebics_request schema while it is parsed; every
			// later getBalise call reads from this parsed document.
			_xml.ParserXML(NameFile, getSchema(Ebics_Message.schemas.ebics_request));
			_xml._nomFichier = NameFile;
			
			// Controle de la version de la norme EBICS 
			// doit etre un message ebics version H005
			if (_ebicsVersion != Ebics_Version.ebicsVersion_H005 ) {
				// Only H005 passes, so BTU is refused for every earlier protocol version before
				// any other check runs.
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_UNSUPPORTED_ORDER_TYPE, "BTU disponible en EBICS3 seulement");
			}

			// ==========================================================================
			// Ctrl que la rubrique <param> contient <Name>TEST</Name> et <Value>TRUE</Value>
			// 
			String viParameterName = _xml.getBalise("Name");
			String viParameterValue = _xml.getBalise("Value");
			// The comparison ignores case, so Name "test" with Value "TRUE" sets the flag to 1,
			// while any other name or value leaves it at 0.
			if (viParameterName.equalsIgnoreCase("TEST") && viParameterValue.equalsIgnoreCase("true")) { 
				testTransaction = 1;
			}

			logger.log(Level.INFO, "Transaction de Test : " + (testTransaction == 1 ? "true" : "false"));
			
			// ==========================================================================
			// Contrôle des certificats de la banque
			logger.log(Level.INFO, "Contrôle des certificats de la banque...");
			// The bank key digests are checked before any client data is looked up, so a request
			// aimed at other bank keys fails early.
			CtrlBankPubKeyDigests(_xml);
			logger.log(Level.INFO, "Certificats valides");
			
			// ==========================================================================
			// Parametres du Upload	(Order Attributes)
			// 
			_BTUOrderParams = _xml.getXmlPartToString("BTUOrderParams");
			
			// A missing or empty BTUOrderParams element is rejected with the
			// unsupported-order-type code; a null result from getInstance below means that the
			// element could not be parsed.
			if (_BTUOrderParams == null || _BTUOrderParams.isEmpty())
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_UNSUPPORTED_ORDER_TYPE, null, "Balise BTUOrderParams non trouvée dans le message du client"); // ??? code erreur ?

			orderParamsInfo = Ebics_BTFOrderParams.getInstance(_BTUOrderParams);
			if (orderParamsInfo == null)
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_UNSUPPORTED_ORDER_TYPE, null, "Balise BTUOrderParams mal formatée ?!? : " + _BTUOrderParams); // ??? code erreur ?

			// Controle de la version de la norme EBICS 
			logger.log(Level.INFO, "Contrôle de version de la norme : "+_ebicsVersion.getVersion());
			// This check is server-wide; the per-subscriber version right is checked separately
			// once the client is known.
			if (!_pConfig.getProtocoleVersions().isVersionEnabled(_ebicsVersion.getVersion())) {
				logger.log(Level.FATAL, "Version du protocole non autorisée par le serveur : "+_ebicsVersion.getVersion());
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_UNSUPPORTED_ORDER_TYPE,"Version non supportée par le serveur : "+_ebicsVersion.getVersion());
			}

			// ==========================================================================
			// recupere et controle le client / Identification du client
			IdentifierClient();
			// IdentifierClient must run first, because GetClient returns the client it has loaded;
			// the next order id is drawn from the same manager.
			Ebics_Client viClient = _clientManager.GetClient();
			// Deplacer le fichier
			NameFile = moveFile(NameFile,viClient,"BTU");

			// An unknown client is reported with the partner and user ids inserted into the
			// configured USER_UNKNOWN text.
			if (viClient == null)
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_USER_UNKNOWN, null, String.format(_pConfig.getText("USER_UNKNOWN"), getPartnerID(), getUserID()));
			
			// creer l'OrderID
			OrderID=_clientManager.getNextOrderID();

			// Controle de l'état du client
			if (viClient.getUserEtat() == 0)
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INVALID_USER_OR_USER_STATE, null, "Utilisateur suspendu");

			Ebics_Client.enumEtatClient viEtat = viClient.getEtatEbics();
			logger.log(Level.INFO, "client [signKey] : version: " + viClient._signKey.getVersion() + ", CNversion: " + viClient._signKey.GetCnVersion());
			
			// States are compared by their string values, ignoring case; LOCKED gets its own
			// message, and any other state that is not READY is rejected as invalid for this
			// message.
			if ((viEtat.getValue().equalsIgnoreCase(Ebics_Client.enumEtatClient.CLIENT_LOCKED.getValue())))
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INVALID_USER_OR_USER_STATE, null, "Etat locked");
			else if (!(viEtat.getValue().equalsIgnoreCase(Ebics_Client.enumEtatClient.CLIENT_READY.getValue())))
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INVALID_USER_OR_USER_STATE, null, "état non valide pour ce type de message :" + viEtat);

			// Controle de la version du protocole autorisé pour le client
			if (!viClient.IsDroitVersionProto(_ebicsVersion.getVersion()))
			{
				logger.log(Level.FATAL, "Version du protocole non autorisée pour l'abonné : "+_ebicsVersion.getVersion());
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_UNSUPPORTED_ORDER_TYPE,"Version de la norme non autorisée pour l'abonné : "+_ebicsVersion.getVersion());
			}

			// ==========================================================================
			// controler la validité de la clé/certificat
			if (_pConfig.ctrlCertValidity()) {
				X509Certificate authCertificat = viClient._authenticationKey.getX509Certificate();
				viClient._encryptionKey.getX509Certificate();
				viClient._signKey.getX509Certificate();
				logger.log(Level.INFO,"Contrôle de la validité du certificat d'authentification du client...");
				// Only the authentication certificate's dates are checked here, against the
				// configured pre, post and maximum validity bounds; signature certificates are
				// checked later, in the T branch or for each TS signer.
				Ebics_UtilityCertificat.checkDate(authCertificat, _pConfig.getTimeCertPre(), _pConfig.getTimeCertPost(), _pConfig.getMaxValidityCert());
				logger.log(Level.INFO, "Certificat d'authentification valide.");
			}
			
			// ==========================================================================
			// Configuration CSE de base
			// recupere le type de service demandé
			Ebics_BaseConfig baseConfig = new Ebics_BaseConfig(_pConfig);
			// The service is chosen from the order parameters; an empty type stops the request
			// before any end-date or rights check is made.
			_OrderParamsCSEType = baseConfig.getCseType(orderParamsInfo);  
			if (_OrderParamsCSEType.isEmpty())
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_UNSUPPORTED_ORDER_TYPE, null, "Aucun service ne correspond aux paramètres de l'orderParams reçu");
			
			// Date de validité échue
			boolean endDate = baseConfig.isEndDate(_OrderParamsCSEType);
			if (endDate)
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_UNSUPPORTED_ORDER_TYPE, null, "La date de fin dépassée pour ce type de fichier : " + _OrderParamsCSEType);			

			// The CSE type is stored on the event before the rights test throws, so the event
			// carries it even when the emission right is missing.
			boolean bDroits = _clientManager.RecupereDroitInfo(orderParamsInfo, "A", "EMISSION");
			_evenement.setCseType(_clientManager.getCSE_type());
			if (!bDroits)
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_AUTHORISATION_ORDER_TYPE_FAILED, null, "Droit en EMISSION non ouvert pour le BTF spécifié. ");
			// les Certificats sont ils Initilisés ???
			if (!_clientManager.RecupereEtatInfo())
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INVALID_USER_STATE, null, "Certificats non validés : " + viClient.getEtatName());

			// recupere la TransactionPhase doit etre à Initialisation
			String viTransactionPhase = _xml.getBalise("TransactionPhase");
			// The phase must equal "Initialisation", ignoring case; any other phase is rejected
			// with the user-state error code.
			logger.info("xmlReq [TransactionPhase] : " + viTransactionPhase);
			if (!viTransactionPhase.equalsIgnoreCase("Initialisation"))
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INVALID_USER_OR_USER_STATE, null, "Tansaction Phase est different d'INITIALISATION");
			
			// controle le TimeStamp
			String vitimeStamp = _xml.getBalise("Timestamp");
			String viNonce = _xml.getBalise("Nonce");
			Ebics_TimeStampManager viTimeStampManage = new Ebics_TimeStampManager(_pConfig);
			// The timestamp is first checked against the configured before and after window, then
			// the timestamp and nonce pair is saved; a false result from the save means that the
			// pair is already stored, and the request is treated as a replay.
			Ebics_TimeStamp viTimeStamp = viTimeStampManage.ChargerTimeStamp(vitimeStamp, viNonce);
			viTimeStamp.VerifierTimeStamp(_pConfig.getTimeBefore(), _pConfig.getTimeAfter());
			if (!viTimeStamp.SauverTimeStampNonce())
			{
				logger.error("Message déjà reçu (timestamp, nonce)");
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_TX_MESSAGE_REPLAY, "Message déjà reçu");
			}
			viTimeStamp.VerifierTimeStampNonce();

			// controler la presence de la signature flags (EBICS TS) dans ce cas stocker la requete à signer
			String signatureFlag = "false";
			String signatureEDS = "false";
			
			if (_xml.isBalisePresent("SignatureFlag")) {
				signatureFlag = "true";
				signatureEDS = _xml.getAttribute("SignatureFlag", "requestEDS");
			}
			
			logger.info("xml [SignatureFlag] : " + signatureFlag);
			logger.info("xml [SignatureFlag@requestEDS] : " + signatureEDS);

			// Controle la présence de la signature distribuée (non traitée actuellement)
			if (signatureEDS != null && signatureEDS.equalsIgnoreCase("true"))
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_DISTRIBUTED_SIGNATURE_AUTHORISATION_FAILED, "Signature disjointe non supportée par le serveur");
			
			// Contrôle que les modes EBICS T / TS sont acceptés par le serveur
			if (signatureFlag == null || !signatureFlag.equalsIgnoreCase("true"))
			{
				// Without a SignatureFlag the request is EBICS T and needs T_supported; with one
				// it is TS and needs TS_supported. Either refusal uses the same error code.
				logger.info("(conf) T supported : " + _pConfig.T_supported);
				if (!_pConfig.T_supported)
				{
					logger.error(Ebics_Exception.enumErrCode.EBICS_UNSUPPORTED_REQUEST_FOR_ORDER_INSTANCE);
					throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_UNSUPPORTED_REQUEST_FOR_ORDER_INSTANCE);
				} 
			} else { 
				if (signatureFlag != null && signatureFlag.equalsIgnoreCase("true"))
				{
					logger.info("(conf) TS supported : " + _pConfig.TS_supported);
					if (!_pConfig.TS_supported)
					{
						logger.error(Ebics_Exception.enumErrCode.EBICS_UNSUPPORTED_REQUEST_FOR_ORDER_INSTANCE);
						throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_UNSUPPORTED_REQUEST_FOR_ORDER_INSTANCE);
					}
				}
			}

			String viNumSegments = _xml.getBalise("NumSegments");
			// A non-numeric value makes parseInt throw a NumberFormatException, which the catch
			// block turns into a TA01 HAC step.
			int viNumSegment = Integer.parseInt(viNumSegments);
			logger.log(Level.INFO, "xmlReq [NumSegments]   : " + viNumSegment);
			logger.log(Level.INFO, "config [NbMaxSegments] : " + _pConfig.getNbSegmentMax());
			// The count must be strictly below the configured maximum: with a maximum of 10, a
			// NumSegments of 9 passes and 10 is rejected.
			if (viNumSegment >= (int) _pConfig.getNbSegmentMax())
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_MAX_SEGMENTS_EXCEEDED, "Nombre de segments trop important");
			// FIN DES CONTROLES
			
			// Controle de signature EBICS X
			// ============ Vérification du Hash  ====================
			// signature X
			Ebics_SignXML viSign;
			viSign = Ebics_SignManager.getInstanceAuthSign(Ebics_SignManager.enumAuthProcess.AUTH_PROCESS_X002, _pConfig);
			viSign.Init(_xml);
			
			if (!viSign.VerifierHash(_pConfig))
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_SIGNATURE_VERIFICATION_FAILED,"Le hash du message EBICS n'est pas valide : " + viSign.getHash());
			
			// ============  Vérification de la signature  ====================
			viSign = Ebics_SignManager.getInstanceAuthSign(Ebics_SignManager.enumAuthProcess.AUTH_PROCESS_X002, _pConfig);
			// A fresh X002 instance is created and initialised for the signature check after the
			// hash check, so the two checks do not share state; the authentication key comes from
			// the identified client.
			viSign.Init(_xml);
			if (!viSign.VerifierSignature(viClient._authenticationKey,_pConfig)) 
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_SIGNATURE_VERIFICATION_FAILED, "La signature n'est pas valide : " + ((viSign.getLastError() == null) ? viSign.getSign() : viSign.getLastError()));
			
			// ============ Dechiffre les données chiffrées (transactionkey) ====================
			// recupere la cle chiffree
			byte[] Transactionkeye =Ebics_UtilityCrypt.deencrypt(_xml.getBaliseToByte("TransactionKey",Ebics_XML.enumTypeChamp.CHAMP_BASE64,0),(RSAPrivateKey)server._encryptionKey.getPrivate());
			// The transaction key is RSA-decrypted with the server's encryption private key; a
			// null result stops the request before any AES decryption.
			if (Transactionkeye == null)
			{
				logger.error("Impossible de décoder les données");
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_SIGNATURE_VERIFICATION_FAILED, "Décodage des données non réalisé");
			}

			// cle Secrete recuperee TransactionKey
			SecretKeySpec KeyAES = new SecretKeySpec(Transactionkeye,"AES");

			// ============  Recupere les données SignatureData  ====================
			byte[] SignatureDataChiffre = _xml.getBaliseToByte("SignatureData",Ebics_XML.enumTypeChamp.CHAMP_BASE64,0);
			// The order matters: the signature data is AES-decrypted with the transaction key
			// first and only then unzipped.
			byte[] SignatureDataTabTemp = Ebics_UtilityXML.DeZipper(Ebics_UtilityCrypt.decryptDataAES(SignatureDataChiffre,KeyAES));
			
			//recupere les données en xml
			Ebics_XML _SignatureData = new Ebics_XML(_pConfig);
			// The decoded bytes go through a temporary file, because ParserXML takes a file name;
			// that file is validated against the ebics_orders schema.
			String FileSignatureData=Ebics_UtilityIO.FileCreateTemp(_pConfig,"sign.xml");
			Ebics_UtilityIO.ecrire(FileSignatureData,SignatureDataTabTemp);
			// Both the T branch and the TS branch initialise their A005 signature objects from
			// this parsed document.
			_SignatureData.ParserXML(FileSignatureData,getSchema(Ebics_Message.schemas.ebics_orders));

			// Contrôle de la signature EBICS T
			if (_pConfig.T_supported && !signatureFlag.equalsIgnoreCase("true")) 
			{
				// Contrôle des droits du client
				if (_pConfig.PMF_Compat) {
					// Under PMF compatibility, a T upload needs the emission right and must not be
					// a flow that requires an EBICS signature without allowing a web signature.
					Ebics_ClientAction userAct = _clientManager.RecupereDroitInfo(orderParamsInfo,"A");
					logger.info("?? Signature(s) necessaire(s): signObl:"+userAct.signObl+", web:"+userAct.aboWebSign+", ebx:"+userAct.aboEbicsSign);
					
					if (!userAct.emission){
						logger.error("Pas de droits en emission");
						throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_AUTHORISATION_ORDER_TYPE_FAILED, null, "Pas de Droits en EMISSION pour ce FileFormat");
					}

					// For example, aboEbicsSign true with aboWebSign false is rejected, while both
					// true, or aboEbicsSign false, lets the T upload continue.
					if (userAct.aboEbicsSign && !userAct.aboWebSign) {
						logger.error(Ebics_Exception.enumErrCode.EBICS_AUTHORISATION_ORDER_TYPE_FAILED);
						throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_AUTHORISATION_ORDER_TYPE_FAILED, null, "Signature demandée pour ce BTF");
					}
				}
				
				logger.log(Level.INFO,"Contrôle de la signature EBICS_T");

				// controler la validité de la clé/certificat
				if (_pConfig.ctrlCertValidity()) {
					X509Certificate signCertificat = viClient._signKey.getX509Certificate();
					logger.log(Level.INFO,"Contrôle de la validité du certificat de signature du client...");
					Ebics_UtilityCertificat.checkDate(signCertificat, _pConfig.getTimeCertPre(), _pConfig.getTimeCertPost(), _pConfig.getMaxValidityCert());
					logger.log(Level.INFO, "Certificat de signature valide.");
				}
				
				// T mode verifies the A005 transport signature with the sender's own signing key,
				// using its CN version.
				viSign = Ebics_SignManager.getInstanceSign(Ebics_SignManager.enumSignProcess.SIGN_PROCESS_A005, _pConfig);
				viSign.Init(_SignatureData);
				// A null result means that the signature could not be decoded or verified, and the
				// request is failed with the signature-verification code.
				byte[] SignatureTransport = viSign.VerifierSignatureTransPort(viClient._signKey,_pConfig,viClient._signKey.GetCnVersion());
				if (SignatureTransport == null)
					throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_SIGNATURE_VERIFICATION_FAILED, "Erreur lors du décodage de la signature");

				// Stocker les données temporaires en BD en Attente (une ligne non terminée). 
				_signList = viSign.getSignatures();
				// The transaction is stored as pending, with the transport signature, the segment
				// count and the test flag; its row id is what the lines after the branches and the
				// response methods read.
				StockerTransactionBTU(orderParamsInfo, _clientManager.getCSE_type(), Transactionkeye, TransactionID, OrderID, NameFile, "", -1L, SignatureTransport, viNumSegment, testTransaction, _signList);
			}
			
			// Contrôle de la signature EBICS TS
			if (_pConfig.TS_supported && signatureFlag.equalsIgnoreCase("true")) 
			{
				// Contrôle des droits du client
				if (_pConfig.PMF_Compat) {
					// Under PMF compatibility, TS mode needs the EBICS signature right for the
					// requested order parameters.
					Ebics_ClientAction userAct = _clientManager.RecupereDroitInfo(orderParamsInfo,"A");
					logger.info("?? Flux: Signature Ebics      : "+userAct.aboEbicsSign);
					if (!userAct.aboEbicsSign) {
						logger.error("Signature EBICS non définie pour le BTU "+orderParamsInfo.getString());
						throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_AUTHORISATION_ORDER_TYPE_FAILED, null, "Aucune signature TS n'est autorisée pour le service demandé");
					}
				}
				
				// initialise les signatures
				viSign = Ebics_SignManager.getInstanceSign(Ebics_SignManager.enumSignProcess.SIGN_PROCESS_A005, _pConfig);
				viSign.Init(_SignatureData);
				// The signature list is read from the signature data before verification and
				// stored in the field, so verifySignersPMF writes certificates into the same
				// array.
				_signList = viSign.getSignatures();

				// controle les signatures
				byte[][] signData  = new byte[2][];
				// Two slots each, indexed by signer position; verifySignersPMF fills signData with
				// verified values and signUser with user row ids.
				int[] signUser = new int[2];
				verifySignersPMF(baseConfig, viClient.getPartnerID(), viSign, _signList, orderParamsInfo, signData, signUser);
				
				// Stocker les données temporaires en BD en Attente (une ligne non terminée). 
				StockerTransactionBTUTS(orderParamsInfo, _clientManager.getCSE_type(), Transactionkeye, TransactionID, OrderID, NameFile, "", -1L, signData, signUser, viNumSegment, testTransaction, _signList);
			}

			// A transaction id of 0 means that no row exists, in which case the event gets no
			// message id; a segment id of 0 is treated the same way.
			if (GetTransactionManager().getTRA_ID() != 0)
				_evenement.setMessageID(""+GetTransactionManager().getTRA_ID());
			if (GetTransactionManager()._segID!=0)
				_evenement.setSegmentID("" + GetTransactionManager()._segID);
		
		} catch (Exception e) { // Erreur inconnue 
			// When no transaction row exists yet, a KO row is written so that the failure is still
			// recorded; _clientManager may be null this early, and then an empty CSE type is
			// stored.
			if (GetTransactionManager().getTRA_ID() == 0)
			{
				// Si l'envoi génère une erreur ET que le message ne peut être référencé dans la BDD alors créer cette entrée pour se souvenir de l'erreur ??? + rubrique errorcode
				StockerTransactionBTUKO(orderParamsInfo, (_clientManager != null ? _clientManager.getCSE_type() : ""), null, TransactionID,
						OrderID, NameFile, "", -1L, testTransaction);
			}
			if (GetTransactionManager().getTRA_ID() != 0)
				_evenement.setMessageID(""+GetTransactionManager().getTRA_ID());
			if (GetTransactionManager()._segID != 0)
				_evenement.setSegmentID("" + GetTransactionManager()._segID);
			
			// Générer une notification à la banque
			if (e instanceof Ebics_Exception) {
				// An invalid user or user state maps to HAC reason DS0C and every other EBICS
				// error to TA01; other exceptions also get TA01 and are rethrown unchanged.
				if (((Ebics_Exception)e).getExceptionErrCode() == Ebics_Exception.enumErrCode.EBICS_INVALID_USER_OR_USER_STATE)
					_transaction.CreerHACStep(GetTransactionManager().getTRA_ID(),  Ebics_HACAction.FILE_UPLOAD, Ebics_HACReasonCode.DS0C, true);
				else
					_transaction.CreerHACStep(GetTransactionManager().getTRA_ID(),  Ebics_HACAction.FILE_UPLOAD, Ebics_HACReasonCode.TA01, true);
				throw (Ebics_Exception)e;
			} else {
				 _transaction.CreerHACStep(GetTransactionManager().getTRA_ID(), Ebics_HACAction.FILE_UPLOAD, Ebics_HACReasonCode.TA01, true);
				 throw e;
			}
		}
		logger.info(".. TraiterRequest() -->");
		// The method returns true only on success; every failure leaves it as an exception after
		// the HAC step.
		return true;
	}

	/**
	 * Vérifie la signature EBICS TS
	 * @param baseConfig - configuration CSE de base
	 * @param partnerID - partner attendu pour tous les signataires
	 * @param viSign - signature
	 * @param signList - liste des signatures
	 * @param orderParamsInfo - parametres de la commande BTF
	 * @param signData - données de signature vérifiées, par signataire
	 * @param signUser - identifiants utilisateur des signataires
	 * @return true si les signatures sont acceptées
	 * @throws Ebics_Exception
	 */
	private boolean verifySignersPMF(Ebics_BaseConfig baseConfig, String partnerID, Ebics_SignXML viSign, Ebics_Signature[] signList, Ebics_BTFOrderParams orderParamsInfo, byte[][] signData, int[] signUser)
	throws Ebics_Exception
	{
		// controle les certificats contre la CRL
 		X509CheckManager checkManager = new X509CheckManager(_pConfig.getCertifCheck());
 		
		// vérification que tous les signataires appartiennent à un meme abo et soient différents
		for (int i=0; i < signList.length; i++)
		{
			// Même PartnerID ?  
			if (signList[i].getPartnerID().compareTo(partnerID) != 0) 						
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_PARTNER_ID_MISMATCH, null, "Utilisateur d'un abonnement différent: "+signList[i].getPartnerID());
			// A first pass over the signers requires every partner id to match the sender's and
			// every user id to be distinct; for signers A, B and A, the pair at positions 0 and 2
			// throws the duplicate-signature error.
			String userID = signList[i].getUserID();
			for (int j=i+1; j < signList.length; j++)
			{
				// UsersIDs différents ?
				if (signList[j].getUserID().compareTo(userID) == 0)
					throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_DUPLICATE_SIGNATURE, null, "Double signature par le même utilisateur: "+userID);
			}
		}
		
		// c'est parti le controle  
		Ebics_Signature signature = null;
		// This counter keeps signer positions aligned across signList, except, signData, signUser
		// and _signList.
		int iSign = 0;
		int viNbSignatureValide = 0;
		Ebics_Client client = null;
		Ebics_ClientAction clientAct = null;
		Ebics_Cert cert = null;
		// Per-signer failures are collected here instead of being thrown, so the summary can list
		// every signer; a null entry marks a valid signer.
		Ebics_Exception [] except = new Ebics_Exception[signList.length];
	 
		
		// Recupere les droits puis controle les signatures
		clientAct = _clientManager.RecupereDroitInfo(orderParamsInfo, "A");
		
		// Signature values accepted so far; AllReadySend compares each new value against this list
		// to catch the same signature sent twice.
		List<byte[]> viListSignatures = new ArrayList<byte[]>();
		for (Ebics_Signature s : signList) 
		{
			signature = s;
			logger.log(Level.INFO, "Contrôle de la signature : " + (iSign + 1));
			// Verifier si le client est initialise pour signer
			Ebics_ClientManager clientManager = new Ebics_ClientManager(_pConfig, _evenement);
			client = clientManager.ChargerClient(signature.getPartnerID(), signature.getUserID(), null);
			
			if (client != null) {
				// A signer counts only when its EBICS state is READY and its user state is 1;
				// otherwise it is recorded as an invalid signer state.
				if (client.getEtatEbics() == Ebics_Client.enumEtatClient.CLIENT_READY && client.getUserEtat() == 1) {
					
					// Recupere le certificat de signature du signataire
					cert = new Ebics_Cert();
					// The certificate is attached to the _signList entry before any check, so
					// getSignerCert returns it even for a signer that later fails.
					cert.data =  client._signKey.getCertificat();
					_signList[iSign].setCert(cert);
					
					// Controle si la signature n'est pas autosignée 
					if (!cert.isAutosign()) {
						// Controle la presence des droits signature dans le BDD 
						if (clientManager.RecupereDroitInfo(orderParamsInfo, "A", "EBXSIGN"))
						{
							// Recupere les droits du client
							clientAct = clientManager.RecupereDroitInfo(orderParamsInfo, "A");
							// controler la validité de la clé/certificat
							if (_pConfig.ctrlCertValidity()) {
								// The checks run in the order date validity, duplicate value,
								// cryptographic verification and revocation check, and each runs
								// only when the earlier ones left no error for this signer.
								X509Certificate signCertificat = client._signKey.getX509Certificate();
								logger.log(Level.INFO, "Contrôle de la validité du certificat de signature du signataire " + iSign);
								try {
									Ebics_UtilityCertificat.checkDate(signCertificat, _pConfig.getTimeCertPre(), _pConfig.getTimeCertPost(), _pConfig.getMaxValidityCert());
									logger.log(Level.INFO, "Certificat de signature valide.");
								} catch (Ebics_Exception e) {
									except[iSign] = e;
								}
							}
							
							// Controle que la meme signature n'ait pas deja ete utilisée
							if (except[iSign] == null) {
								// The duplicate check looks only at signatures already accepted,
								// so a repeated value is flagged on its second occurrence.
								if (signature.AllReadySend(viListSignatures)) {
									except[iSign] = new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_DUPLICATE_SIGNATURE, null, "Signature déjà envoyée\n");
								}
							}
							// controle la signature du client retour en clé publique  
							if (except[iSign] == null) {
								_logger.info("*** Signature: "+signature.getVersion()+": "+signature.getPartnerID()+"/"+signature.getUserID()+" : ");
								_logger.info("***     value: "+Ebics_UtilityXML.toHex(signature.getData()));
								// A005 verification with the signer's own key returns the verified
								// data, or null when decoding fails.
								signData[iSign] = viSign.VerifierSignature(signature.getData(), client._signKey, client._signKey.GetCnVersion(), _pConfig);
								if (signData[iSign] == null) {
									_logger.error("Erreur sur décodage de la signature ...");
									except[iSign] = new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_SIGNATURE_VERIFICATION_FAILED, null, "Erreur lors du décodage de la signature \n" + cert.getInfosCert(8));
								}
							}
							
							if (except[iSign] == null) {
								try {
									// A result of -1 is an internal error, 1 a revoked certificate
									// and 2 an unknown state; any other value leaves the signer
									// valid.
									int rtn = checkManager.check(client._signKey.getX509Certificate(), _pConfig);
									if (rtn == -1)
										except[iSign] = new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INTERNAL_ERROR, null, "Erreur Interne WS_Ctrl_Crl \n" + cert.getInfosCert(8));
									else if ( rtn == 1)
										except[iSign] = new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_X509_CTL_INVALID, null, "Certificat Révoqué \n" + cert.getInfosCert(8));
									else if ( rtn == 2)
										except[iSign] = new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_X509_CTL_INVALID, "", "CRL: Etat Inconnu ou Certificat non reconnu \n" + cert.getInfosCert(8));
								} catch (X509CheckException e) {
									_logger.error("CheckCert: " + e.getError() + "-" + e.getMessage());
									except[iSign] = new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_X509_CTL_INVALID, null, "Problème d'accès au Web Service WS_CTRL_CRL \n" + cert.getInfosCert(8));
								} 
							}
								
							// Only fully valid signers are counted and their values remembered; a
							// failed signer's signData slot is cleared, so no unverified data is
							// stored.
							if (except[iSign] == null) {
								// comptabilise les signatures valides
								viNbSignatureValide++;
								logger.error("Signature valide");
								viListSignatures.add(signature.getData());
							} else {
								signData[iSign] = null;
							}
							// The user row id is recorded for every signer that holds the EBXSIGN
							// right, whether or not its signature passed.
							signUser[iSign]=clientManager.getUSR_ID();
						} else {
							except[iSign] = new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_AUTHORISATION_ORDER_TYPE_FAILED, null, "Pas de droit de signatures pour l'utilisateur");
						}
					} else {
						logger.error("Certificat Autosigné, non utilisable pour la signature TS");
						except[iSign] = new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_X509_UNKNOWN_CERTIFICATE_AUTHORITY, null, "Signature T non valide en TS");
					} 
				} else {
					logger.error("Signataire non prêt pour signer");
					except[iSign] = new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INVALID_SIGNER_STATE, null, "Signataire " + signature.getUserID() + " non initialisé ou suspendu");
				}
			} else {
				logger.error("Signataire inconnu");
				except[iSign] = new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_SIGNER_UNKNOWN, null, "Signataire " + signature.getUserID() + " inconnu");
			}
			iSign++;
		}
		
		// Bilan des signatures
		int iError = -1;
		// A summary line is built for each signer, with either "Signature valide" or the signer's
		// error message; it is logged and prefixed to any count error thrown below.
		String strError = "\n   Liste des signatures : \n";
		
		for (int i = 0; i < except.length; i++) {
			strError += "      " + signList[i].getPartnerID() + " / " + signList[i].getUserID() + " : ";
			if (except[i] == null)
				strError += "Signature valide";
			else {
				if (iError == -1) iError = i;
				strError += except[i].getMessage();
			}
			strError += "\n";
		}

		logger.error("Bilan du contrôle des signatures présentes dans le message");
		logger.error(strError);
		
		// Controle bon nombre de signatures au complet
		// - Au moins 1 signature valide
		if (viNbSignatureValide == 0) {
			// With zero valid signatures the request fails, whatever the fine-rights mode, and the
			// message states the expected count.
			_logger.error("Pas de signataire ou de signature valide détecté");
			throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_SIGNER_UNKNOWN, null, strError + "\n Aucune signature valide pour ce message (" + clientAct.nbSign + " attendu(s))");
		}
		
		// Controle des habilitations fines
		Ebics_ConfigHabiFine viModeHabi = new Ebics_ConfigHabiFine(_pConfig);
		// In mode 1 (V2), the count check is skipped only when fine rights apply to the service,
		// control or delegation is set, and nbSign is -1; otherwise the count must match exactly,
		// so 2 valid against an expected 1 is rejected.
		if (viModeHabi.getMode() == 1) {
			if (baseConfig.isHabilitationFine(orderParamsInfo, _OrderParamsCSEType)&& 
					(clientAct.aboCtrlDrt || clientAct.aboSignDeleg) && clientAct.nbSign == -1) {
				_logger.info("Les habilitations fines V2 sont activées sur cette abonnement "+client.getPartnerID());
			} else {
				// Controle le nombre de signature valides par rapport à l'attendu
				if (viNbSignatureValide != clientAct.nbSign) {
					_logger.error("Nombre de signatures valides différent de celui attendu : "+viNbSignatureValide+"/"+clientAct.nbSign);
					throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_SIGNER_UNKNOWN, null, strError + "\n Nombre de signatures valides différent de celui attendu : " + viNbSignatureValide + "/" + clientAct.nbSign + " attendu(s)");
				} else {
					_logger.error("Nombre de signatures attendues valide, fichier accepté");
				}
			}
		} else {
			// In the other mode (V1), client is the last signer loaded in the loop; without active
			// fine rights, the count needs only to reach nbSign, so 2 valid against an expected 1
			// is accepted.
			if (baseConfig.isHabilitationFine(orderParamsInfo,_OrderParamsCSEType)  && client.isAbonnementHabilitationFineActive()) {
				_logger.info("Les habilitations fines V1 sont activées sur cette abonnement "+client.getPartnerID());
			} else {
				// Controle le nombre de signature valides par rapport à l'attendu
				if (viNbSignatureValide < clientAct.nbSign) {
					_logger.error("Nombre de signatures insuffisant: "+viNbSignatureValide+"/"+clientAct.nbSign);
					throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_SIGNER_UNKNOWN, null, strError + "\n Nombre de signature valides insuffisant : " + viNbSignatureValide + "/" + clientAct.nbSign + " attendu(s)");
				}
				logger.error("Nombre de signatures attendues atteind, fichier accepté");
			}
		}
		
		// The method either returns true or throws; the verified data and user ids reach the
		// caller through signData and signUser.
		return true;
	}

	@Override
	protected String RecupererOrderData()
	throws Ebics_Exception
	{
		// A BTU upload returns no order data, so an empty string is returned.
		return "";
	}

	/**
	 * Construit, signe et envoi le message Response si les traitements se sont bien deroulés
	 */
	@Override
	public boolean GenererResponse(PrintWriter printwriter, Ebics_Client viClient, Ebics_Return Code)
	{
		// The success response is built in two passes: the structure without a digest is
		// canonicalised and hashed, the structure is rebuilt with that hash, and then its
		// SignedInfo is signed with the server's authentication key.
		EcritLogInf("GenererResponse");
		String NameFileResponse=Ebics_UtilityIO.FileCreateTemp(_pConfig,"BTU.rsp");
		PrintWriter PW=null;
		
		try{
			PW=new PrintWriter(new BufferedWriter(new FileWriter(NameFileResponse)));
			
			// créer la struture de la reponse
			Ebics_ReponseStructure ebics_ReponseBTU= new Ebics_ReponseStructure(_pConfig, viClient.getB64ModeCfg(),TransactionID,this._ebicsVersion,OrderID);
			// This first file exists only to compute the digest of the elements marked
			// authenticate='true'.
			String nameTempFic=ebics_ReponseBTU.FullStructure("Initialisation");

			// creer l'objet canonisation
			Ebics_UtilityCano Cano = new Ebics_UtilityCano(_pConfig); 
			// The C14N canonicalisation covers every element carrying authenticate='true', and the
			// SHA-256 digest is taken over these bytes.
			byte[] ReponseCano=Cano.Canonizer(nameTempFic,"//*[@authenticate='true']",Ebics_UtilityCano.enumCano.CANO_C14N,_pConfig);
		
			// hacher la reponse
			byte[] resultatHash=Ebics_UtilityHash.digest(ReponseCano,Ebics_UtilityHash.enumHash.HASH_SHA256);
			
			// recreer l'objet final avec le hash
			String nameTempFicHash=ebics_ReponseBTU.FullStructure("Initialisation",resultatHash);
			
			// Canoniser le SignedInfo
			byte[] ReponseCanoSign=Cano.Canonizer(nameTempFicHash,"//yyy:AuthSignature/ds:SignedInfo",Ebics_UtilityCano.enumCano.CANO_C14N,_pConfig);

			// recuperer la reponse en string pour lui injecter la signature du SignedInfo haché
			String viResp = new String (Ebics_UtilityIO.lecture(nameTempFicHash),StandardCharsets.UTF_8);
			// The placeholder is replaced through a regular expression; "#SignatureValue#" has no
			// special characters, and the Base64 text has no '$' or '\\', so the value is inserted
			// literally.
			viResp = viResp.replaceAll("#SignatureValue#",
										 _clientManager.getB64Encoder().encodeToString(
												 Ebics_UtilityCrypt.cryptCypherpkcs1Aut(
														 Ebics_UtilityHash.digestSign(ReponseCanoSign, Ebics_UtilityHash.enumHash.HASH_SHA256),
														 (RSAPrivateKey) server._authenticationKey.getPrivate()
														 )
												 )
								);
			
			// ecriture de la Reponse
			PW.println(viResp);

			// fermerture du fichier de réponse
			PW.close();
			EcritLogInf("okenvoiReponseCreer");
			try {
				// If copying the file to the caller's writer fails, false is returned and the
				// segment and message are not updated.
				reader(printwriter, NameFileResponse);	
			} catch (IOException e) {
				logger.log(Level.FATAL, e);
				return false;
			}
			EcritLogInf("ok envoi Réponse Envoyé");
			// The transaction records are updated only after the response has been sent.
			_transaction.UpdateSegment(_transaction._segID, NameFileResponse);
			_transaction.UpdateMessage(_transaction.getTRA_ID());
			logger.info("***** TRANSACTION: "+TransactionID);	
			
		} catch (Exception ex){
			logger.log(Level.FATAL, ex);
			return false;
		}
			
		return true;
	}

	/**
	 * Construit, signe et envoi le message Response si les traitements se sont mal deroulés
	 */
	@Override
	public boolean GenererResponse(PrintWriter printwriter,Ebics_Return Code)
	{
		// The error response follows the same hash-then-sign order, but it fills a response
		// template field by field instead of using the response structure.
		String NameFileResponse=Ebics_UtilityIO.FileCreateTemp(_pConfig,".BTU.rsp");
		Ebics_Response response = null;
		String strRtn = null;
		PrintWriter PW=null;
		
		try{
				PW=new PrintWriter(new BufferedWriter(new FileWriter(NameFileResponse)));
				// A server object is created when none exists, because signing needs its
				// authentication private key.
				if (server==null) server = new Ebics_Server(_pConfig); 
				// Associer un fichier de configuration response vide
				response = new Ebics_Response(_clientManager.getB64LinearizeCfg(),_ebicsVersion,"ERROR_2");
				response.set("TRANSACTION_ID",TransactionID);
				response.set("RETURN_CODE",Code.ReturnCode);
				response.set("REPORT_TEXT",Code.ReportText);
				
				// The text is written out, canonicalised and hashed, and rewritten with
				// DIGEST_VALUE set, so the SignedInfo canonicalised next includes the digest.
				String filename = Ebics_UtilityIO.FileCreateTemp(_pConfig,".premsg");
				Ebics_UtilityIO.ecrire(filename,response.getText().getBytes());

				Ebics_UtilityCano Cano = new Ebics_UtilityCano(_pConfig); 
				byte[] ReponseCano=Cano.Canonizer(filename,"//*[@authenticate='true']",Ebics_UtilityCano.enumCano.CANO_C14N,_pConfig);
				byte[] resultatHash=Ebics_UtilityHash.digest(ReponseCano,Ebics_UtilityHash.enumHash.HASH_SHA256);
				
				// The digest is Base64-encoded with the client manager's encoder, as in the
				// success response.
				response.set("DIGEST_VALUE", _clientManager.getB64Encoder().encodeToString(resultatHash));
				Ebics_UtilityIO.ecrire(filename,response.getText().getBytes());

				// The signing key is the bank's authentication private key.
				PrivateKey privKeyEncBank=server._authenticationKey.getPrivate(); 
				
				// Canoniser le SignedInfo
				byte[] ReponseCanoSign = Cano.Canonizer(filename, "//yyy:AuthSignature/ds:SignedInfo",
						Ebics_UtilityCano.enumCano.CANO_C14N, _pConfig);

				// hacher le SignedInfo
				// signer le SignedInfo

				byte[] hashSign = Ebics_UtilityHash.digestSign(ReponseCanoSign, Ebics_UtilityHash.enumHash.HASH_SHA256);
				_logger.info("Hash to sign : " + Ebics_UtilityXML.toHex(hashSign));

				// The SHA-256 hash of the SignedInfo is signed with PKCS#1 padding using the RSA
				// key, and the result is placed in SIGNATURE.
				byte[] signature = Ebics_UtilityCrypt.cryptCypherpkcs1Aut(hashSign,
						(RSAPrivateKey) privKeyEncBank);
				response.set("SIGNATURE", _clientManager.getB64Encoder()
						.encodeToString(signature));
				
				strRtn = response.getText();
				PW.write(strRtn);
				PW.close();
				
		} catch (Exception ex){
			logger.log(Level.FATAL, ex);
			return false;
		}
	
		try {
			// Unlike the success overload, a failure to send is only logged here; the segment is
			// still updated and true is returned.
			reader(printwriter, NameFileResponse);	
		} catch (IOException e) {
			logger.log(Level.FATAL, e);
		}
		_transaction.UpdateSegment(_transaction._segID, NameFileResponse);
		// The message is closed as not OK with the return code, whether or not the copy to the
		// caller succeeded.
		_transaction.EndMessageNOK(_transaction.getTRA_ID(), Code);
		return true;
	}

}
