/*
 * Handles the Transfer phase of an EBICS server transaction. It reloads the transaction and client
 * from the request's TransactionID, checks segment numbering and the X002 authentication
 * signature, and stores each upload segment. On the last upload segment it decrypts, decompresses
 * and signature-checks the whole order, then deposits it or, for HCS, HCA and PUB, validates and
 * installs the client's new X.509 certificates. TraiterRequestInfo must run before TraiterRequest,
 * because it fills _viTransaction, _viClient, _msgType and the AES transaction key that later
 * steps read. For FDL, BTD and HAC no order data is stored, and GenererResponse builds the next
 * encrypted data segment instead.
 */
package mvc.message;

import dallavio.x509.EbicsX509Error;
import dallavio.x509.X509CheckException;
import dallavio.x509.X509CheckManager;
import dallavio.x509.X509_CFONB;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.DigestException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.List;

import javax.crypto.spec.SecretKeySpec;
import javax.xml.soap.SOAPException;

import mvc.entite.Ebics_Client;
import mvc.entite.Ebics_Evenement;
import mvc.entite.Ebics_Transaction;
import mvc.entite.imp.Ebics_ClientManager;
import mvc.entite.imp.Ebics_DepotManager;
import mvc.entite.imp.Ebics_SignManager;
import mvc.entite.imp.Ebics_Signature;
import mvc.obj.Depot;
import mvc.obj.Ebics_BaseKey;
import mvc.obj.Ebics_Capacity;
import mvc.obj.Ebics_Config;
import mvc.obj.Ebics_ConfigAC;
import mvc.obj.Ebics_Date;
import mvc.obj.Ebics_HACAction;
import mvc.obj.Ebics_HACReasonCode;
import mvc.obj.Ebics_ReponseDownloadTransFDL;
import mvc.obj.Ebics_ReponseStructure;
import mvc.obj.Ebics_Server;
import mvc.obj.Ebics_SignXML;
import mvc.obj.Ebics_UtilityXML;
import mvc.obj.Ebics_XML;
import mvc.obj.UserSignatureInfo;
import mvc.obj.ebics.Ebics_Cert;
import mvc.obj.ebics.Ebics_Exception;
import mvc.obj.ebics.Ebics_Return;
import mvc.utils.Ebics_UtilityCano;
import mvc.utils.Ebics_UtilityCertificat;
import mvc.utils.Ebics_UtilityCrypt;
import mvc.utils.Ebics_UtilityHash;
import mvc.utils.Ebics_UtilityIO;
import mvc.web.EbicsContext;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

/**
 * Holds per-request state between calls: the transaction and client loaded by TraiterRequestInfo,
 * the message type, the segment number and the signer list. One instance therefore serves one
 * transfer request, in call order TraiterRequestInfo, then TraiterRequest, then one of the
 * GenererResponse overloads.
 */
public class Ebics_MessageTransfert extends Ebics_Message
{
	/**
	 * Starts as the static config logger. The constructor replaces it with the context
	 * configuration's logger when _pConfig is non-null.
	 */
	Logger logger=Ebics_Config.GetLogger();

	// ASN.1 DigestInfo prefix for SHA-256
	final static byte[] SIGPREFIX = new byte[] {0x30,0x31,0x30,0x0d,0x06,0x09,0x60,(byte) 0x86,
		                                            0x48,0x01,0x65,0x03,0x04,0x02,0x01,0x05,0x00,0x04,0x20};
	// ASN.1 DigestInfo prefix for SHA-1
	final static byte[] SIGPREFIX_SHA1 = new byte[] {0x30,0x21,0x30,0x09,0x06,0x05,0x2b,0x0e,
																				0x03,0x02,0x1a,0x05,0x00,0x04,0x14};

	/**
	 * Only TraiterRequest sets this, and only to true. That happens when an upload request (not
	 * FDL, BTD or HAC) carries lastSegment="true".
	 */
	private boolean _bLastSegment=false;

	public boolean isLastSegment()
	{
		return _bLastSegment;
	}

	/**
	 * _TransactionID mirrors _TransactionIDTransfert once TraiterRequestInfo runs. pSegmentNumber
	 * keeps the raw SegmentNumber text, and _CFH_IDTrans receives the identifier returned by the
	 * deposit manager after a real (non-test) deposit.
	 */
	public String _TransactionID="";
	public String _msgType="";
	public String pSegmentNumber="";
	public String _CFH_IDTrans="";

	/**
	 * RecupererOrderDataHCS fills only PartnerID and UserID here. The key material it installs
	 * comes from the parsed certificates instead. The HCA and PUB holders below are used the same
	 * way.
	 */
	public class Ebics_HCS_OrderData
	{
		public String EncryptionVersion;
		public String AuthenticationVersion;
		public String SignatureVersion;
		public String UserID;
		public String PartnerID;
		public int ExponentSize;
		public byte[] Exponent;
		public int ModuloSize;
		public byte[] Modulo;
	}

	public class Ebics_HCA_OrderData
	{
		public String EncryptionVersion;
		public String AuthenticationVersion;
		public String UserID;
		public String PartnerID;
		public int ExponentSize;
		public byte[] Exponent;
		public int ModuloSize;
		public byte[] Modulo;
	}

	public class Ebics_PUB_OrderData
	{
		public String VersionNumber;
		public String UserID;
		public String PartnerID;
		public int ExponentSize;
		public byte[] Exponent;
		public int ModuloSize;
		public byte[] Modulo;
		public boolean certValid = false;
	}

	/**
	 * Set only after the last segment of an upload that is not HCA, HCS or PUB, to the path of the
	 * decompressed order file. It stays null otherwise.
	 */
	private String _dataFilename = null;

	/**
	 * Returns null until TraiterRequestInfo has loaded the transaction.
	 */
	public String getFileFormat()
	{
		if (_viTransaction !=null)
			return _viTransaction.getFileFormat();
		return null;
	}
	public String getFilename()  {return _dataFilename;}

	/**
	 * _viTransaction and _viClient come from the TransactionID lookup. _KeyTransactionClient is
	 * the AES key for upload order data and stays null for FDL, BTD and HAC.
	 * _TransactionIDTransfert is the ID read from the request.
	 */
	private Ebics_Transaction _viTransaction;
	private Ebics_Client _viClient;
	private SecretKeySpec _KeyTransactionClient;
	private String _TransactionIDTransfert;

	/**
	 * One entry per transport-and-signature signature, in the order RecupererSignaturesMsg returns
	 * them. It is filled by verifySignatures_TS and is null until then, so the accessors report
	 * zero signers and null values. Indexes must be non-negative; an index at or past the end
	 * yields null.
	 */
	Ebics_Signature[] _signList;
	public int signers() {return (_signList!=null) ? _signList.length :0;}
	public String getSignerPartner(int i) {return (_signList!=null && i<_signList.length) ? _signList[i].getPartnerID() : null;}
	public String getSignerUser(int i) {return (_signList!=null && i<_signList.length) ? _signList[i].getUserID() : null;}
	public Ebics_Cert getSignerCert(int i) {return (_signList!=null && i<_signList.length) ? _signList[i].getCert() : null;}

	/**
	 * Produces one "partner / user" string per signer, or an empty array before signature
	 * checking. EvenementModeTest lists these in the test-mode event text.
	 */
	public String[] getSigners()
	{
		if (_signList==null)
			return new String[0];
		String[] str=new String[_signList.length];
		for (int i=0;i<_signList.length;i++)
			str[i]=_signList[i].getPartnerID()+" / "+_signList[i].getUserID();
		return str;
	}

	public String get_CFH_IDTrans()
	{
		return _CFH_IDTrans;
	}
	/**
	 * Uses the base class to set up the context fields (_pConfig, _xml, _transaction,
	 * _clientManager and the others). It only swaps the logger when a configuration is present.
	 */
	public Ebics_MessageTransfert(EbicsContext pContext)
	{
		super(pContext);
		if (_pConfig != null)
		{
			logger = _pConfig.getLogger();
		}
	}

	public String getTypeMessage()
	{
		return _msgType;
	}

	public String getTransaction()
	{
		return _TransactionIDTransfert;
	}
	/**
	 * Both values come from the client loaded by TransactionID, not from any order data. getUserID
	 * returns the client's getNom value, and both return null before TraiterRequestInfo succeeds.
	 */
	@Override
	public String getPartnerID() {return (_viClient!=null) ? _viClient.getPartnerID() : null;}
	@Override
	public String getUserID() {return (_viClient!=null) ? _viClient.getNom() : null;}



	/**
	 * Parses the request file against the ebics_request schema, then resolves the transaction and
	 * the client from its TransactionID. Unknown IDs fail with EBICS_TX_UNKNOWN_TXID. It copies
	 * partner and user into the configuration and the event, derives the message type, and loads
	 * the AES transaction key for uploads before archiving the request file. It returns true or
	 * throws, and it leaves _xml parsed for TraiterRequest to read.
	 */
	public boolean TraiterRequestInfo(String NameFile) throws Exception
	{
		_xml.ParserXML(NameFile, getSchema(schemas.ebics_request));

		_xml._nomFichier = NameFile;
		_TransactionIDTransfert = _xml.getBalise("TransactionID");
		_TransactionID = _TransactionIDTransfert;
		logger.info("***** TRANSACTION: " + _TransactionID);

		// Loads the stored transaction state that holds the segment counters, order attribute and
		// signature flag read by TraiterRequest and RecupererOrderDataAllsegement.
		_viTransaction = _transaction.ChargerTransaction(_clientManager, _TransactionIDTransfert);


		// A null client means no subscriber is tied to this TransactionID, so the request is
		// rejected before any configuration or event field is touched.
		_viClient = _clientManager.ChargerClient(_TransactionIDTransfert);
		if (_viClient == null)
			throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_TX_UNKNOWN_TXID);
		// Partner and user are taken from the client manager's current client, which the
		// ChargerClient call above has just loaded. Later log and event records carry this
		// identity.
		_pConfig.setPartnerID(_clientManager.GetClient().getPartnerID());
		_pConfig.setUserID(_clientManager.GetClient().getNom());

		logger.log(Level.INFO, "signKey.version  : " + _viClient._signKey.getVersion());
		logger.log(Level.INFO, "signKey.CNversion: " + _viClient._signKey.GetCnVersion());


		_evenement.setPartner(_clientManager.GetClient().getPartnerID());
		_evenement.setUser(_clientManager.GetClient().getNom());

		_evenement.setCseType(_transaction.getCSETYPE());
		// The message type is looked up from the transaction's TRA_ID, not from the request XML.
		// Every branch below keys on it case-insensitively, so "ful" and "FUL" behave the same.
		_msgType = _transaction.RecupTypeMessage(_transaction.getTRA_ID());

		_KeyTransactionClient = null;

