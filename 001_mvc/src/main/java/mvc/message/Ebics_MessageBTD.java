/*
 * Serves an EBICS BTD download request on the server side and builds the signed XML answers that
 * go back to the client. TraiterRequest parses the request, checks the version, certificates,
 * client state, rights, timestamp, nonce and transport signature, then fetches a statement file
 * (or a test file). It zips that file, encrypts it into DE, Base64-encodes it to a temp file and
 * stores the transaction. The response methods read the state TraiterRequest leaves behind
 * (_TransactionID, DE, _bnkError, _OrderParamsCSETypeList), so TraiterRequest must run first. The
 * three-argument GenererResponse picks ResponseOK or ResponseBankError from _bnkError, and
 * GenererResponse(Ebics_Return) builds the error answer.
 */
package mvc.message;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.xml.rpc.ServiceException;
import javax.xml.soap.SOAPException;

import mvc.entite.Ebics_Client;
import mvc.entite.imp.Ebics_BaseConfig;
import mvc.entite.imp.Ebics_SignManager;
import mvc.entite.imp.Ebics_TimeStamp;
import mvc.entite.imp.Ebics_TimeStampManager;
import mvc.entite.imp.Ebics_TransactionID;
import mvc.obj.Ebics_DoubleByte;
import mvc.obj.Ebics_HACAction;
import mvc.obj.Ebics_HACReasonCode;
import mvc.obj.Ebics_ReponseDownload;
import mvc.obj.Ebics_Server;
import mvc.obj.Ebics_SignXML;
import mvc.obj.Ebics_UtilityXML;
import mvc.obj.ebics.Ebics_BTFOrderParams;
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

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.Level;

/** Class Ebics_MessageBTD
 *     Classe gerant message type: BTD
 */

public class Ebics_MessageBTD extends Ebics_Message
{
	/**
	 * Generated once in the constructor and written as TRANSACTION_ID into every response this
	 * object builds.
	 */
	String _TransactionID;
	/**
	 * Read from the request's Start and End tags and passed to RecupererRlv as the statement date
	 * range.
	 */
	String vidateRangeStart ;
	String vidateRangeEnd ;
	/**
	 * Holds the result of transactionKeyGenerateReception on the zipped file; its order data goes
	 * to the ".cmprs" temp file, and ResponseOK passes it again to FullStructureLastSeg.
	 */
	Ebics_DoubleByte DE = null;
	/**
	 * Starts at -999 and becomes 1 only when a statement file is found or test mode is on; while
	 * it stays at or below zero, the "no data" branch stores the transaction with an empty file
	 * path.
	 */
	private int _nbReleve= -999;
	/**
	 * Stays OK unless no statement file was found, when it becomes return code "090005"; the
	 * three-argument GenererResponse and updateInfo both branch on whether it is still
	 * Ebics_Return.OK.
	 */
	private Ebics_Return _bnkError=Ebics_Return.OK;
	/**
	 * Parsed from the raw BTDOrderParams XML below; used for the rights check, the CSE type lookup
	 * and the container type sent to RecupererRlv.
	 */
	private Ebics_BTFOrderParams orderParamsInfo=null; 
	private String _BTDOrderParams=null;
	/**
	 * CSE types that match the order params; TraiterRequest rejects an empty list, so later code
	 * reads element 0 (test file name, MAJTicket).
	 */
	private List<String> _OrderParamsCSETypeList=null;	
	public Ebics_Return getBnkStatus(){return _bnkError;}
	
	/** Ebics_MessageBTD 
	 * 
	 * @param pContext
	 */
	
	public Ebics_MessageBTD(EbicsContext pContext)
	{
		super(pContext);
		// Fixes the order type to "BTD" for the shared base-class handling before the logger and
		// the transaction id are set up.
		set_orderType("BTD");
		//initialise une version de la classe de gestion des logs
		if (pContext.config!=null) logger= pContext.config.getLogger(this);
		//en base info de transaction
		_TransactionID=Ebics_TransactionID.generateTransactionID(_pConfig);

	}

	//**************************************************************************

	@Override
	public boolean TraiterRequest(String NameFile) throws Ebics_Exception
	{
		/**
		 * Gestion d'un message BTD
		 * 
		 * 1) Test de la version d'Ebics
		 * 2) Controle la liste des certifi en BD vs la liste recu en meme temps que PubKeyDigest
		 * 
		 */
		//
		int viTestTransaction=0;
		// Any exception raised inside this block goes to the catch below, which stores the
		// transaction if needed and records a FILE_DOWNLOAD HAC step before rethrowing.
		try
		{
			// Nanosecond marks for the [STAT] log lines of each stage: statement retrieval,
			// compression, encryption and Base64 encoding.
			long startTimeB64 = 0;
			long endTimeB64 = 0;
			long startTimeCrypt = 0;
			long endTimeCrypt = 0;
			long startTimeComp = 0;
			long endTimeComp = 0;
			long startTimeWsRlv = 0;
			long endTimeWsRlv = 0;

			//parser le fichier xml
			_xml.ParserXML(NameFile, getSchema(Ebics_Message.schemas.ebics_request));
			// Keeps the request file name on the parser after parsing against the ebics_request
			// schema.
			_xml._nomFichier=NameFile;
	
			// Only EBICS version H005 is accepted for BTD; any other version fails at once with
			// EBICS_UNSUPPORTED_ORDER_TYPE.
			if (_ebicsVersion!= Ebics_Version.ebicsVersion_H005)
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_UNSUPPORTED_ORDER_TYPE,"BTD disponible en EBICS3 seulement");
			else
				logger.log(Level.INFO,"Contrôle de version de la norme : " + _ebicsVersion.getVersion());
			
			// * test de la version du protocole EBICS 
			
			if (! _pConfig.getProtocoleVersions().isVersionEnabled(_ebicsVersion.getVersion()))
			{
				// Even a H005 request is refused when the server configuration has that protocol
				// version disabled.
				logger.log(Level.FATAL,"Version du protocole non autorisée par le serveur : "+_ebicsVersion.getVersion());
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_UNSUPPORTED_ORDER_TYPE,"Version non supportée par le serveur : "+_ebicsVersion.getVersion());
			}
			
