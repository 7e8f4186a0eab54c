/*
 * Handles an HPB request, which asks for the server's public keys. TraiterRequest parses the
 * request XML and checks it step by step: server version, client identity and state, certificate
 * state, the client's version rights, the H003 order attribute, timestamp and nonce, digest and
 * authentication signature. Its finally block records the transaction whether the checks pass or
 * fail. GenererResponse(Ebics_Return) relies on the client identified there. On success it calls
 * GetHPB, which loads the server key pairs and certificates, has HPBOrderData write them as XML,
 * then zips and encrypts that data for the client's encryption key. The response is written to a
 * temp file and the transaction segment is closed.
 */
package mvc.message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import mvc.entite.Ebics_Client;
import mvc.entite.imp.Ebics_SignManager;
import mvc.entite.imp.Ebics_TimeStamp;
import mvc.entite.imp.Ebics_TimeStampManager;
import mvc.obj.Ebics_Config;
import mvc.obj.Ebics_DoubleByte;
import mvc.obj.Ebics_SignXML;
import mvc.obj.Ebics_UtilityXML;
import mvc.obj.Ebics_pkcs12;
import mvc.obj.ebics.Ebics_Exception;
import mvc.obj.ebics.Ebics_Return;
import mvc.obj.ebics.Ebics_TransactionKey;
import mvc.obj.ebics.Ebics_Version;
import mvc.utils.Ebics_UtilityHash;
import mvc.utils.Ebics_UtilityIO;
import mvc.web.EbicsContext;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

