/*
 * Handles an EBICS HCA request and builds its signed XML reply. TraiterRequest checks the request
 * in a fixed order: schema, protocol version, message digest, bank key digests, client identity,
 * state and rights, transaction phase, timestamp and nonce, and authentication signature. It then
 * decrypts the TransactionKey with the server's encryption key and uses it to decrypt, unzip,
 * parse and verify the SignatureData. Its finally block stores the transaction whatever the
 * outcome. One GenererResponse overload builds an error reply from a return code and the other a
 * success reply; both write a temp file, digest and sign it with the server authentication key,
 * stream it to the caller and attach it to the transaction segment.
 */
package mvc.message;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.interfaces.RSAPrivateKey;

import javax.crypto.spec.SecretKeySpec;

import mvc.entite.Ebics_Client;
import mvc.entite.imp.Ebics_SignManager;
import mvc.entite.imp.Ebics_Signature;
import mvc.entite.imp.Ebics_TimeStamp;
import mvc.entite.imp.Ebics_TimeStampManager;
import mvc.entite.imp.Ebics_TransactionID;
import mvc.obj.Ebics_Config;
import mvc.obj.Ebics_ReponseStructure;
import mvc.obj.Ebics_Server;
import mvc.obj.Ebics_SignXML;
import mvc.obj.Ebics_UtilityXML;
import mvc.obj.Ebics_XML;
import mvc.obj.ebics.Ebics_Exception;
import mvc.obj.ebics.Ebics_OrderAttribut;
import mvc.obj.ebics.Ebics_Return;
import mvc.obj.ebics.Ebics_Version;
import mvc.utils.Ebics_UtilityCano;
import mvc.utils.Ebics_UtilityCrypt;
import mvc.utils.Ebics_UtilityHash;
import mvc.utils.Ebics_UtilityIO;
import mvc.web.EbicsContext;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

public class Ebics_MessageHCA extends Ebics_Message
{
	/**	LOGGER	*/
	Logger logger = Ebics_Config.GetLogger();
	/**
	 * Generated once in the constructor; the stored transaction and both response variants all
	 * reuse this same ID.
	 */
	String TransactionID;
	/**
	 * Filled only after the SignatureData signature verifies; on any earlier failure it stays null
	 * and the finally block stores null.
	 */
	Ebics_Signature[] _signList;


	public Ebics_MessageHCA( EbicsContext pContext)
	{
		super(pContext);
		if(_pConfig!=null)
			logger = _pConfig.getLogger();
		// The ID exists before any request is processed, so a failed request can still be stored
		// and answered under it.
		this.TransactionID = Ebics_TransactionID.generateTransactionID(_pConfig);
		this.set_orderType("HCA");
	}