			// * controle des certificats de la banque 
			logger.log(Level.INFO,"Contrôle des certificats de la banque...");
			// Compares the bank key digests sent in the request with the bank's certificates
			// before any client data is loaded.
			CtrlBankPubKeyDigests(_xml);
			logger.log(Level.INFO,"Certificats valides");
	
			//chargement de la configuration de reference
			Ebics_BaseConfig baseConfig=new Ebics_BaseConfig(_pConfig);
		
			//identifier le client et charger les données specifiques client en global 
			IdentifierClient();
			
			// Valid only after IdentifierClient has filled the client manager; may be null, which
			// is rejected just below.
			Ebics_Client viClient=_clientManager.GetClient();

			// From here on NameFile holds the path returned by moveFile, and that path is what
			// StockerTransactionModeBTD records.
			NameFile = moveFile(NameFile, viClient ,"BTD");

			//verifier client et etat valide
			if (viClient==null)
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_USER_UNKNOWN,
						null,
						String.format(_pConfig.getText("USER_UNKNOWN"),getPartnerID(),getUserID())
					);
			
			//controler l'etat de l'utilisateur
			
			Ebics_Client.enumEtatClient viEtat=viClient.getEtatEbics();
			// State checks run in this order: missing state, suspended user (getUserEtat 0),
			// locked, then anything other than ready; each raises
			// EBICS_INVALID_USER_OR_USER_STATE, which the catch maps to HAC reason DS0C.
			if (viEtat==null)
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INVALID_USER_OR_USER_STATE,null,"état de l'utilisateur en base invalide");
			else
			{
				if (viClient.getUserEtat()==0)
					throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INVALID_USER_OR_USER_STATE,null,"Utilisateur suspendu");
				if (viEtat.getValue().equalsIgnoreCase(Ebics_Client.enumEtatClient.CLIENT_LOCKED.getValue()))
					throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INVALID_USER_OR_USER_STATE,null,"état non valide:locked");
				if (!viEtat.getValue().equalsIgnoreCase(Ebics_Client.enumEtatClient.CLIENT_READY.getValue()))
					throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INVALID_USER_OR_USER_STATE,null,"état non valide pour ce type de message :" + viEtat);		
			}
			
			//  * controle utilisateur autorisé pour la version du protocole EBICS 			
			
			if (! viClient.IsDroitVersionProto(_ebicsVersion.getVersion()))
			{
				logger.log(Level.FATAL,"Version du protocole non autorisée pour l'abonné : "+_ebicsVersion.getVersion());
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_UNSUPPORTED_ORDER_TYPE,"Version de la norme non autorisée pour l'abonné : "+_ebicsVersion.getVersion());
			}

			// * controle date! 			
			if (_pConfig.ctrlCertValidity())
			{
				// Only when certificate validity control is enabled, the authentication and
				// encryption certificates must fall inside the configured pre/post time window and
				// maximum validity.
				X509Certificate authCertificat= viClient._authenticationKey.getX509Certificate();
				X509Certificate encryptCertificat=viClient._encryptionKey.getX509Certificate();
				Ebics_UtilityCertificat.checkDate(authCertificat,_pConfig.getTimeCertPre(),_pConfig.getTimeCertPost(),_pConfig.getMaxValidityCert());
				Ebics_UtilityCertificat.checkDate(encryptCertificat,_pConfig.getTimeCertPre(),_pConfig.getTimeCertPost(),_pConfig.getMaxValidityCert());	
			}

			//gestion identifiant user
			_BTDOrderParams=_xml.getXmlPartToString("BTDOrderParams");
			// A missing or empty BTDOrderParams element makes the request unusable, since the CSE
			// types and rights are derived from it.
			if (_BTDOrderParams==null ||_BTDOrderParams.isEmpty()) 
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_UNSUPPORTED_ORDER_TYPE,null,"Balise BTDOrderParams non trouvée dans le message du client");
			
			// A null result from getInstance means the XML could not be turned into order params.
			orderParamsInfo= Ebics_BTFOrderParams.getInstance(_BTDOrderParams);
			if (orderParamsInfo==null)
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_UNSUPPORTED_ORDER_TYPE,null,"Balise BTUOrderParams mal formatée ?!? : " + _BTDOrderParams);
			// Maps the order params to the CSE types configured for them; an empty list means no
			// service matches and the request is refused.
			_OrderParamsCSETypeList=baseConfig.getListCseType(orderParamsInfo);
			logger.log(Level.INFO,_OrderParamsCSETypeList.size() +" CSE_TYPE marchent avec le BTF_Param ");
			logger.log(Level.INFO,StringUtils.join(_OrderParamsCSETypeList,","));
			if (_OrderParamsCSETypeList.isEmpty())
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_UNSUPPORTED_ORDER_TYPE,null,"Aucun service ne correspond aux paramètres de l'orderParams reçu");
		
			//verifier les droits client BTD
			boolean bDroits=_clientManager.RecupereDroitInfo( orderParamsInfo,"R","RECEPTION");
			// Copies the CSE type found during the rights lookup onto the event, before the rights
			// result is checked, so it is recorded even when rights are refused.
			if ( _clientManager.getCSE_type()!=null)_evenement.setCseType( _clientManager.getCSE_type());
			// The client must hold the RECEPTION right ("R") for these order params; otherwise
			// EBICS_AUTHORISATION_ORDER_TYPE_FAILED is thrown.
			if(!bDroits)
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_AUTHORISATION_ORDER_TYPE_FAILED,null,"Droit en RECEPTION non ouvert pour ce BTF: "+orderParamsInfo.getString());

			//Verifier l'etat des certificats sur cet OrderType 
			if(!_clientManager.RecupereEtatInfo())
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INVALID_USER_STATE,null,"Certificats non validés");
			
			//filtre des valeurs - choix de TESTING pour BTD
			String viParameterName = _xml.getBalise("Name");
			// A request whose parameter Name is "TEST" and Value is "TRUE" (any case) is a test
			// transaction, which reads a local test file instead of calling the statement service.
			String viParameterValue = _xml.getBalise("Value");
			
			if (viParameterName.equalsIgnoreCase("TEST")&& viParameterValue.equalsIgnoreCase("TRUE")) viTestTransaction=1;
			logger.log(Level.INFO,"Transaction de test: "+ ((viTestTransaction==1)?"true":"false"));

			// BTD is handled here only in the Initialisation phase; any other phase is an invalid
			// request.
			String viTransactionPhase=_xml.getBalise("TransactionPhase");
	
			//controle phase
			if ( !viTransactionPhase.equalsIgnoreCase("Initialisation"))
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INVALID_REQUEST,null,"Transaction Phase != Initialisation");
			//controle timestamp et NONCE
			String vitimeStamp = _xml.getBalise("Timestamp");
			// The timestamp must fall within the configured window before the timestamp/nonce pair
			// is saved, and the nonce check runs after it is saved.
			String viNonce = _xml.getBalise("Nonce");
			Ebics_TimeStampManager viTimeStampManage =new Ebics_TimeStampManager(_pConfig);
			Ebics_TimeStamp viTimeStamp=viTimeStampManage.ChargerTimeStamp(vitimeStamp,viNonce);
			viTimeStamp.VerifierTimeStamp(_pConfig.getTimeBefore(),_pConfig.getTimeAfter());
			viTimeStamp.SauverTimeStampNonce();
			viTimeStamp.VerifierTimeStampNonce();
			
			//-- contrôle des vérifications
			// * controle de la signature authentification - hash
			Ebics_SignXML viSign=Ebics_SignManager.getInstanceAuthSign(Ebics_SignManager.enumAuthProcess.AUTH_PROCESS_X002,_pConfig);
			// First X002 pass checks only the digest of the authenticated parts of the request.
			viSign.Init(_xml);
			if (!viSign.VerifierHash(_pConfig))
			{
				throw new Ebics_Exception(
						Ebics_Exception.enumErrCode.EBICS_SIGNATURE_VERIFICATION_FAILED,
						"Le Hash n'est pas valide : " + viSign.getHash());			
			};
			// * controle de la signature authentification
			viSign=Ebics_SignManager.getInstanceAuthSign(Ebics_SignManager.enumAuthProcess.AUTH_PROCESS_X002,_pConfig);
			// A fresh X002 instance is initialised for the signature check, which verifies against
			// the client's authentication key.
			viSign.Init(_xml);

			if (!viSign.VerifierSignature(viClient._authenticationKey,_pConfig))
			{
				throw new Ebics_Exception(
						Ebics_Exception.enumErrCode.EBICS_SIGNATURE_VERIFICATION_FAILED,
						null,
						"La signature de transport n'est pas valide : " + (viSign.getLastError()==null?viSign.getSign():viSign.getLastError()));
			}


			// The requested date range is read only after all checks pass and is used by the
			// statement request below.
			vidateRangeStart=_xml.getBalise("Start");
			vidateRangeEnd=_xml.getBalise("End");	
			//Recuperation ticket de Relevé client.
			String viFileRLVClient  ="";
			
			// Outside test mode the statement service is called with the CSE types joined by
			// commas, e.g. ["A","B"] becomes "A,B", plus cabinet id, user id, date range and
			// container type.
			if(viTestTransaction!=1)
			{
				try{
						logger.log(Level.INFO,"Avant RecupererTransaction");
						startTimeWsRlv = System.nanoTime();
						viFileRLVClient = RecupererRlv( StringUtils.join(_OrderParamsCSETypeList,","), "", _clientManager.getCAB_ID(),_clientManager.getUSR_ID(), vidateRangeStart, vidateRangeEnd, orderParamsInfo.getContainerType());
						logger.log(Level.INFO,"Après RecupererTransaction");
						
						// A null path means no statements were returned; _nbReleve then stays at
						// -999.
						if(viFileRLVClient != null)
			
						{
							
							//controle fichier
							File f=new File(viFileRLVClient);
							// A path that does not exist on disk counts as an internal error
							// rather than "no data".
							if (!f.exists())
							{
								logger.error("Le fichier de relevés " + viFileRLVClient + " n'existe pas !");
								throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INTERNAL_ERROR
										,null
										,"le fichier de relevés " + viFileRLVClient + " n'a pas été trouvé");
							}
							_nbReleve=1;
						}
					} catch (MalformedURLException e) {
						// Each service failure is turned into EBICS_INTERNAL_ERROR, its message
						// prefixed with "RLV URL:" or "RLV SOAP:".
						e.printStackTrace();
						throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INTERNAL_ERROR,null,"RLV URL: " + e.getMessage());
					} catch (ServiceException e) {
						logger.error("SOAP Exception: " + e.getMessage());
						throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INTERNAL_ERROR,null,"RLV SOAP: " + e.getMessage());
					} catch (SOAPException e) {
						logger.error("SOAP Exception: " + e.getMessage());
						throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INTERNAL_ERROR,null,"RLV SOAP: " + e.getMessage());
					} catch (IOException e) {
						logger.error("SOAP Exception: " + e.getMessage());
						throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INTERNAL_ERROR,null,"RLV SOAP: " + e.getMessage());
					
					}
			}
			else
			{
				// Test file path is the test directory, "//", the first CSE type and ".tst"; e.g.
				// directory "/t" and type "X" give "/t//X.tst".
				viFileRLVClient=_pConfig.getRepFileTest()+"//"+_OrderParamsCSETypeList.get(0)+".tst";
				logger.log(Level.INFO,"Mode TEST: FILE="+viFileRLVClient);
				_nbReleve=1;
			}

			//lecture fichier et insertion en base
			if (_nbReleve>0)
			{
				
				// Closes the retrieval timing; the [STAT] lines are written at error level and any
				// failure while computing them is ignored.
				endTimeWsRlv = System.nanoTime();
				try {
					long sizeFile = 1;
					sizeFile = (new File(viFileRLVClient)).length();
					logger.error("[STAT] SizeRlvFile : [" + sizeFile + "] octets");
					logger.error("[STAT] TimeDepotTotal : ["+ (endTimeWsRlv - startTimeWsRlv) / (1000000L) + "] Millisecondes");
					// Speed in Ko/s is bytes*1e6/(ns+1)*1000/1024 in integer math; e.g. 2,048,000
					// bytes in 1,000,000,000 ns gives 2047, then 2,047,000, then 1999; the +1
					// keeps a zero duration from dividing by zero.
					logger.error("[STAT] TimeDepotAvrgSpeed : ["+ ((sizeFile  * 1000000L) / (endTimeWsRlv - startTimeWsRlv + 1L) * 1000L / 1024) + "] Ko/s");
				} catch(Exception e){}
				
				//Compressiion zip du fichier
				startTimeComp=System.nanoTime();
				// The whole statement file is read into memory and zipped before encryption.
				byte[] DonneFichierZipper=Ebics_UtilityXML.Zipper(Ebics_UtilityIO.lecture(viFileRLVClient));
				endTimeComp=System.nanoTime();
				try {
					
					
					logger.error("[STAT] TimeCompressTotal : ["+ (endTimeComp - startTimeComp) / (1000000L) + "] Millisecondes");
					logger.error("[STAT] TimeCompressAvrgSpeed : ["+ (  ((new File(viFileRLVClient)).length()   * 1000000L) / (endTimeComp - startTimeComp + 1L) * 1000L / 1024) + "] Ko/s");
				} catch(Exception e){}
					
			
				// cryptage du fichier
				try {
					// Rebuilds the client's RSA encryption public key from its stored structure
					// and uses it in transactionKeyGenerateReception; the crypto exceptions below
					// are only logged.
					KeyFactory keyfact = KeyFactory.getInstance("RSA");
					startTimeCrypt = System.nanoTime();
					PublicKey pubKeyEncClientBank = keyfact.generatePublic(viClient._encryptionKey.GetStruct());
					DE = Ebics_TransactionKey.transactionKeyGenerateReception(DonneFichierZipper, pubKeyEncClientBank);
				} catch (NoSuchAlgorithmException e) {
					logger.log(Level.FATAL,e);
				} catch (InvalidKeySpecException e) {
					logger.log(Level.FATAL,e);
				} catch (InvalidKeyException e) {
					logger.log(Level.FATAL,e);
				} catch (NoSuchProviderException e) {
					logger.log(Level.FATAL,e);
				} catch (NoSuchPaddingException e) {
					logger.log(Level.FATAL,e);
				} catch (IllegalBlockSizeException e) {
					logger.log(Level.FATAL,e);
				} catch (BadPaddingException e) {
					logger.log(Level.FATAL,e);
				}
			
				// Shows the encrypted size as thousands and remainder, e.g. 12,345 bytes prints
				// "12,345 Ko".
				logger.log(Level.INFO,"Après chiffrement du fichier: "+DE.getOrderData().length/1000+ "," + (DE.getOrderData().length % 1000)+ " Ko");
				
				// The encrypted bytes are written to a ".cmprs" temp file that is then the input
				// of the Base64 step.
				String viFileRLVClientZipCrypt  =	Ebics_UtilityIO.FileCreateTemp(_pConfig, ".cmprs");
				Ebics_UtilityIO.ecrire(viFileRLVClientZipCrypt,DE.getOrderData());
				
				endTimeCrypt = System.nanoTime();
				try {
					
					
					logger.error("[STAT] TimeCryptTotal : ["+ (endTimeCrypt - startTimeCrypt) / (1000000L) + "] Millisecondes");
					logger.error("[STAT] TimeCryptAvrgSpeed : ["+ (  ((new File(viFileRLVClientZipCrypt)).length()   * 1000000L) / (endTimeCrypt - startTimeCrypt + 1L) * 1000L / 1024) + "] Ko/s");
				} catch(Exception e){}
				 
			
				//encodage Base64 du fichier crypté dans un nouveau fichier
				String viFileRLVClientZipCryptEncoder =	Ebics_UtilityIO.FileCreateTemp(_pConfig, ".crpt");
				try {
					startTimeB64 = System.nanoTime();
					// The client's B64 mode setting picks in-line encoding or the standard
					// encoder; both write into the ".crpt" temp file.
					if (viClient.getB64ModeCfg())
						Ebics_UtilityXML.EncoderBase64InLine(
							new FileInputStream(viFileRLVClientZipCrypt)
							,viFileRLVClientZipCryptEncoder
							);
					else
						Ebics_UtilityXML.EncoderBase64(
							new FileInputStream(viFileRLVClientZipCrypt)
							,viFileRLVClientZipCryptEncoder
							);
					
					endTimeB64 = System.nanoTime();
					try {
						
						
						logger.error("[STAT] TimeEncB64Total : ["+ (endTimeB64 - startTimeB64) / (1000000L) + "] Millisecondes");
						logger.error("[STAT] TimeEncB64AvrgSpeed : ["+ (  ((new File(viFileRLVClientZipCrypt)).length()   * 1000000L) / (endTimeB64 - startTimeB64 + 1L) * 1000L / 1024) + "] Ko/s");
					} catch(Exception e){}
				} catch (FileNotFoundException e) {
					// A missing encrypted file is only printed, and processing goes on to store
					// the transaction.
					e.printStackTrace();
				}	

				logger.log(Level.INFO,"Après écriture du fichier crypté");	
	
				//Compléter la Table Ebics_Transaction(Ebics)

				StockerTransactionModeBTD(orderParamsInfo,_clientManager.getCSE_type(),_TransactionID,NameFile,viTestTransaction,viFileRLVClientZipCryptEncoder);
							
				// The transaction was stored with the path of the Base64-encoded encrypted file,
				// which the response step reads back.
				logger.log(Level.INFO,"Stockage de la "+"transaction BTD OK !!!!! ");
			}

			// No statement file: the transaction is stored with an empty path, the bank status
			// becomes "090005" so the bank-error response is chosen later, and a TD01 HAC step is
			// recorded.
			if (_nbReleve<=0)
			{
				logger.log(Level.INFO,"Après écriture du fichier crypté");	
				StockerTransactionModeBTD(orderParamsInfo,_clientManager.getCSE_type(),_TransactionID,NameFile,viTestTransaction,"");
				_bnkError= new Ebics_Return("090005");
				_transaction.CreerHACStep(GetTransactionManager().getTRA_ID(), Ebics_HACAction.FILE_DOWNLOAD,Ebics_HACReasonCode.TD01,true);
			}

	
			// Reaching here means the request was accepted, including the "no data" case, which is
			// reported in the response instead.
			return true;
		} catch (Exception e) 
		{
			//changement de status
			if (GetTransactionManager().getTRA_ID()==0) 
			{
				// If the failure came before any transaction was stored (TRA_ID 0), one is stored
				// now so the HAC step and event can carry a transaction id.
				StockerTransactionModeBTD(orderParamsInfo,_clientManager.getCSE_type(),_TransactionID,NameFile,viTestTransaction,"");
			}
			
		
			//ajout info transaction
			if(GetTransactionManager().getTRA_ID()!=0) _evenement.setMessageID(""+GetTransactionManager().getTRA_ID());
			// Copies the segment id to the event only when one exists.
			if(GetTransactionManager()._segID!=0) _evenement.setSegmentID(""+GetTransactionManager()._segID);
			
			// HAC reason follows the error code: invalid user state gives DS0C, no download data
			// gives TD01, anything else TA01; the Ebics_Exception is then rethrown.
			if (e instanceof Ebics_Exception)
			{
				if(((Ebics_Exception)e).getExceptionErrCode()==Ebics_Exception.enumErrCode.EBICS_INVALID_USER_OR_USER_STATE)//cas état utilisateur non valide
				{_transaction.CreerHACStep(GetTransactionManager().getTRA_ID(), Ebics_HACAction.FILE_DOWNLOAD,Ebics_HACReasonCode.DS0C,true);}
				else if(((Ebics_Exception)e).getExceptionErrCode()==Ebics_Exception.enumErrCode.EBICS_NO_DOWNLOAD_DATA_AVAILABLE)//cas pas de fichier 090005
				{_transaction.CreerHACStep(GetTransactionManager().getTRA_ID(), Ebics_HACAction.FILE_DOWNLOAD,Ebics_HACReasonCode.TD01,true);}
				else 			
				{_transaction.CreerHACStep(GetTransactionManager().getTRA_ID(), Ebics_HACAction.FILE_DOWNLOAD,Ebics_HACReasonCode.TA01,true);}
				throw (Ebics_Exception)e;
			}
			else 
			{_transaction.CreerHACStep(GetTransactionManager().getTRA_ID(), Ebics_HACAction.FILE_DOWNLOAD,Ebics_HACReasonCode.TA01,true);}
			// Non-EBICS exceptions get a TA01 HAC step and are rethrown as they are.
			throw e;
		}
	}
	
	/**
	 * generer la reponse
	 * 
	 */
	
	public String GenererResponse(Ebics_Return Code) throws Ebics_Exception
	{
		// Stays null if building fails; the exception path throws instead of returning it.
		String strRtn=null;
		PrintWriter PW=null;
		String NameFileResponse="";
		Ebics_Response response=null;
		try
		{
			// Response file kept as the segment's response; a separate ".premsg" file is used for
			// canonicalisation.
			NameFileResponse = Ebics_UtilityIO.FileCreateTemp(_pConfig, ".BTD.rsp");
			PW = new PrintWriter(new BufferedWriter (new FileWriter (NameFileResponse)));
			// Recuperer la configuration
			if (server==null) server =new Ebics_Server(_pConfig);
			// Creer la structure de reponse xml

			// l'objet Response permet de simplifier la création du code orderType 
		    response=  new Ebics_Response(_clientManager.getB64LinearizeCfg(), _ebicsVersion,"ERROR_2");
			// Fills the "ERROR_2" template with the transaction id and the given return code and
			// report text.
			response.set("TRANSACTION_ID",_TransactionID);
			response.set("RETURN_CODE",Code.ReturnCode);
			response.set("REPORT_TEXT",Code.ReportText);
			//FileCreater temp. pour canonisation
			String filename = Ebics_UtilityIO.FileCreateTemp(_pConfig, ".premsg");
			// The unsigned response must be on disk because canonicalisation reads from the file.
			Ebics_UtilityIO.ecrire(filename,response.getText().getBytes());
			
			//Canonisation du "authenticate=true"
			Ebics_UtilityCano Cano=new Ebics_UtilityCano(_pConfig); 
			// Elements marked authenticate='true' are canonicalised with C14N and hashed with
			// SHA-256; the Base64 hash goes into DIGEST_VALUE and the file is rewritten, so the
			// SignedInfo canonicalised next already contains that digest.
			byte [] ReponseCano=Cano.Canonizer(filename,"//*[@authenticate='true']",Ebics_UtilityCano.enumCano.CANO_C14N, _pConfig);
			
			//Hash
			byte []resultatHash=Ebics_UtilityHash.digest(ReponseCano, Ebics_UtilityHash.enumHash.HASH_SHA256);
			
			//Encodage résultat hash
			response.set("DIGEST_VALUE",_clientManager.getB64Encoder().encodeToString(resultatHash));
		
			//Ecrire dans le fichier
			Ebics_UtilityIO.ecrire(filename,response.getText().getBytes());	

			//transformer la clé privé d'authentification de la banque
			PrivateKey privKeyEncBank = server._authenticationKey.getPrivate();
			//Canonisation de l'élément ds:SignatureInfo
			ReponseCano=Cano.Canonizer(filename,"//yyy:AuthSignature/ds:SignedInfo",Ebics_UtilityCano.enumCano.CANO_C14N,_pConfig);
			
			//Hash du message canonisé
			byte[] hashSign = Ebics_UtilityHash.digestSign(ReponseCano,Ebics_UtilityHash.enumHash.HASH_SHA256);
			
			//Chiffrer le hash en RSA
			byte[] signature = Ebics_UtilityCrypt.cryptCypherpkcs1Aut(hashSign,(RSAPrivateKey) privKeyEncBank);
			
			// SignedInfo is hashed with SHA-256, encrypted with PKCS#1 using the bank's
			// authentication private key, and the Base64 result is stored as SIGNATURE; this must
			// follow the digest step, since the signature covers it.
			response.set("SIGNATURE",_clientManager.getB64Encoder().encodeToString(signature));
			strRtn=response.getText();
			PW.write(strRtn);
		
			// The writer is closed before the segment is updated with the response file path.
			PW.close();
			
			//mise a jour du segment avec le fichier de reponse
			_transaction.UpdateSegment(_transaction._segID,NameFileResponse);
			
		} catch (Exception e)
		{
			// Any failure while building, signing or writing becomes a bare EBICS_INTERNAL_ERROR
			// with the cause only logged.
			logger.error("génération réponse failed : " + e.getMessage());
			throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INTERNAL_ERROR);
		}
		//changer status de la transaction
		_transaction.EndMessageNOK(_transaction.getTRA_ID(),Code);
		// The transaction is closed as not OK with the given code before the XML text is returned.
		return strRtn;

	}
	/**
	 * générer la response en cas d'erreur Banque
	 * 
	 * */
	public String ResponseBankError(PrintWriter PW,Ebics_Return ebicsStatus,Ebics_Return bankStatus) throws Ebics_Exception
	{
		// Built the same way as the error answer above but from the "ERROR_BANK" template, which
		// also carries the bank status code in BANK_CODE.
		String strRtn = null;
		try {
			
			// Recuperer la configuration
			if (server==null) server =new Ebics_Server(_pConfig);
			// Creer la structure de reponse xml

			// l'objet Response permet de simplifier la création du code orderType 
			Ebics_Response rsp=  new Ebics_Response(_clientManager.getB64LinearizeCfg(),_ebicsVersion,"ERROR_BANK");
			rsp.set("TRANSACTION_ID", _TransactionID);
			rsp.set("RETURN_CODE", ebicsStatus.ReturnCode);
			rsp.set("REPORT_TEXT",ebicsStatus.ReportText);
			// Bank status is the value set in TraiterRequest, e.g. "090005" when no statement file
			// was found.
			rsp.set("BANK_CODE", bankStatus.ReturnCode);
			
			//FileCreater temp. pour canonisation
			String filename =Ebics_UtilityIO.FileCreateTemp(_pConfig, ".premsg");
			Ebics_UtilityIO.ecrire(filename,rsp.getText().getBytes());
			
			//Canonisation du "authenticate=true"
			Ebics_UtilityCano Cano=new Ebics_UtilityCano(_pConfig); 
			byte [] ReponseCano=Cano.Canonizer(filename,"//*[@authenticate='true']",Ebics_UtilityCano.enumCano.CANO_C14N, _pConfig);
			
			//Hash
			byte []resultatHash=Ebics_UtilityHash.digest(ReponseCano, Ebics_UtilityHash.enumHash.HASH_SHA256);
			
			//Encodage résultat hash
			rsp.set("DIGEST_VALUE",_clientManager.getB64Encoder().encodeToString(resultatHash));
		
			//Ecrire dans le fichier
			Ebics_UtilityIO.ecrire(filename,rsp.getText().getBytes());	

			//transformer la clé privé d'authentification de la banque
			PrivateKey privKeyEncBank = server._authenticationKey.getPrivate();
			//Canonisation de l'élément ds:SignatureInfo
			ReponseCano=Cano.Canonizer(filename,"//yyy:AuthSignature/ds:SignedInfo",Ebics_UtilityCano.enumCano.CANO_C14N,_pConfig);
			
			//Hash du message canonisé
			byte[] hashSign = Ebics_UtilityHash.digestSign(ReponseCano,Ebics_UtilityHash.enumHash.HASH_SHA256);
			
			//Chiffrer le hash en RSA
			byte[] signature = Ebics_UtilityCrypt.cryptCypherpkcs1Aut(hashSign,(RSAPrivateKey) privKeyEncBank);
			
			// Signature is made exactly as in GenererResponse(Ebics_Return): digest first, then
			// SignedInfo signed with the bank authentication key.
			rsp.set("SIGNATURE",_clientManager.getB64Encoder().encodeToString(signature));
			strRtn=rsp.getText();
			// Updates the ticket and closes the transaction before the answer is written;
			// updateInfo handles its own EBICS errors.
			updateInfo();
		} catch (Exception e)
		{
			logger.error("génération réponse failed : " + e.getMessage());
			throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INTERNAL_ERROR);
		}
		// Writes into the caller's writer without closing it; the three-argument GenererResponse
		// closes it.
		PW.write(strRtn);
		 return strRtn;

	}
	
	/**
	 * Sends MAJTicket with the transaction, cabinet, user, CBN code and first CSE type, then ends
	 * the transaction as OK or as not OK with _bnkError.
	 */
	private void updateInfo()
	{
		logger.log(Level.INFO,"Mode de RLV niveau Recept : " + _pConfig.get_ModeRLV());
		
		try
		{
			
			// REST, SOAP and FILE modes (any case) all make the same MAJTicket call; only the log
			// line differs.
			if (_pConfig.get_ModeRLV().equalsIgnoreCase("REST"))
			{
				logger.log(Level.INFO,"récupération Transaction: REST");
				MAJTicket( _transaction.getTRA_ID(),_clientManager.getCAB_ID(),_clientManager.getUSR_ID(),_pConfig.getCbnCode(), _OrderParamsCSETypeList.get(0));
			}
			else if (_pConfig.get_ModeRLV().equalsIgnoreCase("SOAP"))
			{
				logger.log(Level.INFO,"récupération Transaction: SOAP");
				MAJTicket( _transaction.getTRA_ID(),_clientManager.getCAB_ID(),_clientManager.getUSR_ID(),_pConfig.getCbnCode(), _OrderParamsCSETypeList.get(0));
			}
			else if  (_pConfig.get_ModeRLV().equalsIgnoreCase("FILE"))
			{
				logger.log(Level.INFO,"récupération Transaction: FILE");
				MAJTicket(_transaction.getTRA_ID(),_clientManager.getCAB_ID(),_clientManager.getUSR_ID(),_pConfig.getCbnCode(), _OrderParamsCSETypeList.get(0));
			}
			else
			{
				logger.log(Level.INFO,"récupération Transaction: Mode Inconnu");
				// An unknown mode is caught just below and printed, so neither EndMessage call
				// runs in that case.
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INTERNAL_ERROR,"Mode de récupération des relevés inconnu");
			}
			// A non-OK bank status such as "090005" closes the transaction as not OK with that
			// status.
			if(_bnkError!=Ebics_Return.OK) _transaction.EndMessageNOK(_transaction.getTRA_ID(),_bnkError);
			else _transaction.EndMessage(_transaction.getTRA_ID());
		}
		catch (Ebics_Exception e1)
		{
			e1.printStackTrace();
		}
	}
	
	/**
	 * générer la réponse Normal
	 * @throws Exception 
	 **/
	private  boolean ResponseOK(PrintWriter PW, Ebics_Client viClient, Ebics_Server server,Ebics_Return Code) throws Exception 
	{
		// Rebuilds the client's RSA encryption key, the key that FullStructureLastSeg receives
		// along with DE.
		KeyFactory keyfact = KeyFactory.getInstance("RSA");
		PublicKey pubKeyEncClientBank = keyfact.generatePublic(viClient._encryptionKey.GetStruct());
		PublicKey pubKeyEncBank = server._encryptionKey.getPublic();
		logger.log(Level.INFO,"-----:"+(RSAPublicKey)pubKeyEncBank);
	
		logger.log(Level.INFO,"-----:"+(RSAPublicKey) server._authenticationKey.getPublic());
		// Total and current segment numbers passed to the response builder for the last-segment
		// structure.
		int NbSegment=_transaction.GetSegmentTot();
		int numSegment=_transaction.GetSegmentEnCour();
		logger.log(Level.INFO,"BTD nbSegment : "+NbSegment);
		logger.log(Level.INFO,"BTD numsegment: "+numSegment);
		//Recuperation du fichier de la client et compression
		byte[] DonneFichierZipper=RecupererData(_transaction.getCSETYPE());
		logger.log(Level.INFO,"taille Zip: "+DonneFichierZipper.length+" byte(s)");
		//creer le premier message reponse envoyé au client
		Ebics_ReponseDownload Ebics_ReponseDown= new Ebics_ReponseDownload(_pConfig,_clientManager.getB64LinearizeCfg(),_TransactionID,_ebicsVersion,null);
		logger.log(Level.INFO,"-----BTD reponse");
		// First pass writes the response structure to a temp file so the authenticated parts can
		// be canonicalised and hashed.
		String nameTempFic=Ebics_ReponseDown.FullStructureLastSeg(DonneFichierZipper,(RSAPublicKey)pubKeyEncClientBank,DE, numSegment, NbSegment );
		Ebics_UtilityCano Cano=new Ebics_UtilityCano(_pConfig); 
		logger.log(Level.INFO,"-----BTD reponse Cano"+nameTempFic+"ee"+Cano);
		byte [] ReponseCano=Cano.Canonizer(nameTempFic,"//*[@authenticate='true']",Ebics_UtilityCano.enumCano.CANO_C14N, _pConfig);
		logger.log(Level.INFO,"-----BTD reponse ");
		// Hash du fichier de reponse
		byte []resultatHash;
		resultatHash=Ebics_UtilityHash.digest(ReponseCano, Ebics_UtilityHash.enumHash.HASH_SHA256);
		logger.log(Level.INFO,"hash fichier"+Ebics_UtilityXML.toHex(resultatHash));
		// Second pass rebuilds the response with the SHA-256 hash included, leaving a
		// "#SignatureValue#" placeholder.
		String nameTempFicHash=Ebics_ReponseDown.FullStructureLastSegRecep(resultatHash,DonneFichierZipper,(RSAPublicKey)pubKeyEncClientBank,DE, numSegment, NbSegment );
		
		// SignedInfo is canonicalised from the second-pass file, so the signature covers the hash
		// just added.
		byte[] ReponseCanoSign=Cano.Canonizer(nameTempFicHash,"//yyy:AuthSignature/ds:SignedInfo",Ebics_UtilityCano.enumCano.CANO_C14N,_pConfig);
		logger.log(Level.INFO,"reponse ----:"+Ebics_UtilityXML.toHex(ReponseCanoSign));
		//Hash+signature du fichier pre-reponse
		String viResp=new String(Ebics_UtilityIO.lecture(nameTempFicHash), StandardCharsets.UTF_8);
		// The placeholder is replaced with the Base64 PKCS#1 signature of the SignedInfo hash,
		// made with the bank authentication key; Base64 output has no '$' or '\', so replaceAll
		// treats it as literal text.
		viResp=viResp.replaceAll("#SignatureValue#",_clientManager.getB64Encoder().encodeToString(Ebics_UtilityCrypt.cryptCypherpkcs1Aut(
								Ebics_UtilityHash.digestSign(ReponseCanoSign,Ebics_UtilityHash.enumHash.HASH_SHA256),(RSAPrivateKey)server._authenticationKey.getPrivate())));
		// Writes the signed answer and closes the writer; the caller then closes it again.
		PW.println(viResp);
		PW.close();
		return true;
		
	}
	
	
	/**
	 * Generer la réponse au message du client.
	 * 
	 * @param PW
	 * @param Code
	 */
	
	@Override
	public boolean GenererResponse(PrintWriter PW,Ebics_Return Code )
	{
		// Delegates to GenererResponse(Ebics_Return); the writer is only written and closed when
		// text came back.
		String str=null;
		try
		{
			str=GenererResponse(Code);
			if (str!=null)
			{
				PW.println(str);
				PW.close();
			}


		} catch (Ebics_Exception e)
		{
			logger.error("génération réponse failed : " + e.getMessage());
			// Errors are reported as false instead of being thrown.
			return false;
		}
		return str!=null;
	}

	/**
	 * Writes the full answer to a ".BTD.rsp" temp file, sends it through the caller's writer, then
	 * updates message data and the segment.
	 */
	@Override
	public boolean GenererResponse(PrintWriter printwriter, Ebics_Client viclient, Ebics_Return Code) throws Exception  {
		// The response goes to a temp file first so it can be passed on and kept as the segment's
		// response file.
		String NameFileResponse=Ebics_UtilityIO.FileCreateTemp(_pConfig, ".BTD.rsp");
		PrintWriter PW=null;
		try {
			//Création d'un fichierInt
			PW = new PrintWriter (new BufferedWriter (new FileWriter (NameFileResponse)));
			//condition d'erreur pour setter les valeurs de reponse
			if (_bnkError==Ebics_Return.OK)ResponseOK(PW,viclient,server,Code);
			else ResponseBankError(PW,Code,_bnkError);
			// Ebics_Exception is logged and rethrown; any other failure is logged and the method
			// returns false before anything is sent.
			PW.close();

		} catch (Ebics_Exception e) {
			logger.log(Level.FATAL,e);
			throw e;
		}catch (Exception e) {
			logger.log(Level.FATAL,e);
			return false;
		}
		EcritLogInf("okenvoiReponseCreer");
		try {
			logger.log(Level.INFO,"**> rspFile:"+NameFileResponse);
			// Passes the caller's writer and the response file to reader; an IOException here is
			// only logged.
			reader(printwriter, NameFileResponse);
		} catch (IOException e) {
			logger.log(Level.FATAL,e);
		}
		EcritLogInf("okenvoiReponseEnvoyée");
		//mise a jour statut
		String viTestMessage="";
		try
		{
			
			// Transactions stored as test ("1") skip the message data update; their segment is
			// still updated.
			viTestMessage=_transaction.RecupTestMessage( _transaction.getTRA_ID());
			if(!viTestMessage.equalsIgnoreCase("1"))
			{
				logger.log(Level.INFO,"Mise a jour Message data: mode non test "+_pConfig.get_ModeRLV());
				// REST and SOAP update the message data; FILE does nothing more; an unknown mode
				// throws and is caught below.
				if (_pConfig.get_ModeRLV().equalsIgnoreCase("REST"))
				{
					logger.log(Level.INFO,"recuperation Transaction: REST");
					_transaction.UpdateMessageData(_transaction.getTRA_ID());
				}
				else if (_pConfig.get_ModeRLV().equalsIgnoreCase("SOAP"))
				{
					logger.log(Level.INFO,"recuperation Transaction: SOAP");			
					_transaction.UpdateMessageData(_transaction.getTRA_ID());
				}
				else if  (_pConfig.get_ModeRLV().equalsIgnoreCase("FILE"))
				{
					logger.log(Level.INFO,"recuperation Transaction: FILE");
				}
				else
				{
					logger.log(Level.INFO,"recuperation Transaction: Mode Inconnu");
					throw new Exception("Mode de recuperation des releves inconnu");
				}
			}
			// Not reached when the mode is unknown, since that exception skips it.
			_transaction.UpdateSegment(_transaction._segID,NameFileResponse);
			
		} catch (Exception e)
		{
			// Update failures are logged only; the answer has already been sent, so the method
			// still returns true.
			logger.error("***** Update RLV error ");
			logger.warn(e.getMessage());
		}
		
		logger.info("***** TRANSACTION: " + _TransactionID );
		
		// True means the response was built and handed to reader, whatever happened in the status
		// update.
		return true;
	}

	
	@Override
	protected String RecupererOrderData() throws Ebics_Exception
	{
		// BTD reads no order data from the request here, so an empty string is returned.
		return "";
	};

}
