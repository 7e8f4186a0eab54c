/*
 * Serves the initialisation step of an EBICS FDL download. TraiterRequest parses and validates the
 * request: digest, protocol version, subscriber state and rights, country code, order attribute,
 * phase, timestamp and nonce, bank key hashes and authentication signature. It then fetches a
 * statement file from RecupererRlv, or a test file in test mode. It zips the file, encrypts it
 * with a generated transaction key and Base64-encodes it into a temp file before storing the
 * transaction. The GenererResponse overloads then write a signed XML reply: ResponseOK when
 * _bnkError is OK, ResponseBankError otherwise, or an ERROR_2 reply for failures. TraiterRequest
 * must run first, since it sets DE, _bnkError, _fileFormat and server, which the replies read.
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
import java.util.Arrays;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.xml.rpc.ServiceException;
import javax.xml.soap.SOAPException;

import mvc.entite.Ebics_Client;
import mvc.entite.imp.Ebics_SignManager;
import mvc.entite.imp.Ebics_TimeStamp;
import mvc.entite.imp.Ebics_TimeStampManager;
import mvc.entite.imp.Ebics_TransactionID;
import mvc.obj.Ebics_DoubleByte;
import mvc.obj.Ebics_ReponseDownload;
import mvc.obj.Ebics_Server;
import mvc.obj.Ebics_SignXML;
import mvc.obj.Ebics_UtilityXML;
import mvc.obj.Ebics_XML;
import mvc.obj.ebics.Ebics_CountryCode;
import mvc.obj.ebics.Ebics_Exception;
import mvc.obj.ebics.Ebics_OrderAttribut;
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

public class Ebics_MessageFDL extends Ebics_Message 
{
    /**
     * Generated once in the constructor and reused in every reply template and in the stored
     * transaction, so error replies carry the same identifier as the request.
     */
    String _TransactionID ;
	/**
	 * Filled from the Start tag of the request and passed as the lower bound of the statement
	 * range to RecupererRlv.
	 */
	String vidateRangeStart;
	/**
	 * Filled from the End tag and passed as the upper bound of the statement range.
	 */
	String vidateRangeEnd;
	/**
	 * Holds the result of transactionKeyGenerateReception on the zipped statement; TraiterRequest
	 * logs its encrypted size and writes its order data, and ResponseOK passes it to the download
	 * response builder. It stays null if key generation hits one of the caught crypto exceptions.
	 */
	Ebics_DoubleByte DE = null;
	/**
	 * Sentinel -999 means no statement was obtained; it becomes 1 when a statement file exists or
	 * in test mode. Any value at or below zero takes the no-data branch, which stores an empty
	 * data file and sets bank code 090005.
	 */
	private int _nbReleve=-999;
	/**
	 * Starts as the shared Ebics_Return.OK instance and is compared by reference, so only that
	 * instance selects ResponseOK; the no-data branch replaces it with a 090005 return, which
	 * routes the reply through ResponseBankError and ends the message as NOK in updateInfo.
	 */
	private Ebics_Return _bnkError = Ebics_Return.OK;
	
	/**
	 * Taken from the FileFormat tag in TraiterRequest; null until then, and used for rights
	 * checks, the test file name, stored transaction data and MAJTicket.
	 */
	private String _fileFormat = null;

	public String getFileFormat()
	{
		// Returns null if called before TraiterRequest has read the FileFormat tag.
		return _fileFormat;
	}

	public Ebics_Return getBnkStatus()
	{
		// Returns OK unless the no-data branch of TraiterRequest replaced it with 090005.
		return _bnkError;
	}

	
	
	/** 
	 * CONSTRUCTEUR
	 * @param pContext contexte EBICS
	 */
    public Ebics_MessageFDL(EbicsContext pContext)
    {
        super(pContext);
        // Fixes the order type so the shared Ebics_Message code treats this instance as an FDL
        // request.
        set_orderType("FDL");
        // The logger is only replaced when a configuration is present; otherwise the inherited
        // logger stays in use.
        if(_pConfig !=null)
        	logger = _pConfig.getLogger(this);
        // Created at construction so that GenererResponse can report an identifier even when
        // TraiterRequest fails before any transaction is stored.
        _TransactionID = Ebics_TransactionID.generateTransactionID(_pConfig);
    }
	
	
	/*-------------------------------------------------------------------*
	 * Traiter la requete de type FDL return True si ok 
   	 * @return TRUE si ok
	 *-------------------------------------------------------------------*/
    @Override
    public boolean TraiterRequest(String NameFile) throws Ebics_Exception 
    {
    	// The finally block below records a fallback transaction and the event identifiers whether
    	// validation succeeds or throws.
    	try
    	{
        	// Nanosecond timestamps for the [STAT] log lines; each pair brackets one stage:
        	// Base64, encryption, compression and statement retrieval.
        	long startTimeB64=0,endTimeB64=0;
        	long startTimeCrypt=0,endTimeCrypt=0;
        	long startTimeComp=0,endTimeComp=0;
        	long startTimeWsRlv=0,endTimeWsRlv=0;

    	
    		// Schema validation must happen first, because every later getBalise call reads from
    		// the parsed document.
    		_xml.ParserXML(NameFile,getSchema(Ebics_Message.schemas.ebics_request));
    		_xml._nomFichier=NameFile;
    		
    		// Only EBICS 2 style requests are served here; H005 is refused before any signature
    		// work.
    		if ( _ebicsVersion == Ebics_Version.ebicsVersion_H005)
    			throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_UNSUPPORTED_ORDER_TYPE,"FDL disponible en EBICS2 seulement");
    		
        	logger.log(Level.INFO,"Contrôle du DIGEST du message...");
        	// The first check verifies only the digest over the authenticated elements; the
        	// authentication signature itself is checked later with a fresh signer instance, once
        	// the client key is known.
        	Ebics_SignXML viSign = Ebics_SignManager.getInstanceAuthSign(Ebics_SignManager.enumAuthProcess.AUTH_PROCESS_X002,_pConfig);
    		viSign.Init(_xml);
    		if (!viSign.VerifierHash(_pConfig))
    			throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_SIGNATURE_VERIFICATION_FAILED,
    										"Le Hash du message EBICS n'est pas valide : " + viSign.getHash());
        	logger.log(Level.INFO,"DIGEST du message validé");
        	
 
        	// Vérification de la version de protocole
        	logger.log(Level.INFO,"Contrôle de version de la norme : "+_ebicsVersion.getVersion());
    		// Server-wide version switch; the per-subscriber version right is checked further
    		// down, after the client is identified.
    		if(!_pConfig.getProtocoleVersions().isVersionEnabled(_ebicsVersion.getVersion()))
    		{
    			logger.log(Level.FATAL,"Version du protocole non autorisée par le serveur : "+_ebicsVersion.getVersion());
    			throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_UNSUPPORTED_ORDER_TYPE,"Version non supportée par le serveur : "+_ebicsVersion.getVersion());
    		}
        	
        	_fileFormat	= _xml.getBalise("FileFormat");
        	String orderType = _xml.getBalise("OrderType");
        	
        	// IdentifierClient must run before GetClient, which returns the client it resolved.
        	IdentifierClient();
        	Ebics_Client viClient = _clientManager.GetClient();
        	
        	// NameFile is reassigned to the moved path, so StockerTransaction in the finally block
        	// and StockerTransactionModeFDL record the new location.
        	NameFile=moveFile(NameFile,viClient,"FDL");
        
        	
        	if(viClient== null )
        		throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_USER_UNKNOWN, null, String.format(_pConfig.getText("USER_UNKNOWN"), getPartnerID(),getUserID()));
       
        	// Récupération de l'état du client
        	// Vérification de son état
        	Ebics_Client.enumEtatClient viEtat = viClient.getEtatEbics();
        	// State checks run in order: missing state, suspended user (getUserEtat of 0), locked,
        	// then any state other than ready. Locked would also fail the ready test, but it gets
        	// its own message.
        	if (viEtat == null)
        		throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INVALID_USER_OR_USER_STATE, null,"état non valide ,Non reconnaisance du client");
        	
        	if ( viClient.getUserEtat() == 0 )
        		throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INVALID_USER_OR_USER_STATE, null,"Utilisateur suspendu");
        	
        	if (viEtat.getValue().equalsIgnoreCase(Ebics_Client.enumEtatClient.CLIENT_LOCKED.getValue()))
        		throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INVALID_USER_OR_USER_STATE, null,"état non valide:locked");
        	
        	if (!viEtat.getValue().equalsIgnoreCase(Ebics_Client.enumEtatClient.CLIENT_READY.getValue()))
        		throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INVALID_USER_OR_USER_STATE, null,"état non valide pour ce type de message :"+viEtat);
        	
        	// test si la version protocole est bien autorisée pour l'abonné
        	if ( !viClient.IsDroitVersionProto(_ebicsVersion.getVersion()) ) 
        	{
        		logger.log(Level.FATAL,"Version du protocole non autorisée pour l'abonné : "+_ebicsVersion.getVersion());
        		throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_UNSUPPORTED_ORDER_TYPE,"Version de la norme non autorisée pour l'abonné : "+_ebicsVersion.getVersion());
        	}
        
        	// Certificate date checks against the configured before and after margins and maximum
        	// validity run only when the configuration enables them.
        	if (_pConfig.ctrlCertValidity() == true)
        	{
    			X509Certificate authCertificat = viClient._authenticationKey.getX509Certificate();
    			X509Certificate encryptCertificat = viClient._encryptionKey.getX509Certificate();
    			
    			
            	Ebics_UtilityCertificat.checkDate(authCertificat ,_pConfig.getTimeCertPre(),_pConfig.getTimeCertPost(),_pConfig.getMaxValidityCert());
            	Ebics_UtilityCertificat.checkDate(encryptCertificat ,_pConfig.getTimeCertPre(),_pConfig.getTimeCertPost(),_pConfig.getMaxValidityCert());
        	}
        	
        	
        	// Contrôle des droits
        	if (viClient.IsDroitService(orderType) == false) 
        	{
        		throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_AUTHENTICATION_FAILED, "Droit non ouvert pour le service");
        	}
        	logger.log(Level.INFO,"fileFormat: "+_fileFormat);
        	// The reception right ("R", "RECEPTION") for the file format is looked up here, but it
        	// is only enforced after the event has been tagged with the CSE type or file format,
        	// so refused requests are still labelled.
        	boolean bDroits = _clientManager.RecupereDroitInfo(_fileFormat, "R", "RECEPTION");


        	if (_clientManager.getCSE_type() != null)
        		_evenement.setCseType(_clientManager.getCSE_type());
        	else
        		_evenement.setFileFormat(_fileFormat);
        		
        	
        	
        	if (bDroits==false) 
        		throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_AUTHORISATION_ORDER_TYPE_FAILED, null
        								,"USER: " + viClient.getPartnerID()+" / "+viClient.getUserID()
							        	+ "\nDroit non ouvert pour le FileFormat: " + _fileFormat);
    	  	

        	// Contrôle de cohérence de l'état du client et du message envoyé
        	if(!_clientManager.RecupereEtatInfo())
        		throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INVALID_USER_STATE, null,
        				"Certificats non validés");
        	
        	Ebics_CountryCode CounTryCode=null;
        	
        	
        	// The CountryCode attribute of FileFormat is checked only when the configuration value
        	// is "1"; otherwise an empty country code is stored without any check.
        	if ( _pConfig.getCountryCode().equalsIgnoreCase("1"))
        	{
        		String viFileFormatAttribut = _xml.getAttribute("FileFormat","CountryCode");
        		CounTryCode = new Ebics_CountryCode(viFileFormatAttribut);
        		if(!CounTryCode.Check())
        			throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INVALID_ORDER_PARAMS,null,"CountryCode");
        	}
        	else
        		CounTryCode = new Ebics_CountryCode(""); // pas de controle 
        	//---------------------------------
        	// TEST OU PAS 
        	//---------------------------------
        	String viParameterName = _xml.getBalise("Name");
        	// A transaction is a test only when Name equals TEST and Value equals TRUE, both
        	// compared case-insensitively; any other pair is a live request.
        	String viParameterValue = _xml.getBalise("Value");
        	int viTestTransaction = 0;
        	if ( viParameterName.equalsIgnoreCase("TEST") && viParameterValue.equalsIgnoreCase("TRUE") )
        		viTestTransaction = 1;

        	logger.log(Level.INFO,"Transaction de test: "+(viTestTransaction==1?"true":"false"));
            
			// The order attribute must parse and must denote encrypted data; a null instance or an
			// unencrypted one is refused.
			Ebics_OrderAttribut OrderAtt= Ebics_OrderAttribut.GetInstance(_xml.getBalise("OrderAttribute"));
			if((OrderAtt == null) || (!OrderAtt.isEncrypted()))
    		{
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INCOMPATIBLE_ORDER_ATTRIBUTE, null,"OrderAttribute incorrect, attendu  : ");
    		}
        	
        	String viTransactionPhase	= _xml.getBalise("TransactionPhase");
        	// Only the Initialisation phase is accepted here, so transfer and receipt phases never
        	// reach this method.
        	if ( !viTransactionPhase.equalsIgnoreCase("Initialisation") )
        	{
        		throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INVALID_REQUEST, null, "Transaction Phase != Initialisation");
        	}

        	
        	String vitimeStamp = _xml.getBalise("Timestamp");
        	String viNonce = _xml.getBalise("Nonce");

        	Ebics_TimeStampManager viTimeStampManage = new Ebics_TimeStampManager(_pConfig);
        	
        	// The timestamp is checked against the configured window first; the nonce is saved and
        	// then verified in that order.
        	Ebics_TimeStamp viTimeStamp = viTimeStampManage.ChargerTimeStamp(vitimeStamp, viNonce);
        	viTimeStamp.VerifierTimeStamp(_pConfig.getTimeBefore(), _pConfig.getTimeAfter());

        	viTimeStamp.SauverTimeStampNonce();
        	viTimeStamp.VerifierTimeStampNonce();
        	
        	logger.log(Level.INFO,"Contrôle des hashs du serveur... ");
      
        	
        	// The Base64-decoded key hashes sent by the client must equal hashes of the server's
        	// current public keys; a mismatch asks the client to refresh the bank keys.
        	byte[] viAuth = _xml.getBaliseToByte("Authentication",Ebics_XML.enumTypeChamp.CHAMP_BASE64,0);
        	// The server instance created here is the one later used by ResponseOK and reused by
        	// the error replies, which only create their own when this one is still null.
        	server = new Ebics_Server(_pConfig);
        	byte[] viAuthServer = Ebics_UtilityHash.getHash((RSAPublicKey)server._authenticationKey.getPublic());
        	logger.log(Level.INFO,"Auth rcv   Hash : "+Ebics_UtilityXML.toHex(viAuth));
        	logger.log(Level.INFO,"AuthServer Hash : "+Ebics_UtilityXML.toHex(viAuthServer));

        	if ( !Arrays.equals(viAuth,viAuthServer))
        	{
        		throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_BANK_PUBKEY_UPDATE_REQUIRED,"Le hash du certificat d'authentification de la banque n'est pas valide");
        	}
        	
        	byte[] viEnc = _xml.getBaliseToByte("Encryption",Ebics_XML.enumTypeChamp.CHAMP_BASE64,0);
        	byte[] viEncServer = Ebics_UtilityHash.getHash((RSAPublicKey)server._encryptionKey.getPublic());
        	logger.log(Level.INFO,"Crypt rcv   Hash: "+Ebics_UtilityXML.toHex(viEnc));
        	logger.log(Level.INFO,"CryptServer Hash: "+Ebics_UtilityXML.toHex(viEncServer));
        	if ( !Arrays.equals(viEnc,viEncServer))
        	{
        		throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_BANK_PUBKEY_UPDATE_REQUIRED,"Le hash du certificat d'encryption de la banque n'est pas valide");
        	}
        	
        	
        	// Controle de la signature d'authentification 
         	logger.log(Level.INFO,"Contrôle de la signature d'authentification...");
        	viSign = Ebics_SignManager.getInstanceAuthSign(Ebics_SignManager.enumAuthProcess.AUTH_PROCESS_X002,_pConfig);
    		viSign.Init(_xml);
    		// When the signer reports no last error, the message falls back to the signature value
    		// it read.
    		if (!viSign.VerifierSignature(viClient._authenticationKey, _pConfig))
    		{
    			throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_SIGNATURE_VERIFICATION_FAILED, null, "La signature d'authentification n'est pas valide : " +
    														(viSign.getLastError() == null ? viSign.getSign() : viSign.getLastError()));
    		}
        	logger.log(Level.INFO,"Signature d'authentification valide");
    		

        	
        	
    		vidateRangeStart = _xml.getBalise("Start");
    		vidateRangeEnd = _xml.getBalise("End"); 
    		
    		
    		String viFileRLVClient="";
    		
    		// Live path: the statement is requested with the CSE type, file format, CAB and USR
    		// identifiers and the date range. A null result leaves _nbReleve at -999, while a
    		// returned path that does not exist is an internal error.
    		if ( viTestTransaction != 1  )
    		{
    			try
    			{
    			
        			logger.log(Level.INFO,"Récupération des relevés demandés..."); 
        			
					
        			startTimeWsRlv = System.nanoTime();
        			 viFileRLVClient = RecupererRlv(_clientManager.getCSE_type(),
    												_fileFormat,
    												_clientManager.getCAB_ID(),
    												_clientManager.getUSR_ID(),
    												vidateRangeStart,
    												vidateRangeEnd,
    												"");
        			
        			logger.log(Level.INFO,"Récupération des relevés terminée.");

        			if (viFileRLVClient != null )
        			{
        				File f = new File(viFileRLVClient);
        				if (!f.exists())
        				{
        					logger.error("Le fichier de RELEVE "+viFileRLVClient+" n'existe pas !");
        					throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INTERNAL_ERROR, null, "le fichier de relevé "+viFileRLVClient+" n'a pas été trouvé");
        				}
        				
        				_nbReleve=1;
        			}
					
					
				
    			} catch (MalformedURLException e) 
    			{
					e.printStackTrace();
					throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INTERNAL_ERROR, null, "RLV URL: "+e.getMessage());
				} catch (ServiceException e) {
					logger.error("SOAP Exception: "+e.getMessage());
					throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INTERNAL_ERROR, null, "RLV SOAP: "+e.getMessage());
				} catch (SOAPException e) {
					logger.error("SOAP Exception: "+e.getMessage());
					throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INTERNAL_ERROR, null, "RLV SOAP: "+e.getMessage());
				} catch (IOException e) {
					logger.error("SOAP Exception: "+e.getMessage());
					throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INTERNAL_ERROR, null, "RLV SOAP: "+e.getMessage());
				}
    			


    		} 
    		else
    		{
          		// isInsideFolder canonicalises the path, so a FileFormat whose .tst name would
          		// resolve outside the test directory is refused as an invalid order parameter.
          		if (!isInsideFolder(_pConfig.getRepFileTest(), _fileFormat + ".tst"))
          			throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INVALID_ORDER_PARAMS, null, "FileFormat");
          		// The test file path is built as the test directory, "//" and the file format
          		// followed by ".tst".
          		viFileRLVClient = _pConfig.getRepFileTest() + "//" + _fileFormat + ".tst";
          		logger.log(Level.INFO,"Mode TEST: FILE="+viFileRLVClient); 
        		_nbReleve=1;
    		}
    		
    		// At this point a statement file exists, either from RecupererRlv or in test mode; it
    		// is zipped, encrypted, encoded and stored.
    		if ( _nbReleve >0 ) 
    		{
        		endTimeWsRlv = System.nanoTime();
        		try{
	        		// Speed is bytes*1000000/(ns+1), which is bytes per millisecond, then
	        		// *1000/1024 for KiB per second. Example: 2048000 bytes in 1000000000 ns gives
	        		// 2047, then 2047000, then 1999. The +1 avoids division by zero, and the catch
	        		// keeps logging from failing the request.
	        		long sizeFile =1;
	        		sizeFile = (new File(viFileRLVClient)).length();
	        		logger.error("[STAT] SizeRlvFile : ["+sizeFile+"] octets");
	        		logger.error("[STAT] TimeDepotTotal : ["+(endTimeWsRlv-startTimeWsRlv)/1000000+"] Millisecondes");
	        		logger.error("[STAT] TimeDepotAvrgSpeed : ["+(sizeFile*1000000)/(endTimeWsRlv-startTimeWsRlv+1)*1000/1024+"] Ko/s");
        		} catch ( Exception ecp)  {}
    		

    			//----------------------------
    			// Zippage puis chiffrage du fichier recu
    			//----------------------------
    			startTimeComp = System.nanoTime();
    			// The whole statement is read into memory and then compressed; the encryption
    			// below works on this zipped byte array.
    			byte[] DonneFichierZipper = Ebics_UtilityXML.Zipper(Ebics_UtilityIO.lecture(viFileRLVClient));
    			endTimeComp = System.nanoTime();
        		try{
					logger.error("[STAT] TimeCompressTotal : ["+(endTimeComp-startTimeComp)/1000000+"] Millisecondes");
					logger.error("[STAT] TimeCompressAvrgSpeed : ["+
									(((long)(new File(viFileRLVClient)).length())*1000000)/(endTimeComp-startTimeComp+1)*1000/1024+"] Ko/s");
        		} catch ( Exception ecp)  {}

    			
    			// récupération de la clé publique d'encryption du client
    			try 
    			{
    				// The client's encryption public key is rebuilt from its stored key spec, and
    				// transactionKeyGenerateReception encrypts the zipped data with it into DE.
    				// Crypto exceptions are only logged, so execution continues with DE unchanged.
    				final KeyFactory keyfact = KeyFactory.getInstance("RSA");
    				startTimeCrypt = System.nanoTime();
    				final PublicKey pubKeyEncClientBank = keyfact.generatePublic(viClient._encryptionKey.GetStruct());
    				DE = Ebics_TransactionKey.transactionKeyGenerateReception(DonneFichierZipper,pubKeyEncClientBank);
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
    			} catch ( IllegalBlockSizeException e)  {
    				logger.log(Level.FATAL,e);
    			} catch (BadPaddingException e) {
    				logger.log(Level.FATAL,e);
    			}
    			
    			// Size is shown as thousands and remainder, for example 12345 bytes prints
    			// "12,345".
    			logger.log(Level.INFO,"Apres cryptage du fichier: "+(DE.getOrderData().length/1000)+","+(DE.getOrderData().length%1000)+" Ko");

    		    	        	
        		// The encrypted order data goes into a .cmprs temp file, which is the input of the
        		// Base64 step.
        		String viFileRLVClientZipCrypt = Ebics_UtilityIO.FileCreateTemp(_pConfig,".cmprs");
    			Ebics_UtilityIO.ecrire(viFileRLVClientZipCrypt,DE.getOrderData());
    			endTimeCrypt = System.nanoTime();
        		try{
					logger.error("[STAT] TimeCryptTotal : ["+(endTimeCrypt-startTimeCrypt)/1000000+"] Millisecondes");
					logger.error("[STAT] TimeCryptAvrgSpeed : ["+
									(((long)(new File(viFileRLVClientZipCrypt)).length())*1000000)/(endTimeCrypt-startTimeCrypt+1)*1000/1024+"] Ko/s");
        		} catch ( Exception ecp)  {}

    			
    			
    			//----------------------------
    			// Encodage Base64 du fichier
    			//----------------------------
    			String viFileRLVClientZipCryptEncoder=Ebics_UtilityIO.FileCreateTemp(_pConfig,".crpt");

    			try 
    			{	
    				startTimeB64 = System.nanoTime();
    				// The client's configuration chooses between single-line and wrapped Base64
    				// output.
    				if ( viClient.getB64ModeCfg() ) {
						Ebics_UtilityXML.EncoderBase64InLine(new FileInputStream(viFileRLVClientZipCrypt),viFileRLVClientZipCryptEncoder);
					}
					else
					{
						Ebics_UtilityXML.EncoderBase64(new FileInputStream(viFileRLVClientZipCrypt),viFileRLVClientZipCryptEncoder);
					}
    				endTimeB64 = System.nanoTime();
            		try{
    					logger.error("[STAT] TimeEncB64Total : ["+(endTimeB64-startTimeB64)/1000000+"] Millisecondes");
    					logger.error("[STAT] TimeEncB64AvrgSpeed : ["+
    									(((long)(new File(viFileRLVClientZipCrypt)).length())*1000000)/(endTimeB64-startTimeB64+1)*1000/1024+"] Ko/s");
            		} catch ( Exception ecp)  {}

    			}
    			catch (FileNotFoundException e) 
    			{
    				e.printStackTrace();
    			}
    			logger.log(Level.INFO,"Après écriture du fichier crypté");
    			
				// Stores the FDL transaction with the encoded file as its data, the test flag, the
				// order attribute value and the country code; this sets the TRA_ID checked in
				// finally.
				StockerTransactionModeFDL(_clientManager.getCSE_type(),
						 	  									  null,
						 	  									  _TransactionID,
						 	  									  NameFile,
						 	  									  "",
						 	  									  _fileFormat,
						 	  									  viTestTransaction,
						 	  									  viFileRLVClientZipCryptEncoder,
						 	  									  "",
						 	  									  OrderAtt.getValue(),
						 	  									  CounTryCode.getCountryCode());

    			
    			logger.log(Level.INFO,"Stockage de la transaction FDL OK !!!!! ");
    			
    			


    		}
    		
    		
    		
    		// No statement: the transaction is stored with an empty data file and _bnkError
    		// becomes 090005, so the reply goes through ResponseBankError.
    		if ( _nbReleve <=0 )  
    		{
				logger.log(Level.INFO,"Après écriture du fichier crypté");
       			StockerTransactionModeFDL(_clientManager.getCSE_type(),
						 	  											null,
						 	  											_TransactionID,
						 	  											NameFile,
						 	  											"",
						 	  											_fileFormat,
						 	  											viTestTransaction,
						 	  											"",
						 	  											"",
						 	  											OrderAtt.getValue(),
						 	  											CounTryCode.getCountryCode());

    			_bnkError=new Ebics_Return("090005");
    		}

    		
    		
        	// Every path that does not throw reports success; a missing statement is signalled
        	// through _bnkError instead.
        	return true ;

    	}
    	finally
    	{
    		// If validation threw before any transaction was stored, a minimal transaction is
    		// recorded so the event can still get a message ID.
    		if ( GetTransactionManager().getTRA_ID() == 0 )
    			StockerTransaction("", null,"",NameFile,	"");
    		if ( GetTransactionManager().getTRA_ID() != 0 )
    			_evenement.setMessageID(""+GetTransactionManager().getTRA_ID() );
    		if ( GetTransactionManager()._segID != 0 )
    			_evenement.setSegmentID(""+GetTransactionManager()._segID );
    	}
    }
    
    
    //=============================================================================
    //	
    //	Générer réponse d'erreur
    //
    //-----------------------------------------------------------------------------
    public String GenererResponse(Ebics_Return Code) throws Ebics_Exception
    {
 		String strRtn=null;
 		PrintWriter PW = null;
 		String NameFileResponse="";
 		Ebics_Response response=null;

 		
 		try 
 		{
 			NameFileResponse=Ebics_UtilityIO.FileCreateTemp(_pConfig,".FDL.rsp");
 			PW = new PrintWriter(new BufferedWriter(new FileWriter(NameFileResponse)));
 			
 			// Needed when TraiterRequest failed before creating the server, since the reply must
 			// still be signed with the server's key.
 			if ( server == null)
 				server = new Ebics_Server(_pConfig);

     		response= new Ebics_Response(_clientManager.getB64LinearizeCfg(), _ebicsVersion,"ERROR_2");
     		response.set("TRANSACTION_ID",_TransactionID);
     		response.set("RETURN_CODE",Code.ReturnCode);
     		response.set("REPORT_TEXT",Code.ReportText);

     		String filename=Ebics_UtilityIO.FileCreateTemp(_pConfig,".premsg");
     		// The unsigned reply is written first because the canonicaliser reads from a file, not
     		// from memory.
     		Ebics_UtilityIO.ecrire(filename, response.getText().getBytes());
     		
     		/* Intégrité les données de la réponse par hashage et signature associée */  
     		Ebics_UtilityCano Cano = new Ebics_UtilityCano(_pConfig);
     		byte[] ReponseCano=Cano.Canonizer(filename,"//*[@authenticate='true']",Ebics_UtilityCano.enumCano.CANO_C14N,_pConfig);
     		byte[] resultatHash =  Ebics_UtilityHash.digest(ReponseCano,Ebics_UtilityHash.enumHash.HASH_SHA256);
     		
     		// The digest must be in place, and the file rewritten, before SignedInfo is
     		// canonicalised, because SignedInfo contains the digest value.
     		response.set("DIGEST_VALUE",_clientManager.getB64Encoder().encodeToString(resultatHash));

            Ebics_UtilityIO.ecrire(filename, response.getText().getBytes());
     		PrivateKey privKeyEncBank = server._authenticationKey.getPrivate();
     		byte[] ReponseCanoSign=Cano.Canonizer(filename,"//yyy:AuthSignature/ds:SignedInfo",Ebics_UtilityCano.enumCano.CANO_C14N,_pConfig);
     		byte[] hashSign=Ebics_UtilityHash.digestSign(ReponseCanoSign,Ebics_UtilityHash.enumHash.HASH_SHA256);
     		// The signature is computed with cryptCypherpkcs1Aut over digestSign of the canonical
     		// SignedInfo, using the authentication private key held in privKeyEncBank.
     		byte[] signature = Ebics_UtilityCrypt.cryptCypherpkcs1Aut(hashSign, (RSAPrivateKey)privKeyEncBank);
     		
     		response.set("SIGNATURE",_clientManager.getB64Encoder().encodeToString(signature));

     		strRtn=response.getText();
     		
     		PW.write(strRtn);
 			PW.close();
 		
 			// Registers the reply file as the current segment's response; this runs only when the
 			// file was fully written.
 			_transaction.UpdateSegment(_transaction._segID,NameFileResponse);
 		} catch (Exception e) {
 			logger.error("génération réponse failed : "+e.getMessage());
 			// Any failure, whether I/O, canonicalisation or signing, is reported as a bare
 			// internal error, and the message is then not ended as NOK.
 			throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INTERNAL_ERROR);
 			
 		}
		// Closes the transaction as failed with the same return code that was sent to the client.
		_transaction.EndMessageNOK(_transaction.getTRA_ID(),Code);
 		
 		return strRtn;
    }

    
    //=============================================================================
	//	
	//	Générer réponse en cas d'erreur banque
	//
	//-----------------------------------------------------------------------------
    //          
    public String ResponseBankError(PrintWriter PW,Ebics_Return ebicsStatus,Ebics_Return bankStatus) throws Ebics_Exception 
    {
		String strRtn=null;
		try 
		{
			if ( server == null)
				server = new Ebics_Server(_pConfig);
			
	        Ebics_Response rsp = new Ebics_Response(_clientManager.getB64LinearizeCfg(), _ebicsVersion,"ERROR_BANK");
	        rsp.set("TRANSACTION_ID", _TransactionID);
	        rsp.set("RETURN_CODE", ebicsStatus.ReturnCode);
	        rsp.set("REPORT_TEXT", ebicsStatus.ReportText);            
	        // BANK_CODE carries the bank status, for example 090005 when no statement was found.
	        rsp.set("BANK_CODE", bankStatus.ReturnCode);   

     		String filename=Ebics_UtilityIO.FileCreateTemp(_pConfig,".premsg");
     		Ebics_UtilityIO.ecrire(filename, rsp.getText().getBytes());
     		
     		/* Intégrité les données de la réponse par hashage et signature associée */  
     		Ebics_UtilityCano Cano = new Ebics_UtilityCano(_pConfig);
     		byte[] ReponseCano=Cano.Canonizer(filename,"//*[@authenticate='true']",Ebics_UtilityCano.enumCano.CANO_C14N,_pConfig);
     		byte[] resultatHash =  Ebics_UtilityHash.digest(ReponseCano,Ebics_UtilityHash.enumHash.HASH_SHA256);
     		// encodage en BASE64 du Hash
     		rsp.set("DIGEST_VALUE", _clientManager.getB64Encoder().encodeToString(resultatHash));
     		
     		// ecriture dans le fichier
            Ebics_UtilityIO.ecrire(filename, rsp.getText().getBytes());

     		PrivateKey privKeyEncBank = server._authenticationKey.getPrivate();
     		byte[] ReponseCanoSign=Cano.Canonizer(filename,"//yyy:AuthSignature/ds:SignedInfo",Ebics_UtilityCano.enumCano.CANO_C14N,_pConfig);
     		byte[] hashSign=Ebics_UtilityHash.digestSign(ReponseCanoSign,Ebics_UtilityHash.enumHash.HASH_SHA256);
     		
     		byte[] signature = Ebics_UtilityCrypt.cryptCypherpkcs1Aut(hashSign, (RSAPrivateKey)privKeyEncBank);
     		
     	
     		
     		rsp.set("SIGNATURE", _clientManager.getB64Encoder().encodeToString(signature));
	        
	        strRtn = rsp.getText();
	         
	        // Ticket update and transaction end happen before the reply is written to PW.
	        updateInfo();
 		} catch (Exception e) {
 			logger.error("génération réponse failed : "+e.getMessage());
 			throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INTERNAL_ERROR);
 			
 		}
 		PW.write(strRtn);
        
        return strRtn;
	
    }

    /**
     * Returns true only when name resolves strictly below base after canonicalisation; a null or
     * empty base means the current directory. Example: base "/data/test" with "../x.tst" resolves
     * to "/data/x.tst", outside the directory, so false. Resolving to the directory itself, or any
     * IOException, also gives false.
     */
    private static boolean isInsideFolder(String base, String name)
    {
    	try
    	{
    		File dir = new File(base == null || base.isEmpty() ? "." : base).getCanonicalFile();
    		File target = new File(dir, name).getCanonicalFile();
    		return !target.equals(dir) && target.toPath().startsWith(dir.toPath());
    	}
    	catch (IOException e)
    	{
    		return false;
    	}
    }

    /**
     * Updates the ticket through MAJTicket for REST or SOAP mode, then ends the transaction as NOK
     * with _bnkError or as normal. Any other mode throws, is caught just below, and is only
     * printed, so the transaction is not ended here in that case.
     */
    private void updateInfo()
    {
    	logger.log(Level.INFO,"Mode de RLV niveau Recept : "+_pConfig.get_ModeRLV());
    	try
    	{
    		if ( _pConfig.get_ModeRLV().equalsIgnoreCase("REST") )
    		{
    			logger.log(Level.INFO,"récupération Transaction: REST");
    			MAJTicket(_transaction.getTRA_ID(), 
    							_clientManager.getCAB_ID(),
    							_clientManager.getUSR_ID(),
    							_pConfig.getCbnCode() ,
    							_fileFormat);
    		}
    		else
    			if ( _pConfig.get_ModeRLV().equalsIgnoreCase("SOAP") )
    			{
    				logger.log(Level.INFO,"récupération Transaction: SOAP");
        			MAJTicket(_transaction.getTRA_ID(), 
											_clientManager.getCAB_ID(),
											_clientManager.getUSR_ID(),
											_pConfig.getCbnCode() ,
											_fileFormat);
    			}
    			else
    				{
        				logger.log(Level.INFO,"récupération Transaction: Mode Inconnu");
        				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INTERNAL_ERROR, "Mode de récupération des relevés inconnu");
    				}
    			
    		
    		// Reference comparison: only the shared OK instance ends the message normally.
    		if (_bnkError != Ebics_Return.OK)
				_transaction.EndMessageNOK(_transaction.getTRA_ID(),_bnkError);
			else
				_transaction.EndMessage(_transaction.getTRA_ID());
    		
    	
    	} catch (Ebics_Exception e1) {
			e1.printStackTrace();
		
		}
    }
	
	//=============================================================================
	//	
	//	Générer réponse Si Tout est bon ( envoi des fichiers )
	//
	//-----------------------------------------------------------------------------
	private boolean ResponseOK(PrintWriter PW,Ebics_Client viClient, Ebics_Server server, Ebics_Return Code) throws Exception
	{

		logger.log(Level.INFO,"Génération du message de réponse Ok");
		logger.log(Level.INFO,"Chargement du certificat d'encryption du client...");
		KeyFactory keyfact = KeyFactory.getInstance("RSA");
		logger.log(Level.INFO,"KeyFactory loaded");
		PublicKey pubKeyEncClientBank = keyfact.generatePublic(viClient._encryptionKey.GetStruct());
		logger.log(Level.INFO,"Chargement du certificat d'encryption du client Ok");
		logger.log(Level.INFO,"Server AuthenticationKey :");
		logger.log(Level.INFO,"-----:"+(RSAPublicKey)server._authenticationKey.getPublic());
		logger.log(Level.INFO,"Server EncryptionKey :");
		logger.log(Level.INFO,"-----:"+(RSAPublicKey)server._encryptionKey.getPublic());
		
		// The total and current segment numbers come from the transaction and are passed to both
		// structure builds, so the reply describes that segment.
		int NbSegment = _transaction.GetSegmentTot();
		int numSegment = _transaction.GetSegmentEnCour();
		logger.log(Level.INFO,"FDL nbSegment : "+NbSegment);
		logger.log(Level.INFO,"FDL numsegment: "+numSegment);
		byte[] DonneFichierZipper = RecupererData(_transaction.getCSETYPE());	
		logger.log(Level.INFO,"taille Zip: "+(DonneFichierZipper.length)+" byte(s)");
		Ebics_ReponseDownload Ebics_ReponseDown = new Ebics_ReponseDownload(_pConfig,viClient.getB64ModeCfg(), _TransactionID, _ebicsVersion,null);
		logger.log(Level.INFO,"-----FDL reponse");	
				
		String nameTempFic = Ebics_ReponseDown.FullStructureLastSeg(DonneFichierZipper,(RSAPublicKey)pubKeyEncClientBank,DE,numSegment, NbSegment);
		Ebics_UtilityCano Cano = new Ebics_UtilityCano(_pConfig);
		logger.log(Level.INFO,"-----FDL reponse Cano"+nameTempFic+"ee"+Cano);

		byte[] ReponseCano = Cano.Canonizer(nameTempFic, "//*[@authenticate='true']", Ebics_UtilityCano.enumCano.CANO_C14N,_pConfig);
	    logger.log(Level.INFO,"-----FDL reponse ");

	    byte[] resultatHash =  Ebics_UtilityHash.digest(ReponseCano,Ebics_UtilityHash.enumHash.HASH_SHA256);
	  
	    logger.log(Level.INFO,"hash fichier"+Ebics_UtilityXML.toHex(resultatHash));
	    // The second build embeds the digest of the first, so SignedInfo is canonicalised from
	    // this file and not from nameTempFic.
	    String nameTempFicHash = Ebics_ReponseDown.FullStructureLastSegRecep(resultatHash,DonneFichierZipper,(RSAPublicKey)pubKeyEncClientBank,DE,numSegment, NbSegment);

	    byte[] ReponseCanoSign=Cano.Canonizer(nameTempFicHash,"//yyy:AuthSignature/ds:SignedInfo",Ebics_UtilityCano.enumCano.CANO_C14N,_pConfig);
	   
	    logger.log(Level.INFO,"reponse ----:"+Ebics_UtilityXML.toHex(ReponseCanoSign));
	    String viResp = new String(Ebics_UtilityIO.lecture(nameTempFicHash),StandardCharsets.UTF_8);
	    
	    // The signature is inserted as text after canonicalisation, which is why the template
	    // carries a placeholder instead of the value.
	    viResp =viResp.replaceAll("#SignatureValue#",
	    		_clientManager.getB64Encoder().encodeToString(Ebics_UtilityCrypt.cryptCypherpkcs1Aut(Ebics_UtilityHash.digestSign(ReponseCanoSign,Ebics_UtilityHash.enumHash.HASH_SHA256), (RSAPrivateKey)server._authenticationKey.getPrivate())));
	    
	    logger.log(Level.INFO,"Response Data : Srv Authen Key:"+server._authenticationKey.getPrivate().getAlgorithm());
	    // The signature is computed again here only to log it in hex.
	    logger.log(Level.INFO,"Response Data : Srv SignatureValue:"+Ebics_UtilityXML.toHex(Ebics_UtilityCrypt.cryptCypherpkcs1Aut(Ebics_UtilityHash.digestSign(ReponseCanoSign,Ebics_UtilityHash.enumHash.HASH_SHA256), (RSAPrivateKey)server._authenticationKey.getPrivate())));
	   
	    PW.println(viResp);
	    PW.close();
	    return true;
	    
	}


	/**
	 * FDL requests carry no order data, so an empty string is returned.
	 */
	@Override
	protected String RecupererOrderData() throws Ebics_Exception 
	{
		return "";
	}
	
	
	@Override
	public boolean GenererResponse(PrintWriter PW,Ebics_Return Code) // version pour les erreur
	{
 		String str=null;
 		
 		try 
 		{
			str=GenererResponse(Code);
		} 
        catch ( Ebics_Exception e) 
		{
			logger.error("génération réponse failed : "+e.getMessage());
			return false;
		}
 		
 		if (str!=null) {
 			PW.println(str);
 			PW.close();
 		}
		return str!=null ;
	}


	// version pour l'OK
	@Override
	public boolean GenererResponse(final PrintWriter printwriter, Ebics_Client viClient, Ebics_Return Code) throws Exception 
	{
		PrintWriter PW = null;
		String NameFileResponse = Ebics_UtilityIO.FileCreateTemp(_pConfig,".FDL.rsp");
		try
		{
			PW = new PrintWriter(new BufferedWriter(new FileWriter(NameFileResponse)));
			if (_bnkError == Ebics_Return.OK) {
				ResponseOK(PW, viClient, server,Code);
			}
			else
			{
				ResponseBankError(PW, Code, _bnkError);
			}
			
			PW.close();
		} 
		catch (Ebics_Exception e)
		{
			logger.log(Level.FATAL,e);
			throw e;
			
		} 
		catch (Exception ex)
		{
			logger.log(Level.FATAL,ex);
			return false;
		}
		// Reached only after the temp reply file has been built.
		EcritLogInf("okenvoiReponseCreer");
		try
		{
			logger.log(Level.INFO,"**> rspFile:" + NameFileResponse);
			reader(printwriter, NameFileResponse);
		} 
		catch (IOException e)
		{
			logger.log(Level.FATAL,e);
		}
		
		EcritLogInf("okenvoiReponseEnvoyée");
		//---------------------------
		// sauvegarde est mise à jour
		// des données pour le relevé
		//---------------------------
		try
		{
			String viTestMessage = "";
			// A value of "1" from RecupTestMessage skips the statement data update; any other
			// value updates it according to the configured mode.
			viTestMessage = _transaction.RecupTestMessage(_transaction.getTRA_ID());
			if (!viTestMessage.equalsIgnoreCase("1"))
			{
				logger.log(Level.INFO,"Mise a jour Message data: mode non test " + _pConfig.get_ModeRLV());
				if (_pConfig.get_ModeRLV().equalsIgnoreCase("BASE") )
				{
					logger.log(Level.INFO,"recuperation Transaction: BASE");
					// BASE mode passes the ticket list to UpdateMessageData; REST and SOAP update
					// by transaction only; FILE does nothing; any other mode throws.
					List<Integer> tickets = _transaction.GetListTicket();
					_transaction.UpdateMessageData(_transaction.getTRA_ID(),tickets);
				}
				else
					if (_pConfig.get_ModeRLV().equalsIgnoreCase("REST") )
					{
						logger.log(Level.INFO,"recuperation Transaction: REST");
						_transaction.UpdateMessageData(_transaction.getTRA_ID());
					}
					else
						if (_pConfig.get_ModeRLV().equalsIgnoreCase("SOAP") )
						{
							logger.log(Level.INFO,"recuperation Transaction: SOAP");
							_transaction.UpdateMessageData(_transaction.getTRA_ID());
						}
						else
							if (_pConfig.get_ModeRLV().equalsIgnoreCase("FILE") )
							{
								logger.log(Level.INFO,"recuperation Transaction: FILE");
							}
							else
							{
								logger.log(Level.INFO,"recuperation Transaction: Mode Inconnu");
								Exception e = new Exception("Mode de recuperation des releves inconnu");
								throw e;
							}

			}// if viTestMessage
			
			// Runs only when the update succeeded; failures below are logged as warnings and the
			// method still returns true, since the reply has already been sent.
			_transaction.UpdateSegment(_transaction._segID, NameFileResponse);
		}
		catch ( Exception e )
		{
			logger.error("***** Update RLV error ");
			logger.warn(e.getMessage());
		}
		logger.info("***** TRANSACTION: " + _TransactionID);
		return true;
	}
}
