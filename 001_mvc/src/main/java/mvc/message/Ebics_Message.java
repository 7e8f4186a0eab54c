/*
 * Base class for the server-side handlers of EBICS requests. It keeps one request's context,
 * protocol version, client identity and its own transaction, client and XML helpers. Subclasses
 * implement TraiterRequest, RecupererOrderData and GenererResponse, and call the protected helpers
 * here. Those helpers identify the client from the parsed request, check the bank key hashes the
 * client sent, and record transactions with their segments and signatures through _transaction.
 * They also post certificate, statement and email events through Ebics_EvenementManager. The event
 * and email helpers read the current client from _clientManager, the same object IdentifierClient
 * hands the identifiers to through ChargerClient.
 */
package mvc.message;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;

import javax.xml.rpc.ServiceException;
import javax.xml.soap.SOAPException;

import mvc.entite.Ebics_Client;
import mvc.entite.Ebics_Evenement;
import mvc.entite.Ebics_EventInfoCert;
import mvc.entite.Ebics_Transaction;
import mvc.entite.imp.Ebics_BaseConfig;
import mvc.entite.imp.Ebics_ClientManager;
import mvc.entite.imp.Ebics_EvenementManager;
import mvc.entite.imp.Ebics_PsrManager;
import mvc.entite.imp.Ebics_RlvManager;
import mvc.entite.imp.Ebics_Signature;
import mvc.entite.imp.Ebics_TransactionManager;
import mvc.obj.Ebics_Config;
import mvc.obj.Ebics_Object;
import mvc.obj.Ebics_Server;
import mvc.obj.Ebics_XML;
import mvc.obj.UserSignatureInfo;
import mvc.obj.ebics.Ebics_BTFOrderParams;
import mvc.obj.ebics.Ebics_Cert;
import mvc.obj.ebics.Ebics_Exception;
import mvc.obj.ebics.Ebics_Return;
import mvc.obj.ebics.Ebics_Segment;
import mvc.obj.ebics.Ebics_Version;
import mvc.utils.Ebics_UtilityIO;
import mvc.web.EbicsContext;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

public abstract class Ebics_Message extends Ebics_Object{
	
	/**
	 * Keys that getSchema turns into XSD file names; each constant has an H005 file name and a
	 * default one.
	 */
	public enum schemas {ebics_request, ebics_orders, ebics_response, ebics_signature, ebics_types};
	
	/**
	 * Starts as the logger from Ebics_Config.GetLogger(); the constructor swaps it for the context
	 * configuration's logger when that configuration is non-null.
	 */
	Logger logger = Ebics_Config.GetLogger();
		
	/**
	 * Taken from the context's requestVersion. It selects the schema file names in getSchema and
	 * is passed into every transaction record.
	 */
	protected Ebics_Version _ebicsVersion;
	
	/**
	 * Read raw through get_orderType, which may return null; getOrderType turns null into "".
	 * Every Stocker* method passes the raw value to Init and CreerTransaction.
	 */
	private String _orderType;
	
	protected String _request;
	protected String _response;
	
	/**
	 * Built once per message in the constructor. The Stocker* methods create the transaction and
	 * segments through it, and later steps read the transaction row id from it with getTRA_ID.
	 */
	protected Ebics_TransactionManager _transaction;
	/**
	 * Shared with Ebics_PsrManager and Ebics_RlvManager, and read for the client, CAB_ID and
	 * USR_ID by the event helpers.
	 */
	protected Ebics_ClientManager _clientManager;
	
	/**
	 * Request XML helper, created empty in the constructor. IdentifierClient() and moveFile read
	 * PartnerID and UserID tags from it.
	 */
	protected Ebics_XML	 _xml;
	protected Ebics_Config _pConfig;
	
	/**
	 * The user event from the context. MAJTicket copies its header monitor into the statement
	 * event it builds.
	 */
	protected Ebics_Evenement _evenement;
	protected EbicsContext _Context;
	
	/**
	 * Identity fields filled by IdentifierClient(String, String, String, String). The getters
	 * below return "" while they are still null.
	 */
	protected String _partnerID;
	protected String _userID;
	protected String _systemID;
	protected String _Product;
	
	/**
	 * Replaced on every call to CtrlBankPubKeyDigests, so after a check it holds the server object
	 * that checked the hashes.
	 */
	protected Ebics_Server server;
	
	/**
	 * Each case returns the H005 file when _ebicsVersion is H005, otherwise the generic file. For
	 * example, ebics_signature gives "ebics_signature_S002.xsd" under H005 and
	 * "ebics_signature.xsd" under any other version. The final "" is reached only for a constant
	 * with no case; a null argument makes the switch throw NullPointerException.
	 */
	protected String getSchema(schemas schema_type)
	{
		switch(schema_type){
		case ebics_request:
			return (_ebicsVersion == Ebics_Version.ebicsVersion_H005 ? "ebics_request_H005.xsd" : "ebics_request.xsd");
		case ebics_orders:
			return (_ebicsVersion == Ebics_Version.ebicsVersion_H005 ? "ebics_orders_H005.xsd" : "ebics_orders.xsd");
		case ebics_response:
			return (_ebicsVersion == Ebics_Version.ebicsVersion_H005 ? "ebics_response_H005.xsd" : "ebics_response.xsd");
		case ebics_signature:
			return (_ebicsVersion == Ebics_Version.ebicsVersion_H005 ? "ebics_signature_S002.xsd" : "ebics_signature.xsd");
		case ebics_types:
			return (_ebicsVersion == Ebics_Version.ebicsVersion_H005 ? "ebics_types_H005.xsd" : "ebics_types.xsd");
		}
		return "";
	}

	public Ebics_TransactionManager GetTransactionManager()
	{
		return _transaction;
	}
	
	public Ebics_ClientManager  GetClientManager()
	{
		return _clientManager;
	}
	
	/**
	 * pContext must be non-null because its fields are read directly. Its config goes to the
	 * superclass before the null check below. Both managers and the XML helper are built even when
	 * the config is null, and they share the same userEvent object as _evenement.
	 */
	public Ebics_Message(EbicsContext pContext)
	{
		super(pContext.config);
		_pConfig = pContext.config;
		if (_pConfig != null){
			logger = _pConfig.getLogger();
		}
		_Context = pContext;
		_ebicsVersion = pContext.requestVersion;
		
		_transaction = new Ebics_TransactionManager(_pConfig,pContext.userEvent);
		_clientManager = new Ebics_ClientManager(_pConfig,pContext.userEvent);
		_xml = new Ebics_XML(_pConfig);
		_evenement = pContext.userEvent;
	}
	
	/**
	 * Null-safe view of the order type, for callers that concatenate or compare it. The Stocker*
	 * methods use get_orderType and so pass a null through unchanged.
	 */
	public String getOrderType(){
		return (this.get_orderType() != null ? this.get_orderType() : "");
	}
	
	/**
	 * Builds a new Ebics_PsrManager over the shared client manager on each call, so no PSR state
	 * carries over between deposits.
	 */
	public void depotPsrKo(String pOrderID, String pFileFormat, String pGrpSts, String pStsRnsInf, String pAddtlStsRnsInf)
	{
		Ebics_PsrManager viPsrMgr = new Ebics_PsrManager(_clientManager);
		viPsrMgr.depotPsrKo(pOrderID, pFileFormat, pGrpSts, pStsRnsInf,pAddtlStsRnsInf);
	}
	
	/**
	 * Same pattern as depotPsrKo, plus the transaction id for the success case.
	 */
	public void depotPsrOk(String pTrnsId, String pOrderID, String pFileFormat, String pGrpSts, String pStsRnsInf, String pAddtlStsRnsInf)
	{
		Ebics_PsrManager viPsrMgr = new Ebics_PsrManager(_clientManager);
		viPsrMgr.depotPsrOk(pTrnsId, pOrderID, pFileFormat, pGrpSts, pStsRnsInf, pAddtlStsRnsInf);
	}
	
