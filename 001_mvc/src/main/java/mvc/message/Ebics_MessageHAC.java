/*
 * Serves an EBICS HAC download request on the bank side: it validates the incoming request,
 * produces the encrypted acknowledgement data, and then writes a signed XML reply. TraiterRequest
 * must run first. It checks schema, protocol version, hash, bank key digests, subscriber state,
 * timestamp, nonce and X002 signature, then fetches the HAC file for the requested Start/End
 * range, compresses and encrypts it into DE and stores the transaction. The response methods rely
 * on state left by that call: DE, _TransactionID and _bnkError, which becomes return code 090005
 * when no HAC file exists. Depending on that state, the reply is a download reply (ResponseOK), an
 * ERROR_BANK reply or an ERROR_2 reply, each signed with the server's authentication private key.
 */
package mvc.message;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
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
import java.sql.SQLException;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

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
import mvc.obj.ebics.Ebics_Exception;
import mvc.obj.ebics.Ebics_Return;
import mvc.obj.ebics.Ebics_TransactionKey;
import mvc.utils.Ebics_UtilityCano;
import mvc.utils.Ebics_UtilityCertificat;
import mvc.utils.Ebics_UtilityCrypt;
import mvc.utils.Ebics_UtilityHash;
import mvc.utils.Ebics_UtilityIO;
import mvc.web.EbicsContext;

import org.apache.logging.log4j.Level;

/**
 * Request handler for order type HAC whose instance fields carry results from TraiterRequest to
 * the response methods, so those methods depend on TraiterRequest having run on the same instance.
 */
public class Ebics_MessageHAC extends Ebics_Message {
	/**
	 * Transaction identifier generated once in the constructor and placed in the TRANSACTION_ID of
	 * the ERROR_2 and ERROR_BANK replies and passed to Ebics_ReponseDownload for the OK reply.
	 */
	String					_TransactionID;
	
	/**
	 * Start and End values read from the request after the signature check and passed as read to
	 * RecupererHACTransaction.
	 */
	String vidateRangeStart;
	
	String vidateRangeEnd;
	
	/**
	 * Result of transactionKeyGenerateReception, holding the encrypted compressed HAC data
	 * (getOrderData); ResponseOK hands it to Ebics_ReponseDownload. Stays null when no HAC file
	 * was found.
	 */
	Ebics_DoubleByte 		DE = null;
	
	/**
	 * Set to 1 once a HAC file is found and exists on disk; 0 selects the empty-result branch.
	 */
	private int _nbHAC = 0;
	/**
	 * Bank-level status that keeps the Ebics_Return.OK instance unless no HAC data was found, when
	 * it becomes a new 090005 return; GenererResponse compares it by reference to choose the reply
	 * type.
	 */
	private Ebics_Return _bnkError = Ebics_Return.OK;
	
	public Ebics_Return getBnkStatus() {
		return _bnkError;
	}
	
	/**
	 * The logger is taken from the configuration only when one exists, and the transaction ID is
	 * generated right away, so it is available even if the request fails before anything is
	 * stored.
	 */
	public Ebics_MessageHAC(EbicsContext pContext) {
		super(pContext);
		set_orderType("HAC");
		if (_pConfig != null)
			logger = _pConfig.getLogger(this);
		_TransactionID = Ebics_TransactionID.generateTransactionID(_pConfig);
	}

