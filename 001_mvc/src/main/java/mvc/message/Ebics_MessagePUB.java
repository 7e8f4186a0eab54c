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

/**
 * Handles the PUB order: checks the initialisation request, decrypts and verifies its
 * SignatureData, and builds the signed initialisation response. The transaction ID is fixed per
 * instance and reused in every response.
 */
public class Ebics_MessagePUB extends Ebics_Message
{
    // Variable obligatoire pour les messages EBICS
    Logger logger = Ebics_Config.GetLogger();

    public String getTransactionID()
    {
        return TransactionID;
    }

    String TransactionID;
    //
    // Liste des signatures extraites du SignatureData
    Ebics_Signature[] _signList;

    // Modèles de réponse d'initialisation selon la version du protocole
    public static final String RESPONSE_H003 = "<ebicsResponse \nxmlns=\"http://www.ebics.org/H003\" \nxmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" \nxmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" \nxsi:schemaLocation=\"http://www.ebics.org/H003 http://www.ebics.org/H003/ebics_response.xsd\" \nVersion=\"H003\" Revision=\"1\">\n<header authenticate=\"true\">\n<static>\n<TransactionID>#TRANSACTION_ID#</TransactionID>\n</static>\n<mutable>\n<TransactionPhase>Initialisation</TransactionPhase>\n<ReturnCode>#RETURN_CODE#</ReturnCode>\n<ReportText>#REPORT_TEXT#</ReportText>\n</mutable>\n</header>\n<AuthSignature>\n<ds:SignedInfo>\n<ds:CanonicalizationMethod Algorithm=\"http://www.w3.org/TR/2001/REC-xml-c14n-20010315\"/>\n<ds:SignatureMethod Algorithm=\"http://www.w3.org/2001/04/xmldsig-more#rsa-sha256\"/>\n<ds:Reference URI=\"#xpointer(//*[@authenticate='true'])\">\n<ds:Transforms>\n<ds:Transform Algorithm=\"http://www.w3.org/TR/2001/REC-xml-c14n-20010315\"/>\n</ds:Transforms>\n<ds:DigestMethod Algorithm=\"http://www.w3.org/2001/04/xmlenc#sha256\"/>\n<ds:DigestValue>#DIGEST#</ds:DigestValue>\n</ds:Reference>\n</ds:SignedInfo>\n<ds:SignatureValue>#SIGNATURE#</ds:SignatureValue>\n</AuthSignature>\n<body>\n<ReturnCode authenticate=\"true\">#RETURN_CODE#</ReturnCode>\n</body>\n</ebicsResponse>\n";
    /**
     * Same as RESPONSE_H003 except for the namespace and schemaLocation. #RETURN_CODE# occurs
     * twice, once in the mutable header and once in the authenticated body.
     */
    public static final String RESPONSE_H005 = "<ebicsResponse \nxmlns=\"urn:org:ebics:H005\" \nxmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" \nxmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" \nxsi:schemaLocation=\"urn:org:ebics:H005 ebics_response_H005.xsd\" \nVersion=\"H005\" Revision=\"1\">\n<header authenticate=\"true\">\n<static>\n<TransactionID>#TRANSACTION_ID#</TransactionID>\n</static>\n<mutable>\n<TransactionPhase>Initialisation</TransactionPhase>\n<ReturnCode>#RETURN_CODE#</ReturnCode>\n<ReportText>#REPORT_TEXT#</ReportText>\n</mutable>\n</header>\n<AuthSignature>\n<ds:SignedInfo>\n<ds:CanonicalizationMethod Algorithm=\"http://www.w3.org/TR/2001/REC-xml-c14n-20010315\"/>\n<ds:SignatureMethod Algorithm=\"http://www.w3.org/2001/04/xmldsig-more#rsa-sha256\"/>\n<ds:Reference URI=\"#xpointer(//*[@authenticate='true'])\">\n<ds:Transforms>\n<ds:Transform Algorithm=\"http://www.w3.org/TR/2001/REC-xml-c14n-20010315\"/>\n</ds:Transforms>\n<ds:DigestMethod Algorithm=\"http://www.w3.org/2001/04/xmlenc#sha256\"/>\n<ds:DigestValue>#DIGEST#</ds:DigestValue>\n</ds:Reference>\n</ds:SignedInfo>\n<ds:SignatureValue>#SIGNATURE#</ds:SignatureValue>\n</AuthSignature>\n<body>\n<ReturnCode authenticate=\"true\">#RETURN_CODE#</ReturnCode>\n</body>\n</ebicsResponse>\n";