	/**
	 * Reads the four identity tags from the already parsed _xml. When the Product tag carries an
	 * InstituteID attribute, that attribute is appended in parentheses: Product "X" with
	 * InstituteID "Y" becomes "X (Y)". getAttribute must return a non-null string, because its
	 * length is read.
	 */
	protected boolean IdentifierClient() throws Ebics_Exception
	{
		EcritEtape("IdentifierClient");
		String viPartnerID = _xml.getBalise("PartnerID");
		String viUserID = _xml.getBalise("UserID");
		String viSystemID = _xml.getBalise("SystemID");
		String viProduct = _xml.getBalise("Product");
		
		String viProducAttrb = _xml.getAttribute("Product", "InstituteID");
		if (viProducAttrb.length() > 0){
			viProduct += " ("+viProducAttrb+")";
		}
		return IdentifierClient(viPartnerID, viUserID, viSystemID, viProduct);
	}
	
	/**
	 * The four values are stored before any check, so the getters reflect the request even when
	 * identification fails. ChargerClient is called only when PartnerID and UserID are both
	 * non-empty; SystemID may be null or empty. The method returns true only when a client object
	 * comes back.
	 */
	protected boolean IdentifierClient(String PartnerID, String UserID, String SystemID, String Product) throws Ebics_Exception
	{
		_partnerID = PartnerID;
		_userID = UserID;
		_systemID = SystemID;
		_Product = Product;
		
		Ebics_Client viClient = null;
		
		if ( (PartnerID != null) && (PartnerID.length() > 0) && (UserID != null) && (UserID.length() > 0)){
			viClient = _clientManager.ChargerClient(PartnerID, UserID, SystemID);
		}
		return (viClient != null);
	}

	/**
	 * Base64-decodes the Authentication and Encryption digests from pXmlMsg. Each digest is
	 * accepted when it matches the server's hash for H005 or for H003. Authentication is checked
	 * first, so an encryption mismatch is reported only after authentication has passed. Both
	 * failures throw EBICS_BANK_PUBKEY_UPDATE_REQUIRED.
	 */
	protected void CtrlBankPubKeyDigests(Ebics_XML pXmlMsg) throws Ebics_Exception
	{
		byte[] viAuth = pXmlMsg.getBaliseToByte("Authentication", Ebics_XML.enumTypeChamp.CHAMP_BASE64, 0);
		byte[] viEnc = pXmlMsg.getBaliseToByte("Encryption", Ebics_XML.enumTypeChamp.CHAMP_BASE64, 0);
		server = new Ebics_Server(_pConfig);
		
		if (server.CtrlAuthentificationHash(viAuth, Ebics_Version.ebicsVersion_H005) == false && server.CtrlAuthentificationHash(viAuth, Ebics_Version.ebicsVersion_H003) == false){
			throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_BANK_PUBKEY_UPDATE_REQUIRED, "Le hash du certificat d'authentification de la banque n'est pas valide");
		}
		