	/**
	 * Validates the request in a fixed order and prepares the HAC payload. Every failed check
	 * throws an Ebics_Exception with its EBICS error code; otherwise it returns true, including
	 * when no HAC data exists.
	 */
	@Override
	public boolean TraiterRequest(String NameFile) throws Ebics_Exception {
		long startTimeB64=0,endTimeB64=0,startTimeCrypt=0,endTimeCrypt=0,startTimeComp=0,endTimeComp=0;
		
		try	{
			_xml.ParserXML(NameFile, getSchema(Ebics_Message.schemas.ebics_request));
			_xml._nomFichier = NameFile;

			logger.log(Level.INFO,"Contrôle de version de la norme : " + _ebicsVersion.getVersion());
			// The server-wide version check comes before any cryptographic work.
			if (! _pConfig.getProtocoleVersions().isVersionEnabled(_ebicsVersion.getVersion()))	{
				logger.log(Level.FATAL,"Version du protocole non autorisée par le serveur : " + _ebicsVersion.getVersion());
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_UNSUPPORTED_ORDER_TYPE, "Version non supportée par le serveur : " + _ebicsVersion.getVersion());
			}

			// This first X002 pass only checks the message hash; the transport signature is
			// verified later with a fresh instance, once the subscriber and its authentication key
			// are known.
			Ebics_SignXML	viSign	= Ebics_SignManager.getInstanceAuthSign(Ebics_SignManager.enumAuthProcess.AUTH_PROCESS_X002, _pConfig);
			viSign.Init(_xml);	

			if (! viSign.VerifierHash(_pConfig))	{
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_SIGNATURE_VERIFICATION_FAILED, "Le Hash du message EBICS n'est pas valide : " + viSign.getHash());
			}

			logger.log(Level.INFO,"Contrôle des certificats de la banque...");
			CtrlBankPubKeyDigests(_xml);
			logger.log(Level.INFO,"Certificats valides");

			IdentifierClient();
			
			// Tester si Partner trouvé
			Ebics_Client viClient = _clientManager.GetClient();