    /**
     * Le constructeur
     * 
     * @param pContext
     */
    public Ebics_MessagePUB(EbicsContext pContext)
    {
        super(pContext);
        // indiquer que cet objet est destiné au message PUB
        set_orderType("PUB");
        if (_pConfig != null)
        {
            logger = _pConfig.getLogger(this);
        }
        // Generated at construction so that a transaction ID exists even when the request fails
        // before any parsing.
        TransactionID = Ebics_TransactionID.generateTransactionID(_pConfig);
    }

    /**
     * The checks run in this order: protocol version, message digest, bank key digests, client
     * state, timestamp and nonce, authentication signature, then TransactionKey and SignatureData.
     * Any failure throws Ebics_Exception, but the finally block still stores the transaction with
     * whatever was gathered so far.
     */
    @Override
    /**
     *  Traiter le message PUB 
     * 
     * @param NameFile : fichier xml de la requête
     * @return boolean : s'il n'y a pas d'erreur,le message est correct 
     * @throws Ebics_Exception 
     */
    public boolean TraiterRequest(String NameFile) throws Ebics_Exception
    {
        // These start as null, "" or 1 because the finally block passes them on even when an early
        // step throws.
        byte[] Transactionkeye = null;
        String FileSignatureData = "";
        int viNumSegment = 1;
        Ebics_SignXML viSign;

        byte[] hashValue = null;
        try {
            /**
             * ***************
             * GET XML *
             * ***************
             */
            // Chargement en une fois du document d'origine en memoire

            _xml.ParserXML(NameFile, getSchema(Ebics_Message.schemas.ebics_request));
            _xml._nomFichier = NameFile;
            

            /**
             * ************************
             * VERIFICATION VERSION DU PROTOCOL *
             * ************************
             */
            logger.log(Level.INFO, "Contr\u00f4le de version de la norme : " + _ebicsVersion.getVersion());
            // This server-wide version check runs before any cryptographic work. A separate
            // per-client version check follows once the client is known.
            if (!_pConfig.getProtocoleVersions().isVersionEnabled(_ebicsVersion.getVersion()))
            {
                logger.log(Level.FATAL, "Version du protocole non autoris\u00e9e par le serveur : " + _ebicsVersion.getVersion());
                throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_UNSUPPORTED_ORDER_TYPE,
                    "Version non support\u00e9e par le serveur : "
                        + _ebicsVersion.getVersion());
            }

            // **************************************
            // * VERIFCATION DU HASH *
            // **************************************
            logger.log(Level.INFO, "Contr\u00f4le du DIGEST du message...");
            // Only the digest is checked here. Verifying the signature needs the client's
            // authentication key, which is not known until IdentifierClient has run.
            viSign = Ebics_SignManager.getInstanceAuthSign( Ebics_SignManager.enumAuthProcess.AUTH_PROCESS_X002, _pConfig);
            viSign.Init(_xml);
            if (!viSign.VerifierHash(_pConfig))
            {
                throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_SIGNATURE_VERIFICATION_FAILED,
                    "Le Hash du message EBICS n'est pas valide : "
                        + viSign.getHash());
            }
            logger.log(Level.INFO, "DIGEST du message valid\u00e9");

            /**
             * *************************
             * VERIFICATION CRYPTOGRAPHIQUE *
             * **************************
             */

            // Controler les certificats de la banque
            logger.log(Level.INFO, "Contr\u00f4le des certificats de la banque...");
            CtrlBankPubKeyDigests(_xml);
            logger.log(Level.INFO, "Certificats valides");
            /**
             * ***************************
             * VERIFICATION UTILISATEUR *
             * ***************************
             */
            // Identifier le client (part,user,syst,cert)
            IdentifierClient();
            // identifier le client
            Ebics_Client viClient = _clientManager.GetClient();

            // With no known client, the report text carries the partner and user IDs taken from
            // the request.
            if (viClient == null)
                
                throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_USER_UNKNOWN,
                    null,
                    String.format(_pConfig.getText("USER_UNKNOWN"),
                    getPartnerID(),
                    getUserID()));

            // vérifier que le client n'est pas suspendu
            if (viClient.getUserEtat() == 0)
                throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INVALID_USER_OR_USER_STATE,
                    null,
                    "Utilisateur suspendu");

            // vérifier l'etat du client
            Ebics_Client.enumEtatClient viEtat = viClient.getEtatEbics();

            // The state is compared by its string value, ignoring case, not by enum identity.
            if (viEtat.getValue().equalsIgnoreCase(Ebics_Client.enumEtatClient.CLIENT_LOCKED.getValue()))
                throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INVALID_USER_OR_USER_STATE,
                    "etat non valide:locked");
            
            // Recuperer les etats ebics du client
            if (!_clientManager.RecupereEtatInfo()) 
                throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INVALID_USER_STATE,"Certificats non valid\u00e9s");
            

            // vérifier la version de la norme acceptable
            if (!viClient.IsDroitVersionProto(_ebicsVersion.getVersion()))
            {
                logger.log(Level.FATAL, "Version du protocole non autoris\u00e9e pour l'abonn\u00e9 : " + _ebicsVersion.getVersion());
                throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_UNSUPPORTED_ORDER_TYPE,
                    "Version de la norme non autoris\u00e9e pour l'abonn\u00e9 : "
                        + _ebicsVersion.getVersion());
            }

            // En H003, contrôle de l'OrderAttribute de l'entête
            if (_ebicsVersion == Ebics_Version.ebicsVersion_H003)
            {         
                // In H003 a wrong OrderAttribute is only logged as a warning and processing
                // continues; H005 requests skip this check.
                String orderAttribute = _xml.getBalise("OrderAttribute");
                logger.log(Level.INFO, "OrderAttribut:" + orderAttribute);
                Ebics_OrderAttribut OrderAtt = Ebics_OrderAttribut.GetInstance(orderAttribute);
                if (OrderAtt == null || !OrderAtt.isSignedES())
                {
                    logger.warn("L'OrderAttribut d'un message PUB doit \u00eatre OZHNN et non " + orderAttribute);
                }
               
            }

            // Demo users are rejected here with an empty report text.
            if (viClient.getUserDemo())
            {
                // Les utilisateurs demo ne doivent pas effectuer de transaction d'initialisation
                throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INVALID_USER_OR_USER_STATE,
                    "");
            }

            // controle les phases d'initialisation

            String viTransactionPhase = _xml.getBalise("TransactionPhase");          

            if (!viTransactionPhase.equalsIgnoreCase("Initialisation"))
            {
                throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INVALID_USER_OR_USER_STATE,
                    "Pas en initialisation");
           
            }

            String vitimeStamp = _xml.getBalise("Timestamp");
           

            String viNonce = _xml.getBalise("Nonce");          
            
            // verification reelle de l'heure systeme

            Ebics_TimeStampManager viTimeStampManage = new Ebics_TimeStampManager( _pConfig);

            // The timestamp and nonce come from the request header. The window accepted around
            // server time is getTimeBefore() before and getTimeAfter() after.
            Ebics_TimeStamp viTimeStamp = viTimeStampManage.ChargerTimeStamp(vitimeStamp, viNonce);

            viTimeStamp.VerifierTimeStamp(_pConfig.getTimeBefore(), _pConfig.getTimeAfter());
            // (verifier que le timestamp ne se trouve pas dans la liste)
            viTimeStamp.SauverTimeStampNonce();
            // The pair has already been stored by SauverTimeStampNonce when this check runs.
            viTimeStamp.VerifierTimeStampNonce();
            // ******************************************
            // CONTROLE SIGNATURE UTILISATEUR *
            // ******************************************
            logger.log(Level.INFO, "Contr\u00f4le de la signature d'authentification...");

            // A fresh X002 instance is used for the signature check instead of reusing the one
            // from the digest check.
            viSign = Ebics_SignManager.getInstanceAuthSign( Ebics_SignManager.enumAuthProcess.AUTH_PROCESS_X002, _pConfig);
            viSign.Init(_xml);  
           

            // vérification de la signature d'authentification
            if (!viSign.VerifierSignature(viClient._authenticationKey, _pConfig))
            {

                throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_SIGNATURE_VERIFICATION_FAILED,
                    "La signature d'authentification du client n'est pas valide : "
                        + (viSign.getLastError() == null ? viSign.getSign() : viSign.getLastError()));
              

            }
            logger.log(Level.INFO, "Signature d'authentification valide");


            /**
             * **************************************
             * TRAITEMENT DES DATA DU REQUEST *
             * **************************************
             */
            
            logger.log(Level.INFO, "Extraction et d\u00e9chiffrement de la transaction Key...");

            // recuperer le nombre de segment de la transaction

            String viNumSegments =  _xml.getBalise("NumSegments");
            // A non-numeric NumSegments throws NumberFormatException, which is not an
            // Ebics_Exception. viNumSegment then keeps 1 for the finally block.
            viNumSegment = Integer.parseInt(viNumSegments);
            logger.log(Level.INFO, "Segment nombre " + viNumSegment);

            // The TransactionKey is base64-decoded, then decrypted with the server's private
            // encryption key. A null result means decryption failed.
            Transactionkeye = Ebics_UtilityCrypt.deencrypt(_xml.getBaliseToByte("TransactionKey",Ebics_XML.enumTypeChamp.CHAMP_BASE64,0), (RSAPrivateKey) server._encryptionKey.getPrivate());   

            if (Transactionkeye == null){
                logger.error("Impossible de d\u00e9coder les donn\u00e9es");
                throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_SIGNATURE_VERIFICATION_FAILED,"D\u00e9codage de la TransactionKey impossible");
            }

            logger.log(Level.INFO, "Transaction Key ready");
           logger.log(Level.INFO, "Extraction de la SignatureData via la TransactionKey...");
            
            // The decrypted bytes become the AES key as they are. Their length must be a valid AES
            // key size, 16, 24 or 32 bytes, for the decryption to accept it.
            SecretKeySpec KeyAES = new SecretKeySpec(Transactionkeye, "AES");

            // The order is fixed: base64 decode, then AES decrypt with the TransactionKey, then
            // decompress.
            byte[] SignatureDataTabTemp = Ebics_UtilityXML.DeZipper(Ebics_UtilityCrypt.decryptDataAES( _xml.getBaliseToByte("SignatureData",Ebics_XML.enumTypeChamp.CHAMP_BASE64,0),KeyAES));
      

            // Objet XML du SignatureData

            Ebics_XML _SignatureData = new Ebics_XML(_pConfig);

            logger.log(Level.INFO, "SignatureData extraite");

          
            // Ecrire le SignatureData dans un fichier temporaire
            FileSignatureData = Ebics_UtilityIO.FileCreateTemp(_pConfig, ".dta");
            // ParserXML takes a file name, so the plain SignatureData is written to a temporary
            // .dta file first. That file name is later stored with the transaction.
            Ebics_UtilityIO.ecrire(FileSignatureData, SignatureDataTabTemp);
            // Charger le SignatureData
            _SignatureData.ParserXML(FileSignatureData, getSchema(Ebics_Message.schemas.ebics_orders));

            // Verifier la  signature du message (SignatureData)
            viSign = Ebics_SignManager.getInstanceSign( Ebics_SignManager.enumSignProcess.SIGN_PROCESS_A005, _pConfig);
            viSign.Init(_SignatureData);
            // vérifier la signature
            hashValue = viSign.VerifierSignatureTransPort(viClient._signKey, _pConfig, viClient._signKey.GetCnVersion());
          
            if (hashValue == null)
            {
                logger.log(Level.INFO, "Signature invalide");
                throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_SIGNATURE_VERIFICATION_FAILED,
                    "Erreur lors du d\u00e9codage de la signature");
            }
            else
            {
                logger.log(Level.INFO, "signature valide");
            }
            // recupere les signatures
            _signList = viSign.getSignatures();

            // _signList and hashValue are set only on this path, and the finally block stores them
            // with the transaction.
            return true;
        }
        finally
        {  
            // enregistrer eventuellement le segment                     
            StockerTransactionNoOrderData("",Transactionkeye,TransactionID,NameFile,FileSignatureData,viNumSegment,hashValue,_signList);
            // ecrire les id
            if (GetTransactionManager().getTRA_ID() != 0)
            {
                // The IDs are copied into the event only once the transaction manager has assigned
                // non-zero values.
                _evenement.setMessageID(GetTransactionManager().getTRA_ID()+"");
            }

            if (GetTransactionManager()._segID != 0)
            {
                _evenement.setSegmentID(GetTransactionManager()._segID+"");
            }                              
        }

    }
   

    
   /* Retourne l'OrderData (aucun pour un message PUB)
    * 
    * @return String vide
    */
    @Override
    protected String RecupererOrderData() throws Ebics_Exception
    {
        // A PUB request carries no OrderData, so there is nothing to return.
        return "";
    }
   
    
    
    
    /**
    *  Générer le message de réponse 
    * @Param : le code de la reponse
    * @return String : le texte de la réponse 
    * @throws Ebics_Exception 
    */
    public String GenererResponse(Ebics_Return rtnCode) throws Ebics_Exception
    {
        // Builds the initialisation response from the template that matches the protocol version.
        // A non-OK code ends the transaction.
        String strDigest,strSignature;
       
        EcritLogInf("GenererResponse");
        // creer un fichier temporaire de réponse
        String NameFileResponse = Ebics_UtilityIO.FileCreateTemp(_pConfig, ".PUB.rsp");
        // charger la reponse en memoire
        Ebics_Response response = new Ebics_Response(_clientManager.getB64LinearizeCfg(),_ebicsVersion == Ebics_Version.ebicsVersion_H003 ? RESPONSE_H003 : RESPONSE_H005, -1);
        // definir le reponse code
        response.set("RETURN_CODE", rtnCode.ReturnCode);
        // definir le message code
        response.set("REPORT_TEXT", rtnCode.ReportText);
        
        // Tous les codes sont en erreur sauf EBICS_OK
        if (rtnCode.ReturnCode != Ebics_Return.EBICS_OK)
        {
            // remplir le champ transactionID
            response.set("TRANSACTION_ID", TransactionID);

            // remplir le digest
            response.set("DIGEST", "");

            // remplir la signature
            response.set("SIGNATURE", "");

        }
        else
        {
            // With no identified client, a default Ebics_Client supplies the base64 mode
            // configuration.
            Ebics_Client viClient = _clientManager.GetClient();
            if (viClient == null)
            {
              viClient = new Ebics_Client();
            }
            // envoyer la structure sans le transactionKey
            Ebics_ReponseStructure Ebics_ReponsePub = new Ebics_ReponseStructure(_pConfig,viClient.getB64ModeCfg(),TransactionID,_ebicsVersion,null);
            // remplir le champ transactionID
            response.set("TRANSACTION_ID", Ebics_ReponsePub.TransactionID);

            // charger le nom du fichier structure ebics non hash
            String nameTempFic = Ebics_ReponsePub.FullStructure("Initialisation");
            // creer les objects de canonisation
            Ebics_UtilityCano Cano = new Ebics_UtilityCano(_pConfig);
            // Prendre le digest du fichier
            byte[] ReponseCano = Cano.Canonizer(nameTempFic, "//*[@authenticate='true']",Ebics_UtilityCano.enumCano.CANO_C14N, _pConfig);

            // This is the digest of the elements marked authenticate="true". It has to be placed
            // in SignedInfo before SignedInfo can be canonicalized and signed, hence the two
            // FullStructure calls.
            byte[] resultatHash = Ebics_UtilityHash.digest( ReponseCano, Ebics_UtilityHash.enumHash.HASH_SHA256);

            // restituer la structure ebics avec le hash
            String nameTempFicHash = Ebics_ReponsePub.FullStructure("Initialisation",resultatHash);

            // canoniser le SignedInfo
            byte[] ReponseCanoSign = Cano.Canonizer(nameTempFicHash, "//yyy:AuthSignature/ds:SignedInfo",Ebics_UtilityCano.enumCano.CANO_C14N, _pConfig);

            // Hasher le fichier avec le mecanisme propose par la norme.
            byte[] signedData = Ebics_UtilityHash.digestSign(ReponseCanoSign, Ebics_UtilityHash.enumHash.HASH_SHA256);

            //  signer le digest final

            RSAPrivateKey PrivKey = (RSAPrivateKey) server._authenticationKey.getPrivate();

            // chiffrer le hash pour obtenir la signature d'authentification
             byte[]   cryptedData  = Ebics_UtilityCrypt.cryptCypherpkcs1Aut(signedData,PrivKey);

            // The same digest appears both in DigestValue and, through SignedInfo, inside the
            // signature.
            strDigest =  _clientManager.getB64Encoder().encodeToString(resultatHash);
            strSignature = _clientManager.getB64Encoder().encodeToString(cryptedData);
            

            // remplir le digest
            response.set("DIGEST", strDigest);

            // remplir la signature
            response.set("SIGNATURE", strSignature);

        }

        try
        {
            // sauver le fichier response transactions
            FileWriter fw = new FileWriter(NameFileResponse);
            // An IOException while saving is only logged. The response text is still returned and
            // the segment still points at this file.
            fw.write(response.getText());
            fw.close();
        }
        catch (IOException e)
        {
            logger.log(Level.FATAL, e);
        }
          EcritLogInf("okenvoiReponseCreer");
                EcritLogInf("okenvoiReponseEnvoyee");   
        // sauver le fichier response transaction
        _transaction.UpdateMessage(_transaction.getTRA_ID());
        _transaction.UpdateSegment(_transaction._segID, NameFileResponse);

        // si il y a un problème terminer la txn
        if (rtnCode.ReturnCode != Ebics_Return.EBICS_OK)
        {
            // clore la transaction
            _transaction.EndMessageNOK(_transaction.getTRA_ID(), rtnCode);
        }

        return response.getText();
    }
    /**
     * Builds the signed initialisation response for the given client and copies it to outtransact.
     * Code is not used. Returns false if building or signing fails, and true even when copying to
     * outtransact fails.
     */
    @Override
    public boolean GenererResponse(PrintWriter outtransact, Ebics_Client viClient,Ebics_Return Code) {
        
        String NameFileResponse = Ebics_UtilityIO.FileCreateTemp(_pConfig, ".PUB.rsp");
        PrintWriter PW=null;
         
         Ebics_ReponseStructure Ebics_ReponsePub=null;
         Ebics_UtilityCano Cano=null;
        try
        {               
            PW = new PrintWriter(new BufferedWriter(new FileWriter(NameFileResponse)));
            Ebics_ReponsePub = new Ebics_ReponseStructure(_pConfig,viClient.getB64ModeCfg(),TransactionID,_ebicsVersion,null);
            // charger le nom du fichier structure ebics non hash
            String nameTempFic = Ebics_ReponsePub.FullStructure("Initialisation");
            // creer les objects de canonisation
            Cano = new Ebics_UtilityCano(_pConfig);
            // Prendre le digest du fichier
            byte[] ReponseCano = Cano.Canonizer(nameTempFic, "//*[@authenticate='true']",Ebics_UtilityCano.enumCano.CANO_C14N, _pConfig);
            byte[] resultatHash = Ebics_UtilityHash.digest( ReponseCano, Ebics_UtilityHash.enumHash.HASH_SHA256);

            // restituer la structure ebics avec le hash
            String nameTempFicHash = Ebics_ReponsePub.FullStructure("Initialisation",resultatHash);
            
            // canoniser le SignedInfo
            byte[] ReponseCanoSign = Cano.Canonizer(nameTempFicHash, "//yyy:AuthSignature/ds:SignedInfo",Ebics_UtilityCano.enumCano.CANO_C14N, _pConfig);
            String viResp = new String(Ebics_UtilityIO.lecture(nameTempFicHash),StandardCharsets.UTF_8);
            // The base64 signature is safe as a replaceAll replacement: its alphabet has no '$' or
            // '\', which the regex replacement treats specially.
            viResp = viResp.replaceAll("#SignatureValue#",_clientManager.getB64Encoder().encodeToString(Ebics_UtilityCrypt.cryptCypherpkcs1Aut(Ebics_UtilityHash.digestSign(ReponseCanoSign, Ebics_UtilityHash.enumHash.HASH_SHA256),(RSAPrivateKey) server._authenticationKey.getPrivate())));
            
            
              PW.println(viResp); 
             PW.close();
        }
        catch (Exception ex)
        {
            logger.log(Level.FATAL, ex);            
            return false;
        }
        try
        {
            
            // An IOException here is only logged, and the method still reports success.
            reader(outtransact, NameFileResponse);
           
        }
        catch (IOException e)
        {
            logger.log(Level.FATAL, e);
        }
         
        EcritLogInf("okenvoiReponseEnvoy\ufffd");      
        // sauver le fichier response transaction
        _transaction.UpdateSegment(_transaction._segID, NameFileResponse);
        logger.log(Level.INFO, "okenvoiPUB");
         
        return true;
      }
   

    
    /**
     * Builds the error response from the ERROR_2 template, signed with the bank's authentication
     * key, and copies it to outtransact.
     */
    @Override
    /**
    *  Générer le message de réponse (la reponse est écrite dans le PrintWriter fourni)
    * @Param : le code de la reponse
    * @return boolean : true s'il n'y a pas d'erreur 
    */
    public boolean GenererResponse(PrintWriter outtransact, Ebics_Return Code)
    {
        String NameFileResponse = Ebics_UtilityIO.FileCreateTemp(_pConfig, ".PUB.rsp");

        Ebics_Response response = null;
        String strRtn = null;
         PrintWriter PW=null;

        try
        {
            // charger la conclusion en mémoire

            PW = new PrintWriter(new BufferedWriter(new FileWriter(NameFileResponse)));

            if (server == null)
            {
                // Created lazily because signing needs the server's authentication key pair.
                server = new Ebics_Server(_pConfig);
            }

            response = new Ebics_Response(_clientManager.getB64LinearizeCfg(),_ebicsVersion, "ERROR_2");
            // remplir le champ transactionID
            response.set("TRANSACTION_ID", TransactionID);
            // definir la reponse
            response.set("RETURN_CODE", Code.ReturnCode);
            // definir le message
            response.set("REPORT_TEXT", Code.ReportText);

            // mettre le message dans un fichier premsg
            String filename = Ebics_UtilityIO.FileCreateTemp(_pConfig, ".premsg");
            // The template is written to a .premsg file because canonicalization reads from a
            // file.
            Ebics_UtilityIO.ecrire(filename,response.getText().getBytes());

            // creer les objects de canonisation
            Ebics_UtilityCano Cano = new Ebics_UtilityCano(_pConfig);
            // Prendre le digest du fichier
            byte[] ReponseCano = Cano.Canonizer(filename, "//*[@authenticate='true']", Ebics_UtilityCano.enumCano.CANO_C14N, _pConfig);

            byte[] resultatHash = Ebics_UtilityHash.digest( ReponseCano, Ebics_UtilityHash.enumHash.HASH_SHA256);

            // definir le HASH
            response.set("DIGEST_VALUE", _clientManager.getB64Encoder().encodeToString(resultatHash));

            // The file is rewritten with DIGEST_VALUE filled in so that the canonicalized
            // SignedInfo includes the digest.
            Ebics_UtilityIO.ecrire(filename, response.getText().getBytes());

            // signer le message
            // Charger la cle privee
            PrivateKey privKeyEncBank = server._authenticationKey.getPrivate();

            // canoniser le SignedInfo
            byte[] ReponseCanoSign = Cano.Canonizer(filename, "//yyy:AuthSignature/ds:SignedInfo",Ebics_UtilityCano.enumCano.CANO_C14N, _pConfig);

            // Hasher le fichier avec le mecanisme pour l'authentification
            byte[] hashSign = Ebics_UtilityHash.digestSign(ReponseCanoSign, Ebics_UtilityHash.enumHash.HASH_SHA256);

            // The hash that gets signed is logged in hex.
            logger.info("Hash to sign : " + Ebics_UtilityXML.toHex(hashSign));

            // definir la signature

            byte[] signature = Ebics_UtilityCrypt.cryptCypherpkcs1Aut(hashSign,(RSAPrivateKey) privKeyEncBank);

            response.set("SIGNATURE", _clientManager.getB64Encoder().encodeToString(signature));
           
            strRtn = response.getText();
           PW.write(strRtn);
           PW.close();
        }

        catch (Exception ex)
        {
            logger.log(Level.FATAL, ex);
            return false;
        }

        try
        {
            // An IOException here is only logged; true is still returned because the response was
            // built.
            reader(outtransact, NameFileResponse);

        }

        catch (IOException e)
        {

            logger.log(Level.FATAL, e);

        }
        
                
        return true;

    }

}