		if (server.CtrlEncryptionHash(viEnc, Ebics_Version.ebicsVersion_H005) == false && server.CtrlEncryptionHash(viEnc, Ebics_Version.ebicsVersion_H003) == false){
			throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_BANK_PUBKEY_UPDATE_REQUIRED, "Le hash du certificat d'encryption de la banque n'est pas valide");
		}
	}
	
	/**
	 * Delegates to the transaction manager, keyed by the client's USR_ID and the given date range,
	 * and returns the file name it produces.
	 */
	protected String RecupererHACTransaction(String dateDeb, String dateFin) throws Ebics_Exception
	{
		String NameFile = null;
		
		NameFile = this._transaction.RecupererHAC(_clientManager.getUSR_ID(), dateDeb, dateFin);
		return NameFile;
	}	
	
	/**
	 * A new Ebics_RlvManager is built per call. The version, this message's transaction manager
	 * and the raw order type are passed along, and the statement file name comes straight from
	 * RecupererRlv.
	 */
	protected String  RecupererRlv(String csetype, String FileFormat, int cab_id, int cus_id, String dateDeb, String dateFin, String container)
	throws Ebics_Exception, ServiceException, SOAPException, IOException
	{
		EcritEtape("RecupererTransaction: type="+csetype+" for "+FileFormat);
		
		String NameFile = null;
		
		Ebics_RlvManager viRlvManager = new Ebics_RlvManager(GetClientManager(), this._Context);		
		return viRlvManager.RecupererRlv(_ebicsVersion, this._transaction, get_orderType(), csetype, FileFormat, cab_id, cus_id, dateDeb, dateFin, container);	
	}
	
	/**
	 * Shortcut for an event with no title.
	 */
	protected void ValidationCertificat(String additionnalInfo){
		
		this.ValidationCertificat(null, additionnalInfo);
	}
	/**
	 * Copies the client's user and partner ids, the configuration codes and the numeric CAB/USR
	 * ids, which become strings through "" concatenation. It posts them as a
	 * certificate-validation event under a fresh event with origin "Serveur", not under
	 * _evenement. Insertion errors are only logged. Errors raised while reading the client happen
	 * before the try and reach the caller.
	 */
	protected void ValidationCertificat(String title, String additionnalInfo)
	{	
		Ebics_EventInfoCert evtPrm = new Ebics_EventInfoCert();

		evtPrm.setUserID(_clientManager.GetClient().getUserID());
		evtPrm.setPartnerID(_clientManager.GetClient().getPartnerID());
		evtPrm.setCfuCode(this._pConfig.GetCfu_Code());
		evtPrm.setCabID(""+_clientManager.getCAB_ID());
		evtPrm.setCbnCode(this._pConfig.getCbnCode());
		evtPrm.setCusID(""+_clientManager.getUSR_ID());
		evtPrm.setMsgInfo(additionnalInfo);
		evtPrm.setMsgTitle(title);
		
		Ebics_Evenement userEvenement = new Ebics_Evenement(_pConfig);
		userEvenement.setOrigine("Serveur");
		Ebics_EvenementManager Manager = new Ebics_EvenementManager(this._pConfig);
		Manager.SetEvenement(userEvenement);		
		
		try {
			Manager.InsererEvenementValidationCertificat(evtPrm);
		} catch (Exception e) {
			logger.error("Insérer Evement ValidationCert SOAP: "+ e.getMessage());
		}
	}
	
	
	/**
	 * Carries the same data as ValidationCertificat but as a positional array: user id, partner
	 * id, CFU code, CAB id, CBN code, USR id, title, message. InsererEvenementCertificatValid
	 * receives this order as is.
	 */
	protected void CertificatValid(String title, String message)
	{
		Ebics_Evenement userEvenement = new Ebics_Evenement(_pConfig);
		
		String[] evtPrm = new String[8];
		
		evtPrm[0] = _clientManager.GetClient().getUserID();
		evtPrm[1] = _clientManager.GetClient().getPartnerID();
		evtPrm[2] = this._pConfig.GetCfu_Code();
		evtPrm[3] = ""+_clientManager.getCAB_ID();
		evtPrm[4] = this._pConfig.getCbnCode();
		evtPrm[5] = ""+_clientManager.getUSR_ID();
		evtPrm[6] = title;
		evtPrm[7] = message;
		
		userEvenement.setOrigine("Serveur");
		Ebics_EvenementManager Manager = new Ebics_EvenementManager(this._pConfig);
		Manager.SetEvenement(userEvenement);
		try {
			Manager.InsererEvenementCertificatValid(evtPrm);
		} catch (Exception e) {
			logger.error("Inserer Evement CertificatValid SOAP:"+ e.getMessage());
		}
	}
	
	/**
	 * Sends the enrolment confirmation (the non-change branch of SendEmailValOrChangeCert). The
	 * notice is written at error level.
	 */
	protected void SendEmailValCertOk(){

		logger.error("Envoi d'un email de confirmation d'enrolement automatique au client si nécessaire");
		SendEmailValOrChangeCert(false);
	}
	
	/**
	 * Same as SendEmailValCertOk but selects the certificate-change texts.
	 */
	protected void SendEmailReNewCertOk(){

		logger.error("Envoi d'un email de confirmation de changement de certificat au client si nécessaire");
		SendEmailValOrChangeCert(true);
	}

	/**
	 * Change picks the CHANGE_CERT texts, otherwise the VAL_CERT texts. Only the body gets {#NOM},
	 * {#PARNER_ID} and {#USER_ID} substituted; for example "Bonjour {#NOM}" with name "Dupont"
	 * becomes "Bonjour Dupont". getBnkParams must not return null, since replaceAll is called on
	 * the body and isEmpty on the subject.
	 */
	protected void SendEmailValOrChangeCert(boolean Change){

		String corpsEmail = "";
		String sujetEmail = "";
		Ebics_BaseConfig baseConfig = new Ebics_BaseConfig(this._pConfig);
		if(Change){
			corpsEmail = baseConfig.getBnkParams("[EBICS_SERVER]CHANGE_CERT_MSG_TS");
			sujetEmail = baseConfig.getBnkParams("[EBICS_SERVER]CHANGE_CERT_OBJ_TS");
		}else{
			corpsEmail = baseConfig.getBnkParams("[EBICS_SERVER]VAL_CERT_MSG_TS");
			sujetEmail = baseConfig.getBnkParams("[EBICS_SERVER]VAL_CERT_OBJ_TS");
		}
		// replaceAll treats the replacement as a regex replacement string, so a '$' or '\' inside
		// a client value is read as a group reference or an escape rather than copied.
		corpsEmail = corpsEmail.replaceAll("\\{#NOM\\}", this._clientManager.GetClient().getNom());
		corpsEmail = corpsEmail.replaceAll("\\{#PARNER_ID\\}", this._clientManager.GetClient().getPartnerID());
		corpsEmail = corpsEmail.replaceAll("\\{#USER_ID\\}", this._clientManager.GetClient().getUserID());
		
		
        // The email event is posted only when the client has an address and both configured texts
        // are non-empty. An empty parameter therefore turns the email off.
        if(this._clientManager.GetClient().getEmail() != null && !corpsEmail.isEmpty() && !sujetEmail.isEmpty()){
        	SendEvtEmail(sujetEmail, corpsEmail);
        }
		
	}
	
	/**
	 * Uses the same VAL_CERT texts as the email path but posts them as an automatic-certificate
	 * event. There is no empty-text check, so the event is posted even when the parameters are
	 * blank.
	 */
	protected void SendEvtValCertOk(){
		String corpsEmail = "";
		String sujetEmail = "";
		Ebics_BaseConfig baseConfig = new Ebics_BaseConfig(this._pConfig);
		
		corpsEmail = baseConfig.getBnkParams("[EBICS_SERVER]VAL_CERT_MSG_TS");
		sujetEmail = baseConfig.getBnkParams("[EBICS_SERVER]VAL_CERT_OBJ_TS");
		
		corpsEmail = corpsEmail.replaceAll("\\{#NOM\\}", this._clientManager.GetClient().getNom());
		corpsEmail = corpsEmail.replaceAll("\\{#PARNER_ID\\}", this._clientManager.GetClient().getPartnerID());
		corpsEmail = corpsEmail.replaceAll("\\{#USER_ID\\}", this._clientManager.GetClient().getUserID());
		
		// Insertion de l'événement validation de certificat
		SendEvtAutoCert(sujetEmail, corpsEmail);
		
	}
	
	/**
	 * Fills the _KO template in two groups. The {#..._RECORD} placeholders come from preCert keys
	 * AC, CN and EMAIL; the {#..._RCV} placeholders come from the received certificate. A missing
	 * key or null field becomes "". preCert and recevedCert must be non-null. The subject also
	 * gets {#USER_ID}.
	 */
	protected void SendEvtValCertKo(Ebics_Cert recevedCert, HashMap<String, String> preCert){
		String corpsEmail = "";
		String sujetEmail = "";
		Ebics_BaseConfig baseConfig = new Ebics_BaseConfig(this._pConfig);
		
		corpsEmail = baseConfig.getBnkParams("[EBICS_SERVER]VAL_CERT_MSG_TS_KO");
		sujetEmail = baseConfig.getBnkParams("[EBICS_SERVER]VAL_CERT_OBJ_TS_KO");

		corpsEmail = corpsEmail.replaceAll("\\{#NOM\\}", this._clientManager.GetClient().getNom());
		corpsEmail = corpsEmail.replaceAll("\\{#PARNER_ID\\}", this._clientManager.GetClient().getPartnerID());
		corpsEmail = corpsEmail.replaceAll("\\{#USER_ID\\}", this._clientManager.GetClient().getUserID());

		// Informations d'enregistrement
		corpsEmail = corpsEmail.replaceAll("\\{#AC_RECORD\\}", (preCert.get("AC") != null ? preCert.get("AC") : ""));
		corpsEmail = corpsEmail.replaceAll("\\{#CN_RECORD\\}", (preCert.get("CN") != null ? preCert.get("CN") : ""));
		corpsEmail = corpsEmail.replaceAll("\\{#EMAIL_RECORD\\}", (preCert.get("EMAIL") != null ? preCert.get("EMAIL") : ""));

		// Informations du client
		corpsEmail = corpsEmail.replaceAll("\\{#AC_RCV\\}", (recevedCert.getAC() != null ? recevedCert.getAC() : ""));
		corpsEmail = corpsEmail.replaceAll("\\{#CN_RCV\\}", (recevedCert.getCN() != null ? recevedCert.getCN() : ""));
		corpsEmail = corpsEmail.replaceAll("\\{#EMAIL_RCV\\}", (recevedCert.getEmail() != null ? recevedCert.getEmail() : ""));

		sujetEmail = sujetEmail.replaceAll("\\{#USER_ID\\}", this._clientManager.GetClient().getUserID());
		logger.error("Dépot evenement AutoCert...");

		SendEvtAutoCert(sujetEmail, corpsEmail);
	}
	
	/**
	 * Uses the _BO templates. The received certificate fills {#AC}, {#CN} and {#EMAIL}, which are
	 * different placeholder names from the _RCV ones used in SendEvtValCertKo. Unlike
	 * SendEvtValCertKo, nothing is posted when either text ends up empty.
	 */
	protected void SendEvtChangeCertOk(Ebics_Cert recevedCert){
		String corpsEmail = "";
		String sujetEmail = "";
		Ebics_BaseConfig baseConfig = new Ebics_BaseConfig(this._pConfig);
		
		corpsEmail = baseConfig.getBnkParams("[EBICS_SERVER]CHANGE_CERT_MSG_TS_BO");
		sujetEmail = baseConfig.getBnkParams("[EBICS_SERVER]CHANGE_CERT_OBJ_TS_BO");
		
		corpsEmail = corpsEmail.replaceAll("\\{#NOM\\}", this._clientManager.GetClient().getNom());
		corpsEmail = corpsEmail.replaceAll("\\{#PARNER_ID\\}", this._clientManager.GetClient().getPartnerID());
		corpsEmail = corpsEmail.replaceAll("\\{#USER_ID\\}", this._clientManager.GetClient().getUserID());
		
		// Informations du client
		corpsEmail = corpsEmail.replaceAll("\\{#AC\\}", (recevedCert.getAC() != null ? recevedCert.getAC() : ""));
		corpsEmail = corpsEmail.replaceAll("\\{#CN\\}", (recevedCert.getCN() != null ? recevedCert.getCN() : ""));
		corpsEmail = corpsEmail.replaceAll("\\{#EMAIL\\}", (recevedCert.getEmail() != null ? recevedCert.getEmail() : ""));
		
		sujetEmail = sujetEmail.replaceAll("\\{#USER_ID\\}", this._clientManager.GetClient().getUserID());
		
		if(!corpsEmail.isEmpty() && !sujetEmail.isEmpty()){
			logger.error("Dépot evenement ChangeCert...");
			SendEvtAutoCert(sujetEmail, corpsEmail);
		}
	}
	
	
	/**
	 * The email address check sits inside the try, so a client with no address produces no event.
	 * Any exception from reading the client or inserting the event is logged, not thrown.
	 */
	protected void SendEvtEmail(String title, String message){
		
		Ebics_Evenement userEvenement = new Ebics_Evenement(_pConfig);		
		Ebics_EvenementManager Manager = new Ebics_EvenementManager(this._pConfig);
		Manager.SetEvenement(userEvenement);
		try {
			if(_clientManager.GetClient().getEmail() != null){
				Manager.InsertEventEmail(title, message, _clientManager.GetClient().getEmail(), _clientManager.GetClient().getNom());
			}
		} catch (Exception e) {
			logger.error("Insert Evement email SOAP : "+ e.getMessage());
		}
	}
	
	/**
	 * Posts title and message tagged with the client's partner and user ids. Insertion errors are
	 * logged, and the caller continues.
	 */
	protected void SendEvtAutoCert(String title, String message){
		Ebics_Evenement userEvenement = new Ebics_Evenement(_pConfig);		
		// Insertion de l'événement de certificat automatique
		Ebics_EvenementManager Manager = new Ebics_EvenementManager(this._pConfig);
		Manager.SetEvenement(userEvenement);
		try {
			Manager.InsertEvenementAutoCertificat(title, message, _clientManager.GetClient().getPartnerID(), _clientManager.GetClient().getUserID());
		} catch (Exception e) {
			logger.error("Insert Evenement Auto Certificat :"+ e.getMessage());
		}
	}
	
	/**
	 * Looks up the current segment number in the transaction manager, maps it to that segment's
	 * data file name, and returns the whole file read into memory. csetype does not take part in
	 * the lookup.
	 */
	protected byte[]RecupererData(String csetype) throws Ebics_Exception
	{
		EcritEtape("RecupererData");
		
		int	 SegmentCour =_transaction.GetSegmentEnCour();
		String NameFile =_transaction.GetSegmentData(SegmentCour);
		byte[] DonneFichier = Ebics_UtilityIO.lecture(NameFile);		
		return DonneFichier;		
	}
	
	/**
	 * Returns whatever UpdateRLVticket reports for the message id.
	 */
	protected boolean MAJTicket(int MsgID) throws Ebics_Exception
	{
		EcritEtape("Mise à jour des tickets");
		boolean ticket =_transaction.UpdateRLVticket(MsgID);
		return ticket;
	}
	
	/**
	 * Marks the HAC entries for MsgID as retrieved and returns the manager's result.
	 */
	protected boolean MAJHAC(int MsgID) throws Ebics_Exception
	{
		EcritEtape("Marquage des HAC comme récupérés");
		boolean ticket =_transaction.UpdateHACStep(MsgID);
		return ticket;
	}
	
	/**
	 * Acknowledges statements for MsgID and records one RLV event, with three outcomes. A null ack
	 * result records "no statement" with status 0 and returns. A result code of 0 records status 1
	 * with the acknowledged count and returns. Any other code records status 0 and then throws.
	 * The four checked exceptions from the ack call become EBICS_INTERNAL_ERROR with a "Releve
	 * SOAP/REST Ack: " prefix.
	 */
	protected void MAJTicket(int MsgID, int cab_id, int cus_id, String cbn_code, String fileFormat) throws Ebics_Exception{
		// A fresh event for this acknowledgement, carrying the header monitor of the request's
		// event and the given file format.
		Ebics_Evenement userEvenement = new Ebics_Evenement(_pConfig);
		userEvenement.set_HeaderMonitor(_evenement.get_HeaderMonitor());
		userEvenement.setFileFormat(fileFormat);
		
		// The 13 positional fields InsererEvenementRLV expects. From the code below, [0] CSE type,
		// [1] USR id, [2] partner id, [3] user, [5] CAB id, [6] ack id, [7] EBICS name, [8] file
		// format, [11] version, [12] order type.
		String[] TabResultEvtRlv = new String[13];
		EcritEtape("Mise a jour des tickets avec le cab_id: "+cab_id);
		Object[] resuRecupAck = null;
		
		try {
			this.logger.log(Level.INFO, "Cab_id: "+cab_id);
			resuRecupAck = _transaction.UpdateRLVticket(GetClientManager(), _Context, MsgID, cab_id, cus_id, cbn_code);
		} catch (KeyManagementException e) {
			throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INTERNAL_ERROR, "Releve SOAP/REST Ack: "+e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INTERNAL_ERROR, "Releve SOAP/REST Ack: "+e.getMessage());
		} catch (MalformedURLException e) {
			throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INTERNAL_ERROR, "Releve SOAP/REST Ack: "+e.getMessage());
		} catch (ServiceException e) {
			throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INTERNAL_ERROR, "Releve SOAP/REST Ack: "+e.getMessage());
		}
		
		// In the no-result branch, slot 0 falls back to the event's CSE type, slot 3 holds
		// getUserID() instead of the client name, slot 6 is empty and slot 9 carries a fixed code.
		// The event goes through _Context.manager, not through a new Ebics_EvenementManager.
		if(resuRecupAck == null){
			try {
				TabResultEvtRlv[0] = this._transaction.getCSETYPE() != null ? _transaction.getCSETYPE() : userEvenement.getCseType();
				TabResultEvtRlv[1] = ""+_clientManager.getUSR_ID();
				TabResultEvtRlv[2] = _clientManager.GetClient().getPartnerID();
				TabResultEvtRlv[3] = ""+this.getUserID();
				TabResultEvtRlv[4] = this._pConfig.GetCfu_Code();
				TabResultEvtRlv[5] = ""+_clientManager.getCAB_ID();
				TabResultEvtRlv[6] = "";					
				TabResultEvtRlv[7] = this._transaction.RecupererNomEbics();					
				TabResultEvtRlv[8] = fileFormat;
				TabResultEvtRlv[9] = "090005";
				TabResultEvtRlv[10] = this._transaction.GetTransaction().getBtf();
				TabResultEvtRlv[11] = _ebicsVersion.getVersion();
				TabResultEvtRlv[12] = get_orderType();
				Ebics_Transaction transac = _transaction.GetTransaction();
				int bTest = transac.getTransactionTest();
				_Context.manager.InsererEvenementRLV(TabResultEvtRlv, 0, "\r\n** Aucun relevé disponible", bTest, _transaction.getTRA_ID());	
			} catch (Exception e) {
				this.logger.log(Level.ERROR,"Inserer Evement RLV SOAP/REST Ack:"+ e.getMessage());
			}
			return;
		}
		
		this.logger.log(Level.INFO,"Demande RLV Ack :"+resuRecupAck);
		
		// From here on, the ack array is read by position: [0] an Integer return code, [1] and [2]
		// the ids logged as CRH, [2] stored in slot 6, and [3] the acknowledged count used in the
		// success message.
		TabResultEvtRlv[0] = this._transaction.getCSETYPE();
		TabResultEvtRlv[1] = ""+_clientManager.getUSR_ID();
		TabResultEvtRlv[2] = _clientManager.GetClient().getPartnerID();
		TabResultEvtRlv[3] = _clientManager.GetClient().getNom();
		TabResultEvtRlv[4] = this._pConfig.GetCfu_Code();
		TabResultEvtRlv[5] = ""+_clientManager.getCAB_ID();
		TabResultEvtRlv[6] = ""+resuRecupAck[2];					
		TabResultEvtRlv[7] = this._transaction.RecupererNomEbics();					
		TabResultEvtRlv[8] = fileFormat;
		TabResultEvtRlv[9] = "";
		TabResultEvtRlv[10] = this._transaction.GetTransaction().getBtf();
		TabResultEvtRlv[11] = _ebicsVersion.getVersion();
		TabResultEvtRlv[12] = get_orderType();
		
		// Parcours du tableau des paramètres
		logger.log(Level.INFO,"  CSE_type : "+TabResultEvtRlv[0]);
		logger.log(Level.INFO,"  cus_id   : "+TabResultEvtRlv[1]);
		logger.log(Level.INFO,"  partnerid: "+TabResultEvtRlv[2]);
		logger.log(Level.INFO,"  userID   : "+TabResultEvtRlv[3]);
		logger.log(Level.INFO,"  cfu_code : "+TabResultEvtRlv[4]);
		logger.log(Level.INFO,"  cab_ID   : "+TabResultEvtRlv[5]);
		logger.log(Level.INFO,"  CRH_iD   : "+TabResultEvtRlv[6]);
		logger.log(Level.INFO,"  Nomebics : "+TabResultEvtRlv[7]);
		
		logger.log(Level.INFO,"code retour Ack SOAP/REST : "+resuRecupAck[0]);
		
		
		Ebics_EvenementManager Manager = new Ebics_EvenementManager(this._pConfig);
		Manager.SetEvenement(userEvenement);
		
		// Unboxing requires resuRecupAck[0] to be a non-null Integer; any other type throws
		// ClassCastException and null throws NullPointerException.
		int retourCode = (Integer) resuRecupAck[0];
		
		if (retourCode == 0){	
			
			logger.log(Level.INFO,"  CRH ID   : "+resuRecupAck[2]+","+resuRecupAck[1]);
			
			try{
				Ebics_Transaction transac = _transaction.GetTransaction();
				int bTest = transac.getTransactionTest();		
				Manager.InsererEvenementRLV(TabResultEvtRlv, 1, "\r\n**"+resuRecupAck[3]+" relevé(s) acquitté(s)", bTest, _transaction.getTRA_ID());
			} catch (Exception e) {
				this.logger.log(Level.ERROR,"Inserer Evement RLV SOAP/REST Ack: "+ e.getMessage());
			}
			return;	
		}
		
		// The failed acknowledgement is recorded first, so the event exists even though the caller
		// then receives the exception below.
		try{	
			
			Manager.InsererEvenementRLV(TabResultEvtRlv, 0, "", _transaction.GetTransaction().getTransactionTest(), _transaction.getTRA_ID());
		} catch (Exception e) {
			this.logger.log(Level.ERROR,"Inserer Evenement RLV SOAP/REST Ack: "+ e.getMessage());
		}
		
		// The code is appended with no separator; a return code of 3 gives the message "Releve
		// SOAP/REST Ack3".
		throw new Ebics_Exception( Ebics_Exception.enumErrCode.EBICS_INTERNAL_ERROR, "Releve SOAP/REST Ack"+resuRecupAck[0]);	
	}
	
	/**
	 * Reuses the manager's current transaction object instead of creating one. It adds a single
	 * completed segment, creates the transaction row with empty format and order fields, then
	 * records the segment. NameFile must be non-null; an empty name leaves the size at 0. Returns
	 * false in every case, so failures show only as exceptions.
	 */
	protected boolean StockerTransaction(String csetype, byte[] Transactionkeye, String TransactionID, String NameFile, String NameFileOrderData) throws Ebics_Exception
	{
		long viTailleFichier = 0;
		EcritEtape("StockerTransaction");
		
		// Only a non-empty name is measured; File.length() gives 0 for a missing file.
		if (NameFile.length() > 0){
			File viTempFile = new File(NameFile);
			viTailleFichier = viTempFile.length();
		}
		
		
		Ebics_Transaction viTransaction = _transaction.GetTransaction();
        logger.info("  transaction: "+viTransaction);
		
		viTransaction.setTransactionID(TransactionID);
		viTransaction.setTransactionKey(Transactionkeye);
		
		Ebics_Segment viSegment = new Ebics_Segment();
		
		viSegment._fichierRequest = NameFile;
		logger.info("   fichier OrderData: "+NameFileOrderData);
		viSegment._fichierData = NameFileOrderData;
		viSegment._etat = Ebics_Segment.enumEtatSegment.SEGMENT_TERMINE_OK;
		
		viTransaction.Init(get_orderType(), Ebics_Transaction.enumEtatTransaction.TRANSACTION_TERMINE_OK);
		viTransaction.AddSegment(viSegment);
				
		// CreerTransaction runs after the segment has been attached to viTransaction, and the
		// manager's AddSegment runs after the transaction exists. Every Stocker* variant keeps
		// this order.
		_transaction.CreerTransaction(_clientManager, viTransaction, get_orderType(), csetype, viTailleFichier, "", "", "", "", _Product,  _ebicsVersion, _Context.clientIp);		
		_transaction.AddSegment();
		
		return false;
	}
	
	
	/**
	 * Builds a new transaction whose only segment has no data file. The expected segment count is
	 * viNumSegment + 1, so 0 gives 1. The new transaction is installed in the manager after it is
	 * created. The signature hash is stored only when hashValue is non-null, and then viSignInfo
	 * must have at least one entry, whose version is used.
	 */
	protected boolean StockerTransactionNoOrderData(String csetype, byte[] Transactionkeye, String TransactionID,
			String NameFile, String NameFileOrderData, int viNumSegment, byte[] hashValue, Ebics_Signature[] viSignInfo) throws Ebics_Exception
	{
		long viTailleFichier = 0;
		EcritEtape("StockerTransaction");
		
		File viTempFile = new File(NameFile);
		viTailleFichier = viTempFile.length();
		
		Ebics_Transaction viTransaction = new Ebics_Transaction();
        logger.info("  transaction: "+viTransaction);
		
		viTransaction.setTransactionID(TransactionID);
		viTransaction.setTransactionKey(Transactionkeye);
		
		Ebics_Segment viSegment = new Ebics_Segment();
		
		viSegment._fichierRequest = NameFile;
		viSegment._fichierData = "";
		viSegment._etat = Ebics_Segment.enumEtatSegment.SEGMENT_TERMINE_OK;
		
		viTransaction.Init(get_orderType(), Ebics_Transaction.enumEtatTransaction.TRANSACTION_TERMINE_OK);	
		viTransaction.setNbrSegmentAttendu(viNumSegment+1);
		
		viTransaction.AddSegment(viSegment);
				
		_transaction.CreerTransaction(_clientManager, viTransaction, get_orderType(), csetype, viTailleFichier, "", "", "", "", _Product,  _ebicsVersion, _Context.clientIp);	
		_transaction.SetTransaction(viTransaction);
		_transaction.AddSegment();
		
		if (hashValue != null){

			// The transaction row id is read after CreerTransaction and AddSegment have run, and
			// it keys the stored signature.
			_transaction.stockerSignature(_transaction.getTRA_ID(), hashValue, viSignInfo[0].getVersion());
		}
		
		return false;
	}

	/**
	 * taille of -1 means "measure the request file" (when the name is non-empty); any other value,
	 * including 0, is used as given. The test mode is stored on the transaction, and the file
	 * format and order id go into the row.
	 */
	protected boolean StockerTransactionFulKO(String csetype, byte[] Transactionkeye, String TransactionID,
			String NameFile, String NameFileOrderData, long taille, String FileFormat, String OrderID, int pTestMode) throws Ebics_Exception
	{
		long viTailleFichier = taille;
		EcritEtape("StockerTransaction");
		
		if (viTailleFichier == -1 && NameFile.length() > 0){
			File viTempFile = new File(NameFile);
			viTailleFichier = viTempFile.length();
		}
		
		Ebics_Transaction viTransaction = new Ebics_Transaction();
        logger.info("  transaction: "+viTransaction);
		
		viTransaction.setTransactionID(TransactionID);
		viTransaction.setTransactionKey(Transactionkeye);
		viTransaction.setTransactionTest(pTestMode);
		
		Ebics_Segment viSegment = new Ebics_Segment();
		
		viSegment._fichierRequest = NameFile;
		logger.info("   fichier OrderData: "+NameFileOrderData);
		viSegment._fichierData = NameFileOrderData;
		viSegment._etat = Ebics_Segment.enumEtatSegment.SEGMENT_TERMINE_OK;
		
		viTransaction.Init(get_orderType(), Ebics_Transaction.enumEtatTransaction.TRANSACTION_TERMINE_OK);
		viTransaction.AddSegment(viSegment);
		
		// Same twelve-argument CreerTransaction as StockerTransactionFul, with empty order
		// attribute and country code.
		_transaction.CreerTransaction(_clientManager, viTransaction, get_orderType(), csetype, viTailleFichier, FileFormat, OrderID, "", "", _Product, _ebicsVersion, _Context.clientIp);	
		_transaction.SetTransaction(viTransaction);
		_transaction.AddSegment();
		
		return false;
	}
	
	/**
	 * BTF variant that stores the transaction in state TRANSACTION_TERMINE_ERREUR. It uses the
	 * CreerTransaction overload that takes the BTF order parameters and the order id, and that
	 * overload gets no client IP.
	 */
	protected boolean StockerTransactionBTUKO(Ebics_BTFOrderParams orderParamsInfo, String csetype, byte[] Transactionkeye, String TransactionID,
			String OrderID, String NameFile, String NameFileOrderData, long taille, int pTestMode) throws Ebics_Exception
	{
		long viTailleFichier = taille;
		EcritEtape("StockerTransaction");
		
		if (viTailleFichier == -1 && NameFile.length() > 0){
			File viTempFile = new File(NameFile);
			viTailleFichier = viTempFile.length();
		}
		
		Ebics_Transaction viTransaction = new Ebics_Transaction();
        logger.info("  transaction: "+viTransaction);
		
		viTransaction.setTransactionID(TransactionID);
		viTransaction.setTransactionKey(Transactionkeye);
		viTransaction.setTransactionTest(pTestMode);
		
		Ebics_Segment viSegment = new Ebics_Segment();
		
		viSegment._fichierRequest = NameFile;
		logger.info("   fichier OrderData: "+NameFileOrderData);
		viSegment._fichierData = NameFileOrderData;
		viSegment._etat = Ebics_Segment.enumEtatSegment.SEGMENT_TERMINE_OK;
		
		viTransaction.Init(get_orderType(), Ebics_Transaction.enumEtatTransaction.TRANSACTION_TERMINE_ERREUR);
		viTransaction.AddSegment(viSegment);
				
		_transaction.CreerTransaction(_clientManager, viTransaction, get_orderType(), OrderID, csetype, viTailleFichier, orderParamsInfo, _Product, _ebicsVersion);
		_transaction.SetTransaction(viTransaction);
		_transaction.AddSegment();
		
		return false;
	}
	
	/**
	 * Full upload record. Size uses the -1 rule of StockerTransactionFulKO, the expected segment
	 * count is viNumSegment + 1, and the test flag is set. After creation and the segment insert,
	 * exactly one signature hash is stored. ValueHash and viSignInfo[0] are therefore required.
	 */
	protected boolean StockerTransactionFul(String csetype, byte[] Transactionkeye, String TransactionID,
			String NameFile, String NameFileOrderData, long taille, String FileFormat, byte[] ValueHash, int viNumSegment, int vitest, String viOrderID, String OrderAtt, String CounTryCode, Ebics_Signature[] viSignInfo) throws Ebics_Exception
	{
		EcritEtape("StockerTransaction");
		long viTailleFichier = taille;
		EcritEtape("StockerTransaction");
		
		if (viTailleFichier == -1 && NameFile.length() > 0){
			File viTempFile = new File(NameFile);
			viTailleFichier = viTempFile.length();
		}
		
		Ebics_Transaction viTransaction = new Ebics_Transaction();
		
		viTransaction.setTransactionID(TransactionID);
		viTransaction.setTransactionKey(Transactionkeye);
		
		Ebics_Segment viSegment = new Ebics_Segment();
		
		viSegment._fichierRequest = NameFile;
		viSegment._fichierData = NameFileOrderData;
		viSegment._etat = Ebics_Segment.enumEtatSegment.SEGMENT_TERMINE_OK;
		
		viTransaction.Init(get_orderType(), Ebics_Transaction.enumEtatTransaction.TRANSACTION_TERMINE_OK);	
		viTransaction.setNbrSegmentAttendu(viNumSegment+1);
		viTransaction.AddSegment(viSegment);
		viTransaction.setTransactionTest(vitest);
		
		_transaction.CreerTransaction(_clientManager, viTransaction, get_orderType(), csetype, viTailleFichier, FileFormat, viOrderID, OrderAtt, CounTryCode, _Product, _ebicsVersion, _Context.clientIp);	
		_transaction.SetTransaction(viTransaction);
		
		_transaction.AddSegment();
		_transaction.stockerSignature(_transaction.getTRA_ID(), ValueHash, viSignInfo[0].getVersion());
						
		return false;
	}
	
	/**
	 * BTF counterpart of StockerTransactionFul that sets the signature flag to 0 before the row is
	 * created. It stores one signature, using the first entry of viSignInfo.
	 */
	protected boolean StockerTransactionBTU(Ebics_BTFOrderParams orderParamsInfo, String csetype, byte[] Transactionkeye, String TransactionID,
			String OrderID, String NameFile, String NameFileOrderData, long taille, byte[] ValueHash, int viNumSegment, int vitest, Ebics_Signature[] viSignInfo) throws Ebics_Exception
	{
		EcritEtape("StockerTransaction");
		long viTailleFichier = taille;
		EcritEtape("StockerTransaction");
		
		if (viTailleFichier == -1 && NameFile.length() > 0){
			File viTempFile = new File(NameFile);
			viTailleFichier = viTempFile.length();
		}
		
		Ebics_Transaction viTransaction = new Ebics_Transaction();
		
		viTransaction.setTransactionID(TransactionID);
		viTransaction.setTransactionKey(Transactionkeye);
		
		Ebics_Segment viSegment = new Ebics_Segment();
		
		viSegment._fichierRequest = NameFile;
		viSegment._fichierData = NameFileOrderData;
		viSegment._etat = Ebics_Segment.enumEtatSegment.SEGMENT_TERMINE_OK;
		
		viTransaction.Init(get_orderType(), Ebics_Transaction.enumEtatTransaction.TRANSACTION_TERMINE_OK);	
		viTransaction.setNbrSegmentAttendu(viNumSegment+1);
		viTransaction.AddSegment(viSegment);
		viTransaction.setTransactionTest(vitest);
		viTransaction.set_SignatureFlag(0);
		_transaction.CreerTransaction(_clientManager, viTransaction, get_orderType(), OrderID, csetype, viTailleFichier, orderParamsInfo, _Product, _ebicsVersion);	
		_transaction.SetTransaction(viTransaction);
		
		_transaction.AddSegment();
		_transaction.stockerSignature(_transaction.getTRA_ID(), ValueHash, viSignInfo[0].getVersion());
						
		return false;
	}
	
	/**
	 * Transport-signature variant: the signature flag is 2 and several hashes can be stored. The
	 * loop pairs index i across ValueHash, UserHash and viSignInfo, so the last two must be at
	 * least as long as ValueHash. Null entries are skipped; {h1, null, h3} stores two signatures,
	 * for UserHash[0] and UserHash[2].
	 */
	protected boolean StockerTransactionFulTS(String csetype, byte[] Transactionkeye, String TransactionID,
			String NameFile, String NameFileOrderData, long taille, String FileFormat, byte[][] ValueHash, int[] UserHash,  int numSegment, int bTest, String OrderID, String OrderAtt, String CounTryCode, Ebics_Signature[] viSignInfo) throws Ebics_Exception
	{
		EcritEtape("StockerTransaction TS...");
		long viTailleFichier = taille;
		EcritEtape("StockerTransaction");
		
		if (viTailleFichier == -1 && NameFile.length() > 0){
			File viTempFile = new File(NameFile);
			viTailleFichier = viTempFile.length();
		}
		
		Ebics_Transaction transaction = new Ebics_Transaction();
		
		transaction.setTransactionID(TransactionID);
		transaction.setTransactionKey(Transactionkeye);
		
		Ebics_Segment segment = new Ebics_Segment();
		
		segment._fichierRequest = NameFile;
		segment._fichierData = NameFileOrderData;
		segment._etat = Ebics_Segment.enumEtatSegment.SEGMENT_TERMINE_OK;
		
		transaction.Init(get_orderType(), Ebics_Transaction.enumEtatTransaction.TRANSACTION_TERMINE_OK);
		transaction.setNbrSegmentAttendu(numSegment + 1);
		transaction.AddSegment(segment);
		transaction.setNbrSegmentActuel(transaction.getNbrSegmentActuel());
		transaction.setTransactionTest(bTest);
		transaction.set_SignatureFlag(2);
		
		_transaction.CreerTransaction(_clientManager, transaction, get_orderType(), csetype, viTailleFichier, FileFormat, OrderID, OrderAtt, CounTryCode, _Product, _ebicsVersion, _Context.clientIp);	
		_transaction.SetTransaction(transaction);
		
		_transaction.AddSegment();
		
		// Runs after AddSegment so that each signature is stored under the transaction row id
		// already created.
		for (int i = 0; i < ValueHash.length; i++){
			
			if (ValueHash[i] != null){
				_transaction.stockerSignature(_transaction.getTRA_ID(), ValueHash[i], UserHash[i], viSignInfo[i].getVersion());
			}
		}
		
		return false;
	}
	
	/**
	 * BTF counterpart of StockerTransactionFulTS. It uses the order-parameter overload of
	 * CreerTransaction and follows the same index pairing and null-skipping rule for the signature
	 * loop.
	 */
	protected boolean StockerTransactionBTUTS(Ebics_BTFOrderParams orderParamsInfo, String csetype, byte[] Transactionkeye, String TransactionID,
			String OrderID, String NameFile, String NameFileOrderData, long taille, byte[][] ValueHash, int[] UserHash,  int numSegment, int bTest, Ebics_Signature[] viSignInfo) throws Ebics_Exception
	{
		EcritEtape("StockerTransaction TS...");
		long viTailleFichier = taille;
		EcritEtape("StockerTransaction");
		
		if (viTailleFichier == -1 && NameFile.length() > 0){
			File viTempFile = new File(NameFile);
			viTailleFichier = viTempFile.length();
		}
		
		Ebics_Transaction transaction = new Ebics_Transaction();
		
		transaction.setTransactionID(TransactionID);
		transaction.setTransactionKey(Transactionkeye);
		
		Ebics_Segment segment = new Ebics_Segment();
		
		segment._fichierRequest = NameFile;
		segment._fichierData = NameFileOrderData;
		segment._etat = Ebics_Segment.enumEtatSegment.SEGMENT_TERMINE_OK;
		
		transaction.Init(get_orderType(), Ebics_Transaction.enumEtatTransaction.TRANSACTION_TERMINE_OK);
		transaction.setNbrSegmentAttendu(numSegment + 1);
		transaction.AddSegment(segment);
		transaction.setNbrSegmentActuel(transaction.getNbrSegmentActuel());
		transaction.setTransactionTest(bTest);
		transaction.set_SignatureFlag(2);
		
		_transaction.CreerTransaction(_clientManager, transaction, get_orderType(), OrderID, csetype, viTailleFichier, orderParamsInfo, _Product, _ebicsVersion);	
		_transaction.SetTransaction(transaction);
		
		_transaction.AddSegment();
		
		for (int i = 0; i < ValueHash.length; i++){
			
			if (ValueHash[i] != null){
				_transaction.stockerSignature(_transaction.getTRA_ID(), ValueHash[i], UserHash[i], viSignInfo[i].getVersion());
			}
		}
		
		return false;
	}
	
	/**
	 * Always measures NameFile, which must therefore be non-null. It records a completed
	 * transaction with the file format but empty order id, attribute and country code.
	 */
	protected boolean StockerTransactionSpe(String csetype, byte[] Transactionkeye, String TransactionID,String NameFile, String NameFileOrderData,String FileFormat) throws Ebics_Exception
	{
		long viTailleFichier = 0;
				
		File viTempFile = new File(NameFile);
		viTailleFichier = viTempFile.length();
		EcritEtape("StockerTransaction");
		
		Ebics_Transaction viTransaction = new Ebics_Transaction();
		logger.info("  transaction: "+viTransaction);
		
		viTransaction.setTransactionID(TransactionID);
		viTransaction.setTransactionKey(Transactionkeye);
		
		Ebics_Segment viSegment = new Ebics_Segment();
		
		viSegment._fichierRequest = NameFile;
		logger.info("  fichier OrderData: "+NameFileOrderData);
		viSegment._fichierData = NameFileOrderData;
		viSegment._etat = Ebics_Segment.enumEtatSegment.SEGMENT_TERMINE_OK;
		
		viTransaction.Init(get_orderType(), Ebics_Transaction.enumEtatTransaction.TRANSACTION_TERMINE_OK);
		viTransaction.AddSegment(viSegment);
		
		_transaction.CreerTransaction(_clientManager, viTransaction, get_orderType(), csetype, viTailleFichier, FileFormat, "", "", "", _Product, this._ebicsVersion, _Context.clientIp);
		_transaction.SetTransaction(viTransaction);
		
		_transaction.AddSegment();
		
		return false;
	}
	
	/**
	 * Download (FDL) record. The transaction row is always created, but the segment and the
	 * uploaded-file preparation happen only when the request file has a non-zero size. FileData is
	 * logged and passed on. NameFileOrderData is what the segment keeps as its data file.
	 */
	protected boolean StockerTransactionModeFDL(String csetype, byte[] Transactionkeye, String TransactionID,
			String NameFile, String NameFileOrderData, String FileFormat, int vitest, String FileData, String viOrderID, String OrderAtt, String CounTryCode) throws Ebics_Exception
	{
		EcritEtape("StockerTransaction");
		long viTailleFichier = 0;
				
		File viTempFile = new File(NameFile);
		viTailleFichier = viTempFile.length();	
		
		Ebics_Transaction viTransaction = new Ebics_Transaction();
		logger.info("  transaction     : "+viTransaction);
		
		viTransaction.setTransactionID(TransactionID);
		viTransaction.setTransactionKey(Transactionkeye);
		
		Ebics_Segment viSegment = new Ebics_Segment();
		
		viSegment._fichierRequest = NameFile;
		logger.info("  fichier OrderData B64: "+FileData);
		viSegment._fichierData = NameFileOrderData;
		viSegment._etat = Ebics_Segment.enumEtatSegment.SEGMENT_TERMINE_OK;
		
		viTransaction.Init(get_orderType(), Ebics_Transaction.enumEtatTransaction.TRANSACTION_TERMINE_OK);
		viTransaction.AddSegment(viSegment);
		viTransaction.setTransactionTest(vitest);
		
		logger.info("  OrderAttribut    : "+OrderAtt);
		// FDL en mode Fichier Complet
		_transaction.CreerTransaction(_clientManager, viTransaction, get_orderType(), csetype, viTailleFichier, FileFormat, viOrderID, OrderAtt, CounTryCode, _Product, _ebicsVersion, _Context.clientIp);	
		_transaction.SetTransaction(viTransaction);
		
		// FDL En mode Segmentation
		if (viTailleFichier > 0){
			_transaction.AddSegment();
            logger.info("  segment id FDL  : "+_transaction._segID);
			
			if (FileData.length() > 0){
				_transaction.PreparerUploadedFile(_clientManager, viTransaction, FileData);
			}
		}
		
		return false;
	}
	
	/**
	 * BTD counterpart of the FDL record. The transaction key is null, the segment has an empty
	 * data file, and the order id passed to the BTF overload of CreerTransaction is "". Segment
	 * and file preparation follow the same non-zero-size rule as FDL.
	 */
	protected boolean StockerTransactionModeBTD(Ebics_BTFOrderParams orderParamsInfo, String csetype, String TransactionID,
			String NameFile, int vitest, String FileData) throws Ebics_Exception
	{
		EcritEtape("StockerTransaction");
		long viTailleFichier = 0;
		
		File viTempFile = new File(NameFile);
		viTailleFichier = viTempFile.length();	
		
		Ebics_Transaction viTransaction = new Ebics_Transaction();
		logger.info("  transaction     : "+viTransaction);
		logger.info("  fichier OrderData B64: "+FileData);
		
		viTransaction.setTransactionID(TransactionID);
		viTransaction.setTransactionKey(null);
		
		Ebics_Segment viSegment = new Ebics_Segment();
		
		viSegment._fichierRequest = NameFile;
		viSegment._fichierData = "";
		viSegment._etat = Ebics_Segment.enumEtatSegment.SEGMENT_TERMINE_OK;
		
		viTransaction.Init(get_orderType(), Ebics_Transaction.enumEtatTransaction.TRANSACTION_TERMINE_OK);
		viTransaction.AddSegment(viSegment);
		viTransaction.setTransactionTest(vitest);
		
		// BTD en mode Fichier Complet
		_transaction.CreerTransaction(_clientManager, viTransaction, get_orderType(), "", csetype, viTailleFichier, orderParamsInfo, _Product, _ebicsVersion);	
		_transaction.SetTransaction(viTransaction);
		
		// BTD En mode Segmentation
		if (viTailleFichier > 0){
			_transaction.AddSegment();
            logger.info("  segment id BTD  : "+_transaction._segID);
			
			if (FileData.length() > 0){
				_transaction.PreparerUploadedFile(_clientManager, viTransaction, FileData);
			}
		}
		
		return false;
	}
	
	/**
	 * HAC record using the shortest CreerTransaction overload: order type, size, product and
	 * version, with no CSE type, test flag or client IP. The segment and file-preparation steps
	 * depend on the file size and FileData exactly as in the FDL method.
	 */
	protected boolean StockerTransactionModeHAC(String TransactionID, String NameFile, String FileData) throws Ebics_Exception
	{
		EcritEtape("StockerTransaction");
		long viTailleFichier = 0;
		
		File viTempFile = new File(NameFile);
		viTailleFichier = viTempFile.length();	
		
		Ebics_Transaction viTransaction = new Ebics_Transaction();
		logger.info("  transaction     : "+viTransaction);
		logger.info("  fichier OrderData B64: "+FileData);
		
		viTransaction.setTransactionID(TransactionID);
		viTransaction.setTransactionKey(null);
		
		Ebics_Segment viSegment = new Ebics_Segment();
		
		viSegment._fichierRequest = NameFile;
		viSegment._fichierData = "";
		viSegment._etat = Ebics_Segment.enumEtatSegment.SEGMENT_TERMINE_OK;
		
		viTransaction.Init(get_orderType(), Ebics_Transaction.enumEtatTransaction.TRANSACTION_TERMINE_OK);
		viTransaction.AddSegment(viSegment);
		
		// HAC en mode Fichier Complet
		_transaction.CreerTransaction(_clientManager, viTransaction, get_orderType(), viTailleFichier, _Product, _ebicsVersion);	
		_transaction.SetTransaction(viTransaction);
		
		// HAC En mode Segmentation
		if (viTailleFichier > 0){
			_transaction.AddSegment();
            logger.info("  segment id HAC  : "+_transaction._segID);
			
			if (FileData.length() > 0){
				_transaction.PreparerUploadedFile(_clientManager, viTransaction, FileData);
			}
		}
		
		return false;
	}
	
	/**
	 * Adds one more segment to the manager's current transaction. Init is called again with the
	 * same order type and completed state, and the transaction id and key are overwritten with the
	 * values passed in. The manager's AddSegment must run after the transaction row already
	 * exists.
	 */
	protected boolean StockerSegment(byte[] Transactionkeye, String TransactionID, String xmlRequestFile, String NameFileOrderData) throws Ebics_Exception
	{
		EcritEtape("StockerSegment");
		
		Ebics_Transaction viTransaction = _transaction.GetTransaction();
		
		viTransaction.setTransactionID(TransactionID);
		viTransaction.setTransactionKey(Transactionkeye);
		
		Ebics_Segment viSegment = new Ebics_Segment();
		
		viSegment._fichierRequest = xmlRequestFile;
		viSegment._fichierData = NameFileOrderData;
		viSegment._etat = Ebics_Segment.enumEtatSegment.SEGMENT_TERMINE_OK;
		
		viTransaction.Init(get_orderType(), Ebics_Transaction.enumEtatTransaction.TRANSACTION_TERMINE_OK);
		viTransaction.AddSegment(viSegment);
		
		_transaction.AddSegment();
		
		return false;
	}
	
	/**
	 * Reads the signature stored for the current transaction row, as written by the Stocker*
	 * variants that call stockerSignature.
	 */
	protected UserSignatureInfo	RecupererSignatureMsg() throws Ebics_Exception
	{
		return _transaction.RecupererSignature(_transaction.getTRA_ID());
	}
	
	/**
	 * Multi-signature form, matching the transactions whose hashes were stored one per user in the
	 * TS variants.
	 */
	protected List<UserSignatureInfo> RecupererSignaturesMsg() throws Ebics_Exception
	{
		return _transaction.RecupererSignatures(_transaction.getTRA_ID());
	}
	
	/**
	 * Subclasses parse and process pRequest here, and return whether processing succeeded.
	 */
	public abstract boolean TraiterRequest(String pRequest) throws Ebics_Exception, Exception;
	protected abstract String RecupererOrderData() throws Ebics_Exception;
	/**
	 * Writes the response for the given return code to PW.
	 */
	public abstract boolean GenererResponse(PrintWriter PW, Ebics_Return  Code) throws Ebics_Exception;
	
	
	/**
	 * Overload with an explicit client. The base version writes nothing and returns false, so only
	 * subclasses that override it produce output.
	 */
	public boolean GenererResponse(PrintWriter PW, Ebics_Client viClient, Ebics_Return  Code) throws Exception
	{
		return false;
	}
	

	/**
	 * Copies NameFile line by line to PW. println ends each line with PrintWriter's own separator,
	 * not the file's original line endings. A missing file throws FileNotFoundException before
	 * anything is written.
	 */
	public static  void reader(PrintWriter PW, String NameFile) 
	   throws IOException {
	     FileReader fr = new FileReader(NameFile);
	     BufferedReader br = new BufferedReader(fr);
	     String s;
	     while((s = br.readLine()) != null) {
            PW.println(s);
	     }
	     br.close();
	   }
	
	/**
	 * Copies srcFilename into the configured temp directory and returns the new absolute path, or
	 * returns srcFilename when the copy is not done. The new name is the first 31 characters of
	 * the source name plus partner_user-msgType.rcv. The ids come from client or, when client is
	 * null, from the request XML. The source name must have at least 31 characters, because
	 * substring(0, 31) throws otherwise. The source file stays in place.
	 */
	public String moveFile(String srcFilename, Ebics_Client client, String msgType){
		File dst = null;
		File src = new File(srcFilename);
		if(client != null){
			// Example: source name S (the first 31 characters kept), partner P1, user U1 and type
			// HTD give <tmp>/SP1_U1-HTD.rcv.
			dst = new File(this._pConfig.getRepertoireTmp()+File.separator+src.getName().substring(0, 31)+client.getPartnerID()+"_"+client.getUserID()+"-"+msgType+".rcv");  
		}else{
			dst = new File(this._pConfig.getRepertoireTmp()+File.separator+src.getName().substring(0, 31)+this._xml.getBalise("PartnerID")+"_"+this._xml.getBalise("UserID")+"-"+msgType+".rcv");  			
		}
		// A missing source is logged and its path returned unchanged, so callers keep working with
		// the original name.
		if (!src.exists()){
			logger.warn("FILE "+srcFilename+" does NOT exists !");
			return srcFilename;
		}
		try {
			File dstDir = new File(this._pConfig.getRepertoireTmp()+File.separator);
			// Both paths are resolved canonically. Ids containing separators or ".." would move
			// the resolved parent away from the temp directory, and in that case nothing is copied
			// and the source path is returned.
			if (!dstDir.getCanonicalFile().equals(dst.getCanonicalFile().getParentFile())){
				logger.warn("MoveFile() destination "+dst.getPath()+" is not in "+dstDir.getPath());
				return srcFilename;
			}
			BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(dst));
			BufferedInputStream in = new BufferedInputStream(new FileInputStream(src));
			// Copies in 128-byte chunks until read returns -1. The initial value of len is
			// overwritten by the first read.
			byte read[] = new byte[128];
			int len = 128;
		   	while ((len = in.read(read)) > 0) {
		   		out.write(read,0,len);                          
		   	}
	   		out.flush();
		   	out.close();
		   	in.close();
		   	return dst.getAbsolutePath();
		} catch (FileNotFoundException e) {
			logger.warn("MoveFile() "+e.getMessage());
		} catch (IOException e) {
			logger.warn("MoveFile() "+e.getMessage());
		}
		return srcFilename; 
	}
	

	/**
	 * Returns "" until IdentifierClient has stored a partner id.
	 */
	public String getPartnerID() {
		return (_partnerID != null ? _partnerID : "");
	}
	
	public String getUserID() {
		return (_userID != null ? _userID : "");
	}
	
	public String getSystemID() {
		return (_systemID != null ? _systemID : "");
	}
	
	/**
	 * Raw order type, possibly null; see getOrderType for the null-safe form.
	 */
	public String get_orderType() {
		return _orderType;
	}
	
	/**
	 * Requires a version in the context; a null _ebicsVersion throws NullPointerException here.
	 */
	public String getEbicsVersion()
	{
		return _ebicsVersion.getVersion();
	}
	
	public void set_orderType(String _orderType) {
		this._orderType = _orderType;
	}
	
	
	
}