			// Subscriber checks run in order: unknown, suspended (user state 0), missing EBICS
			// state, locked, then any state other than READY, each rejected with its own text.
			if (viClient == null)
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_USER_UNKNOWN, null, String.format(_pConfig.getText("USER_UNKNOWN"), getPartnerID(), getUserID()));

			if (viClient.getUserEtat() == 0)
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INVALID_USER_OR_USER_STATE,null, "Utilisateur suspendu");

			Ebics_Client.enumEtatClient viEtat = viClient.getEtatEbics();
			// vérifier l'état du client
			if (viEtat == null)
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INVALID_USER_OR_USER_STATE, null, "état non valide ,Non reconnaisance du client");
			else if (viEtat.getValue().equalsIgnoreCase(Ebics_Client.enumEtatClient.CLIENT_LOCKED.getValue()))
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INVALID_USER_OR_USER_STATE, null, "état non valide:locked");
			else if (!viEtat.getValue().equalsIgnoreCase(Ebics_Client.enumEtatClient.CLIENT_READY.getValue()))
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INVALID_USER_OR_USER_STATE, null, "état non valide pour ce type de message :" + viEtat);
			if (!viClient.IsDroitVersionProto(_ebicsVersion.getVersion())) {
				logger.log(Level.FATAL,"Version du protocole non autorisée pour l'abonné : " + _ebicsVersion.getVersion());
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_UNSUPPORTED_ORDER_TYPE, "Version de la norme non autorisée pour l'abonné : " + _ebicsVersion.getVersion());
			}
			
			// Optional date check of both the authentication and encryption certificates against
			// the configured pre, post and maximum validity limits.
			if (_pConfig.ctrlCertValidity()) {
							
				// Contrôle de validité des certificats				
				X509Certificate authCertificat = viClient._authenticationKey.getX509Certificate();			
				X509Certificate encryptCertificat = viClient._encryptionKey.getX509Certificate();				
				
				Ebics_UtilityCertificat.checkDate(authCertificat, _pConfig.getTimeCertPre(), _pConfig.getTimeCertPost(), _pConfig.getMaxValidityCert());
				Ebics_UtilityCertificat.checkDate(encryptCertificat, _pConfig.getTimeCertPre(), _pConfig.getTimeCertPost(), _pConfig.getMaxValidityCert());
				
							}
			
			// NameFile is reassigned to the moved location, so the storage calls below and in
			// finally use the new path.
			NameFile = moveFile(NameFile, viClient, "HAC");

			// Vérifier que les certificats du client sont validés
			if (!_clientManager.RecupereEtatInfo()) {
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INVALID_USER_STATE, null, "Certificats non validés");
			}

			// Identifer la phase de transaction
			String viTransactionPhase = _xml.getBalise("TransactionPhase");
			// Only the initialisation phase is accepted for HAC here.
			if (!viTransactionPhase.equalsIgnoreCase("Initialisation")) {
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INVALID_REQUEST, null, "Transaction Phase != Initialisation");
			}

			// Vérification TimeStamp
			String vitimeStamp = _xml.getBalise("Timestamp");
			String viNonce = _xml.getBalise("Nonce");

			Ebics_TimeStampManager viTimeStampManage = new Ebics_TimeStampManager(_pConfig);

			// The timestamp window is checked first; the nonce is then stored and only afterwards
			// checked.
			Ebics_TimeStamp	viTimeStamp = viTimeStampManage.ChargerTimeStamp(vitimeStamp, viNonce);
			viTimeStamp.VerifierTimeStamp(_pConfig.getTimeBefore(), _pConfig.getTimeAfter());
			viTimeStamp.SauverTimeStampNonce();
			viTimeStamp.VerifierTimeStampNonce();

			// Vérifier signature
			viSign = Ebics_SignManager.getInstanceAuthSign(Ebics_SignManager.enumAuthProcess.AUTH_PROCESS_X002, _pConfig);
			viSign.Init(_xml);	

			if (! viSign.VerifierSignature(viClient._authenticationKey, _pConfig))	{
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_SIGNATURE_VERIFICATION_FAILED, null, "La signature de transport n'est pas valide : " + ((viSign.getLastError() == null) ? viSign.getSign() : viSign.getLastError()));
			}

			vidateRangeStart = _xml.getBalise("Start");
			vidateRangeEnd = _xml.getBalise("End");
			String viFileHAC = "";
			logger.log(Level.INFO,"Avant RecupererTransaction");
			// A null result means there is no HAC data for the range; a non-null path must point
			// to an existing file, or the request fails with an internal error.
			viFileHAC = RecupererHACTransaction(vidateRangeStart,vidateRangeEnd);
			logger.log(Level.INFO,"Après RecupererTransaction");
			if (viFileHAC != null)
			{
				File f=new File(viFileHAC);
				if (!f.exists()) 
				{
					logger.error("Le fichier de HAC "+ viFileHAC + " n'existe pas !");
					throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INTERNAL_ERROR, null, "le fichier de HAC "+ viFileHAC + " n'a pas été trouvé");
				}
				_nbHAC = 1;
			} 
			
			if (_nbHAC > 0) {
				// The whole HAC file is read into memory and zipped before encryption.
				startTimeComp = System.nanoTime();
				byte	DonneFichierZipper[] = Ebics_UtilityXML.Zipper(Ebics_UtilityIO.lecture(viFileHAC));
				endTimeComp   = System.nanoTime();
				try
				{
					logger.error("[STAT] TimeCompressTotal : ["+((endTimeComp-startTimeComp)/1000000)+"] Millisecondes");
					// Throughput is bytes per nanosecond scaled to KB/s, with +1 avoiding a
					// division by zero; for example 2048 bytes in 1,000,000 ns gives
					// 2048*1000000/1000001 = 2047, then *1000/1024 = 1999 Ko/s.
					logger.error("[STAT] TimeCompressAvrgSpeed : ["+new File(viFileHAC).length()*1000000/((endTimeComp-startTimeComp)+1)*1000/1024+"] Ko/s");
				} catch(Exception e){}
				
				try {
				    // Builds the client's RSA encryption public key from its stored key structure,
				    // and the compressed data is encrypted for that key; each crypto exception is
				    // only logged, leaving DE as it was.
				    KeyFactory keyfact = KeyFactory.getInstance("RSA");
				    startTimeCrypt = System.nanoTime();
				    PublicKey pubKeyEncClientBank = keyfact.generatePublic(viClient._encryptionKey.GetStruct());
				   
				    DE = Ebics_TransactionKey.transactionKeyGenerateReception(DonneFichierZipper, pubKeyEncClientBank);
				} catch (NoSuchAlgorithmException e) 
				{
					logger.log(Level.FATAL, e);						
				} catch (InvalidKeySpecException e)
				{
					logger.log(Level.FATAL, e);					
				} catch (InvalidKeyException e)
					{
					logger.log(Level.FATAL, e);					
				} catch (NoSuchProviderException e)
				{
					logger.log(Level.FATAL, e);					
				} catch (NoSuchPaddingException e)
				{
					logger.log(Level.FATAL, e);					
				} catch (IllegalBlockSizeException e)
				{
					logger.log(Level.FATAL, e);					
				} catch (BadPaddingException e)
				{
					logger.log(Level.FATAL, e);					
				}
				// Size is printed as thousands and remainder, so 12345 bytes shows as 12,345 Ko.
				logger.log(Level.INFO,"Après chiffrement du fichier: "+DE.getOrderData().length/1000+","+DE.getOrderData().length%1000+" Ko");
				String viFileHACClientZipCrypt = Ebics_UtilityIO.FileCreateTemp(_pConfig, ".cmprs");
				Ebics_UtilityIO.ecrire(viFileHACClientZipCrypt, DE.getOrderData());
				// The end time is taken after the write, so the crypt statistic covers key
				// building, encryption and writing the .cmprs file.
				endTimeCrypt = System.nanoTime();
				try
				{
					logger.error("[STAT] TimeCryptTotal : ["+((endTimeCrypt-startTimeCrypt)/1000000)+"] Millisecondes");
					logger.error("[STAT] TimeCryptAvrgSpeed : ["+new File(viFileHACClientZipCrypt).length()*1000000/((endTimeCrypt-startTimeCrypt)+1)*1000/1024+"] Ko/s");
				} catch(Exception e) {}
				
				/*******************B64*******************/
				String viFileHACClientZipCryptEncoder = Ebics_UtilityIO.FileCreateTemp(_pConfig, ".crpt");
			
				try
				{
					startTimeB64 = System.nanoTime();
					// The client's B64 setting chooses EncoderBase64InLine or EncoderBase64 to
					// produce the .crpt file.
					if (viClient.getB64ModeCfg())
						Ebics_UtilityXML.EncoderBase64InLine(new FileInputStream(viFileHACClientZipCrypt), viFileHACClientZipCryptEncoder );
					else
						Ebics_UtilityXML.EncoderBase64(new FileInputStream(viFileHACClientZipCrypt), viFileHACClientZipCryptEncoder);
					endTimeB64   = System.nanoTime();
					try
					{
						logger.error("[STAT] TimeEncB64Total : ["+((endTimeB64-startTimeB64)/1000000)+"] Millisecondes");
						// This throughput uses the size of the encrypted input file, not the
						// Base64 output.
						logger.error("[STAT] TimeEncB64AvrgSpeed : ["+new File(viFileHACClientZipCrypt).length()*1000000/((endTimeB64-startTimeB64)+1)*1000/1024+"] Ko/s");
					} catch(Exception e) {}
				} catch (FileNotFoundException e) {
					// A missing input file is only printed; processing still goes on to storage
					// with the .crpt path.
					e.printStackTrace();
				}
				logger.log(Level.INFO,"Après écriture du fichier crypté");
				// The transaction is stored with the Base64-encoded .crpt file.
				StockerTransactionModeHAC(_TransactionID, NameFile, viFileHACClientZipCryptEncoder);
				logger.log(Level.INFO,"Stockage de la transaction HAC OK !!!!! ");
				try {
					// A gzip copy of the plain HAC file is stored as a history data segment tied
					// to the transaction ID; SQL or I/O failures abort with an internal error and
					// empty text.
					String viFileHACClientZip = Ebics_UtilityXML.compressGzip(new File(viFileHAC));
					_transaction.CreerHistoHAC(_transaction.CreerDataSegment(viFileHACClientZip, false), _transaction.getTRA_ID() );
				} catch (SQLException | IOException e) {
					logger.log(Level.FATAL, e);
					throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INTERNAL_ERROR, "");
				}
			} else {
				logger.log(Level.INFO,"Après écriture du fichier crypté");

				// No HAC data: the transaction is stored without a file and the bank status
				// becomes 090005, which later routes the reply to ResponseBankError.
				StockerTransactionModeHAC(_TransactionID, NameFile, "");
				_bnkError = new Ebics_Return("090005");


			}
				return true;
		}	
		finally
		{
			// Runs on success and on every exception: if nothing was stored yet, an empty
			// transaction is recorded with the current file path, and the event gets the message
			// and segment IDs when they are non-zero.
			if (GetTransactionManager().getTRA_ID() == 0)
				StockerTransaction("",null,"", NameFile, "");
			if (GetTransactionManager().getTRA_ID() != 0)
				_evenement.setMessageID(""+GetTransactionManager().getTRA_ID());
			if (GetTransactionManager()._segID != 0)
				_evenement.setSegmentID(""+GetTransactionManager()._segID);
		}
	}

	/**
	 * Builds a signed ERROR_2 reply carrying Code, writes it to a .BTD.rsp temp file attached to
	 * the current segment, then ends the message as not OK. Any failure while building becomes
	 * EBICS_INTERNAL_ERROR, and EndMessageNOK is then not reached.
	 */
	public String GenererResponse(Ebics_Return Code) throws Ebics_Exception {
		String 			strRtn = null;
		PrintWriter 	PW = null;
		String	 		NameFileResponse ="";
		Ebics_Response 	response = null;
		
		try  {
			NameFileResponse = Ebics_UtilityIO.FileCreateTemp(_pConfig, ".BTD.rsp");
			PW = new PrintWriter(new BufferedWriter(new FileWriter(NameFileResponse)));

			// Server keys are loaded on first use; a server set earlier is reused.
			if (server == null) {
				server = new Ebics_Server(_pConfig);
			}

			response = new Ebics_Response(_clientManager.getB64LinearizeCfg(), _ebicsVersion, "ERROR_2");
			response.set("TRANSACTION_ID", _TransactionID);
			response.set("RETURN_CODE", Code.ReturnCode);
			response.set("REPORT_TEXT", Code.ReportText);
			/******************************** Générer Signature ********************************************/
			String filename 	= Ebics_UtilityIO.FileCreateTemp(_pConfig, ".premsg");
			Ebics_UtilityIO.ecrire(filename, response.getText().getBytes());
			
			Ebics_UtilityCano Cano	=new Ebics_UtilityCano(_pConfig);
			
 			byte [] ReponseCano 	= Cano.Canonizer(filename, "//*[@authenticate='true']", Ebics_UtilityCano.enumCano.CANO_C14N, _pConfig);

 			byte[] resultatHash = Ebics_UtilityHash.digest (ReponseCano, Ebics_UtilityHash.enumHash.HASH_SHA256);

			response.set("DIGEST_VALUE", _clientManager.getB64Encoder().encodeToString(resultatHash));
			
			Ebics_UtilityIO.ecrire(filename, response.getText().getBytes());

			PrivateKey privKeyEncBank = server._authenticationKey.getPrivate();			
			byte[] ReponseCanoSign 	= Cano.Canonizer(filename, "//yyy:AuthSignature/ds:SignedInfo", Ebics_UtilityCano.enumCano.CANO_C14N, _pConfig);
			byte[] hashSign		 	= Ebics_UtilityHash.digestSign(ReponseCanoSign,Ebics_UtilityHash.enumHash.HASH_SHA256);
			// The SHA-256 hash of SignedInfo is encrypted with PKCS#1 using the server's
			// authentication private key, and the result is Base64 encoded into SIGNATURE.
			byte[] signature 	 	= Ebics_UtilityCrypt.cryptCypherpkcs1Aut(hashSign, (RSAPrivateKey) privKeyEncBank);

			response.set("SIGNATURE", _clientManager.getB64Encoder().encodeToString(signature));
			
			strRtn = response.getText();
			PW.write(strRtn);

			PW.close();
			
			_transaction.UpdateSegment(_transaction._segID, NameFileResponse);
						
		} catch (Exception e) {
			logger.error("génération réponse failed : " + e.getMessage());
			throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INTERNAL_ERROR);
		}	

		// Reached only when the reply was built; an exception above skips it.
		_transaction.EndMessageNOK(_transaction.getTRA_ID(), Code);
		
		return strRtn;
	}
		/**
		 * Same two-pass signing as GenererResponse(Code), but with the ERROR_BANK template plus
		 * BANK_CODE from the bank status. Writes to PW without closing it; the caller closes it.
		 */
		public String ResponseBankError(PrintWriter PW, 
			Ebics_Return ebicsStatus,
			Ebics_Return bankStatus) throws Ebics_Exception {
				String 			strRtn = null;

		try {
				if (server == null) {
					server = new Ebics_Server(_pConfig);
				}

				Ebics_Response rsp = new Ebics_Response(_clientManager.getB64LinearizeCfg(), _ebicsVersion, "ERROR_BANK");
				rsp.set("TRANSACTION_ID", _TransactionID);
				rsp.set("RETURN_CODE", ebicsStatus.ReturnCode);
				rsp.set("REPORT_TEXT", ebicsStatus.ReportText);
				rsp.set("BANK_CODE", bankStatus.ReturnCode);

				/******************************** Générer Signature ********************************************/
				String filename 	= Ebics_UtilityIO.FileCreateTemp(_pConfig, ".premsg");
				Ebics_UtilityIO.ecrire(filename, rsp.getText().getBytes());
				
				Ebics_UtilityCano Cano	=new Ebics_UtilityCano(_pConfig);
				
				byte [] ReponseCano 	= Cano.Canonizer(filename, "//*[@authenticate='true']", Ebics_UtilityCano.enumCano.CANO_C14N, _pConfig);
	
				byte[] resultatHash = Ebics_UtilityHash.digest (ReponseCano, Ebics_UtilityHash.enumHash.HASH_SHA256);
	
				rsp.set("DIGEST_VALUE", _clientManager.getB64Encoder().encodeToString(resultatHash));
				
				Ebics_UtilityIO.ecrire(filename, rsp.getText().getBytes());
	
				PrivateKey privKeyEncBank = server._authenticationKey.getPrivate();			
				byte[] ReponseCanoSign 	= Cano.Canonizer(filename, "//yyy:AuthSignature/ds:SignedInfo", Ebics_UtilityCano.enumCano.CANO_C14N, _pConfig);
				byte[] hashSign		 	= Ebics_UtilityHash.digestSign(ReponseCanoSign,Ebics_UtilityHash.enumHash.HASH_SHA256);
				byte[] signature 	 	= Ebics_UtilityCrypt.cryptCypherpkcs1Aut(hashSign, (RSAPrivateKey) privKeyEncBank);
	
				rsp.set("SIGNATURE", _clientManager.getB64Encoder().encodeToString(signature));
				
				strRtn = rsp.getText();

				// Transaction bookkeeping runs before the reply is written, and updateInfo
				// swallows its own failures, so they do not block the reply.
				updateInfo();
				
			}
		catch (Exception e)
			{
				logger.error("génération réponse failed : " + e.getMessage());
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INTERNAL_ERROR);
			}	

				PW.write(strRtn);
				return strRtn;
 	}

	/**
	 * Applies MAJHAC to the transaction, then closes the message as NOK with _bnkError when it is
	 * not the OK instance, or as OK otherwise. An Ebics_Exception is only printed.
	 */
	private void updateInfo()  {
		try {
			MAJHAC(_transaction.getTRA_ID());
			if (_bnkError != Ebics_Return.OK) {
				_transaction.EndMessageNOK(_transaction.getTRA_ID(), _bnkError);
			} else 	{
				_transaction.EndMessage(_transaction.getTRA_ID());
			}
		} catch (Ebics_Exception e) {
			e.printStackTrace();
		} 

	}
	/**
	 * Builds the download reply around DE for the current segment out of the total, then signs it:
	 * a first structure is canonicalised and hashed, a second is built with that hash, its
	 * SignedInfo is signed, and the #SignatureValue# placeholder is replaced by the Base64
	 * signature. Closes PW itself.
	 */
	private boolean ResponseOK(PrintWriter PW, Ebics_Client viClient,Ebics_Server server, Ebics_Return Code)throws Exception
	{
			// Clé public du clien Unitaire
			KeyFactory keyfact = KeyFactory.getInstance("RSA");
	  	    PublicKey pubKeyEncClientBank = keyfact.generatePublic(viClient._encryptionKey.GetStruct());
  	   	    // clé publique de chiffrement du serveur
	        PublicKey pubKeyEncBank =  server._encryptionKey.getPublic();
	        
	        // The server's public keys are only logged here.
	        logger.log(Level.INFO,"-----:"+ (RSAPublicKey) pubKeyEncBank);
	        logger.log(Level.INFO,"-----:"+ (RSAPublicKey) server._authenticationKey.getPublic());

	        int NbSegment = _transaction.GetSegmentTot();
	    	int numSegment = _transaction.GetSegmentEnCour();

	    	logger.log(Level.INFO,"HAC nbSegment : "+ NbSegment);
	    	logger.log(Level.INFO,"HAC numsegment: "+ numSegment);
		// The segment data is read only to log its size; the reply itself is built from DE.
		byte[] DonneFichierZipper = RecupererData(_transaction.getCSETYPE());
		logger.log(Level.INFO,"taille Zip: "+DonneFichierZipper.length +" byte(s)");
	        Ebics_ReponseDownload Ebics_ReponseDown =  new Ebics_ReponseDownload(_pConfig,viClient.getB64ModeCfg(),_TransactionID,_ebicsVersion,null);
	        
	        logger.log(Level.INFO,"-----HAC reponse");
	        String nameTempFic = Ebics_ReponseDown.FullStructureLastSeg(null,(RSAPublicKey)pubKeyEncClientBank, DE,numSegment,NbSegment);

	        Ebics_UtilityCano Cano	= new Ebics_UtilityCano(_pConfig);
	        
	        logger.log(Level.INFO,"-----HAC reponse Cano"+nameTempFic+"ee"+Cano);
 			byte [] ReponseCano = Cano.Canonizer(nameTempFic, "//*[@authenticate='true']", Ebics_UtilityCano.enumCano.CANO_C14N, _pConfig);

 			logger.log(Level.INFO,"-----HAC reponse ");
 			byte[] resultatHash = Ebics_UtilityHash.digest (ReponseCano, Ebics_UtilityHash.enumHash.HASH_SHA256);
 			logger.log(Level.INFO,"hash fichier"+Ebics_UtilityXML.toHex(resultatHash));
 			String nameTempFicHash =Ebics_ReponseDown.FullStructureLastSegRecep(resultatHash,null,(RSAPublicKey)pubKeyEncClientBank, DE,numSegment,NbSegment);
 			
			
			byte[] ReponseCanoSign 	= Cano.Canonizer(nameTempFicHash, "//yyy:AuthSignature/ds:SignedInfo", Ebics_UtilityCano.enumCano.CANO_C14N, _pConfig);
			logger.log(Level.INFO,"reponse ----:"+Ebics_UtilityXML.toHex(ReponseCanoSign));
 			String viResp = new String(Ebics_UtilityIO.lecture(nameTempFicHash), StandardCharsets.UTF_8);
 			// The signature comes from ReponseCanoSign, taken from the second file, so it covers
 			// the digest inserted by FullStructureLastSegRecep.
 			viResp = viResp.replaceAll("#SignatureValue#",_clientManager.getB64Encoder().encodeToString(Ebics_UtilityCrypt.cryptCypherpkcs1Aut(Ebics_UtilityHash.digestSign(ReponseCanoSign,Ebics_UtilityHash.enumHash.HASH_SHA256),(RSAPrivateKey)server._authenticationKey.getPrivate())));
		       
			PW.println(viResp);
			PW.close();
			return true;
	}

	/**
	 * HAC requests carry no order data, so an empty string is returned.
	 */
	@Override
	protected String RecupererOrderData() throws Ebics_Exception
	{
		// Aucune donnée d'ordre à récupérer ici
		return "";
	}

	/**
	 * Error-path adapter: writes and closes PW only when text was produced, and turns an
	 * Ebics_Exception into false.
	 */
	@Override
	public boolean GenererResponse(PrintWriter PW, Ebics_Return Code) {
		String 			str = null;
		try	{
			str = GenererResponse(Code);
			if (str != null) {
				PW.println(str);
				PW.close();
			}
		} catch (Ebics_Exception e) {
			logger.error("génération réponse failed : " + e.getMessage());
			return false;
		}
		
		return str != null;
	}

	/**
	 * Main reply path after TraiterRequest: the reference check on _bnkError chooses ResponseOK or
	 * ResponseBankError, writing into a .HAC.rsp temp file that is then passed to reader with out.
	 * Ebics_Exception is rethrown and other build failures return false; after sending, the ticket
	 * list and segment are updated, with failures only logged.
	 */
	@Override
	public boolean GenererResponse(PrintWriter out, Ebics_Client viClient, Ebics_Return Code) throws Exception {
		String	 	NameFileResponse = Ebics_UtilityIO.FileCreateTemp(_pConfig, ".HAC.rsp");
		PrintWriter PW = null;
		try	{
			PW = new PrintWriter(new BufferedWriter(new FileWriter(NameFileResponse)));
			if (_bnkError == Ebics_Return.OK) {
				ResponseOK(PW, viClient, server, Code);
			} else {				
				ResponseBankError(PW, Code, _bnkError);
			}
			
			// This close also covers ResponseBankError, which leaves PW open; ResponseOK has
			// already closed it.
			PW.close();
		} catch (Ebics_Exception  e) {
			logger.log(Level.FATAL, e);
			throw e;
		}
		catch (Exception ex) {
			logger.log(Level.FATAL, ex);
			return false;
		}
		
		EcritLogInf("okenvoiReponseCreer");

		try {
			logger.log(Level.INFO,"**> rspFile:" + NameFileResponse);
			// An I/O failure while sending is only logged and does not change the returned value.
			reader(out, NameFileResponse);
		} catch (IOException e) {
			logger.log(Level.FATAL, e);
		}
		
		EcritLogInf("okenvoiReponseEnvoyée");
		// Mettre à jour les données du message et le segment
		try {
			List<Integer> tickets = _transaction.GetListTicket();
			_transaction.UpdateMessageData(_transaction.getTRA_ID(), tickets);
			_transaction.UpdateSegment(_transaction._segID, NameFileResponse);
		} catch (Exception e) {
			logger.error("***** Update HAC error ");
			logger.warn(e.getMessage());
		}

		logger.info("***** TRANSACTION: " + _TransactionID);
		
		return true;
	}

}