	@Override
	/**
	 * Methode de création de la réponse
	 */
	public boolean GenererResponse(PrintWriter writer, Ebics_Return Code)
	{
		try{
			PrintWriter PW 		= null;
			Ebics_Response response 	= null;
			String strRtn = null;
			// The response goes to a temp file first; reader then copies that file to the caller's
			// writer, and the same file name is recorded as the segment.
			String NameFileResponse = Ebics_UtilityIO.FileCreateTemp(_pConfig,".HCA.rsp");
			PW = new PrintWriter(new BufferedWriter(new FileWriter(NameFileResponse)));
			// Created lazily because its authentication private key is needed to sign this reply.
			if(server==null)
				server = new Ebics_Server(_pConfig);
			response = new Ebics_Response(_clientManager.getB64LinearizeCfg(), _ebicsVersion,"ERROR_2");
			response.set("TRANSACTION_ID",TransactionID);
			response.set("RETURN_CODE",Code.ReturnCode);
			response.set("REPORT_TEXT",Code.ReportText);
			// calcul du digest des éléments authentifiés
			String filename;
			// The first rendering, still without DIGEST_VALUE, is written to disk so the
			// authenticated elements can be canonicalized from a file.
			filename = Ebics_UtilityIO.FileCreateTemp(_pConfig,".premsg");
			Ebics_UtilityIO.ecrire(filename,response.getText().getBytes());
			Ebics_UtilityCano Cano = new Ebics_UtilityCano(_pConfig);
			byte[] ReponseCano = Cano.Canonizer(filename,"//*[@authenticate='true']", Ebics_UtilityCano.enumCano.CANO_C14N, _pConfig);
			byte[] resultatHash = Ebics_UtilityHash.digest(ReponseCano, Ebics_UtilityHash.enumHash.HASH_SHA256);
			response.set("DIGEST_VALUE", _clientManager.getB64Encoder().encodeToString(resultatHash));
			// The file is rewritten with the digest filled in, so the SignedInfo canonicalized
			// next covers DIGEST_VALUE; canonicalizing before this rewrite would sign the wrong
			// content.
			Ebics_UtilityIO.ecrire(filename,response.getText().getBytes());
			//calcul de la signature (canonisation + hash + chiffrement asymétrique)
			PrivateKey privKeyEncBank = server._authenticationKey.getPrivate();
			byte[] ReponseCanoSign = Cano.Canonizer(filename,"//yyy:AuthSignature/ds:SignedInfo", Ebics_UtilityCano.enumCano.CANO_C14N, _pConfig);
			byte[] hashSign = Ebics_UtilityHash.digestSign(ReponseCanoSign, Ebics_UtilityHash.enumHash.HASH_SHA256);
			logger.info("Hash to sign : "+Ebics_UtilityXML.toHex(hashSign));
			// The SHA-256 hash of SignedInfo is encrypted with the bank's RSA private key, then
			// base64-encoded into SIGNATURE.
			byte[] signature = Ebics_UtilityCrypt.cryptCypherpkcs1Aut(hashSign, (RSAPrivateKey)privKeyEncBank);
			response.set("SIGNATURE", _clientManager.getB64Encoder().encodeToString(signature));
			strRtn = response.getText();
			PW.write(strRtn);
			PW.close();
			// A failure to copy the reply to the caller is only logged; the transaction is still
			// updated and true returned.
			try
			{
				reader(writer,NameFileResponse);
			}
			catch (IOException e)
			{
				logger.log(Level.FATAL,e);
			}
			_transaction.UpdateSegment(_transaction._segID, NameFileResponse);
			// Closes the transaction as not OK with the same code and text that were put in the
			// reply.
			_transaction.EndMessageNOK(_transaction.getTRA_ID(), Code);
			return true;
		}catch (Exception ex) {
			logger.log(Level.FATAL, ex);
			// Any exception before this point, including in signing, yields false, and the
			// transaction is then neither updated nor closed.
			return false;
		}
	}

	/**
	 * Methode de traitement de la requete
	 */
	@Override
	public boolean TraiterRequest(String NameFile) throws Ebics_Exception
	{
		byte [] 			Transactionkeye = null;
		String 				FileSignatureData	="";
		// Defaults to 1 so the finally block has a segment count even when NumSegments is never
		// reached.
		int viNumSegment = 1;
		byte[] hashValue = null;

		try
		{
			// Contrôle du schéma + rangement dans l'objet Ebics_XML
			_xml.ParserXML(NameFile,getSchema(Ebics_Message.schemas.ebics_request));
			_xml._nomFichier = NameFile;

			logger.log(Level.INFO,"Contrôle de version de la norme : "+_ebicsVersion.getVersion());
			// The server-wide version check runs before the client is known; the per-client check
			// comes later.
			if(!_pConfig.getProtocoleVersions()
					.isVersionEnabled(_ebicsVersion.getVersion()))
			{
				logger.log(Level.FATAL,"Version du protocole non autorisée par le serveur : "+_ebicsVersion.getVersion());
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_UNSUPPORTED_ORDER_TYPE,	"Version non supportée par le serveur : "+_ebicsVersion.getVersion());
			}

			logger.log(Level.INFO,"Contrôle du DIGEST du message...");
			// This first X002 instance only checks the digest; a fresh instance is obtained later
			// for the authentication signature.
			Ebics_SignXML viSign = Ebics_SignManager.getInstanceAuthSign(Ebics_SignManager.enumAuthProcess.AUTH_PROCESS_X002, _pConfig);
			viSign.Init(_xml);
			if(!viSign.VerifierHash(_pConfig))
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_SIGNATURE_VERIFICATION_FAILED, "Le Hash du message EBICS n'est pas valide : "+ viSign.getHash());
			logger.log(Level.INFO,"DIGEST du message validé");