public class Ebics_MessageHPB extends Ebics_Message {
    /**
     * Starts as the static config logger and is replaced in the constructor by the instance
     * config's logger.
     */
    Logger logger = Ebics_Config.GetLogger();
    private Ebics_Config _config;
    
    
//******************************************************************************************************************************************************************
//******************************************************************************************************************************************************************
    public Ebics_MessageHPB(EbicsContext pContext)
    {
    	super(pContext);
        set_orderType ("HPB");
        // Reads the inherited _pConfig after super(pContext) has run.
        _config=_pConfig;
        logger=_pConfig.getLogger();
    }
//******************************************************************************************************************************************************************
    @Override
    public boolean TraiterRequest(String NameFile) throws Ebics_Exception
    {        
     try
     {
        // The request is validated against the ebics_request schema before any value is read from
        // it, and the source path is kept on the parser.
        _xml.ParserXML (NameFile, getSchema(Ebics_Message.schemas.ebics_request));
        _xml._nomFichier=NameFile;  
        // récupération information a partir du XML
        logger.log(Level.INFO, "Contrôle de version de la norme : "+ _ebicsVersion.getVersion());
        // This server-wide version check comes before identification, so an unsupported version is
        // rejected before any client lookup.
        if (!_pConfig.getProtocoleVersions().isVersionEnabled(_ebicsVersion.getVersion())) 
        {
            logger.log(Level.FATAL, "Version du protocole non autorisée par le serveur : " + _ebicsVersion.getVersion());
            throw new Ebics_Exception (Ebics_Exception.enumErrCode.EBICS_UNSUPPORTED_ORDER_TYPE, "Version non supportée par le serveur : " + _ebicsVersion.getVersion());
        }            
        // identification du client via le contenu du xml envoyé par le client
        IdentifierClient ();
        // IdentifierClient is expected to fill the client manager; a null client becomes
        // USER_UNKNOWN, with the partner and user IDs formatted into the configured text.
        Ebics_Client viClient=_clientManager.GetClient();
        if (viClient==null)
		{
            throw new Ebics_Exception (Ebics_Exception.enumErrCode.EBICS_USER_UNKNOWN, null, String.format(_pConfig.getText("USER_UNKNOWN"),getPartnerID(), getUserID()));
        } // if            
        // A user state of 0 is reported as a suspended user.
        if (viClient.getUserEtat()==0)
		{
            throw new Ebics_Exception (Ebics_Exception.enumErrCode.EBICS_INVALID_USER_OR_USER_STATE,null,"Utilisateur suspendu");
        }
        
        Ebics_Client.enumEtatClient viEtat=null;
        // Any exception thrown while reading the EBICS state is turned into
        // INVALID_USER_OR_USER_STATE, so a broken state never reaches the comparison below.
        try
        {
            viEtat=viClient.getEtatEbics();
        }
        catch(Exception e)
        {
            throw new Ebics_Exception (Ebics_Exception.enumErrCode.EBICS_INVALID_USER_OR_USER_STATE, "l'état du client n'est pas correct : ");                    
        }
        // Only CLIENT_READY passes, compared by value ignoring case; any other state is rejected
        // for HPB.
        if (!viEtat.getValue().equalsIgnoreCase(Ebics_Client.enumEtatClient.CLIENT_READY.getValue()))
        {
            throw new Ebics_Exception (Ebics_Exception.enumErrCode.EBICS_INVALID_USER_OR_USER_STATE, null, "état non valide pour ce type de message :" + viEtat);                    
        }
        
        // récupèration des info ebics pour le client
        if (! (_clientManager.RecupereEtatInfo()))
        {
            throw new Ebics_Exception (Ebics_Exception.enumErrCode.EBICS_INVALID_USER_STATE, "Certificats non validés");                    
        }
        // Runs after the identity and state checks, but the subscriber version check below can
        // still reject the request after the file has been moved.
        moveFile(NameFile,viClient,"HPB");
        // Per-subscriber right, separate from the server-wide version check above; both must allow
        // the version.
        if (!viClient.IsDroitVersionProto(_ebicsVersion.getVersion()))
        {
            logger.log(Level.FATAL, "Version du protocole non autorisée pour l'abonné : " + _ebicsVersion.getVersion());
            throw new Ebics_Exception (Ebics_Exception.enumErrCode.EBICS_UNSUPPORTED_ORDER_TYPE, "Version de la norme non autorisée pour l'abonné : " + _ebicsVersion.getVersion());
        }
        
        // traitement particulier pour une demande HPB en H003
        // contrôle du contenu 
        //      <OrderHPB>
        //          <OrderAttribute>DZHNN</OrderAttribute>
        if ( _ebicsVersion ==Ebics_Version.ebicsVersion_H003)
        {
            // Only for H003 requests: the OrderAttribute element must equal DZHNN, ignoring case,
            // or the request fails with INCOMPATIBLE_ORDER_ATTRIBUTE.
            String viOrderAttribute=_xml.getBalise("OrderAttribute");
            if (!viOrderAttribute.equalsIgnoreCase("DZHNN"))
            {
                throw new Ebics_Exception (Ebics_Exception.enumErrCode.EBICS_INCOMPATIBLE_ORDER_ATTRIBUTE,"OrderAttribute incorrect, attendu DZNNN : "+viOrderAttribute);
            }
        }
        
        
        // -------------------------------------------------------------------------------------------
        // Récupération du Timestamp et du nonce
        // -------------------------------------------------------------------------------------------
        String vitimeStamp=_xml.getBalise("Timestamp");
        String viNonce=_xml.getBalise("Nonce");
        logger.info("Timestamp : "+vitimeStamp);
        logger.info("Nonce     : "+viNonce);
        // --------------------------------------------------------------------------------------------
        // Contrôle Timestamp.
        // --------------------------------------------------------------------------------------------
        Ebics_TimeStampManager viTimeStampManage= new Ebics_TimeStampManager(_pConfig);
        // Builds one timestamp object from the request's Timestamp and Nonce; all three checks
        // below act on that same object.
        Ebics_TimeStamp viTimeStamp=viTimeStampManage.ChargerTimeStamp(vitimeStamp,viNonce);

        // The accepted window around the request time comes from the configured before and after
        // bounds.
        viTimeStamp.VerifierTimeStamp(_pConfig.getTimeBefore(),_pConfig.getTimeAfter());
    
        // Sauver et controle Nonce
        viTimeStamp.SauverTimeStampNonce();
    
        // verifier Nonce
        viTimeStamp.VerifierTimeStampNonce();
    
        // extraction authentification
        logger.log(Level.INFO, "Contrôle du DIGEST du message...");
        // Uses the X002 authentication process; Init must receive the parsed XML before the hash
        // or the signature can be checked.
        Ebics_SignXML viSign = Ebics_SignManager.getInstanceAuthSign(Ebics_SignManager.enumAuthProcess.AUTH_PROCESS_X002, _pConfig);
        viSign.Init(_xml);
        // Compares the hash computed over the message with the DigestValue it carries; a mismatch
        // stops processing before the signature check.
        if (!viSign.VerifierHash(_pConfig))
        {
            logger.log(Level.FATAL, "Le hash calculé ne correspond pas au DigestValue contenu dans le message HPB");
            throw new Ebics_Exception (Ebics_Exception.enumErrCode.EBICS_SIGNATURE_VERIFICATION_FAILED,"Le Hash du message EBICS n'est pas valide : " + viSign.getHash());
        }
        logger.log(Level.INFO, "DIGEST du message validé");

        // contrôle signature
        logger.log(Level.INFO, "Contrôle de la signature d'authentification...");
        // verifier signature
        if (!viSign.VerifierSignature(viClient._authenticationKey, _pConfig))
        {
            // The error text shows the verifier's last error when there is one, otherwise the
            // signature value.
            throw new Ebics_Exception (Ebics_Exception.enumErrCode.EBICS_SIGNATURE_VERIFICATION_FAILED,"La signature n'est pas valide : "+(viSign.getLastError()==null? viSign.getSign():viSign.getLastError()));
        }                                                    
        logger.log(Level.INFO, "Signature d'authentification valide");

        // The finally block below still runs after this return.
        return true;
     }
     finally
     {
       // Runs on success and on every exception, so rejected requests are recorded too. Message
       // and segment IDs go on the event only when they are not 0.
       StockerTransaction("",null,"",NameFile,"");
       if (GetTransactionManager().getTRA_ID()!=0)
         _evenement.setMessageID(""+GetTransactionManager().getTRA_ID());
       if (GetTransactionManager()._segID!=0)
         _evenement.setSegmentID(""+GetTransactionManager()._segID);
     }
    } // TraiterRequest
    
//******************************************************************************************************************************************************************    
    @Override
    protected String RecupererOrderData()
    {
        // An HPB request carries no order data, so this returns an empty string.
        return "";
    }
//******************************************************************************************************************************************************************
    public String  GenererResponse(Ebics_Return rtnCode) throws Exception
    {
        logger.info("HPB::GenererResponse("+rtnCode.ReturnCode+"-"+rtnCode.ReportText+")...");
        
        Ebics_Response response;
        // The third argument is KeyMgntData on success and KeyMgnt on error; only the success path
        // fills DIGEST, TRANSACTION_KEY and ORDER_DATA.
        if (rtnCode.ReturnCode==Ebics_Return.EBICS_OK) 
            response=new Ebics_Response(_clientManager.getB64LinearizeCfg(),_ebicsVersion,"KeyMgntData");
        else
            response=new Ebics_Response(_clientManager.getB64LinearizeCfg(),_ebicsVersion,"KeyMgnt");
        
        response.set("RETURN_CODE",rtnCode.ReturnCode);
        response.set("REPORT_TEXT",rtnCode.ReportText);
        Ebics_DoubleByte doublet=null;
        Ebics_Client viClient=null;
        if (rtnCode.ReturnCode==Ebics_Return.EBICS_OK)
        {
            try
            {
                // Expects the client identified during TraiterRequest to still be held by the
                // client manager.
                viClient=GetClientManager().GetClient();
            // calcul de la clef d'encodage de transaction
                doublet=GetHPB(viClient._encryptionKey.GetStruct(), _pConfig);
            //calcul de la propriété DIGEST
                KeyFactory keyfact = KeyFactory.getInstance("RSA");
                // Rebuilds the client's RSA encryption public key from its spec so its hash can be
                // computed; DIGEST is that hash in Base64.
                PublicKey pubKeyEncClientBank =(PublicKey) keyfact.generatePublic(viClient._encryptionKey.GetStruct());
                String digest=_clientManager.getB64Encoder().encodeToString(Ebics_UtilityHash.getHash((RSAPublicKey) pubKeyEncClientBank));
                logger.log(Level.INFO, "hash hpb"+ _clientManager.getB64Encoder().encodeToString(Ebics_UtilityHash.getHash((RSAPublicKey) pubKeyEncClientBank)));
                logger.log(Level.FATAL, "Récupération transactionkey...");
                // Both parts of the pair returned by GetHPB are Base64-encoded before being set on
                // the response.
                String transactionKey=_clientManager.getB64Encoder().encodeToString(doublet.getTransactionKey());
                logger.log(Level.FATAL, "Récupération transactionkey Ok");
                logger.log(Level.FATAL, "Récupération orderData...");
                String orderData=_clientManager.getB64Encoder().encodeToString(doublet.getOrderData());
                logger.log(Level.FATAL, "Récupération orderData Ok ");
                response.set("DIGEST",digest);
                response.set("TRANSACTION_KEY",transactionKey);
                response.set("ORDER_DATA",orderData);
            }
            catch(Exception e)
            {
                // Logged and rethrown, so no response file is created and the transaction is not
                // ended here.
                logger.log(Level.FATAL, e);
                throw e;
            }
        }
        // Gérer la réponse
        logger.log(Level.FATAL, "Création du fichier .Rsp...");
        // Temp file named with the .HPB.rsp suffix; its path is later stored on the transaction
        // segment.
        String NameFileResponse=Ebics_UtilityIO.FileCreateTemp(_pConfig,".HPB.rsp");
        logger.log(Level.FATAL, "Création du fichier .Rsp Ok");
        try
        {
            java.io.FileWriter fw=new java.io.FileWriter(NameFileResponse);
            fw.write(response.getText());
            fw.close();
        }
        catch (java.io.IOException e)
        {
            logger.log(Level.FATAL,e);
            // On a write failure the method returns null and skips the segment update and the end
            // of the message.
            return null;
        }
        EcritLogInf("Réponse créée");
        if (rtnCode.ReturnCode==Ebics_Return.EBICS_OK)
        {
            // Both branches store the response path on the current segment. Success ends the
            // message normally, and any other code ends it with that return code.
            _transaction.UpdateSegment(_transaction._segID,NameFileResponse);
            _transaction.EndMessage(_transaction.getTRA_ID());            
        }   
        else
        {
            _transaction.UpdateSegment(_transaction._segID,NameFileResponse);
            _transaction.EndMessageNOK(_transaction.getTRA_ID(),rtnCode);
        }
        logger.info("Return response content");

        // The same text written to the response file is returned to the caller.
        return response.getText();
    }
//******************************************************************************************************************************************************************
    @Override
    public boolean  GenererResponse(PrintWriter printwriter, Ebics_Return Code)
    {
        // This writer overload only logs and returns false; responses come from the
        // string-returning overload.
        logger.info("UNUSED: HPB::GenererResponse(writer, "+Code.ReturnCode+"-"+Code.ReportText+")...");
        
        return false;
    }
//******************************************************************************************************************************************************************
    public Ebics_DoubleByte GetHPB(RSAPublicKeySpec EncryptionPubKeyInfo,Ebics_Config viConfig) throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException
    {
    	   
             // The keystore path and password come from the config. Each key pair is built from
             // the private key under its alias, read with an empty password, and from the public
             // key of the certificate under the same alias.
             KeyPair AuthenServer=null; 
             KeyPair EncrypServer=null;
            X509Certificate certA=null;
            X509Certificate certE=null;
             try {
                 logger.info("keystore: "+viConfig.getKeystore());
                 Ebics_pkcs12 pkcs12=new Ebics_pkcs12(viConfig);
                 KeyStore storeMy = pkcs12.loadKeystore(viConfig.getKeystore(),viConfig.getMdpStore());
                 if (storeMy == null) {
                    logger.error("Impossible de charger le certificat depuis le magasin : => TOMCAT : Stop/Start");
                    storeMy.getProvider();
                 }
                 
                //servA 
                 PrivateKey privloadA= (PrivateKey)storeMy.getKey("AuthenServer","".toCharArray());
                 PublicKey publoadA = storeMy.getCertificate("AuthenServer").getPublicKey();
                 certA = (X509Certificate)storeMy.getCertificate("AuthenServer");
                 AuthenServer= new KeyPair(publoadA, privloadA);
                //servE 
                 PrivateKey privloadE= (PrivateKey)storeMy.getKey("EncrypServer","".toCharArray());
                 PublicKey publoadE = storeMy.getCertificate("EncrypServer").getPublicKey();
                 certE = (X509Certificate)storeMy.getCertificate("EncrypServer");
                 EncrypServer= new KeyPair(publoadE, privloadE);
                 
             } catch (Exception ex) {
                 logger.log(Level.FATAL,ex);
             }
             
             // HPBOrderData writes the XML and returns its path, lecture reads it back, Zipper
             // compresses it, and transactionKeyGenerate encrypts it for the client's encryption
             // key. The result holds the transaction key and the order data.
             Ebics_DoubleByte DE=Ebics_TransactionKey.transactionKeyGenerate(Ebics_UtilityXML.Zipper(Ebics_UtilityIO.lecture(HPBOrderData((RSAPublicKey)AuthenServer.getPublic(),(RSAPublicKey)EncrypServer.getPublic(),certA,certE,viConfig.gethostID(),viConfig))),EncryptionPubKeyInfo); 
            return DE;
   }   
//******************************************************************************************************************************************************************
   public String HPBOrderData(RSAPublicKey  AuthenServer,RSAPublicKey EncrypServer,X509Certificate certA,X509Certificate certE, String Host,Ebics_Config viConfig)
   {
     Logger log=Ebics_Config.GetLogger();
     // The order data goes to a temp .dta file; the method returns that path, or null if writing
     // fails.
     String  nameFicHPBorderData=Ebics_UtilityIO.FileCreateTemp(viConfig,".dta");
     try
      {    
         OutputStream out = new FileOutputStream(new File(nameFicHPBorderData)); 
         PrintWriter PW = new PrintWriter(out);
         PW.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
         if (_ebicsVersion == Ebics_Version.ebicsVersion_H003)
            PW.println("<HPBResponseOrderData xmlns=\"http://www.ebics.org/H003\" xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.ebics.org/H003 http://www.ebics.org/H003/ebics_orders.xsd\">");
         else
            PW.println("<HPBResponseOrderData xmlns=\"urn:org:ebics:H005\" xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"urn:org:ebics:H005 ebics_orders_H005.xsd\">");
         PW.println("<AuthenticationPubKeyInfo>"); 
         PW.println("<ds:X509Data>"); 
         // getEncoded gives the certificate's DER bytes, which are Base64-encoded into the
         // element.
         PW.println("<ds:X509Certificate>"+ _clientManager.getB64Encoder().encodeToString(certA.getEncoded())+"</ds:X509Certificate>");
         PW.println("</ds:X509Data>");
         if (_ebicsVersion ==Ebics_Version.ebicsVersion_H003)
         {
            PW.println("<PubKeyValue>");
            PW.println("<ds:RSAKeyValue>");  
            // BigInteger.toByteArray is big-endian two's complement. A 2048-bit modulus with its
            // top bit set gives 257 bytes with a leading zero, and exponent 65537 gives bytes 01
            // 00 01, encoded as AQAB.
            PW.println("<ds:Modulus>"+_clientManager.getB64Encoder().encodeToString(AuthenServer.getModulus().toByteArray())+"</ds:Modulus>");
            PW.println("<ds:Exponent>"+_clientManager.getB64Encoder().encodeToString(AuthenServer.getPublicExponent().toByteArray())+"</ds:Exponent>");
            PW.println("</ds:RSAKeyValue>");
            PW.println("</PubKeyValue>");
         }
         // The authentication version is fixed to X002 and the encryption version below to E002,
         // whatever the request version.
         PW.println("<AuthenticationVersion>X002</AuthenticationVersion>");
         PW.println("</AuthenticationPubKeyInfo>");
         PW.println("<EncryptionPubKeyInfo>");
         PW.println("<ds:X509Data>");
         PW.println("<ds:X509Certificate>"+ _clientManager.getB64Encoder().encodeToString(certE.getEncoded())+"</ds:X509Certificate>");
         PW.println("</ds:X509Data>");
         if (_ebicsVersion ==Ebics_Version.ebicsVersion_H003)
         {
            PW.println("<PubKeyValue>");
            PW.println("<ds:RSAKeyValue>");  
            PW.println("<ds:Modulus>"+_clientManager.getB64Encoder().encodeToString(EncrypServer.getModulus().toByteArray())+"</ds:Modulus>");
            PW.println("<ds:Exponent>"+_clientManager.getB64Encoder().encodeToString(EncrypServer.getPublicExponent().toByteArray())+"</ds:Exponent>");
            PW.println("</ds:RSAKeyValue>");
            PW.println("</PubKeyValue>");
         }
         PW.println("<EncryptionVersion>E002</EncryptionVersion>");
         PW.println("</EncryptionPubKeyInfo>");
         PW.println("<HostID>");
         // println puts the host ID on its own line, so the HostID element's text includes the
         // surrounding line breaks.
         PW.println(Host);
         PW.println("</HostID>");
         PW.println("</HPBResponseOrderData>");
         // Closing the PrintWriter flushes and closes the file stream; this must happen before
         // GetHPB reads the file back.
         PW.close();
        return nameFicHPBorderData;
      }
    catch(Exception e)
    {
        log.log(Level.FATAL,e);
        return null;
    }    
   }
//******************************************************************************************************************************************************************
} // Classe