		// Only uploads carry encrypted order data, so only they need the AES key. With _msgType
		// "FUL" the key is loaded; with "btd" it is skipped and the key stays null.
		if (!_msgType.equalsIgnoreCase("FDL") && !_msgType.equalsIgnoreCase("BTD") && !_msgType.equalsIgnoreCase("HAC"))
		{
			String TransactionKey = _clientManager.RecupereInfo(_TransactionIDTransfert);
			// The stored key is hex text. For example, 32 hex characters decode to 16 bytes, which
			// gives a 128-bit AES key.
			_KeyTransactionClient = new SecretKeySpec(Ebics_UtilityXML.fromHex(TransactionKey), "AES");
		}
		// Archives the request file under the "Transfer" phase for the loaded client. It runs only
		// after every lookup above has succeeded.
		moveFile(NameFile, _clientManager.GetClient(), "Transfer");
		return true;
	}


	/**
	 * Relies on _xml having been parsed by TraiterRequestInfo. It checks phase, protocol rights
	 * and segment numbering, then checks the hash and authentication signature, stores the
	 * segment, and processes the whole order on the last upload segment. On failure it records HAC
	 * steps for BTU and BTD and rethrows the original exception.
	 */
	@Override
	public boolean TraiterRequest(String xmlRequestFile) throws Exception
	{
		try
		{

			// Any phase other than Transfer, compared case-insensitively, is rejected as invalid
			// request content.
			String viTransactionPhase = _xml.getBalise("TransactionPhase");
			if (!viTransactionPhase.equalsIgnoreCase("Transfer"))
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INVALID_REQUEST_CONTENT, "");


			// The subscriber must hold rights for the protocol version of this request. Otherwise
			// the order is refused as an unsupported order type.
			if (!_viClient.IsDroitVersionProto(_ebicsVersion.getVersion()))
			{
				logger.log(Level.FATAL, "Version du protocole non autorisée pour l'abonné : " + _ebicsVersion.getVersion());
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_UNSUPPORTED_ORDER_TYPE,
					"Version de la norme non autorisée pour l'abonné : " + _ebicsVersion.getVersion());
			}


			// Integer.parseInt throws NumberFormatException on non-numeric text. That exception is
			// not an Ebics_Exception, so the catch below rethrows it unchanged.
			String viNumSegments = _xml.getBalise("SegmentNumber");
			pSegmentNumber = viNumSegments;
			int viNumSegment = Integer.parseInt(viNumSegments);
			String LastSegment = _xml.getAttribute("SegmentNumber","lastSegment");
			logger.log(Level.INFO, "base.NbSegmentRcv      : " + _viTransaction.getNbrSegmentActuel());
			logger.log(Level.INFO, "xmlReq [SegmentNumber] : " + viNumSegment);
			logger.log(Level.INFO, "xmlReq [       @last ] : " + LastSegment);
			logger.log(Level.INFO, "base.NbSegmentForFile  : " + _viTransaction.getNbrSegmentAttendu());

			// The server object holds the bank keys that GenererResponse uses to sign. It is
			// created here on each request.
			server = new Ebics_Server(_pConfig);
			if (!_msgType.equalsIgnoreCase("FDL") && !_msgType.equalsIgnoreCase("BTD") && !_msgType.equalsIgnoreCase("HAC"))
			{
				// Upload segments must arrive in order. With a stored current count of 2, segment
				// 2 passes, while segment 3 fails as EBICS_TX_SEGMENT_NUMBER_EXCEEDED. With 5
				// expected segments, segment 6 fails as EBICS_SEGMENT_SIZE_EXCEEDED.
				if (_viTransaction.getNbrSegmentActuel() != viNumSegment)
					throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_TX_SEGMENT_NUMBER_EXCEEDED, "");
				if (_viTransaction.getNbrSegmentAttendu() < viNumSegment)
					throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_SEGMENT_SIZE_EXCEEDED, "");

				boolean bLast = LastSegment.equalsIgnoreCase("true");
				// A lastSegment flag is accepted only on the segment numbered expected minus 1, or
				// on a number at or above the expected count. With 5 expected, lastSegment on 3
				// fails (3 ≠ 4 and 3 < 5), while lastSegment on 4 passes.
				if (bLast && viNumSegment != (_viTransaction.getNbrSegmentAttendu() - 1) && viNumSegment < _viTransaction.getNbrSegmentAttendu() )
					throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_TX_SEGMENT_NUMBER_UNDERRUN);
			}
			// Each check uses a fresh X002 signer initialised on the same parsed request. The XML
			// hash is checked first and the client's authentication signature second, and either
			// failure raises EBICS_SIGNATURE_VERIFICATION_FAILED.
			Ebics_SignXML viSign = Ebics_SignManager.getInstanceAuthSign(Ebics_SignManager.enumAuthProcess.AUTH_PROCESS_X002, _pConfig);
			viSign.Init(_xml);
			if (!viSign.VerifierHash(_pConfig))
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_SIGNATURE_VERIFICATION_FAILED, "Le hash du message xml n'est pas valide : " + viSign.getHash());


			viSign = Ebics_SignManager.getInstanceAuthSign(Ebics_SignManager.enumAuthProcess.AUTH_PROCESS_X002, _pConfig);
			viSign.Init(_xml);
			if (!viSign.VerifierSignature(_viClient._authenticationKey, _pConfig))
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_SIGNATURE_VERIFICATION_FAILED, "La signature d'authentification du client n'est pas valide : " + (viSign.getLastError() == null ? viSign.getSign() : viSign.getLastError()));

			// Stays empty for downloads. For uploads it receives the path of the file holding this
			// segment's raw OrderData text.
			String OrderDataNameFile = "";
			if (!_msgType.equalsIgnoreCase("FDL") && !_msgType.equalsIgnoreCase("BTD") && !_msgType.equalsIgnoreCase("HAC"))
			{
				OrderDataNameFile = RecupererOrderData(_KeyTransactionClient);
			}
			if (!_msgType.equalsIgnoreCase("FDL") && !_msgType.equalsIgnoreCase("BTD") && !_msgType.equalsIgnoreCase("HAC"))
			{
				// Stores this segment against the transaction so that ConcatSegment can join all
				// segments when the last one arrives.
				StockerSegment(null, _TransactionIDTransfert, xmlRequestFile, OrderDataNameFile);
			}
			else
			{
				logger.log(Level.INFO, "FDL/BTD/HAC  Num segment: " + viNumSegments);
				// Downloads look up the stored segment record by number. An id of 0 means the
				// number is not known for this transaction, which aborts it.
				int idseg = _transaction.GetSegmentId(viNumSegments);
				if (idseg == 0)
				{
					logger.log(Level.ERROR, "Numéro de segment demandé invalide, arrêt de la transaction");
					throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_TX_ABORT);
				}
				// _segID must be set here because GenererResponse later calls UpdateSegment with
				// it to attach the response file to this segment.
				_transaction._segID = idseg;
				_transaction.UpdateSegmentReq(idseg, xmlRequestFile);
				_transaction.UpdateMessageNbSegment(_transaction.getTRA_ID(), viNumSegments);
			}
			// The whole order is processed only once, on an upload request whose lastSegment
			// attribute is "true".
			if (LastSegment.equalsIgnoreCase("true") && !_msgType.equalsIgnoreCase("FDL") && !_msgType.equalsIgnoreCase("BTD") && !_msgType.equalsIgnoreCase("HAC"))
			{
				_bLastSegment = true;
				// A stored test flag of "1" selects test mode. RecupererOrderDataAllsegement then
				// reports a test event instead of depositing the file.
				String viTestMessage = _transaction.RecupTestMessage(_transaction.getTRA_ID());
				logger.info("MODE : " + (viTestMessage.equalsIgnoreCase("1") ? "************** TEST *************" : "Mode Reel"));
				String FileSortie = _transaction.ConcatSegment();

				File FileSortieTemp = new File(FileSortie);
				logger.log(Level.INFO, "Fichier de  sortie    : " + FileSortie);
				logger.log(Level.INFO, "Taille du fichier     : " + FileSortieTemp.length());
				logger.log(Level.INFO, "Taille max autorisée  : " + _pConfig.getFileTailleMax());
				// The limit is exclusive: with a maximum of 1000, a joined file of exactly 1000
				// bytes is already rejected.
				if (FileSortieTemp.length() >= _pConfig.getFileTailleMax())
					throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_MAX_ORDER_DATA_SIZE_EXCEEDED, "Max taille fichier");
				String viFileSign;
				// HCA, HCS and PUB carry key-management order data. Their joined file is decrypted
				// in memory, unzipped and checked for a transport signature before the new
				// certificates are parsed and installed.
				if(_msgType.equalsIgnoreCase("HCA")) {
					viFileSign = RecupererOrderDataAllsegementSpe(FileSortie,_KeyTransactionClient,_viClient);
					RecupererOrderDataHCA(viFileSign);
				} else if(_msgType.equalsIgnoreCase("HCS")) {
					viFileSign = RecupererOrderDataAllsegementSpe(FileSortie,_KeyTransactionClient,_viClient);
					RecupererOrderDataHCS(viFileSign);
				} else if(_msgType.equalsIgnoreCase("PUB")) {
					viFileSign = RecupererOrderDataAllsegementSpe(FileSortie,_KeyTransactionClient,_viClient);
					RecupererOrderDataPUB(viFileSign);
				}	else {

					// Every other upload type goes through the streaming decrypt and decompress
					// path, the T or TS signature checks, and then test handling or deposit.
					_dataFilename = RecupererOrderDataAllsegement(FileSortie, _KeyTransactionClient, _viClient, _clientManager, viTestMessage);
					logger.info("END FUL/BTU/HAC: '" + _dataFilename + "'");
					logger.info("END FUL/BTU/HAC: transaction: " + _TransactionID);

					// BTU records a completed FILE_UPLOAD step with TS01. It then records an
					// ES_VERIFICATION step with DS01 when the signature flag is 2 and with TS04
					// otherwise; only the second call passes true.
					if (_msgType.equalsIgnoreCase("BTU"))
					{

						_transaction.CreerHACStep(GetTransactionManager().getTRA_ID(), Ebics_HACAction.FILE_UPLOAD, Ebics_HACReasonCode.TS01, false);
						if (_viTransaction.get_SignatureFlag() == 2)
							_transaction.CreerHACStep(GetTransactionManager().getTRA_ID(), Ebics_HACAction.ES_VERIFICATION, Ebics_HACReasonCode.DS01, true);
						else
							_transaction.CreerHACStep(GetTransactionManager().getTRA_ID(), Ebics_HACAction.ES_VERIFICATION, Ebics_HACReasonCode.TS04, true);
					}
				}
			}
			return true;
		}
		catch(Exception e) {
			if (_msgType.equalsIgnoreCase("BTU"))
			{
				if (e instanceof Ebics_Exception)
				{
					if ((((Ebics_Exception) e).getExceptionErrCode() ==
						Ebics_Exception.enumErrCode.EBICS_SIGNATURE_VERIFICATION_FAILED)
						|| (((Ebics_Exception) e).getExceptionErrCode() ==
						Ebics_Exception.enumErrCode.EBICS_INCOMPATIBLE_ORDER_ATTRIBUTE))
						_transaction.CreerHACStep(GetTransactionManager().getTRA_ID(), Ebics_HACAction.FILE_UPLOAD, Ebics_HACReasonCode.TS01, false);
					else
						_transaction.CreerHACStep(GetTransactionManager().getTRA_ID(), Ebics_HACAction.FILE_UPLOAD, Ebics_HACReasonCode.TA01, false);
					_transaction.CreerHACStep(GetTransactionManager().getTRA_ID(), Ebics_HACAction.ES_VERIFICATION, Ebics_HACReasonCode.DS0B, true);
				}
				else
					_transaction.CreerHACStep(GetTransactionManager().getTRA_ID(), Ebics_HACAction.FILE_UPLOAD, Ebics_HACReasonCode.TA01, true);
			}
			else if (_msgType.equalsIgnoreCase("BTD"))
			{
				_transaction.CreerHACStep(GetTransactionManager().getTRA_ID(), Ebics_HACAction.FILE_DOWNLOAD, Ebics_HACReasonCode.TA01, true);
			}
			// Both branches rethrow the same object. Callers see the original exception type and
			// error code.
			if (e instanceof Ebics_Exception)
				throw (Ebics_Exception) e;
			else
				throw e;
		}
	}

	/**
	 * Reads the whole joined file into memory, decrypts it with the AES transaction key and unzips
	 * it into a new temporary ".dta" file. It returns that path only when the transport signature
	 * over the unzipped data verifies.
	 */
	protected String RecupererOrderDataAllsegementSpe(String File, SecretKeySpec KeyTransactionClient,Ebics_Client viClient) throws Ebics_Exception
	{
		byte[] resultatlect = Ebics_UtilityIO.lecture(File);
		byte[] result = Ebics_UtilityCrypt.decryptDataAES(resultatlect, KeyTransactionClient);
		String nameResult = Ebics_UtilityIO.FileCreateTemp(_pConfig, ".dta");
		Ebics_UtilityXML.DeZipperBig(result, nameResult);
		if (!verifySignature_T(viClient, nameResult))
			throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_SIGNATURE_VERIFICATION_FAILED, null, "Erreur sur la signature de Transport");

		return nameResult;
	}

	/**
	 * Checks a transport-only signature. The stored signature of the transport user is compared,
	 * through the client's signature key, against a digest computed from the decompressed order
	 * file. For A006 the bare digest is passed on; for any other version it is first wrapped in
	 * the 19-byte SIGPREFIX. Hashing errors are printed, not rethrown.
	 */
	protected boolean verifySignature_T(Ebics_Client viClient, String dataFilename)
	{
		logger.log(Level.INFO, "Vérification Signature T ...");

		UserSignatureInfo signatureInfo = null;
		try
		{
			logger.log(Level.INFO, "Récupération SignatureMsg");
			// RecupererSignatureMsg returns the signature value and version stored for this
			// transaction. The version decides which digest layout is built below.
			signatureInfo = RecupererSignatureMsg();
			logger.log(Level.INFO, "Hash en base issue de la signature : " + Ebics_UtilityXML.toHex(signatureInfo.getSignature()));
		}
		catch (Ebics_Exception e)
		{
			logger.log(Level.FATAL, e);
		}

		byte[] hashCalcul = null;
		// The match is case-insensitive and only "A006" takes this branch. Any other version
		// string, including "A005", takes the prefixed-digest branch.
		if(signatureInfo.getSignatureVersion().equalsIgnoreCase("A006")){
			try
			{
				String filename = Ebics_UtilityIO.FileCreateTemp(_pConfig, ".file2hash");

				logger.log(Level.INFO, "Calcul du Hash A006 à partir du fichier brut  : " + dataFilename + "->" + filename);
				// The digest is computed by streaming the data file. The second stream writes to
				// the new ".file2hash" temporary file.
				hashCalcul = Ebics_UtilityHash.getMessageDigest(new FileInputStream(dataFilename), new FileOutputStream(filename));
				logger.info("hash fichier reçu : " + Ebics_UtilityXML.toHex(hashCalcul));
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}
			catch (DigestException e)
			{
				e.printStackTrace();
			}
			catch (NoSuchAlgorithmException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

		} else {
			try
		{
			String filename = Ebics_UtilityIO.FileCreateTemp(_pConfig, ".file2hash");
		logger.info("Calcul du Hash A005 à partir du fichier brut : " + dataFilename + "->" + filename);
		logger.log(Level.INFO, "Calcul du Hash A005 à partir du fichier brut");

		// 0x33 is 51 bytes: 19 for SIGPREFIX followed by a 32-byte digest copied at offset 0x13.
		hashCalcul = new byte[0x33];
		byte[] hashCalculTemp = Ebics_UtilityHash.getMessageDigest(new FileInputStream(dataFilename), new FileOutputStream(filename));
		logger.info("hash fichier reçu avant ajout du préfix : " + Ebics_UtilityXML.toHex(hashCalculTemp));
		System.arraycopy(SIGPREFIX, 0, hashCalcul, 0, SIGPREFIX.length);
		System.arraycopy(hashCalculTemp, 0, hashCalcul, 0x13, hashCalculTemp.length);
		}
		catch (FileNotFoundException e)
		{
		e.printStackTrace();
		}
		catch (DigestException e)
		{
		e.printStackTrace();
		}
		catch (NoSuchAlgorithmException e)
		{
		e.printStackTrace();
		}
		catch (IOException e)
		{
		e.printStackTrace();
		}
	}
		logger.log(Level.INFO, "Hash calculé à partir du fichier brut reçu          : " + Ebics_UtilityXML.toHex(hashCalcul));
		logger.log(Level.INFO, "Hash stocké en base obtenu à partir de la signature : " + Ebics_UtilityXML.toHex(signatureInfo.getSignature()));

		// The same A005 signer instance handles both versions. The signature version string is
		// passed along with the computed hash and the stored signature.
		Ebics_SignXML viSign = Ebics_SignManager.getInstanceSign(Ebics_SignManager.enumSignProcess.SIGN_PROCESS_A005, _pConfig);
		logger.log(Level.INFO, "Signature version : " + signatureInfo.getSignatureVersion());
		return viSign.VerifySignTransTandTS(viClient._signKey, _pConfig, signatureInfo.getSignatureVersion(), hashCalcul, signatureInfo.getSignature());
	}

	/**
	 * Verifies every stored signature over the order file. Each signer's client and signature
	 * certificate are loaded, the certificate is checked against the CRL service, and the
	 * signature is verified only when that check passed. Failures are collected per signer rather
	 * than stopping at the first, and _signList keeps the results that DepotFic later receives.
	 */
	protected boolean verifySignatures_TS(String dataFilename) throws Ebics_Exception
	{
		logger.log(Level.INFO, "Vérification Signature TS ...");

		logger.log(Level.INFO, "Récupération Signatures Msg");

		List<UserSignatureInfo> listSignature = RecupererSignaturesMsg();
		// except[i] stays null when signer i passes every check. It is filled at the first check
		// that fails for that signer.
		Ebics_Exception[] except = new Ebics_Exception[listSignature.size()];
		_signList = new Ebics_Signature[listSignature.size()];
		for (int i = 0; i < listSignature.size(); i++)
			_signList[i] = new Ebics_Signature(listSignature.get(i).getPartnerID(), listSignature.get(i).getUserID());

		for (int i = 0; i < listSignature.size(); i++)
		{

			byte[] hashCalcul = null;
			byte[] hash = listSignature.get(i).getSignature();

			String partnerID = listSignature.get(i).getPartnerID();
			String userID = listSignature.get(i).getUserID();
			logger.info("[" + i  + "]" + " Signature pour " + partnerID + "/" + userID);
			// A separate client manager per signer keeps the request's _clientManager and its
			// current client untouched.
			Ebics_ClientManager clientManager = new Ebics_ClientManager(_pConfig, _evenement);

			Ebics_Client client = clientManager.ChargerClient(partnerID, userID, "");

			X509Certificate signCert = client._signKey.getX509Certificate();
			Ebics_Cert cert = null;
			try
			{
				// If the certificate cannot be encoded, cert stays null and only an error is
				// logged. The signer entry then stores a null certificate.
				cert = new Ebics_Cert(signCert.getEncoded());
			}
			catch (CertificateEncodingException e1)
			{
				logger.error("impossible de lire le certificat: " + e1.getMessage());
			}

			_signList[i].setCert(cert);
			_signList[i].setType(listSignature.get(i).getSignatureVersion());
			_signList[i].setAlgo(signCert.getSigAlgName());
			_signList[i].setID(clientManager.getID("SIGN"));

			try
			{
				// Return codes: -1 is an internal service error, 1 a revoked certificate, and 2 an
				// invalid or unknown CRL state. Any other value leaves except[i] null, so the
				// signature check below still runs.
				X509CheckManager checkManager = new X509CheckManager(_pConfig.getCertifCheck());
				int rtn = checkManager.check(signCert, _pConfig);
				if (rtn == -1)
					except[i] = new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INTERNAL_ERROR , null, "Erreur Interne WS_Ctrl_Crl\n\n"
						 + "Partner : " + clientManager.GetClient().getPartnerID() + "\n" + "User    : " + clientManager.GetClient().getUserID()  + "\n" + cert.getInfosCert(2));
				else if (rtn == 1)
					except[i] = new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_X509_CTL_INVALID, null, "Certificat révoqué\n\n"
						+ "Partner : " + clientManager.GetClient().getPartnerID() + "\n" + "User    : " + clientManager.GetClient().getUserID()  + "\n" + cert.getInfosCert(2));
				else if (rtn == 2)
					except[i] = new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_X509_CTL_INVALID, null, "CRL: Etat non valide ou Certificat non reconnu\n\n"
						+ "Partner : " + clientManager.GetClient().getPartnerID() + "\n" + "User    : " + clientManager.GetClient().getUserID()  + "\n" + cert.getInfosCert(2));
			}
			catch (X509CheckException e)
			{
				logger.error("CheckCert[sign]: " + e.getError() + "-" + e.getMessage());
				except[i] = new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_X509_CTL_INVALID, null, "Problème d'accès au Web Service Ctrl_Crl (" + e.getMessage() + ")\n\n" 
							+ "Partner : " + clientManager.GetClient().getPartnerID() + "\n" + "User    : " + clientManager.GetClient().getUserID()  + "\n" + cert.getInfosCert(2));
			}
			
			
			if(except[i] == null) {
			// For A006 the value verified is the plain file digest from getMessageDigest, assigned
			// last in this block, without any prefix.
			if(listSignature.get(i).getSignatureVersion().equalsIgnoreCase("A006")){
				try
				{
					String filename = Ebics_UtilityIO.FileCreateTemp(_pConfig, ".file2hash");

					logger.log(Level.INFO, "[" + i + "]" + " Calcul du Hash A006 à partir du fichier brut : " + dataFilename + "->" + filename);
					byte[] tess=Ebics_UtilityHash.digestSignInput(new FileInputStream(dataFilename),filename,Ebics_UtilityHash.enumHash.HASH_SHA256);
					hashCalcul = new byte[tess.length-19];
					logger.log(Level.INFO, "[" + i + "]" + " Calcul du Hash:" +  Ebics_UtilityXML.toHex(tess));
					System.arraycopy(tess, 19, hashCalcul, 0, tess.length-19 );
					logger.log(Level.INFO, "[" + i + "]" + " Calcul du Hash: " + new String(hashCalcul));
					logger.log(Level.INFO, "[" + i + "]" + " Calcul du Hash: " + Ebics_UtilityXML.toHex(hashCalcul));

					hashCalcul = Ebics_UtilityHash.getMessageDigest(new FileInputStream(dataFilename), new FileOutputStream(filename));
					logger.info("[" + i + "]" + " hash calTmp: " + Ebics_UtilityXML.toHex(hashCalcul));
				}
				catch (FileNotFoundException e)
				{
					e.printStackTrace();
				}
				catch (DigestException e)
				{
					e.printStackTrace();
				}
				catch (NoSuchAlgorithmException e)
				{
					e.printStackTrace();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}

			} else {
				try
				{
					String filename = Ebics_UtilityIO.FileCreateTemp(_pConfig, ".file2hash");
					logger.info("Calcul du Hash A005 à partir du fichier brut : " + dataFilename + "->" + filename);
					logger.info("_______________________________________ algo : " + signCert.getSigAlgName());

					// Builds the same 51-byte layout as verifySignature_T: SIGPREFIX at 0 and the
					// 32-byte file digest at 0x13.
					hashCalcul = new byte[0x33];
					byte[] hashCalculTemp = Ebics_UtilityHash.getMessageDigest(new FileInputStream(dataFilename), new FileOutputStream(filename));
					logger.info("[" + i + "]" + " hash du fichier d'ordre calculé : " + Ebics_UtilityXML.toHex(hashCalculTemp));

					System.arraycopy(SIGPREFIX, 0, hashCalcul, 0, SIGPREFIX.length);
					System.arraycopy(hashCalculTemp, 0, hashCalcul, 0x13, hashCalculTemp.length);
				}
				catch (FileNotFoundException e)
				{
					e.printStackTrace();
				}
				catch (DigestException e)
				{
					e.printStackTrace();
				}
				catch (NoSuchAlgorithmException e)
				{
					e.printStackTrace();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			logger.info("[" + i + "]" + " hash calcul: " + Ebics_UtilityXML.toHex(hashCalcul));
			logger.info("[" + i + "]" + " hash base_ : " + Ebics_UtilityXML.toHex(hash));

			Ebics_SignXML viSign = Ebics_SignManager.getInstanceSign(Ebics_SignManager.enumSignProcess.SIGN_PROCESS_A005, _pConfig);

			logger.log(Level.INFO, "Cn_version: " + client._signKey.GetCnVersion());

			// A false result marks only this signer as failed. The loop continues with the next
			// signature.
			if (!viSign.VerifySignTransTandTS(client._signKey, _pConfig, listSignature.get(i).getSignatureVersion(), hashCalcul, hash))
				except[i] = new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_SIGNATURE_VERIFICATION_FAILED, null, "signature incorrecte");
				
			}
			}

		// Builds one line per signer. For example, with two signers where only the second fails:
		// "P1 / U1 : OK (A006 SHA256withRSA)" and "P2 / U2 : signature incorrecte (...)", and
		// iError becomes 1.
		String strError = "Signatures:\n";
		int iError = -1;
		for (int i = 0; i < listSignature.size(); i++)
		{
			String partnerID = _signList[i].getPartnerID();
			String userID = _signList[i].getUserID();

			strError += ("   " + partnerID + " / " + userID + " : ");
			if (except[i] == null)
			{
				strError += ("OK");
			}
			else
			{
				strError += (except[i].getMessage());
				if (iError == -1)
				{
					iError = i;
				}
			}
			strError += ("        (" + _signList[i].getType() + " " + _signList[i].getAlgo() + ")");
			strError += ("\n");
		}
		// The first failing signer's exception is thrown with its message replaced by the full
		// summary. With no failures, or with no signatures at all, the method returns true.
		if(iError>=0) {
			except[iError].setMessage(strError);
			throw except[iError];
		}
		return true;
	}


	/**
	 * Decrypts the joined upload into a temporary file, decompresses it into the output file, and
	 * enforces the order-attribute and signature-mode rules. It then either reports a test event
	 * or deposits the file. The output path is returned whichever branch runs.
	 */
	protected String RecupererOrderDataAllsegement(String rcvFilename, SecretKeySpec KeyTransactionClient, Ebics_Client viClient, Ebics_ClientManager viClientManager, String viTest)throws Exception,Ebics_Exception
	{
		logger.info("Analyse du fichier reçu: " + rcvFilename);
		long startTimeDecrypt=0;

		long endTimeDecrypt=0;
		long startTimeDecomp=0;


		long endTimeDecomp=0;
		long startCtrlSign=0;


		long endCtrlSign=0;

		String nameResult = null;
		long sizeFile=1;

		// Both names follow "#EBICS_<partner>_<EBICS name>_<order id>_<GMT date>". Without a
		// shared depot the name goes to FileCreateTmpSortie; with one, the file is placed directly
		// under the shared directory with a ".soap" suffix.
		if(_pConfig.getSharedDepot() == null)
			nameResult = Ebics_UtilityIO.FileCreateTmpSortie(_pConfig,"#EBICS_"+ viClient.getPartnerID() +"_"+ _transaction.RecupererNomEbics() + "_" + _transaction.GetTransaction().getOrderID() + "_" + Ebics_Date.DateGMTFic2());
		else
			nameResult = _pConfig.getSharedDepot() + "/#EBICS_"+ viClient.getPartnerID() +"_"+ _transaction.RecupererNomEbics() + "_" + _transaction.GetTransaction().getOrderID() + "_" + Ebics_Date.DateGMTFic2() + ".soap";

		logger.log(Level.INFO, rcvFilename);
		logger.log(Level.INFO, "  Decryptage");

		startTimeDecrypt=System.nanoTime();
		String Decrypt = Ebics_UtilityCrypt.DecryptCypherAut(rcvFilename, KeyTransactionClient, _pConfig);

		endTimeDecrypt=System.nanoTime();
		try
		{

			logger.error("[STAT] TimeDecryptTotal : [" + (endTimeDecrypt-startTimeDecrypt)/(1000000) + "] Millisecondes");
			// bytes×1000000/ns gives bytes per millisecond, ×1000/1024 gives Ko/s, and +1 keeps
			// the divisor non-zero. For example, 2,048,000 bytes in 1,000,000,000 ns gives 2047,
			// then 2,047,000/1024 = 1999 Ko/s. Any error while logging is swallowed.
			logger.error("[STAT] TimeDecryptAvrgSpeed : [" + (new File(rcvFilename).length()*1000000)/(endTimeDecrypt-startTimeDecrypt+1)*1000/1024 + "] Ko/s");
		}
		catch (Exception e)
		{
		}

		logger.log(Level.INFO, "  Dezipping in " + nameResult);

		startTimeDecomp=System.nanoTime();
		Ebics_UtilityXML.decompress(new File(Decrypt),nameResult);
		endTimeDecomp=System.nanoTime();
		try
		{

			logger.error("[STAT] TimeDecompressTotal : [" + (endTimeDecomp-startTimeDecomp)/(1000000) + "] Millisecondes");
			logger.error("[STAT] TimeDecompressAvrgSpeed : [" + (new File(Decrypt).length()*1000000)/(endTimeDecomp-startTimeDecomp+1)*1000/1024 + "] Ko/s");
		}
		catch (Exception e)
		{
		}

		File fullFile=new File(nameResult);
		// sizeFile stays at least 1, so the deposit never receives a zero size even when the
		// output file is missing or empty.
		if(fullFile.exists())
			sizeFile = fullFile.length();
		if(sizeFile<1)
			sizeFile=1;

		logger.log(Level.INFO, "  Fin déchiffrement et Deziptation. ;)");
		// FUL accepts only the DZHNN and OZHNN order attributes. Anything else is rejected as
		// incompatible before any signature check.
		if(_msgType.equalsIgnoreCase("FUL"))
		{
			String orderAttribute = _viTransaction.getOrderAttribute();
			if (orderAttribute.compareTo("DZHNN")!=0 && orderAttribute.compareTo("OZHNN")!=0)
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INCOMPATIBLE_ORDER_ATTRIBUTE, null, "Type de transaction non accepté : " + orderAttribute);
		}
		// Full signature mode applies to FUL with OZHNN or to BTU with signature flag 2. It
		// requires TS_supported and verifies every signer through verifySignatures_TS, which also
		// fills _signList.
		if((_msgType.equalsIgnoreCase("FUL") && _viTransaction.getOrderAttribute().compareTo("OZHNN")==0) || (_msgType.equalsIgnoreCase("BTU") && _viTransaction.get_SignatureFlag()==2) )
		{
			if (!_pConfig.TS_supported)
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INCOMPATIBLE_ORDER_ATTRIBUTE, null, "Transfert avec signature non accepté");

			startCtrlSign=System.nanoTime();
			if (!verifySignatures_TS(nameResult))
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_SIGNATURE_VERIFICATION_FAILED, "","Erreur de signature");
			endCtrlSign=System.nanoTime();
			try
			{
				logger.error("[STAT] TimeCtrlSigTotal : [" + (endCtrlSign-startCtrlSign)/(1000000) + "] Millisecondes");
				logger.error("[STAT] TimeCtrlAvrgSpeed : [" + (new File(nameResult).length()*1000000)/(endCtrlSign-startCtrlSign+1)*1000/1024 + "] Ko/s");
			}
			catch (Exception e)
			{
			}
		}

		// Transport-only mode applies to FUL with DZHNN or to BTU with signature flag 0, and
		// requires T_supported. A BTU order with flag 1 matches neither condition, so no signature
		// check runs for it.
		if((_msgType.equalsIgnoreCase("FUL") && _viTransaction.getOrderAttribute().compareTo("DZHNN")==0) || (_msgType.equalsIgnoreCase("BTU") && _viTransaction.get_SignatureFlag()==0))
		{
			if (!_pConfig.T_supported)
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INCOMPATIBLE_ORDER_ATTRIBUTE, null, "Mode sans signature non accepté");

			startCtrlSign=System.nanoTime();
			if (!verifySignature_T(viClient, nameResult))
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_SIGNATURE_VERIFICATION_FAILED, null, "Erreur sur la signature de Transport");
			endCtrlSign=System.nanoTime();
			try
			{
				logger.error("[STAT] TimeCtrlSigTotal : [" + (endCtrlSign-startCtrlSign)/(1000000) + "] Millisecondes");
				logger.error("[STAT] TimeCtrlAvrgSpeed : [" + (new File(nameResult).length()*1000000)/(endCtrlSign-startCtrlSign+1)*1000/1024 + "] Ko/s");
			}
			catch (Exception e)
			{
			}
		}

		// Test flag "1" sends the file to EvenementModeTest. Any other value deposits it and
		// stores the deposit identifier in _CFH_IDTrans.
		if(viTest.equalsIgnoreCase("1"))
		{
			EvenementModeTest(viClient, nameResult);
		}
		else
		{
			Ebics_DepotManager viDepotMgr=new Ebics_DepotManager(viClientManager,_Context);
			// _signList is passed as it stands. It holds the verified signers after the full
			// signature check and is null when only the transport check ran.
			_CFH_IDTrans = viDepotMgr.DepotFic(_ebicsVersion,_transaction,_viTransaction,viClient,_signList,_msgType,nameResult,sizeFile);
		}
		return nameResult;
	}

	/**
	 * Copies the order file into the share with a name that encodes partner, user, EBICS name,
	 * order id, required-signature level and GMT date. It returns true after the copy and file
	 * creation complete. An Ebics_Exception from the copy is printed and yields false.
	 */
	private boolean depotFile(Ebics_ClientManager clientManager,Ebics_Client client,String filename) 
	{
		try
		{
			// signdem is 1 when the order type requires a signature and 0 otherwise. OZHNN or
			// signature flag 2 raises it to 2 whatever the first result was.
			int signdem = clientManager.isSignObl(_transaction.getCSETYPE()) ? 1 : 0;
			if (_viTransaction.getOrderAttribute().compareTo("OZHNN") == 0 || _viTransaction.get_SignatureFlag() == 2)
				signdem =2;

			logger.log(Level.INFO, "Depot : FILE");

			String NameFinal = Ebics_UtilityIO.FileCreateShare(_pConfig, "#EBX_" + client.getPartnerID()
				+ "-" + client.getUserID() + "_" + _transaction.RecupererNomEbics() + "_"
				+ _transaction.GetTransaction().getOrderID()+ "-" + signdem + "_" + Ebics_Date.DateGMTFic2());
			Ebics_UtilityIO.copier(filename,NameFinal);

			String nameLog = NameFinal;
			File viTmpFile = new File(nameLog);
			try
			{
				viTmpFile.createNewFile();
				return true;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		catch (Ebics_Exception e1)
		{
			e1.printStackTrace();
			return false;
		}
		return false;
	}

	/**
	 * In test mode the order file is deleted first and never deposited. Only in SOAP depot mode is
	 * a test event inserted with the transport user and the numbered signers. It returns true in
	 * every branch.
	 */
	private boolean EvenementModeTest(Ebics_Client client,String filename) throws Exception
	{
		logger.info("Dépôt du fichier de TEST");
		File FileTest = new File(filename);
		FileTest.delete();
		if (_pConfig.get_ModeDEPOT().equalsIgnoreCase("SOAP"))
		{
			logger.log(Level.INFO, "Dépôt :Evenement test SOAP");
			new Ebics_Evenement(_pConfig);
			// The event row is, in order: order type, user id, partner, client name, CFU code, CAB
			// id, CBN code and transaction id. Numeric ids are turned into strings by
			// concatenation.
			String TabResultEvtDepot[]={_transaction.getCSETYPE(), "" + _clientManager.getUSR_ID(),
					client.getPartnerID(),client.getNom(), _pConfig.GetCfu_Code(),
					"" + _clientManager.getCAB_ID(), "" + _pConfig.getCbnCode(),"" + _transaction.getTRA_ID()};
			// Signers are numbered from 1, one line each after the transport line. The list is
			// empty when no full signature check ran.
			String str  ="Transport    : " + client.getPartnerID() + " / " + client.getNom()+ "\n";
			String[] signers = getSigners();
			for (int i=0;i<signers.length;i++)
				str += "Signataire " + (i+1) + " : " + signers[i] + "\n";
			_Context.manager.InsererEvenementDepotTest(TabResultEvtDepot,str);
		}
		return true;
	}

	/**
	 * Writes this segment's OrderData element text as-is to a new message file, using the platform
	 * default charset. No decoding happens here; decryption is applied only to the joined segments
	 * on the last request.
	 */
	protected String RecupererOrderData(SecretKeySpec KeyTransactionClient)
	{
		String viOrderData = _xml.getBalise("OrderData");
		String nameResult = Ebics_UtilityIO.FileCreateMess(_pConfig);
		Ebics_UtilityIO.ecrire(nameResult,viOrderData.getBytes());
		return nameResult;
	}



	/**
	 * Reads the authentication certificate: the version must be a supported authentication
	 * process, and the first X509Certificate element (index 0) is Base64-decoded. Empty data fails
	 * as EBICS_ONLY_X509_SUPPORT. The certificate is written to a temporary file, parsed back, and
	 * its RSA modulus and exponent are kept both as BigInteger and as byte arrays.
	 */
	private Ebics_Cert HCS_getAuthCert(Ebics_XML xml) throws Ebics_Exception
	{
		Ebics_Cert cert=new Ebics_Cert();

		cert.version = xml.getBalise("AuthenticationVersion");
		if (!Ebics_Capacity.enumAuthProcess.isSupported(cert.version))
		{
			throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_KEYMGMT_UNSUPPORTED_VERSION_AUTHENTICATION,
				"Process de authentification non supporté : "+ cert.version);
		}
		cert.data = xml.getBaliseToByte("X509Certificate", Ebics_XML.enumTypeChamp.CHAMP_BASE64,0);
		if (new String(cert.data).equalsIgnoreCase(""))
			throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_ONLY_X509_SUPPORT, "X509 obligatoire");

		cert.certFile=Ebics_UtilityIO.FileCreateTemp(_pConfig,"auth.txt");
		Ebics_UtilityIO.ecrire(cert.certFile, cert.data);
		cert.x509Cert = Ebics_UtilityCertificat.RecupereInfoCert(cert.certFile);
		// The cast assumes an RSA key. A certificate with another key type would raise
		// ClassCastException here.
		RSAPublicKey AuthPubKey = (RSAPublicKey) cert.x509Cert.getPublicKey();
		cert.modulus_bigint = AuthPubKey.getModulus();
		cert.exponent_bigint = AuthPubKey.getPublicExponent();
		// BigInteger.toByteArray is two's complement, so a 2048-bit modulus whose top bit is set
		// yields 257 bytes, with a leading zero byte.
		cert.modulus=cert.modulus_bigint.toByteArray();
		cert.exponent = cert.exponent_bigint.toByteArray();
		return cert;
	}

	/**
	 * Same steps as the authentication reader, but it checks EncryptionVersion and takes the
	 * second X509Certificate element (index 1).
	 */
	private Ebics_Cert HCS_getEncryptCert(Ebics_XML xml) throws Ebics_Exception
	{
		Ebics_Cert cert=new Ebics_Cert();
		
		cert.version = xml.getBalise("EncryptionVersion");
		if (!Ebics_Capacity.enumEncProcess.isSupported(cert.version))
		{
			throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_KEYMGMT_UNSUPPORTED_VERSION_ENCRYPTION,
				"Process de chiffrement non supporté : "+ cert.version);
		}
		cert.data = xml.getBaliseToByte("X509Certificate", Ebics_XML.enumTypeChamp.CHAMP_BASE64,1);
		if (new String(cert.data).equalsIgnoreCase(""))
			throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_ONLY_X509_SUPPORT, "X509 obligatoire");

		cert.certFile=Ebics_UtilityIO.FileCreateTemp(_pConfig,"crypt.txt");
		Ebics_UtilityIO.ecrire(cert.certFile, cert.data);
		cert.x509Cert = Ebics_UtilityCertificat.RecupereInfoCert(cert.certFile);
		RSAPublicKey EncPubKey = (RSAPublicKey) cert.x509Cert.getPublicKey();
		cert.modulus_bigint = EncPubKey.getModulus();
		cert.exponent_bigint = EncPubKey.getPublicExponent();
		cert.modulus=cert.modulus_bigint.toByteArray();
		cert.exponent = cert.exponent_bigint.toByteArray();
		return cert;
	}

	/**
	 * Same steps again, checking SignatureVersion and taking the third X509Certificate element
	 * (index 2). HCS order data is thus read as auth, encryption, signature in that order.
	 */
	private Ebics_Cert HCS_getSignCert(Ebics_XML xml) throws Ebics_Exception
	{
		Ebics_Cert cert=new Ebics_Cert();

		cert.version = xml.getBalise("SignatureVersion");
		if (!Ebics_Capacity.enumSignProcess.isSupported(cert.version))
		{
			throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_KEYMGMT_UNSUPPORTED_VERSION_SIGNATURE,
				"Process de signature non supporté : "+ cert.version);
		}
		cert.data = xml.getBaliseToByte("X509Certificate", Ebics_XML.enumTypeChamp.CHAMP_BASE64,2);
		if (new String(cert.data).equalsIgnoreCase(""))
			throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_ONLY_X509_SUPPORT, "X509 obligatoire");

		cert.certFile=Ebics_UtilityIO.FileCreateTemp(_pConfig,"sign.txt");
		Ebics_UtilityIO.ecrire(cert.certFile, cert.data);
		cert.x509Cert = Ebics_UtilityCertificat.RecupereInfoCert(cert.certFile);
		RSAPublicKey SignPubKey = (RSAPublicKey) cert.x509Cert.getPublicKey();
		cert.modulus_bigint = SignPubKey.getModulus();
		cert.exponent_bigint = SignPubKey.getPublicExponent();
		cert.modulus=cert.modulus_bigint.toByteArray();
		cert.exponent = cert.exponent_bigint.toByteArray();
		return cert;
	}
	/**
	 * True only when both rule sets pass. Java short-circuiting means the HCA rules run only after
	 * the PUB rules have returned true.
	 */
	private boolean HCS_ebicsRules(X509Certificate authCert,X509Certificate encryptCert,X509Certificate signCert) throws Ebics_Exception
	{
		if( ( PUB_ebicsRules(authCert,encryptCert,signCert) && HCA_ebicsRules(authCert,encryptCert,signCert)))
			return true;
		return false;
	}

	/**
	 * Installs all three of a subscriber's certificates from HCS order data. It parses the order
	 * XML and loads the named subscriber, who must exist and be in the ready state. The three
	 * certificates are extracted, checked and tested for duplicates before the keys are
	 * initialised and persisted and change events are raised. It returns the parsed order file
	 * name.
	 */
	protected String RecupererOrderDataHCS(String FileSign) throws Ebics_Exception
	{
		Ebics_HCS_OrderData _orderData=new Ebics_HCS_OrderData();
		Ebics_XML xmlOrderData=new Ebics_XML(_pConfig);
		if(!xmlOrderData.ParserXML(FileSign, getSchema(schemas.ebics_orders)))
		{
			logger.error("Erreur de chargement du OrderData d'un message HSC");
			throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INVALID_ORDER_DATA_FORMAT, null, "Erreur lors du parsage du OrderData d'un message HSC");
		}
		logger.log(Level.INFO, "Parsage du fichier (OrderData) sans erreur");

    _orderData.PartnerID = xmlOrderData.getBalise("PartnerID");
    _orderData.UserID= xmlOrderData.getBalise("UserID");
    // Loads the subscriber named in the order data, which replaces the client manager's current
    // client. The USER_UNKNOWN message still formats the transport client's partner and user, from
    // getPartnerID and getUserID.
    _clientManager.ChargerClient(_orderData.PartnerID,_orderData.UserID,null);

		Ebics_Client viClient=_clientManager.GetClient();
    if( viClient==null )  {
      	throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_USER_UNKNOWN, null, String.format(_pConfig.getText("USER_UNKNOWN"), getPartnerID(), getUserID()));
      }
    // The state checks run in a fixed order: a missing state, a user state of 0 (suspended),
    // locked, and then anything other than ready. Each one fails with
    // EBICS_INVALID_USER_OR_USER_STATE.
    Ebics_Client.enumEtatClient viEtat = viClient.getEtatEbics();
    if (viEtat == null)
      throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INVALID_USER_OR_USER_STATE, null, "état non valide ,Non reconnaisance du client");
    if (viClient.getUserEtat() == 0)
      throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INVALID_USER_OR_USER_STATE, null, "Utilisateur suspendu");
    if (viEtat.getValue().equalsIgnoreCase(Ebics_Client.enumEtatClient.CLIENT_LOCKED.getValue()))
      throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INVALID_USER_OR_USER_STATE, null, "état non valide:locked");
    if (!viEtat.getValue().equalsIgnoreCase(Ebics_Client.enumEtatClient.CLIENT_READY.getValue()))
		throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INVALID_USER_OR_USER_STATE, null, "état non valide pour ce type de message :" + viEtat);

		// Each certificate's fingerprint is computed from the temporary file its reader wrote.
		// That is why each hash is assigned right after its reader returns.
		Ebics_Cert authCert = HCS_getAuthCert(xmlOrderData);
		authCert.hash = Ebics_UtilityCertificat.empruntenumerique(authCert.certFile);
		Ebics_Cert encryptCert = HCS_getEncryptCert(xmlOrderData);
		encryptCert.hash = Ebics_UtilityCertificat.empruntenumerique(encryptCert.certFile);
		Ebics_Cert signCert = HCS_getSignCert(xmlOrderData);
		signCert.hash = Ebics_UtilityCertificat.empruntenumerique(signCert.certFile);

		// Certificates are checked in the order sign, auth, encrypt. The checks themselves throw
		// on most failures; a false result, returned when the CRL check fails, is turned into
		// EBICS_X509_INVALID_BASIC_CONSTRAINTS here.
		if( ! ctrlCertSign(_clientManager,signCert) )
		{
			logger.error("le certificat SIGN n'est pas conforme");
			throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_X509_INVALID_BASIC_CONSTRAINTS, null, "Hors Gabarit CFon-B");
		}

		if( ! ctrlCertAuth(_clientManager,authCert) )
		{
			logger.error("le certificat AUTH n'est pas conforme");
			throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_X509_INVALID_BASIC_CONSTRAINTS, null, "Hors Gabarit CFon-B");
		}

		if( !ctrlCertEncrypt(_clientManager,encryptCert) )
		{
			logger.error("le certificat CRYPT n'est pas conforme");
			throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_X509_INVALID_BASIC_CONSTRAINTS, null, "Hors Gabarit CFon-B");
		}

		// Rejects a signature certificate equal to the authentication or encryption one.
		// ebicsRules throws EBICS_KEYMGMT_DUPLICATE_KEY itself, so this branch reports only what
		// it passes through.
		if( ! ebicsRules(authCert.x509Cert,encryptCert.x509Cert,signCert.x509Cert) )
		{
			logger.error("Conformité aux règles Ebics non atteinte");
			throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_X509_INVALID_BASIC_CONSTRAINTS, null, "Hors regle Ebics: Certificats identiques");
		}

		// The client's in-memory keys are replaced first, and then ChangeCert is called once per
		// key type. Nothing is replaced unless every check above has passed.
		viClient._authenticationKey.Init(authCert.modulus_bigint,authCert.exponent_bigint,authCert.data,authCert.version,authCert.hash,authCert.x509Cert);
		viClient._encryptionKey.Init(encryptCert.modulus_bigint,encryptCert.exponent_bigint,encryptCert.data,encryptCert.version,encryptCert.hash,encryptCert.x509Cert);
		viClient._signKey.Init(signCert.modulus_bigint,signCert.exponent_bigint,signCert.data,signCert.version,signCert.hash,signCert.x509Cert);
		_clientManager.ChangeCert(Ebics_BaseKey.enumTypeKey.AUTHENTICATION_KEY);
		_clientManager.ChangeCert(Ebics_BaseKey.enumTypeKey.ENCRYPTION_KEY);
		_clientManager.ChangeCert(Ebics_BaseKey.enumTypeKey.SIGNATURE_KEY);
		
		// The title and message templates are format strings: the title takes the certificate
		// kind, and the message takes the kind plus "partner/user". One validation event is raised
		// per installed certificate.
		String Title = _pConfig.getText("EVT_CHGTCERT_VALID_TITLE");
		String Msg = _pConfig.getText("EVT_CHGTCERT_VALID_MSG");
		String strTitle = String.format(Title, "de signature");
		String strMessage = String.format(Msg, "de signature", viClient.getPartnerID() + "/" + viClient.getUserID());
		 CertificatValid(strTitle, strMessage);
		 
		 strTitle = String.format(Title, "d'authentification");
		 strMessage = String.format(Msg, "d'authentification", viClient.getPartnerID() + "/" + viClient.getUserID());
		 CertificatValid(strTitle, strMessage);
		 
		 strTitle = String.format(Title, "de transport");
		 strMessage = String.format(Msg, "de transport", viClient.getPartnerID() + "/" + viClient.getUserID());
		 CertificatValid(strTitle, strMessage); 

		// The renewal email and change event are sent only for a CA-issued signature certificate.
		// A self-signed one skips both.
		if (!signCert.isAutosign())
		{
			SendEmailReNewCertOk();
			SendEvtChangeCertOk(signCert);
		}
    return xmlOrderData._nomFichier;
	}


	/**
	 * Like the HCS signature reader, but it takes the first X509Certificate element because PUB
	 * order data carries only the signature certificate.
	 */
	private Ebics_Cert PUB_getSignCert(Ebics_XML xml) throws Ebics_Exception
	{
		Ebics_Cert cert=new Ebics_Cert();
		
		cert.version = xml.getBalise("SignatureVersion");
		if (!Ebics_Capacity.enumSignProcess.isSupported(cert.version))
		{
			throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_KEYMGMT_UNSUPPORTED_VERSION_SIGNATURE,
									  "Process de signature non supporté : "+ cert.version);
		}
		cert.data = xml.getBaliseToByte("X509Certificate", Ebics_XML.enumTypeChamp.CHAMP_BASE64);
		if (new String(cert.data).equalsIgnoreCase(""))
			throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_ONLY_X509_SUPPORT, "X509 obligatoire");

		cert.certFile=Ebics_UtilityIO.FileCreateTemp(_pConfig,"sign.txt");
		Ebics_UtilityIO.ecrire(cert.certFile, cert.data);
		cert.x509Cert = Ebics_UtilityCertificat.RecupereInfoCert(cert.certFile);
		RSAPublicKey SignPubKey = (RSAPublicKey) cert.x509Cert.getPublicKey();
		cert.modulus_bigint = SignPubKey.getModulus();
		cert.exponent_bigint = SignPubKey.getPublicExponent();
		cert.modulus=cert.modulus_bigint.toByteArray();
		cert.exponent = cert.exponent_bigint.toByteArray();

		return cert;
	}

	/**
	 * With TS_supported, the signature certificate must pass the CRL service, must differ from the
	 * authentication and encryption certificates, and must pass PUB_cfonGabarit on the
	 * authentication certificate. With only T_supported it returns true, and with neither it
	 * returns false. CRL codes -1, 1 and 2 throw.
	 */
	private boolean PUB_ebicsRules(X509Certificate authCert,X509Certificate encryptCert,X509Certificate signCert) throws Ebics_Exception
	{
		if ( _pConfig.TS_supported )
		{
			try
			{
				X509CheckManager checkManager = new X509CheckManager(_pConfig.getCertifCheck());
				int rtn = checkManager.check(signCert, _pConfig);
				if (rtn == -1)
					throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INTERNAL_ERROR, null, "Erreur Interne WS_Ctrl_Crl\n\n"
						+ "Partner : " + _clientManager.GetClient().getPartnerID() + "\n" + "User    : " + _clientManager.GetClient().getUserID() + "\n");
				else
				if (rtn == 1)
					throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_X509_CTL_INVALID, null, "Certificat révoqué\n\n"
						+ "Partner : " + _clientManager.GetClient().getPartnerID() + "\n" + "User    : " + _clientManager.GetClient().getUserID());
				else
				if (rtn == 2)
					throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_X509_CTL_INVALID, null, "CRL: Etat non valide ou Certificat non reconnu\n\n"
						+ "Partner : " + _clientManager.GetClient().getPartnerID() + "\n" + "User    : " + _clientManager.GetClient().getUserID());
			}
			catch (X509CheckException e)
			{
					logger.error("CheckCert[sign]: " + e.getError() + "-" + e.getMessage());
					throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_X509_CTL_INVALID , null,
								"Problème d'accès au Web Service Ctrl_Crl (" + e.getMessage() + ")\n\n" + "Partner : " + _clientManager.GetClient().getPartnerID() + "\n"
								+ "User    : " + _clientManager.GetClient().getUserID());
			}

			if (authCert != null)
			{
				if (Ebics_BaseKey.isCertsEqual(signCert, authCert))
					throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_KEYMGMT_DUPLICATE_KEY);
			}
			if (encryptCert != null && Ebics_BaseKey.isCertsEqual(signCert, encryptCert))
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_KEYMGMT_DUPLICATE_KEY);

			return PUB_cfonGabarit(authCert);
		}
		else if( _pConfig.T_supported)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	private static final String ALGO_SHA256 = "SHA256withRSA".intern();

	/**
	 * Returns true at once when T_supported is set. Otherwise the certificate must report
	 * getVersion() equal to 2 and a signature algorithm name that is the same String object as
	 * ALGO_SHA256. getSigAlgOID is read, but its value does not affect the result.
	 */
	private boolean PUB_cfonGabarit(X509Certificate cert)
	{

		if ( _pConfig.T_supported)
		{
			return true;
		}
			if (cert.getVersion() != 2)
				return false;

			String str = cert.getSigAlgName();
			if (str != ALGO_SHA256)
				return false;

			str = cert.getSigAlgOID();

			return true;
	}

	/**
	 * Self-signed certificates skip the CRL service and pass. Otherwise codes -1, 1 and 2 throw,
	 * and any other code returns true. A service access failure becomes EBICS_X509_CTL_INVALID
	 * carrying the partner, the user and the certificate details.
	 */
	private boolean certCheck(Ebics_Cert cert) throws Ebics_Exception
	{
		if (cert.isAutosign())
			return true;

		try
		{
			X509CheckManager checkManager = new X509CheckManager(_pConfig.getCertifCheck());
			int rtn = checkManager.check(cert.x509Cert, _pConfig);
			if (rtn == -1)
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INTERNAL_ERROR, null, "Erreur Interne WS_Ctrl_Crl\n\n"
					+ "Partner : " + _clientManager.GetClient().getPartnerID() + "\n" + "User    : " + _clientManager.GetClient().getUserID() + "\n" + cert.getInfosCert(2));
			else
	  	if (rtn == 1)
					throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_X509_CTL_INVALID, "Certificat Révoqué", "Certificat Révoqué\n\n"
					+ "Partner : " + _clientManager.GetClient().getPartnerID() + "\n" + "User    : " + _clientManager.GetClient().getUserID() + "\n" + cert.getInfosCert(2));
			else
		if (rtn == 2)
					throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_X509_CTL_INVALID, "Unknown ws_check error", "CRL: Etat non valide ou Certificat non reconnu\n\n"
					+ "Partner : " + _clientManager.GetClient().getPartnerID() + "\n" + "User    : " + _clientManager.GetClient().getUserID() + "\n" + cert.getInfosCert(2));

			return true;
		}
		catch (X509CheckException e)
		{
			logger.error("CheckCert[Auth]: " + e.getError()+ "-" + e.getMessage());
			throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_X509_CTL_INVALID , null,
				"Problème d'accès au Web Service Ctrl_Crl (" + e.getMessage() + ")\n\n" + "Partner : " + _clientManager.GetClient().getPartnerID() + "\n"
				+ "User    : " + _clientManager.GetClient().getUserID()+ "\n" + cert.getInfosCert(2));
		}
	}

	/**
	 * When the CFONB template check is disabled in configuration, every certificate counts as
	 * valid. Otherwise the X509_CFONB signature rule decides.
	 */
	private EbicsX509Error cfonGabarit_Sign(X509Certificate cert)
	{
		if (_pConfig.getCfonbGabarit()==false)
			return EbicsX509Error.CERTIFICAT_VALID;
		X509_CFONB cfonb = new X509_CFONB(cert);
		return cfonb.checkSignatureTS();
	}

	/**
	 * A null certificate yields NO_CERTIFICAT, which callers treat as a failure because it differs
	 * from CERTIFICAT_VALID.
	 */
	private EbicsX509Error cfonGabarit_Auth(X509Certificate certAuth)
	{
		if (_pConfig.getCfonbGabarit()==false)
			return EbicsX509Error.CERTIFICAT_VALID;
		if (certAuth != null)
		{
			X509_CFONB cfonbAuth = new X509_CFONB(certAuth);
			return cfonbAuth.checkAuthentificationTS();
		}
		else
			return EbicsX509Error.NO_CERTIFICAT;
	}

	/**
	 * Encryption certificates are checked with the same checkAuthentificationTS rule used for
	 * authentication certificates.
	 */
	private EbicsX509Error cfonGabarit_Encrypt(X509Certificate certEncrypt)
	{
		if (_pConfig.getCfonbGabarit()==false)
			return EbicsX509Error.CERTIFICAT_VALID;
		if (certEncrypt != null)
		{
			X509_CFONB cfonbEncrypt = new X509_CFONB(certEncrypt);
			return cfonbEncrypt.checkAuthentificationTS();
		}
		else
			return EbicsX509Error.NO_CERTIFICAT;
	}

	/**
	 * Compares signature against authentication and signature against encryption, skipping any
	 * pair with a null side. Authentication and encryption are not compared with each other. It
	 * returns true or throws EBICS_KEYMGMT_DUPLICATE_KEY.
	 */
	private boolean ebicsRules(X509Certificate authCert,X509Certificate encryptCert,X509Certificate signCert) throws Ebics_Exception
	{
		if (authCert != null && signCert != null && Ebics_BaseKey.isCertsEqual(signCert, authCert) )
			throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_KEYMGMT_DUPLICATE_KEY, null, "Certificats de signature et d'authentification identiques");
		if (encryptCert != null && signCert != null && Ebics_BaseKey.isCertsEqual(signCert, encryptCert))
			throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_KEYMGMT_DUPLICATE_KEY, null, "Certificats de signature et de transport identiques");
		return true;
	}

	/**
	 * Validates a new signature certificate. It applies the generic certificate checks and
	 * requires key usage 2 in both cases. A CA-issued certificate must also come from an
	 * authorised CA, pass the CRL service, and, when TS_supported is set, pass the CFONB signature
	 * template. It returns false only when certCheck does.
	 */
	private boolean ctrlCertSign(Ebics_ClientManager client,Ebics_Cert signCert) throws Ebics_Exception
	{
		Ebics_ConfigAC validAC=new Ebics_ConfigAC(_pConfig);
		// The strict flag is true only when TS is supported and T is not. For example, TS on and T
		// off gives true, while TS on and T on gives false.
		Ebics_UtilityCertificat.verifyCert(signCert.x509Cert,-1,(_pConfig.TS_supported && !_pConfig.T_supported),
										   validAC.getACCertFile(_pConfig.getRepertoireTmp()),
										   _pConfig.getTimeCertPre(),
										   _pConfig.getTimeCertPost(),
										   _pConfig.getMaxValidityCert());

		if (signCert.isAutosign())
		{
			logger.warn("SIGN Certificat is Autosign");
			if (!Ebics_UtilityCertificat.verifyKeyUsages(signCert.x509Cert,2))
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_X509_UNKNOWN_CERTIFICATE_AUTHORITY, null, "SignCert: Wrong Key usage");
		}
		else
		{
			logger.info("SIGN Certificat is generated by AC");

			if (!Ebics_UtilityCertificat.verifyKeyUsages(signCert.x509Cert,2))
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_X509_UNKNOWN_CERTIFICATE_AUTHORITY, null, "SignCert: Wrong Key usage");
			if (!validAC.isAuthorised(signCert.getAC()))
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_X509_UNKNOWN_CERTIFICATE_AUTHORITY, null, "AC='"+signCert.getAC()+"' non acceptée"
				+"\n\nPartner : " + _clientManager.GetClient().getPartnerID() + "\n" + "User    : " + _clientManager.GetClient().getUserID() + "\n"
				+ "Cert    : '" + signCert.getCN() + "'\n" + "n° de série: " + signCert.getSerial());

			if (!certCheck(signCert))
				return false;
		}

		if (!signCert.isAutosign() && _pConfig.TS_supported)
		{
			EbicsX509Error err = cfonGabarit_Sign(signCert.x509Cert);
			if (err != EbicsX509Error.CERTIFICAT_VALID )
			{
				logger.error("Signature Hors Gabarit CFon-B");
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_X509_INVALID_BASIC_CONSTRAINTS, null,"SignCert: Hors Ganarit CFon-B: " + err.getValeur());
			}
		}

		return true;
	}

	/**
	 * Validates a new authentication certificate with usage type 1. A self-signed certificate
	 * passes after verifyCert. A CA-issued one must also meet the CFONB template, come from an
	 * authorised CA and pass the CRL check.
	 */
	private boolean ctrlCertAuth(Ebics_ClientManager client,Ebics_Cert authCert) throws Ebics_Exception
	{
		Ebics_ConfigAC validAC=new Ebics_ConfigAC(_pConfig);
		Ebics_UtilityCertificat.verifyCert(authCert.x509Cert,1,(_pConfig.TS_supported && !_pConfig.T_supported),
		 								   validAC.getACCertFile(_pConfig.getRepertoireTmp()),
										   _pConfig.getTimeCertPre(),
										   _pConfig.getTimeCertPost(),
										   _pConfig.getMaxValidityCert());

		if (authCert.isAutosign())
		{
			logger.warn("AUTH Certificat is Autosign");
		}
		else
		{
			logger.warn("AUTH Certificat is generated by AC");
			EbicsX509Error err = cfonGabarit_Auth(authCert.x509Cert);
			if (err != EbicsX509Error.CERTIFICAT_VALID )
    	{
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_X509_INVALID_BASIC_CONSTRAINTS, null,"AuthCert: Hors Gabarit CFon-B: " + err.getValeur());
    	}

	    if (!validAC.isAuthorised(authCert.getAC()))
	    	throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_X509_UNKNOWN_CERTIFICATE_AUTHORITY, null, "AC='"+authCert.getAC()+"' non accept\ufffde"
	    	+"\n\nPartner : " + _clientManager.GetClient().getPartnerID() + "\n" + "User    : " + _clientManager.GetClient().getUserID() + "\n"
	    	+ "Cert    : '" + authCert.getCN() + "'\n" + "n° serie: " + authCert.getSerial());

	    if (!certCheck(authCert))
	    {
				logger.error("Le controle de la CRL a échoué");
				return false;
	    }
		}

		return true;
	}

	/**
	 * Same pattern for the encryption certificate, with usage type 20 and the strict flag always
	 * false, whatever the TS and T settings.
	 */
	private boolean ctrlCertEncrypt(Ebics_ClientManager client,Ebics_Cert encryptCert) throws Ebics_Exception
	{
		Ebics_ConfigAC validAC=new Ebics_ConfigAC(_pConfig);
		Ebics_UtilityCertificat.verifyCert(encryptCert.x509Cert,20,false,
		 								   validAC.getACCertFile(_pConfig.getRepertoireTmp()),
                     					   _pConfig.getTimeCertPre(),
										   _pConfig.getTimeCertPost(),
										   _pConfig.getMaxValidityCert());

	  if (encryptCert.isAutosign())
	  {
				logger.warn("CRYPT Certificat is Autosign");
	  }
	  else
	  {
				logger.warn("CRYPT Certificat is generated by AC");
				EbicsX509Error err = cfonGabarit_Encrypt(encryptCert.x509Cert);
				if (err != EbicsX509Error.CERTIFICAT_VALID )
		    {
		    	throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_X509_INVALID_BASIC_CONSTRAINTS, null,"CryptCert: Hors gabarit CFon-B: " + err.getValeur());
		    }

		    if (!validAC.isAuthorised(encryptCert.getAC()))
		    	throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_X509_UNKNOWN_CERTIFICATE_AUTHORITY, null, "AC='"+encryptCert.getAC()+"' non accept\ufffde"
		    	+"\n\nPartner : " + _clientManager.GetClient().getPartnerID() + "\n" + "User    : " + _clientManager.GetClient().getUserID() + "\n"
		    	+ "Cert    : '" + encryptCert.getCN() + "'\n" + "n\ufffd serie: " + encryptCert.getSerial());

		    if (!certCheck(encryptCert))
		    {
		    	logger.error("Le controle de la CRL a échoué");
		    	return false;
		    }
	  }

	  return true;
	}

	/**
	 * Installs only a new signature certificate from PUB order data. The subscriber must exist and
	 * be ready, the certificate must pass ctrlCertSign, and it must not equal the subscriber's
	 * current authentication or encryption certificate. The signature key is then replaced and
	 * persisted, and events are raised. It returns the parsed order file name.
	 */
	protected String RecupererOrderDataPUB(String FileSign) throws Ebics_Exception
	{
		Ebics_PUB_OrderData _orderData=new Ebics_PUB_OrderData();
		Ebics_XML xmlOrderData=new Ebics_XML(_pConfig);
		if(!xmlOrderData.ParserXML(FileSign, getSchema(schemas.ebics_orders)))
		{
			logger.error("Erreur de chargement du OrderData d'un message PUB");
			throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INVALID_ORDER_DATA_FORMAT, null, "Erreur lors du parsage du OrderData d'un message PUB");
		}
		logger.log(Level.INFO, "Parsage du fichier (OrderData) sans erreur");

		_orderData.UserID = xmlOrderData.getBalise("UserID");
	  _orderData.PartnerID = xmlOrderData.getBalise("PartnerID");
	  _orderData.UserID = xmlOrderData.getBalise("UserID");
	  _clientManager.ChargerClient(_orderData.PartnerID,_orderData.UserID,null);

	  Ebics_Client viClient=_clientManager.GetClient();
	  if( viClient==null )
	  {
	  	throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_USER_UNKNOWN, null, String.format(_pConfig.getText("USER_UNKNOWN"), getPartnerID(), getUserID()));
	  }
	  Ebics_Client.enumEtatClient viEtat = viClient.getEtatEbics();
	  if (viEtat == null)
	  	throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INVALID_USER_OR_USER_STATE, null, "état non valide ,Non reconnaisance du client");
	  if (viClient.getUserEtat() == 0)
	  	throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INVALID_USER_OR_USER_STATE, null, "Utilisateur suspendu");
	  if (viEtat.getValue().equalsIgnoreCase(Ebics_Client.enumEtatClient.CLIENT_LOCKED.getValue()))
	  	throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INVALID_USER_OR_USER_STATE, null, "état non valide:locked");
	  if (!viEtat.getValue().equalsIgnoreCase(Ebics_Client.enumEtatClient.CLIENT_READY.getValue()))
	  	throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INVALID_USER_OR_USER_STATE, null, "état non valide pour ce type de message :" + viEtat);

	  Ebics_Cert signCert = PUB_getSignCert(xmlOrderData);
	  signCert.hash = Ebics_UtilityCertificat.empruntenumerique(signCert.certFile);

		if( ! ctrlCertSign(_clientManager,signCert) )
		{
			logger.error("le certificat n'est pas conforme");
			throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_X509_INVALID_BASIC_CONSTRAINTS, null, "Non conforme au gabarit CFONB");
		}

		// The duplicate check compares against the certificates already stored for the subscriber,
		// since PUB does not replace them.
		X509Certificate authCert = viClient._authenticationKey.getX509Certificate();
		X509Certificate encryptCert = viClient._encryptionKey.getX509Certificate();

		if( ! ebicsRules(authCert,encryptCert,signCert.x509Cert) )
		{
			logger.error("Il y a des certificats identiques -> Non Conforme Ebics");
			throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_KEYMGMT_DUPLICATE_KEY, null, "Non conforme au Gabarit");
		}

		viClient._signKey.Init(signCert.modulus_bigint,signCert.exponent_bigint,signCert.data,signCert.version,signCert.hash,signCert.x509Cert);

		_clientManager.ChangeCert(Ebics_BaseKey.enumTypeKey.SIGNATURE_KEY);
		String Title = _pConfig.getText("EVT_CHGTCERT_VALID_TITLE");
		
	  String Msg = _pConfig.getText("EVT_CHGTCERT_VALID_MSG");
	  String strTitle = String.format(Title, "de signature");
	  String strMessage = String.format(Msg, "de signature", viClient.getPartnerID() + "/" + viClient.getUserID());
		 CertificatValid(strTitle, strMessage);
		
		if (!signCert.isAutosign())
		{
			SendEmailReNewCertOk();
			SendEvtChangeCertOk(signCert);
		}
	  return xmlOrderData._nomFichier;
	}

	/**
	 * Reads the authentication certificate from HCA order data as the first X509Certificate
	 * element, using a ".509" temporary file.
	 */
	private Ebics_Cert HCA_getAuthCert(Ebics_XML xml) throws Ebics_Exception
	{
		Ebics_Cert cert=new Ebics_Cert();

		cert.version = xml.getBalise("AuthenticationVersion");
		if (!Ebics_Capacity.enumAuthProcess.isSupported(cert.version))
		{
			throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_KEYMGMT_UNSUPPORTED_VERSION_AUTHENTICATION,
				"Process d'authentification non supporté : "+ cert.version);
		}
		cert.data = xml.getBaliseToByte("X509Certificate", Ebics_XML.enumTypeChamp.CHAMP_BASE64,0);
		if (new String(cert.data).equalsIgnoreCase(""))
			throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_ONLY_X509_SUPPORT, "X509 obligatoire");

		cert.certFile=Ebics_UtilityIO.FileCreateTemp(_pConfig,".509");
		Ebics_UtilityIO.ecrire(cert.certFile, cert.data);
		cert.x509Cert = Ebics_UtilityCertificat.RecupereInfoCert(cert.certFile);
		RSAPublicKey AuthPubKey = (RSAPublicKey) cert.x509Cert.getPublicKey();
		cert.modulus_bigint = AuthPubKey.getModulus();
		cert.exponent_bigint = AuthPubKey.getPublicExponent();
		cert.modulus=cert.modulus_bigint.toByteArray();
		cert.exponent = cert.exponent_bigint.toByteArray();
    
		return cert;
	}

	/**
	 * Reads the encryption certificate from HCA order data as the second X509Certificate element
	 * (index 1).
	 */
	private Ebics_Cert HCA_getEncryptCert(Ebics_XML xml) throws Ebics_Exception
	{
		Ebics_Cert cert=new Ebics_Cert();

		cert.version = xml.getBalise("EncryptionVersion");
		if (!Ebics_Capacity.enumEncProcess.isSupported(cert.version))
		{
			throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_KEYMGMT_UNSUPPORTED_VERSION_ENCRYPTION,
				"Process de chiffrement non supporté : "+ cert.version);
		}
		cert.data = xml.getBaliseToByte("X509Certificate", Ebics_XML.enumTypeChamp.CHAMP_BASE64,1);
		if (new String(cert.data).equalsIgnoreCase(""))
			throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_ONLY_X509_SUPPORT, "X509 obligatoire");

		cert.certFile=Ebics_UtilityIO.FileCreateTemp(_pConfig,".509");
		Ebics_UtilityIO.ecrire(cert.certFile, cert.data);
		cert.x509Cert = Ebics_UtilityCertificat.RecupereInfoCert(cert.certFile);
		RSAPublicKey EncPubKey = (RSAPublicKey) cert.x509Cert.getPublicKey();
		cert.modulus_bigint = EncPubKey.getModulus();
		cert.exponent_bigint = EncPubKey.getPublicExponent();
		cert.modulus=cert.modulus_bigint.toByteArray();
		cert.exponent = cert.exponent_bigint.toByteArray();
		return cert;
	}

	/**
	 * T_supported is tested first here, the reverse of PUB_ebicsRules. With both flags on, this
	 * returns true at once while PUB_ebicsRules runs its TS checks. With TS only, it CRL-checks
	 * the authentication and signature certificates and rejects duplicates with the signature
	 * certificate. With neither flag it returns false.
	 */
	private boolean HCA_ebicsRules(X509Certificate authCert,X509Certificate encryptCert,X509Certificate signCert) throws Ebics_Exception
	{
		if( _pConfig.T_supported)
		{
			return true;
		}
		
		if(_pConfig.TS_supported)
		{
			X509CheckManager checkManager;
			try
			{
				checkManager = new X509CheckManager(_pConfig.getCertifCheck());
				int rtn = checkManager.check(authCert, _pConfig);
				if (rtn == -1)
					throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INTERNAL_ERROR, null, "Erreur Interne WS_Ctrl_Crl\n\n"
						+ "Partner : " + _clientManager.GetClient().getPartnerID() + "\n" + "User    : " + _clientManager.GetClient().getUserID() + "\n");
				else
				if (rtn == 1)
					throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_X509_CTL_INVALID, null, "Certificat Révoqué\n\n"
						+ "Partner : " + _clientManager.GetClient().getPartnerID() + "\n" + "User    : " + _clientManager.GetClient().getUserID());
				else
		  	if (rtn == 2)
					throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_X509_CTL_INVALID, null, "CRL: Etat non valide ou Certificat non reconnu\n\n"
						+ "Partner : " + _clientManager.GetClient().getPartnerID() + "\n" + "User    : " + _clientManager.GetClient().getUserID());
			}
			catch (X509CheckException e)
			{
				logger.error("CheckCert[auth]: " + e.getError()+ "-" + e.getMessage());
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_X509_CTL_INVALID, null, "Probl\ufffdme d'acc\ufffds au Web Service WS_CTRL_CRL (" + e.getMessage() + ")\n\n"
							+ "Partner : " + _clientManager.GetClient().getPartnerID() + "\n" + "User    : " + _clientManager.GetClient().getUserID());
			}

			
			if (signCert != null && Ebics_BaseKey.isCertsEqual(authCert, signCert))
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_KEYMGMT_DUPLICATE_KEY, null, "les Certificats de Signature et d'Authentification sont identiques"
						+ "\n\nPartner : " + _clientManager.GetClient().getPartnerID() + "\n" + "User    : " + _clientManager.GetClient().getUserID());
			if (signCert != null && Ebics_BaseKey.isCertsEqual(authCert, signCert))
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_KEYMGMT_DUPLICATE_KEY);

			try
			{
				// On this second CRL check, -1 maps to EBICS_INTERNAL_ERROR and 1 to
				// EBICS_INVALID_SIGNER_STATE. Code 2 is not treated as an error here.
				int rtn = checkManager.check(signCert, _pConfig);
				if (rtn == -1)
					throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INTERNAL_ERROR);
				else if (rtn == 1)
					throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INVALID_SIGNER_STATE);
			}
	  	catch (X509CheckException e)
	  	{
		  	logger.error("CheckCert[sign]: " + e.getError());
		  	throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INTERNAL_ERROR);
	  	}

	  	if (signCert != null && Ebics_BaseKey.isCertsEqual(encryptCert, signCert))
	  		throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_KEYMGMT_DUPLICATE_KEY);

			return true;
		}
		
		return false ;
	}



	/**
	 * Installs new authentication and encryption certificates from HCA order data. The subscriber
	 * must exist and be ready, both certificates are checked, and both are compared against the
	 * subscriber's stored signature certificate before the two keys are replaced and persisted and
	 * two validation events are raised.
	 */
	protected String RecupererOrderDataHCA(String FileSign) throws Ebics_Exception
	{
		Ebics_HCA_OrderData _orderData=new Ebics_HCA_OrderData();
		Ebics_XML xmlOrderData=new Ebics_XML(_pConfig);
		if(!xmlOrderData.ParserXML(FileSign, getSchema(schemas.ebics_orders)))
		{
			logger.error("Erreur de chargement du OrderData d'un message HCA");
			throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INVALID_ORDER_DATA_FORMAT, null, "Erreur lors du parsage du OrderData d'un message HCA");
		}
		logger.log(Level.INFO, "Parsage du fichier (OrderData) sans erreur");

		_orderData.UserID = xmlOrderData.getBalise("UserID");
	  _orderData.PartnerID = xmlOrderData.getBalise("PartnerID");
	  _clientManager.ChargerClient(_orderData.PartnerID,_orderData.UserID,null);
		Ebics_Client viClient=_clientManager.GetClient();
		if( viClient==null )
		{
			throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_USER_UNKNOWN, null, String.format(_pConfig.getText("USER_UNKNOWN"), getPartnerID(), getUserID()));
		}
	  Ebics_Client.enumEtatClient viEtat = viClient.getEtatEbics();
	  if (viEtat == null)
	  	throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INVALID_USER_OR_USER_STATE, null, "état non valide ,Non reconnaisance du client");
	  if (viClient.getUserEtat() == 0)
	  	throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INVALID_USER_OR_USER_STATE, null, "Utilisateur suspendu");
	  if (viEtat.getValue().equalsIgnoreCase(Ebics_Client.enumEtatClient.CLIENT_LOCKED.getValue()))
	  	throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INVALID_USER_OR_USER_STATE, null, "état non valide:locked");
	  if (!viEtat.getValue().equalsIgnoreCase(Ebics_Client.enumEtatClient.CLIENT_READY.getValue()))
	  	throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INVALID_USER_OR_USER_STATE, null, "état non valide pour ce type de message :" + viEtat);

		Ebics_Cert authCert = HCA_getAuthCert(xmlOrderData);
		authCert.hash = Ebics_UtilityCertificat.empruntenumerique(authCert.certFile);
		Ebics_Cert encryptCert = HCA_getEncryptCert(xmlOrderData);
		encryptCert.hash = Ebics_UtilityCertificat.empruntenumerique(encryptCert.certFile);

		if( ! ctrlCertAuth(_clientManager,authCert) )
		{
			logger.error("Le certificat AUTH n'est pas conforme");
			throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_X509_INVALID_BASIC_CONSTRAINTS, null, "Hors gabarit CFon-B");
		}

		if( ! ctrlCertEncrypt(_clientManager,encryptCert) )
		{
			logger.error("Le certificat CRYPT n'est pas conforme");
			throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_X509_INVALID_BASIC_CONSTRAINTS, null, "Hors gabarit CFon-B");
		}

		X509Certificate signCert = viClient._signKey.getX509Certificate();
		if( ! ebicsRules(authCert.x509Cert,encryptCert.x509Cert,signCert) )
		{
			logger.error("Il ya des certificats identiques -> Non Conforme Ebics");
			throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_KEYMGMT_DUPLICATE_KEY);
		}

		viClient._authenticationKey.Init(authCert.modulus_bigint,authCert.exponent_bigint,authCert.data,authCert.version, authCert.hash,authCert.x509Cert);
		viClient._encryptionKey.Init(encryptCert.modulus_bigint,encryptCert.exponent_bigint,encryptCert.data,encryptCert.version, encryptCert.hash,encryptCert.x509Cert);
		_clientManager.ChangeCert(Ebics_BaseKey.enumTypeKey.AUTHENTICATION_KEY);
		_clientManager.ChangeCert(Ebics_BaseKey.enumTypeKey.ENCRYPTION_KEY);
		
		String Title = _pConfig.getText("EVT_CHGTCERT_VALID_TITLE");
	  String Msg = _pConfig.getText("EVT_CHGTCERT_VALID_MSG");
	  String strTitle = String.format(Title, "d'authentification");
	  String strMessage = String.format(Msg, "d'authentification", viClient.getPartnerID() + "/" + viClient.getUserID());
		 CertificatValid(strTitle, strMessage);
	   strTitle = String.format(Title, "de transport");
	   strMessage = String.format(Msg, "de transport", viClient.getPartnerID() + "/" + viClient.getUserID());
		 CertificatValid(strTitle, strMessage);

	  return xmlOrderData._nomFichier;
	}


	/**
	 * The no-argument form returns null. Order data is read by the keyed and file-based methods
	 * above instead.
	 */
	@Override
	protected String RecupererOrderData() throws Ebics_Exception
	{
		return null;
	}
	
	/**
	 * Writes the success response to a temporary file and copies it to the caller's writer. It
	 * then records the file against the current segment and, on the last segment, closes the
	 * message. It returns false only when building the response fails, and in that case nothing is
	 * sent or recorded.
	 */
	public boolean GenererResponse(PrintWriter printwriter,Ebics_Client viClient, String TransactionIDTransfert, String pnumSegment, boolean LastSegment, Ebics_Return Code)
	{
		String NameFileResponse = Ebics_UtilityIO.FileCreateTemp(_pConfig,".TRF.rsp");
		PrintWriter PW = null;
		try
		{
			FileWriter fOut = new FileWriter(NameFileResponse);
			BufferedWriter bufOut = new BufferedWriter(fOut);
			PW = new PrintWriter(bufOut);

			// For uploads the response is built twice. The first pass canonicalises the
			// authenticate='true' elements to get a SHA-256 digest, and the second embeds that
			// digest. Its SignedInfo is then canonicalised, hashed for signing and signed with the
			// bank's authentication private key. This order matters, because SignedInfo contains
			// the digest.
			if (!_msgType.equalsIgnoreCase("FDL") && !_msgType.equalsIgnoreCase("BTD") && !_msgType.equalsIgnoreCase("HAC"))
			{
				logger.log(Level.INFO, "******** Constitution Réponse "+_msgType+" : " + Code.toString());
				logger.log(Level.INFO, "transactionID: " + TransactionIDTransfert);
				logger.log(Level.INFO, "lastSegment  : " + LastSegment);

				Ebics_ReponseStructure Ebics_ReponseFul = null;
				Ebics_ReponseFul = new Ebics_ReponseStructure(_pConfig,viClient.getB64ModeCfg(),TransactionIDTransfert, LastSegment,pnumSegment,_ebicsVersion,null);


				String nameTempFic = Ebics_ReponseFul.FullStructure("Transfer");
				Ebics_UtilityCano Cano = new Ebics_UtilityCano(_pConfig);
				byte[] ReponseCano = Cano.Canonizer(nameTempFic, "//*[@authenticate='true']", Ebics_UtilityCano.enumCano.CANO_C14N,_pConfig);

				byte[] resultatHash = Ebics_UtilityHash.digest(ReponseCano, Ebics_UtilityHash.enumHash.HASH_SHA256);
				String nameTempFicHash = Ebics_ReponseFul.FullStructure("Transfer",resultatHash);
				byte[] ReponseCanoSign = Cano.Canonizer(nameTempFicHash, "//yyy:AuthSignature/ds:SignedInfo", Ebics_UtilityCano.enumCano.CANO_C14N,_pConfig);

				logger.log(Level.INFO, "Donnée signée par le certificat d'authent'  : " + Ebics_UtilityXML.toHex(Ebics_UtilityHash.digestSign(ReponseCanoSign, Ebics_UtilityHash.enumHash.HASH_SHA256)));
				String viResp = new String(Ebics_UtilityIO.lecture(nameTempFicHash),StandardCharsets.UTF_8);
				// replaceAll treats "$" and "\" in the replacement specially. Base64 output
				// contains neither, so the signature text is inserted literally in place of the
				// placeholder.
				viResp = viResp.replaceAll("#SignatureValue#", _clientManager.getB64Encoder().encodeToString(Ebics_UtilityCrypt.cryptCypherpkcs1Aut(Ebics_UtilityHash.digestSign(ReponseCanoSign, Ebics_UtilityHash.enumHash.HASH_SHA256), (RSAPrivateKey) server._authenticationKey.getPrivate())));
				PW.println(viResp);
			}
			else
			{
				logger.log(Level.INFO, "----- FDL/BTD/HAC transfert -----");

				// For downloads, the client's encryption public key is rebuilt from its stored key
				// structure and given to the FDL response builder along with this segment's data.
				// The segment number and total come from the transaction manager.
				KeyFactory keyfact = KeyFactory.getInstance("RSA");
				PublicKey pubKeyEncClientBank = keyfact.generatePublic(viClient._encryptionKey.GetStruct());
				PublicKey pubKeyEncBank = server._encryptionKey.getPublic();

				logger.log(Level.INFO, "-----:" + (RSAPublicKey) pubKeyEncBank);
				logger.log(Level.INFO, "-----:" + (RSAPublicKey) server._authenticationKey.getPublic());

				int NbSegment = _transaction.GetSegmentTot();
				int numSegment = _transaction.GetSegmentEnCour();
				logger.log(Level.INFO, "-----nbSegment:" + NbSegment);
				logger.log(Level.INFO, "-----numsegment:"+numSegment);
				byte[] DonneFichierZipper = RecupererData(_transaction.getCSETYPE());
				logger.log(Level.INFO, "taille Zip"+DonneFichierZipper.length);

				Ebics_ReponseDownloadTransFDL Ebics_ReponseDown = new Ebics_ReponseDownloadTransFDL(_pConfig,viClient.getB64ModeCfg(),_TransactionID,_ebicsVersion);
				// The first build passes a null hash so that the authenticated elements can be
				// canonicalised and digested. The second build at 1596 embeds that digest before
				// SignedInfo is signed.
				String nameTempFic = Ebics_ReponseDown.FullStructureLastSegRecep(null,(RSAPublicKey) pubKeyEncClientBank,DonneFichierZipper,numSegment,NbSegment);
				Ebics_UtilityCano Cano = new Ebics_UtilityCano(_pConfig);
				byte[] ReponseCano = Cano.Canonizer(nameTempFic, "//*[@authenticate='true']", Ebics_UtilityCano.enumCano.CANO_C14N, _pConfig);
				byte[] resultatHash = Ebics_UtilityHash.digest(ReponseCano, Ebics_UtilityHash.enumHash.HASH_SHA256);
				logger.log(Level.INFO, "hash fichier"+Ebics_UtilityXML.toHex(resultatHash));

				String nameTempFicHash = Ebics_ReponseDown.FullStructureLastSegRecep(resultatHash,(RSAPublicKey) pubKeyEncClientBank, DonneFichierZipper,numSegment,NbSegment);
				byte[] ReponseCanoSign = Cano.Canonizer(nameTempFicHash, "//yyy:AuthSignature/ds:SignedInfo", Ebics_UtilityCano.enumCano.CANO_C14N, _pConfig);
				logger.log(Level.INFO, "reponse ----:" + Ebics_UtilityXML.toHex(ReponseCanoSign));

				String viResp = new String(Ebics_UtilityIO.lecture(nameTempFicHash),StandardCharsets.UTF_8);
				viResp = viResp.replaceAll("#SignatureValue#",  _clientManager.getB64Encoder().encodeToString(Ebics_UtilityCrypt.cryptCypherpkcs1Aut(Ebics_UtilityHash.digestSign(ReponseCanoSign, Ebics_UtilityHash.enumHash.HASH_SHA256), (RSAPrivateKey) server._authenticationKey.getPrivate())));
				PW.println(viResp);
			}

			// The PrintWriter is closed first so its buffered text is flushed to the file before
			// the file is read back by reader.
			PW.close();
			bufOut.close();
			fOut.close();

		} catch (Exception ex) {
			logger.log(Level.FATAL, ex);
			return false;
		}

		try
		{
			// An I/O error while copying to the caller is only logged. The segment update and
			// message closing still run.
			reader(printwriter,NameFileResponse);
		}
		catch (IOException e)
		{
			logger.log(Level.FATAL, e);
		}

		EcritLogInf("okenvoiReponseEnvoyée");


		// _segID was set in TraiterRequest for downloads. The response file is attached to that
		// segment record.
		_transaction.UpdateSegment(_transaction._segID,NameFileResponse);

		// Only on the last segment is the message closed: uploads through UpdateMessage_Ending,
		// downloads through UpdateMessage.
		if(LastSegment)
		{
			if(!_msgType.equalsIgnoreCase("FDL") && !_msgType.equalsIgnoreCase("BTD") && !_msgType.equalsIgnoreCase("HAC"))
			{
				_transaction.UpdateMessage_Ending(_transaction.getTRA_ID());
			}
			else
			{
				_transaction.UpdateMessage(_transaction.getTRA_ID());
			}
		}
		logger.log(Level.INFO, "okenvoiTransfert");
		return true;
	}

	/**
	 * Builds the error response from the "ERROR_2" template with the transaction ID, return code
	 * and report text. It signs the response with the same digest-then-SignedInfo sequence and
	 * sends it. Build errors are only logged, so whatever the file holds is still sent. The
	 * message is then ended as NOK, and the method always returns true.
	 */
	@Override
	public boolean GenererResponse(PrintWriter printwriter,Ebics_Return Code)
	{
		String NameFileResponse = Ebics_UtilityIO.FileCreateTemp(_pConfig,".TRF.rsp");
		PrintWriter PW = null;
		Ebics_Response response=null;

		String strRtn = null;
		try
		{
			PW=new PrintWriter(new BufferedWriter(new FileWriter(NameFileResponse)));

			// The server may still be null when TraiterRequest failed before creating it, so the
			// bank keys are loaded here if needed.
			if(server==null) {
				server = new Ebics_Server(_pConfig);
			}

			response=new Ebics_Response(_clientManager.getB64LinearizeCfg(),_ebicsVersion,"ERROR_2");

			response.set("TRANSACTION_ID",_TransactionID);
			response.set("RETURN_CODE",Code.ReturnCode);
			response.set("REPORT_TEXT",Code.ReportText);

			String filename=Ebics_UtilityIO.FileCreateTemp(_pConfig,".premsg");
			Ebics_UtilityIO.ecrire(filename,response.getText().getBytes());

			Ebics_UtilityCano Cano = new Ebics_UtilityCano(_pConfig);
			byte[] ReponseCano = Cano.Canonizer(filename, "//*[@authenticate='true']", Ebics_UtilityCano.enumCano.CANO_C14N, _pConfig);
			byte[] resultatHash = Ebics_UtilityHash.digest(ReponseCano, Ebics_UtilityHash.enumHash.HASH_SHA256);

			response.set("DIGEST_VALUE",_clientManager.getB64Encoder().encodeToString(resultatHash));
			// The file is rewritten after DIGEST_VALUE is set, so that the SignedInfo
			// canonicalised next contains the digest.
			Ebics_UtilityIO.ecrire(filename,response.getText().getBytes());

			PrivateKey privKeyEncBank = server._authenticationKey.getPrivate();
			byte[] ReponseCanoSign = Cano.Canonizer(filename, "//yyy:AuthSignature/ds:SignedInfo", Ebics_UtilityCano.enumCano.CANO_C14N, _pConfig);

			byte[] hashSign= Ebics_UtilityHash.digestSign(ReponseCanoSign, Ebics_UtilityHash.enumHash.HASH_SHA256);
			logger.info("Hash to sign : " + Ebics_UtilityXML.toHex(hashSign));
			byte[] signature = Ebics_UtilityCrypt.cryptCypherpkcs1Aut(hashSign, (RSAPrivateKey) privKeyEncBank);


			response.set("SIGNATURE",_clientManager.getB64Encoder().encodeToString(signature));

			strRtn=response.getText();
			PW.write(strRtn);
			PW.close();
		}
		catch (Exception ex)
		{
			logger.log(Level.FATAL, ex);
		}
		try
		{
			reader(printwriter,NameFileResponse);
		}
		catch (IOException e)
		{
			logger.log(Level.FATAL, e);
		}

		EcritLogInf("okenvoiReponseEnvoyée");

		_transaction.UpdateSegment(_transaction._segID,NameFileResponse);
		_transaction.EndMessageNOK(_transaction.getTRA_ID(),Code);

		return true;
  }
  
	/**
	 * Runs a standalone deposit: it compresses a sample file, loads a configuration, and invokes
	 * the SOAP depot with a nine-element argument array whose last element is signdem 2. It logs
	 * the returned CFH identifier and timing statistics.
	 */
	public static void main(String arg[]) throws Ebics_Exception
	{
		try
		{
			Ebics_UtilityXML.compressGzip(new File("d:/temps/PADP_RNF_URSSAF_20110013723975918_20230413_1902.~xt.2023-04-13_19h02min42s.bak"));
			long sizeFile=1;
			String configPath = "D:\\projets\\java\\workspaces\\.metadata\\config";
			Ebics_Config viConfig = new Ebics_Config(configPath, true);
			Logger logger = Ebics_Config.GetLogger();
			Depot dept = new Depot(viConfig.getUrlDepot(), viConfig);
			Object[] TabResultDepot = new Object[9];
			TabResultDepot[0] = "D:\\Nouveau dossier\\poste_dev\\_Projets\\525-EbicsTS\\EbicsServer-TestSuite\\__emission\\400Mo.log";
			TabResultDepot[1] = "454545454545454";
			TabResultDepot[2] = "SCXE";
			TabResultDepot[3] = "pain.001.001.03.sct";
			TabResultDepot[4] = viConfig.getCbnCode();
			TabResultDepot[5] = 2;
			TabResultDepot[6] = 1942;
			TabResultDepot[7] = false;
			int signdem = 2;
			TabResultDepot[8] = signdem;
			logger.log(Level.INFO, "SOAP signdem       : " + TabResultDepot[8]);
			Object[] resuDepot = null;
			try
			{
				long startTimeWsDept = System.nanoTime();
				resuDepot = dept.invoke(TabResultDepot);
				long endTimeWsDept = System.nanoTime();
				// Statistics are logged only when the depot returned a result whose third element
				// is not "0". sizeFile stays 1 here, so the speed figure uses one byte.
				if (resuDepot != null && !("" + resuDepot[2]).equalsIgnoreCase("0"))
				{
					try
					{
						logger.error("[STAT] SizeDepotFile : [" + sizeFile + "] octets");
						logger.error("[STAT] TimeDepotTotal : [" + (endTimeWsDept-startTimeWsDept)/(1000000) + "] Millisecondes");
						logger.error("[STAT] TimeDepotAvrgSpeed : [" + (sizeFile*1000000)/(endTimeWsDept-startTimeWsDept+1)*1000/1024 + "] Ko/s");
					}
					catch (Exception e)
					{
					}
				}
				logger.log(Level.INFO, "Depot : SOAP CFH_ID : " + (resuDepot != null ? resuDepot[2] : ""));
			}
			catch (SocketTimeoutException ste)
			{
				logger.warn("DEPOT Timeout Exception: " + ste.getMessage());
			}
			catch (SOAPException se)
			{
				logger.error("SOAP Exception: " + se.getMessage());
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INTERNAL_ERROR, null, "SOAP WS_DEPOT : " + se.getMessage());
			}
			catch (Exception e1)
			{
				e1.printStackTrace();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}


}