			// Contrôle les certification publique émis par la banque
			logger.log(Level.INFO,"Contrôle des certificats de la banque...");
			CtrlBankPubKeyDigests(_xml);
			logger.log(Level.INFO,"Certificats valides");

			// Identification du client
			IdentifierClient();
			
			//-----------------------------------------------------------------------------
			//                     Récupération et contrôle du client

			Ebics_Client viClient = _clientManager.GetClient();

			if(viClient == null)
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_USER_UNKNOWN, null, String.format(_pConfig.getText("USER_UNKNOWN"),getPartnerID(), getUserID()));

			// A user state of 0 is rejected as suspended before the EBICS lock state is examined.
			if(viClient.getUserEtat()==0)
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INVALID_USER_OR_USER_STATE, null,	"Utilisateur suspendu");

			Ebics_Client.enumEtatClient  viEtat = viClient.getEtatEbics();

			if(viEtat.getValue().equalsIgnoreCase(Ebics_Client.enumEtatClient.CLIENT_LOCKED.getValue()))
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INVALID_USER_OR_USER_STATE, "état non valide : Utilisateur locké");

			if(!_clientManager.RecupereEtatInfo())
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INVALID_USER_STATE, "Certificats non validés");

			if(!viClient.IsDroitVersionProto(_ebicsVersion.getVersion()))
			{
				logger.log(Level.FATAL,"Version du protocole non autorisée pour l'abonné : "+_ebicsVersion.getVersion());
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_UNSUPPORTED_ORDER_TYPE, "Version de la norme non autorisée pour l'abonné : "+_ebicsVersion.getVersion());
			}

			// Contrôle de l'OrderAttribute de l'HCA (version H003)
			if (_ebicsVersion==Ebics_Version.ebicsVersion_H003)
			{
				String orderAttribute = _xml.getBalise("OrderAttribute");
				logger.log(Level.INFO,"OrderAttribut:"+ orderAttribute);
				Ebics_OrderAttribut OrderAtt = Ebics_OrderAttribut.GetInstance(orderAttribute);
				if(OrderAtt == null || !OrderAtt.isSignedES())
					logger.warn("L'OrderAttribut d'un message HCA doit être OZHNN et non " + orderAttribute);
			}

			//-----------------------------------------------------------------------------
			//                           Test de la Balise OrderType
			String viString = _xml.getBalise("OrderType");

			// The OrderType taken from the request must be a service the client has rights to.
			if(!viClient.IsDroitService(viString))
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INVALID_USER_OR_USER_STATE, "");

			// Demo users are refused HCA even when they hold the right.
			if(viClient.getUserDemo())
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INVALID_USER_OR_USER_STATE, "");

			String viTransactionPhase = _xml.getBalise("TransactionPhase");
			// Only the Initialisation phase is accepted; the comparison ignores case.
			if(!viTransactionPhase.equalsIgnoreCase("Initialisation"))
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INVALID_USER_OR_USER_STATE, "Pas en initialisation");

			// --------------------------------------------------------------------
			//           Récupération du TimeStamp et du Noonce dans le XML
			String vitimeStamp = _xml.getBalise("Timestamp");
			String viNonce = _xml.getBalise("Nonce");

			Ebics_TimeStampManager viTimeStampManage = new Ebics_TimeStampManager(_pConfig);
			Ebics_TimeStamp 		viTimeStamp = viTimeStampManage.ChargerTimeStamp(vitimeStamp, viNonce);

			// Diff avec le serveur
			viTimeStamp.VerifierTimeStamp(_pConfig.getTimeBefore(), _pConfig.getTimeAfter());
			viTimeStamp.SauverTimeStampNonce();
			viTimeStamp.VerifierTimeStampNonce();

			//---------------------------------------------------------------------

			logger.log(Level.INFO,"Contrôle de la signature d'authentification...");

			viSign = Ebics_SignManager.getInstanceAuthSign(Ebics_SignManager.enumAuthProcess.AUTH_PROCESS_X002, _pConfig);
			viSign.Init(_xml);
			if(!viSign.VerifierSignature(viClient._authenticationKey, _pConfig))
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_SIGNATURE_VERIFICATION_FAILED, "La signature n'est pas valide : "+(viSign.getLastError()==null?viSign.getSign():viSign.getLastError()));
			logger.log(Level.INFO,"Signature d'authentification valide");

			logger.log(Level.INFO,"Extraction et déchiffrement de la transaction Key...");

			// #------------------------------------------------------------------------#
			//								Decryptage TransactionKey
			String viNumSegments = _xml.getBalise("NumSegments");
			// A missing or non-numeric value throws NumberFormatException, which escapes this
			// method as is; the finally block still stores the default count of 1.
			viNumSegment = Integer.parseInt(viNumSegments);
			logger.log(Level.INFO,"Segment nombre "+viNumSegment);

			// The base64 TransactionKey is RSA-decrypted with the server's encryption private key;
			// a null result is reported as a signature failure.
			Transactionkeye = Ebics_UtilityCrypt.
					deencrypt(_xml.getBaliseToByte("TransactionKey",	Ebics_XML.enumTypeChamp.CHAMP_BASE64,0),
							(RSAPrivateKey) server._encryptionKey.getPrivate());
			if(Transactionkeye == null)
			{
				logger.error("Impossible de décoder les données");
				throw new Ebics_Exception( Ebics_Exception.enumErrCode.EBICS_SIGNATURE_VERIFICATION_FAILED, "Décodage de la TransactionKey impossible");
			}

			logger.log(Level.INFO,"Transaction Key ready");

			//#----------------------------- Handle SignatureData #----------------------------------#
			logger.log(Level.INFO,"Extraction de la SignatureData via la TransactionKey...");
			// The decrypted TransactionKey bytes are used directly as the AES key. SignatureData
			// is base64-decoded, AES-decrypted, then decompressed, in that order.
			SecretKeySpec KeyAES = new SecretKeySpec(Transactionkeye, "AES");
			byte[] SignatureDataTabTemp = Ebics_UtilityXML.DeZipper(Ebics_UtilityCrypt.decryptDataAES(_xml.getBaliseToByte("SignatureData", Ebics_XML.enumTypeChamp.CHAMP_BASE64,0), KeyAES));
			Ebics_XML _SignatureData = new Ebics_XML(_pConfig);
			logger.log(Level.INFO,"SignatureData extraite");
			FileSignatureData = Ebics_UtilityIO.FileCreateTemp(_pConfig, ".sgn");
			Ebics_UtilityIO.ecrire(FileSignatureData, SignatureDataTabTemp);
			
			// The decompressed bytes are written to a .sgn file and parsed against the orders
			// schema before their signature is checked.
			_SignatureData.ParserXML(FileSignatureData,getSchema(Ebics_Message.schemas.ebics_orders));
			
			viSign = Ebics_SignManager.getInstanceSign(Ebics_SignManager.enumSignProcess.SIGN_PROCESS_A005, _pConfig);
			viSign.Init(_SignatureData);
			// A005 verification uses the client's signing key and its version; it returns the hash
			// on success and null on failure.
			hashValue = viSign.VerifierSignatureTransPort(viClient._signKey, _pConfig, viClient._signKey.GetCnVersion());
			if(hashValue == null)
			{
				logger.log(Level.INFO,"Signature invalide");
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_SIGNATURE_VERIFICATION_FAILED, "La signature n'est pas valide : "+(viSign.getLastError()==null?viSign.getSign():viSign.getLastError()));
			}
			logger.log(Level.INFO,"signature valide");
			_signList = viSign.getSignatures();
			return true;
		}
		finally
		{
			// Runs on success and on every failure, storing whatever was obtained so far; order
			// data is always the empty string for HCA.
			StockerTransactionNoOrderData("", Transactionkeye, TransactionID, NameFile,FileSignatureData,viNumSegment ,hashValue,_signList);
			// Message and segment IDs go on the event only when the transaction manager holds
			// non-zero values.
			if(GetTransactionManager().getTRA_ID()!=0)
				_evenement.setMessageID(""+GetTransactionManager().getTRA_ID());
			if(GetTransactionManager()._segID != 0)
				_evenement.setSegmentID(""+GetTransactionManager()._segID);
		}
		
	}

	@Override
	protected String RecupererOrderData() throws Ebics_Exception {
		// HCA has no separate order data, so the empty string is returned.
		return "";
	}

	@SuppressWarnings("resource")
	@Override
	/**
	 * Methode de création de la réponse
	 */
	public boolean GenererResponse( PrintWriter writer, Ebics_Client viClient, Ebics_Return Code)
	{
		String NameFileResponse = Ebics_UtilityIO.FileCreateTemp(_pConfig,".HCA.rsp");
		PrintWriter PW = null;
		try
		{
			PW = new PrintWriter(new BufferedWriter(new FileWriter(NameFileResponse)));

			// The structure takes the client's base64 mode and the transaction ID shared with the
			// request.
			Ebics_ReponseStructure  Ebics_ReponseHCA = new Ebics_ReponseStructure(_pConfig, viClient.getB64ModeCfg(), TransactionID, _ebicsVersion , null);
			// The first pass has no digest; the second pass at the next FullStructure call embeds
			// the SHA-256 of the authenticated elements, as in the error reply.
			String nameTempFic = Ebics_ReponseHCA.FullStructure("Initialisation");
			Ebics_UtilityCano Cano = new Ebics_UtilityCano(_pConfig);
			byte[] ReponseCano = Cano.Canonizer(nameTempFic,"//*[@authenticate='true']",Ebics_UtilityCano.enumCano.CANO_C14N, _pConfig);
			byte[] resultatHash = Ebics_UtilityHash.digest(ReponseCano, Ebics_UtilityHash.enumHash.HASH_SHA256);
			nameTempFic = Ebics_ReponseHCA.FullStructure("Initialisation", resultatHash);

			byte[] ReponseCanoSign = Cano.Canonizer(nameTempFic,"//yyy:AuthSignature/ds:SignedInfo", Ebics_UtilityCano.enumCano.CANO_C14N, _pConfig);
			String viResp = new String(Ebics_UtilityIO.lecture(nameTempFic), StandardCharsets.UTF_8);
			// The SignatureValue placeholder in the final file is replaced with the base64 RSA
			// signature of the SignedInfo hash; replaceAll treats the first argument as a regex,
			// and the base64 alphabet contains neither dollar nor backslash.
			viResp = viResp.replaceAll("#SignatureValue#", _clientManager.getB64Encoder().encodeToString(
					Ebics_UtilityCrypt.cryptCypherpkcs1Aut(Ebics_UtilityHash.digestSign(ReponseCanoSign, Ebics_UtilityHash.enumHash.HASH_SHA256),(RSAPrivateKey) server._authenticationKey.getPrivate())));
			PW.println(viResp);
			PW.close();
		}
		catch(Exception ex)
		{
			logger.log(Level.FATAL,ex);
			// On failure the reply is not sent and the segment is not updated.
			return false;
		}
		try
		{
			// As in the error variant, a copy failure is only logged; the segment is still updated
			// and true returned.
			reader(writer,NameFileResponse);
		}
		catch (IOException e)
		{
			logger.log(Level.FATAL,e);
		}
		EcritLogInf("okenvoiReponseEnvoyée");
		_transaction.UpdateSegment(_transaction._segID, NameFileResponse);
		logger.log(Level.INFO,"okenvoiHCA");
        return true;
	}
};
