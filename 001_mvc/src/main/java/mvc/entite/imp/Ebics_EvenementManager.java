/*
 * Builds monitoring events for the EBICS server and either sends them to an event service over
 * REST or SOAP or appends them to a local file, depending on the configured mode. Each public
 * insert method first checks that mode. It then turns its input into a TableParametreEvenement of
 * key/value pairs. That input is the event record held in _evenement, a positional string array,
 * or explicit arguments. The table is packed with the CBN code, event type, gravity, source,
 * origin, title and message into a nine-slot Object array, which goes to
 * Ebics_EvenementREST.InsertEvenement or Evenement.invoke. Methods that read _evenement need
 * SetEvenement called first.
 */
package mvc.entite.imp;

import cyvevia.evenement.ParametreEvenement;
import cyvevia.evenement.TableParametreEvenement;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.net.SocketTimeoutException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.soap.SOAPException;

import mvc.entite.Ebics_Evenement;
import mvc.entite.Ebics_EventInfoCert;
import mvc.obj.Ebics_Config;
import mvc.obj.Ebics_Date;
import mvc.obj.Evenement;
import mvc.obj.ebics.Ebics_Exception;
import mvc.obj.ebics.Ebics_Return;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

// Class Ebics_EvenementManager
// Insertion des evenements

public class Ebics_EvenementManager extends Ebics_Manager {

	/**
	 * Starts from the static logger of Ebics_Config; the constructor replaces it with the
	 * configuration's own logger when a configuration is given.
	 */
	private Logger _logger = Ebics_Config.GetLogger();
	
	// evenement instancie
	private Ebics_Evenement rtn;

	/**
	 * Source and origin fill slots four and five of every parameter array built below, whatever
	 * the event kind.
	 */
	public static final String APPLICATION_SOURCE = "EBICS SERVER";
	public static final String APPLICATION_ORIGINE = "Serveur Ebics";

	/**
	 * Event types placed in slot two of the parameter array; the default type is used only when
	 * the configuration gives no default event name of its own.
	 */
	public static final String APP_TITLE_DEFAULT = "APPLICATION";
	public static final String APP_TITLE_CERT = "VALIDCERT";
	public static final String APP_TITLE_SENDING = "EMISSION";
	public static final String APP_TITLE_RECEPT = "RECEPTION";

	/**
	 * Gravity values placed in slot three; the certificate-validation and error paths use ERREUR,
	 * the deposit, test, email and valid-certificate paths use OK.
	 */
	public static final String APP_GRAVITY_OK = "OK";
	public static final String APP_GRAVITY_ERROR = "ERREUR";

	/**
	 * Titles of this length or longer are cut to exactly 64 characters in
	 * InsererEvenementCertificatValid; no other method applies this limit.
	 */
	private static final int MAX_TITLE_LENGTH = 64;
	
	/**
	 * Placeholders inside EVENT_MESSAGE, replaced by the user id and the certificate information
	 * before the message is sent or written to file.
	 */
	private static final String TAG_USERID = "#USER_ID#";
	private static final String TAG_CERT = "#CERT_TYPE#";
	private static final String EVENT_TITLE = "Certificat Ebics : Attente de validation";
	private static final String EVENT_MESSAGE = "Les informations du certificat "+TAG_CERT+" du User_id "+TAG_USERID+" ont été envoyées et doivent être validées.";
	
	/**
	 * The instance initializer for _logger runs after super(conf) returns, so a null conf leaves
	 * the static Ebics_Config logger in place.
	 */
	public Ebics_EvenementManager(Ebics_Config conf) {
		super(conf);
		if(conf !=null)
			_logger = conf.getLogger();
	}

	/**
	 * Returns the event record that InsererEvenement, InsertEventFILE, InsertEventFILE_ValidCert
	 * and the HEADER_MONITOR checks of the deposit and statement methods read.
	 */
	public Ebics_Evenement GetEvenement() {
		return _evenement;
	}

	/**
	 * Must be called with a non-null record before any method that reads _evenement, since those
	 * methods dereference it without a null check.
	 */
	public void SetEvenement(Ebics_Evenement evenement) {
		_evenement = evenement;
	}

	
	/**
	 * Reports an EBICS error described by _evenement. In FILE mode the file record is written
	 * first and the rest of the method then builds parameters that neither transport branch sends,
	 * so only the file receives the event.
	 */
	public void InsererEvenement() throws Exception
	{
		String EvtMode = _config.get_ModeEVT();

		_logger.log(Level.INFO, "InsererEvenement Choix Type:"+_config.get_ModeEVT()); 
    	// The mode comparison ignores case, so "rest", "Soap" or "file" are all accepted; any
    	// other value aborts before anything is written or sent.
    	if (!EvtMode.equalsIgnoreCase("REST") && !EvtMode.equalsIgnoreCase("SOAP") && !EvtMode.equalsIgnoreCase("FILE")) {
    		_logger.log(Level.INFO,"InsererEvenement: Mode Inconnu");
			throw new Ebics_Exception(
					Ebics_Exception.enumErrCode.EBICS_INTERNAL_ERROR,
					"Mode d'insertion des evenements inconnu");
		}

    	// The file is written before the defaults below are applied, so it shows the message and
    	// segment ids exactly as _evenement holds them, possibly null.
    	if (_config.get_ModeEVT().equalsIgnoreCase("FILE")) {
    		_logger.log(Level.INFO, "InsererEvenement: FILE"); 
    		InsertEventFILE();
    	}		
		
		// Missing message and segment ids become "0" in the record itself, so the change persists
		// in _evenement for later calls.
		if (_evenement.getMessageID() == null)
			_evenement.setMessageID("0");
		if (_evenement.getSegmentID() == null)
			_evenement.setSegmentID("0");

		//critere de la table des parametres evenements pouvant etre recuprer dans le monitor
		//ici que les parametre standards utilisés dans l'application
		TableParametreEvenement viParams = new TableParametreEvenement();
		// A non-empty monitor header is wrapped in braces, so a header of a:1 is sent as {a:1}.
		if (_evenement.get_HeaderMonitor().length()>0)
			viParams.getItem().add(new ParametreEvenement("HEADER_MONITOR","{"+_evenement.get_HeaderMonitor()+"}"));
		// Appending an empty string turns the cab id into its text form, as the parameter values
		// are strings.
		viParams.getItem().add(new ParametreEvenement("CAB_ID", _evenement.getCabID()+""));
		// A null partner or user is sent as "0" rather than left out, so the monitor always
		// receives these keys.
		viParams.getItem().add(new ParametreEvenement("PARTNERID",_evenement.getPartner()!=null?_evenement.getPartner() : "0"));
		viParams.getItem().add(new ParametreEvenement("CUS_USERID",_evenement.getUser()!=null?_evenement.getUser() : "0"));
		viParams.getItem().add(new ParametreEvenement("CUS_ID", _evenement.getUserID()+""));
		viParams.getItem().add(new ParametreEvenement("MESSAGEID",_evenement.getMessageID()));
		viParams.getItem().add(new ParametreEvenement("CABINFO",_evenement.getCabInformation()));
		// Records when the event was built, in the GMT format that Ebics_Date.DateGMTBase returns.
		viParams.getItem().add(new ParametreEvenement("DTEVEMENTEBICS",Ebics_Date.DateGMTBase()));
		viParams.getItem().add(new ParametreEvenement("SEGMENTID",_evenement.getSegmentID()));
		viParams.getItem().add(new ParametreEvenement("CFU_CODE","EBICS"));
		viParams.getItem().add(new ParametreEvenement("CSE_TYPE",_evenement.getCseType()!=null?_evenement.getCseType() : ""));

		//Sert dans le monitor pour retrouver les infos des messages
		viParams.getItem().add(new ParametreEvenement("CEBM_ID",_evenement.getMessageID()));
		viParams.getItem().add(new ParametreEvenement("EBICS_VERSION",_evenement.getEbicsVersion()+""));
		// Next, the file format goes under EBICS_BTF when the EBICS version equals H005 ignoring
		// case, and under EBICS_FILEFORMAT for any other version; an empty or null format is sent
		// as an empty string.
		viParams.getItem().add(new ParametreEvenement("EBICS_ORDERTYPE",_evenement.get_MessageType()+""));
		// H005 : format du flux sous forme de BTF
		if (_evenement.getEbicsVersion().equalsIgnoreCase("H005") )
			viParams.getItem().add(new ParametreEvenement("EBICS_BTF",""+(StringUtils.isNotEmpty(_evenement.getFileFormat()) ? _evenement.getFileFormat():"")));
		else
			viParams.getItem().add(new ParametreEvenement("EBICS_FILEFORMAT",""+(StringUtils.isNotEmpty(_evenement.getFileFormat()) ? _evenement.getFileFormat():"")));
		

		// Looks up the return code and report text matching the event's error code, so the monitor
		// gets both next to the raw code in the title.
		Ebics_Return rtn = Ebics_Return.getEbics_Return(_evenement.getCode());
		viParams.getItem().add(new ParametreEvenement("RETURN_CODE", rtn.ReturnCode));
		viParams.getItem().add(new ParametreEvenement("REPORT_TEXT", rtn.ReportText));
		
		// Slot order is fixed: CBN code, event type, gravity, source, origin, title, message,
		// parameter table, then the counter 1; the labels written by InsertEventFILE follow the
		// same order.
		Object[] viParameters = {
				_config.getCbnCode(),
				(!_config.getDefaultEvt().isEmpty()?_config.getDefaultEvt():APP_TITLE_DEFAULT),
				APP_GRAVITY_ERROR,
				APPLICATION_SOURCE,
				APPLICATION_ORIGINE,
				"Erreur EBICS:" + _evenement.getCode(),
				_evenement.getFormatedMessage(),
				viParams, // tableau parametres standards
				1 };
		
		///// Core /////
		if (_config.get_ModeEVT().equalsIgnoreCase("REST")) {
			_logger.log(Level.INFO,"InsererEvenement: REST");
			// The REST result is only logged; a failure inside the REST call propagates out of
			// this method.
			long viResult = Ebics_EvenementREST.InsertEvenement(_config, viParameters);
			_logger.log(Level.INFO,"InsererEvenement Result : "+viResult);

		} else if (_config.get_ModeEVT().equalsIgnoreCase("SOAP")){
			_logger.log(Level.INFO,"InsererEvenement: SOAP");
			// The Evenement is built inside the try, so failures from its construction reach the
			// handlers below as well as failures from invoke.
			try {
				Evenement evenement = new Evenement(_config.getUrlEvenement(), _config);
				Long result = (Long) evenement.invoke(viParameters);
				_logger.log(Level.INFO, "InsererEvenement Result :" + result);
			} catch (SocketTimeoutException ste) {
					// A SOAP timeout is only logged as a warning and the method returns normally,
					// so the caller cannot tell the event was not delivered.
					logger.warn("EVENT Timeout Exception: " + ste.getMessage());
			} catch (SOAPException se) {
				// A SOAP fault is rethrown as an internal Ebics_Exception whose text carries the
				// SOAP message.
				logger.error("SOAP Exception: " + se.getMessage()); 
				throw new Ebics_Exception(
						Ebics_Exception.enumErrCode.EBICS_INTERNAL_ERROR, null,"EVT SOAP : "+ se.getMessage()); 
			}
			
			catch (Exception e) {
				e.getMessage();
				if (e.getCause() != null)
					e.getCause().getMessage();
				// Any other exception is logged as fatal unless its message text is exactly
				// "SocketTimeoutException", in which case it is logged as a timeout warning; in
				// both cases it is then rethrown unchanged.
				if (!"SocketTimeoutException".equals(e.getMessage()))
					_logger.fatal("WS_Event: Web Service inaccessible: "+e.getMessage());
				else
					_logger.warn("EVENT Timeout Exception: " + e.getMessage());
				throw e;
			}


		}
		///// END /////
	}

	
	/**
	 * Reports a successful test file deposit. It reads nothing from _evenement, so it can run
	 * without SetEvenement; msg, when not null, is appended after a blank line.
	 */
	public void InsererEvenementDepotTest(String[] tabStringValue, String msg) throws Exception {
		_logger.log(Level.INFO,"InsererEvenementDepotTest:");

		String EvtMode = _config.get_ModeEVT();
		_logger.log(Level.INFO, "InsererEvenementDEPOT Choix Type:"+_config.get_ModeEVT());
		// FILE mode is rejected here, unlike InsererEvenement, so this event can only be sent over
		// REST or SOAP.
		if (!EvtMode.equalsIgnoreCase("REST") && !EvtMode.equalsIgnoreCase("SOAP")) {
			_logger.log(Level.INFO,"InsererEvenementRLV: Mode Inconnu");
			throw new Ebics_Exception(
					Ebics_Exception.enumErrCode.EBICS_INTERNAL_ERROR,
					"Mode d'insertion des evenements inconnu");
		}

		// Expects at least eight entries: CSE type, user id, partner id, contract, CFU code, cab
		// id, CBN code and CEBM id at indexes 0 to 7; a shorter array throws
		// ArrayIndexOutOfBoundsException.
		TableParametreEvenement tabEvt = new TableParametreEvenement();
		tabEvt.getItem().add(new ParametreEvenement("CSE_TYPE", tabStringValue[0]));
		tabEvt.getItem().add(new ParametreEvenement("CUS_USERID", tabStringValue[1]));
		tabEvt.getItem().add(new ParametreEvenement("PARTNERID", tabStringValue[2]));
		tabEvt.getItem().add(new ParametreEvenement("CAB_CONTRAT_DEM", tabStringValue[3]));
		tabEvt.getItem().add(new ParametreEvenement("CFU_CODE", tabStringValue[4]));
		tabEvt.getItem().add(new ParametreEvenement("CAB_ID", tabStringValue[5]));
		
		tabEvt.getItem().add(new ParametreEvenement("CBN_CODE", tabStringValue[6]));
		// CEBM ID pour identifier la commande
		tabEvt.getItem().add(new ParametreEvenement("CEBM_ID", tabStringValue[7]));
		
		String strMsg = "Un fichier de test a été envoyé avec succès.\n\n";
		if (msg != null)
			strMsg += msg;

		// Gravity is OK and the title is fixed, so only the message body and parameter table vary
		// between calls.
		Object[] viParametres = {
				_config.getCbnCode(),
				(!_config.getDefaultEvt().isEmpty()?_config.getDefaultEvt():APP_TITLE_DEFAULT),
				APP_GRAVITY_OK, APPLICATION_SOURCE,APPLICATION_ORIGINE,
				"DEPOT FICHIER TEST OK",
				strMsg,
				tabEvt, 1 };
		
		
		if (_config.get_ModeEVT().equalsIgnoreCase("REST")) {
			_logger.log(Level.INFO,"InsererEvenement: REST");
			long viResult = Ebics_EvenementREST.InsertEvenement(_config, viParametres);
			_logger.log(Level.INFO,"InsererEvenement Result : "+viResult);
		} else if (_config.get_ModeEVT().equalsIgnoreCase("SOAP")){
			_logger.log(Level.INFO,"InsererEvenementDEPOT: SOAP");
			try {
				Evenement evenement = new Evenement(_config.getUrlEvenement(), _config);
				Long result = (Long) evenement.invoke(viParametres);
				_logger.log(Level.INFO, "InsererEvenement Result :"	+ result); 
			} catch (SocketTimeoutException ste) {
					// Timeouts are swallowed here too; other exceptions from construction or
					// invoke propagate without the fatal log that InsererEvenement writes.
					logger.warn("EVENT Timeout Exception: " + ste.getMessage());
			} catch (SOAPException se) {
				logger.error("SOAP Exception: " + se.getMessage()); 
				throw new Ebics_Exception(
						Ebics_Exception.enumErrCode.EBICS_INTERNAL_ERROR, null,"EVT SOAP : "+ se.getMessage()); 
			}
		}
	}

	
	/**
	 * InsererEvenementDepot
	 * 
	 * @param tabStringValue
	 *            tableau de toutes les informations retours Monitor
	 * @param i
	 *            1 si envoi du message OK, autre valeur si erreur
	 * @param strMsg
	 *            texte ajouté au message (optionnel)
	 */
	public void InsererEvenementDepot(String[] tabStringValue, int i, String strMsg)
			throws Exception {

		// Reports a file deposit. i equal to 1 means the send succeeded; any other value builds a
		// rejection message that includes the code at index 15 and the service at index 7.
		_logger.log(Level.INFO,"InsererEvenementDEPOT : (  ," + i + ", "+strMsg+")");
		
		String EvtMode = _config.get_ModeEVT();
		_logger.log(Level.INFO, "InsererEvenementDEPOT Choix Type:"+_config.get_ModeEVT());
		// Only REST and SOAP are accepted, so a FILE configuration makes deposit reporting throw.
		if (!EvtMode.equalsIgnoreCase("REST") && !EvtMode.equalsIgnoreCase("SOAP")) {
    		_logger.log(Level.INFO,"InsererEvenementRLV: Mode Inconnu");
			throw new Ebics_Exception(
					Ebics_Exception.enumErrCode.EBICS_INTERNAL_ERROR,
					"Mode d'insertion des evenements inconnu");
		}

		String Message ="";
		String depotTitre="";
		
		// Only the title and the message text depend on i; the event type stays EMISSION and the
		// gravity stays OK in both cases.
		if (i == 1) {
			//Emission avec succès
			Message ="Fichier déposé [CSE_TYPE="+tabStringValue[0]+"].[CFH_IDTRANSFERT="+tabStringValue[1]+"].[CAB_CONTRAT="+tabStringValue[2]+"].[CUS_USERID="+tabStringValue[3]+"]";
			depotTitre = "DEPOT FICHIER OK";
		} else {
			// Emission avec echec
			Message = "Erreur lors du dépôt :"
					+ "  Le WebService a rejeté le fichier"
			 		+" (Code : "+tabStringValue[15]+ ")"
			 		+ ".\r\nAbonnement : "+tabStringValue[2]
			 		+"\r\nUtilisateur : "+tabStringValue[3]+"\r\nService : "+tabStringValue[7]+"\r\n";
			depotTitre = "DEPOT FICHIER NOK";
		}
		
		// The optional caller text comes after a blank line, following either the success or the
		// failure message.
		if ( strMsg != null)
			Message +="\n\n"+strMsg;
		
		//Gestion des multiples signatures
		int nbSign = Integer.parseInt(tabStringValue[17]);
		
		// Array layout: 0 CSE type, 1 transfer id, 2 contract, 3 user, 4 CFU code, 5 cab id, 6 CFH
		// id, 7 file format, 8 order id, 9 timestamp, 10 host id, 11 CEBM id, 12 BTF, 13 version,
		// 14 order type, 15 error code, 17 signature count, then signatures from 18. Index 17 goes
		// through Integer.parseInt, so a non-numeric value throws NumberFormatException.
		TableParametreEvenement tabEvt = new TableParametreEvenement();
		tabEvt.getItem().add(new ParametreEvenement("CFU_CODE", tabStringValue[4]));
		tabEvt.getItem().add(new ParametreEvenement("CAB_ID", tabStringValue[5]));
		
		tabEvt.getItem().add(new ParametreEvenement("CFH_IDTRANSFERT", tabStringValue[1]));
		tabEvt.getItem().add(new ParametreEvenement("CFH_ID", tabStringValue[6]));

		tabEvt.getItem().add(new ParametreEvenement("CSE_TYPE", tabStringValue[0]));
		// The file format key is added only when index 7 holds a non-empty value, so the monitor
		// sees no EBICS_FILEFORMAT entry otherwise.
		if (tabStringValue[7] != null && !tabStringValue[7].equalsIgnoreCase(""))
			tabEvt.getItem().add(new ParametreEvenement("EBICS_FILEFORMAT", tabStringValue[7]));
				
		//Infos ajoutées pour le keyuser
		tabEvt.getItem().add(new ParametreEvenement("CAB_CONTRAT_DEM", tabStringValue[2]));
		tabEvt.getItem().add(new ParametreEvenement("CUS_USERID_DEM", tabStringValue[3]));
		tabEvt.getItem().add(new ParametreEvenement("ORDER_ID", tabStringValue[8]));
		tabEvt.getItem().add(new ParametreEvenement("TIMESTAMP", tabStringValue[9]));
		tabEvt.getItem().add(new ParametreEvenement("HOST_ID", tabStringValue[10]));
		// Combines contract and user, e.g. contract C1 and user U1 give "C1 / U1".
		tabEvt.getItem().add(new ParametreEvenement("CABINFO", tabStringValue[2]+" / "+tabStringValue[3]));
		// CEBM ID pour identifier la commande
		tabEvt.getItem().add(new ParametreEvenement("CEBM_ID", tabStringValue[11]));
		tabEvt.getItem().add(new ParametreEvenement("EBICS_BTF", tabStringValue[12]));
		tabEvt.getItem().add(new ParametreEvenement("EBICS_VERSION", tabStringValue[13]));
		tabEvt.getItem().add(new ParametreEvenement("EBICS_ORDERTYPE", tabStringValue[14])); 
		// Gestion des multiples signatures
		tabEvt.getItem().add(new ParametreEvenement("NB_SIGN",""+nbSign));
		// Signature j is read from index 18+j: with a count of 2, SIGN_0 and SIGN_1 come from
		// indexes 18 and 19, so the array needs at least 20 entries. A count of zero or less adds
		// no SIGN keys, and a null signature is sent as the text "null".
		for (int j=0; j<nbSign;j++)
			tabEvt.getItem().add(new ParametreEvenement("SIGN_"+j,""+tabStringValue[18+j]));
		// Like InsererEvenement, this reads _evenement, so the record must be set even though all
		// other data comes from the array.
		if (_evenement.get_HeaderMonitor().length()>0)
			tabEvt.getItem().add(new ParametreEvenement("HEADER_MONITOR","{"+_evenement.get_HeaderMonitor()+"}"));

		// Type is always EMISSION, regardless of the outcome passed in i.
		Object[] viParametres = {
				_config.getCbnCode(),
				APP_TITLE_SENDING,
				APP_GRAVITY_OK,
				APPLICATION_SOURCE,APPLICATION_ORIGINE,
				depotTitre,
				Message,
				tabEvt, 1 };
		
		if (_config.get_ModeEVT().equalsIgnoreCase("REST")) {
			_logger.log(Level.INFO,"InsererEvenement: REST");
			long viResult = Ebics_EvenementREST.InsertEvenement(_config, viParametres);
			_logger.log(Level.INFO,"InsererEvenement Result : "+viResult);
		} else if (_config.get_ModeEVT().equalsIgnoreCase("SOAP")) {
			_logger.log(Level.INFO,"InsererEvenementDEPOT: SOAP");
			// The Evenement is built outside the try, so only failures of invoke reach the
			// handlers below.
			Evenement evenement = new Evenement(_config.getUrlEvenement(), _config);
			try {
				Long result = (Long) evenement.invoke(viParametres);
				_logger.log(Level.INFO, "InsererEvenement Result :"	+ result);
			} catch (SocketTimeoutException ste) {
					// A timeout is logged and swallowed; a SOAP fault is wrapped as an internal
					// Ebics_Exception.
					logger.warn("EVENT Timeout Exception: " + ste.getMessage());
			} catch (SOAPException se) {
				logger.error("SOAP Exception: " + se.getMessage()); 
				throw new Ebics_Exception(
						Ebics_Exception.enumErrCode.EBICS_INTERNAL_ERROR, null,"EVT SOAP : "+ se.getMessage()); 
			}
		}
	}
	
	/**
	 * InsererEvenementRLV
	 * 
	 * @param tabStringValue
	 *            tableau de toutes les informations retours Monitor
	 * @param status
	 *            1 si réception OK, autre valeur si erreur
	 * @param Text
	 *            texte ajouté au message (optionnel)
	 * @param bTest
	 *            1 en mode test
	 * @param ref
	 *            identifiant CEBM_ID
	 */
	public void InsererEvenementRLV(String[] tabStringValue, int status, String Text, int bTest, long ref )
			throws Exception {
		// Reports the reception of a statement. status 1 means success, bTest 1 adds " (Mode
		// Test)" to the title, and ref becomes the CEBM_ID parameter instead of an array entry.
		String EvtMode = _config.get_ModeEVT();
		_logger.log(Level.INFO, "InsererEvenementRLV: "+status);
		_logger.log(Level.INFO,  "InsererEvenementRLV Choix Type: "+EvtMode);
		// FILE is not accepted, matching the deposit methods.
		if (!EvtMode.equalsIgnoreCase("REST") && !EvtMode.equalsIgnoreCase("SOAP")) {
			_logger.log(Level.INFO,"InsererEvenementRLV: Mode Inconnu");
			throw new Ebics_Exception(
					Ebics_Exception.enumErrCode.EBICS_INTERNAL_ERROR,
					"Mode d'insertion des evenements inconnu");
		}
		
		String Message ="";
		String depotTitre="";
		// Defaults describe a failed reception; the success branch switches gravity to OK, and the
		// failure branch replaces the type with the configured default.
		String gravity=APP_GRAVITY_ERROR;
		String title=APP_TITLE_RECEPT;
		
		// Starts from the return code for EBICS_OK, so success events and failures without a code
		// at index 9 both report that code.
		Ebics_Return rtn = Ebics_Return.getEbics_Return(Ebics_Return.EBICS_OK);
		
		// On success the message lists the contract from index 2 and the user from index 3,
		// followed by Text when it is not null.
		if (status==1) { 
			//Réception avec succès
			Message = "Abonnement  : "+tabStringValue[2]
					+"\r\nUtilisateur : "+tabStringValue[3]+"\r\n";
		 	if (Text != null)
				Message += Text;
		 		// Despite the indentation, this assignment and the gravity change are not governed
		 		// by the Text check; only the append above is, so they run on every success.
		 		depotTitre = "RECEPTION RELEVE OK"+(bTest==1?" (Mode Test)":"");
		 		gravity = APP_GRAVITY_OK;
		} else {
			// Réception avec echec
			Message = "Erreur";
		 	// The error code at index 9 is used only when the array is long enough and the entry
		 	// is non-empty; e.g. a code E1 gives "Erreur (E1) " and selects E1's return text.
		 	if (tabStringValue.length>9 && tabStringValue[9].length()>0) {
		 		Message +=" ("+ tabStringValue[9] + ") ";
		 		rtn =  Ebics_Return.getEbics_Return(tabStringValue[9]);
		 	}		
			Message += "lors de la réception du relevéAbonnement  : "+tabStringValue[2]
					+"\r\nUtilisateur : "+tabStringValue[3]+"\r\n";
			
			if (Text != null)
				Message += Text;
			
	 		depotTitre = "RECEPTION RELEVE NOK"+(bTest==1?" (Mode Test)":"");
	 		// Failures use the configured default event type when it is non-empty, otherwise
	 		// APPLICATION, instead of RECEPTION.
	 		title = !_config.getDefaultEvt().isEmpty()?_config.getDefaultEvt():APP_TITLE_DEFAULT;
	 		gravity = APP_GRAVITY_ERROR;
		}
		
		// Layout here differs from the deposit methods: 0 CSE type, 1 customer id, 2 contract, 3
		// user, 4 CFU code, 5 cab id, 6 CRH id, 7 file format, 9 error code, 10 BTF, 11 version,
		// 12 order type. Reads reach index 12, so a shorter array throws even after the length
		// check above.
		TableParametreEvenement tabEvt = new TableParametreEvenement();
		tabEvt.getItem().add(new ParametreEvenement("CFU_CODE", tabStringValue[4]));
		tabEvt.getItem().add(new ParametreEvenement("CAB_ID", tabStringValue[5]));
		tabEvt.getItem().add(new ParametreEvenement("CUS_ID", tabStringValue[1]));
		// CRH_ID is sent only when index 6 is non-empty.
		if (!tabStringValue[6].equalsIgnoreCase(""))
			tabEvt.getItem().add(new ParametreEvenement("CRH_ID", tabStringValue[6]));
		tabEvt.getItem().add(new ParametreEvenement("CSE_TYPE", tabStringValue[0]));
		if (tabStringValue[7] != null && !tabStringValue[7].equalsIgnoreCase(""))
			tabEvt.getItem().add(new ParametreEvenement("EBICS_FILEFORMAT", tabStringValue[7]));
		//Infos ajoutées pour le keyuser
		tabEvt.getItem().add(new ParametreEvenement("CAB_CONTRAT_DEM", tabStringValue[2]));
		tabEvt.getItem().add(new ParametreEvenement("CUS_USERID_DEM", tabStringValue[3]));
		tabEvt.getItem().add(new ParametreEvenement("CABINFO", tabStringValue[2]+" / "+tabStringValue[3]));
		// CEBM ID pour identifier la commande pour le RLV
		tabEvt.getItem().add(new ParametreEvenement("CEBM_ID", ""+ref));
		tabEvt.getItem().add(new ParametreEvenement("EBICS_BTF", tabStringValue[10]));
		tabEvt.getItem().add(new ParametreEvenement("EBICS_VERSION", tabStringValue[11]));
		tabEvt.getItem().add(new ParametreEvenement("EBICS_ORDERTYPE", tabStringValue[12]));
		// Carries the return code and text chosen above, EBICS_OK's unless a failure supplied a
		// code.
		tabEvt.getItem().add(new ParametreEvenement("RETURN_CODE", rtn.ReturnCode));
		tabEvt.getItem().add(new ParametreEvenement("REPORT_TEXT", rtn.ReportText));
		if (_evenement.get_HeaderMonitor().length()>0)
			tabEvt.getItem().add(new ParametreEvenement("HEADER_MONITOR","{"+_evenement.get_HeaderMonitor()+"}"));
	
		// Type and gravity come from the branch taken above.
		Object[] viParametres = {
				_config.getCbnCode(),
				title,
				gravity,
				APPLICATION_SOURCE,APPLICATION_ORIGINE,
				depotTitre,
				Message,
				tabEvt,
				1 };
		// The REST result is assigned to a Long and only logged.
		if (EvtMode.equalsIgnoreCase("REST")) {
			_logger.log(Level.INFO,"InsererEvenement: REST mode ");
			Long result = Ebics_EvenementREST.InsertEvenement(_config, viParametres);
			_logger.log(Level.INFO,"InsererEvenement Result : "+ result);
		}
		else if (EvtMode.equalsIgnoreCase("SOAP")) {
			_logger.log(Level.INFO,"InsererEvenementRLV: SOAP mdoe");
			// Built outside the try, so constructor failures are not converted by the handlers
			// below.
			Evenement evenement = new Evenement(_config.getUrlEvenement(), _config);
			try {
				Long result = (Long) evenement.invoke(viParametres);
				_logger.log(Level.INFO, "InsererEvenement Result : " + result);
			} catch (SocketTimeoutException ste) {
					logger.warn("EVENT Timeout Exception: " + ste.getMessage());
			} catch (SOAPException se) {
				logger.error("SOAP Exception: " + se.getMessage()); 
				throw new Ebics_Exception(
						Ebics_Exception.enumErrCode.EBICS_INTERNAL_ERROR, null,"EVT SOAP : "+ se.getMessage()); 
			}
		}
	}

	

	/**
	 * InsererEvenementValidationCertificat
	 * 
	 * @param evtPrm
	 *            informations du certificat à valider
	 */
	public void InsererEvenementValidationCertificat(Ebics_EventInfoCert evtPrm) throws Exception {
		// Reports that certificate information was sent and awaits validation; the event always
		// carries gravity ERREUR and type VALIDCERT.
		String EvtMode = _config.get_ModeEVT();
		_logger.log(Level.INFO, "InsererEvenementValidationCertificat Choix Type:"+_config.get_ModeEVT());
		// Accepts FILE as well as REST and SOAP. In FILE mode the file is written and no service
		// is called, because the branches at the end handle only SOAP and REST.
		if (!EvtMode.equalsIgnoreCase("REST") && !EvtMode.equalsIgnoreCase("SOAP") && !EvtMode.equalsIgnoreCase("FILE")) {
    		_logger.log(Level.INFO,"InsererEvenementRLV: Mode Inconnu");
			throw new Ebics_Exception(
					Ebics_Exception.enumErrCode.EBICS_INTERNAL_ERROR,
					"Mode d'insertion des evenements inconnu");
		}
		
		// mode fichier
		if (EvtMode.equalsIgnoreCase("FILE")) {
       		// In FILE mode the configured event URL is used as the path of the file to append to.
       		_logger.log(Level.INFO, "InsererEvenementValidationCertificat: FILE to "+_config.getUrlEvenement());
    		InsertEventFILE_ValidCert(evtPrm);
    	}		
		
    	logger.info(" msg:"+EVENT_MESSAGE);
    	logger.info("    replace: '"+TAG_USERID+"' with '"+evtPrm.getUserID()+"'");		
    	logger.info("    replace: '"+TAG_CERT+"' with '"+evtPrm.getMsgInfo()+"'");		
		// Fills the template; e.g. user U1 and certificate info X1 give "Les informations du
		// certificat X1 du User_id U1 ont été envoyées et doivent être validées."
		String strMessage = EVENT_MESSAGE.replace(TAG_USERID, evtPrm.getUserID());
		strMessage = strMessage.replace(TAG_CERT, evtPrm.getMsgInfo());

		// Compose EVT message body
		TableParametreEvenement viParams = new TableParametreEvenement();
		// The service receives these six fields from evtPrm, whereas the file variant writes
		// evtPrm's own parameter array instead.
		viParams.getItem().add(new ParametreEvenement(
				"CUS_USERID",		evtPrm.getUserID()));
		viParams.getItem().add(new ParametreEvenement(
				"PARTNERID",		evtPrm.getPartnerID()));
		viParams.getItem().add(new ParametreEvenement(
				"CFU_CODE", 		evtPrm.getCfuCode()));
		viParams.getItem().add(new ParametreEvenement(
				"CAB_ID",			evtPrm.getCabID()));
		viParams.getItem().add(new ParametreEvenement(
				"CBN_CODE",			evtPrm.getCbnCode()));
		viParams.getItem().add(new ParametreEvenement(
				"CUS_ID",			evtPrm.getCusID()));
	
		Object[] viParameters = { _config.getCbnCode(),
					APP_TITLE_CERT,
					APP_GRAVITY_ERROR,
					APPLICATION_SOURCE,APPLICATION_ORIGINE,
					EVENT_TITLE,strMessage,
					viParams, 1 };

		// SOAP is checked before REST here, but each call reaches only one branch.
		if (EvtMode.equalsIgnoreCase("SOAP")) {
			_logger.log(Level.INFO,"InsererEvenementValidationCertificat: SOAP to "+_config.getUrlEvenement());
			// Built outside the try; only invoke failures reach the handlers.
			Evenement evenement = new Evenement(_config.getUrlEvenement(), _config);
			try {
				Long result = (Long) evenement.invoke(viParameters);
				_logger.log(Level.INFO, "InsererEvenement Result :" + result);
			} catch (SocketTimeoutException ste) {
					logger.warn("EVENT Timeout Exception: " + ste.getMessage());
			} catch (SOAPException se) {
				logger.error("SOAP Exception: " + se.getMessage()); 
				throw new Ebics_Exception(
						Ebics_Exception.enumErrCode.EBICS_INTERNAL_ERROR, null,"EVT SOAP : "+ se.getMessage()); 
			}
		} else if (EvtMode.equalsIgnoreCase("REST")) {
			_logger.log(Level.INFO,"InsererEvenementValidationCertificat: REST to "+_config.getUrlEvenement());
			long viResult = Ebics_EvenementREST.InsertEvenement(_config, viParameters);
			_logger.log(Level.INFO,"InsererEvenement Result : "+viResult);
		}
	}
	
	/**
	 * Module InsertEventFILE qui met l'évenement dans un fichier...
	 * 
	 * @throws Exception
	 */
	public void InsertEventFILE() throws Exception {
		
    	// The event URL from the configuration is treated as a file path; the FileWriter is opened
    	// in append mode, so records accumulate.
    	String filename = _config.getUrlEvenement();
 		try {
			FileWriter fstream = new FileWriter(filename,true);
			BufferedWriter out = new BufferedWriter(fstream);
			// Every line starts with the current time in this pattern followed by three spaces.
			// new Date() is evaluated per line, so lines of one record can carry different
			// seconds.
			DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss   ");
			out.write("\n");
			out.write(dateFormat.format(new Date())+"Message WS_EVENT\n");
			out.write(dateFormat.format(new Date())+"   Cbn code   = "+_config.getCbnCode()+"\n"); 	
			out.write(dateFormat.format(new Date())+"   type event = APPLICATION\n");	
			out.write(dateFormat.format(new Date())+"   gravité    = ERREUR\n");			
			out.write(dateFormat.format(new Date())+"   source     = EBICS_SERVER\n");							
			// The file title uses getCodeExtended and the message uses getMessage, while the
			// service path uses getCode and getFormatedMessage, so file and service records of the
			// same event can differ.
			out.write(dateFormat.format(new Date())+"   origine    = "+_evenement.getOrigine()+"\n");										
			out.write(dateFormat.format(new Date())+"   titre      = Erreur EBICS:"+_evenement.getCodeExtended()+"\n" ); 															
			out.write(dateFormat.format(new Date())+"   message    = "+_evenement.getMessage()+"\n" );																		
			out.write(dateFormat.format(new Date())+"   parametres = \n");																					

			out.write(dateFormat.format(new Date())+"        CAB_ID="+ _evenement.getCabID()+"\n");
			out.write(dateFormat.format(new Date())+"        PARTNERID="+(_evenement.getPartner()!=null ? _evenement.getPartner() : "0")+"\n");
			out.write(dateFormat.format(new Date())+"        CUS_USERID="+ (_evenement.getUser() != null ? _evenement.getUser() : "0")+"\n");
			out.write(dateFormat.format(new Date())+"        CUS_ID="+ _evenement.getUserID()+"\n");
			// Written before InsererEvenement applies its "0" defaults, so a null id is written as
			// "null".
			out.write(dateFormat.format(new Date())+"        MESSAGEID="+_evenement.getMessageID()+"\n");
			out.write(dateFormat.format(new Date())+"        CABINFO="+ _evenement.getCabInformation()+"\n");
			out.write(dateFormat.format(new Date())+"        DTEVEMENTEBICS="+ Ebics_Date.DateGMTBase()+"\n");
			out.write(dateFormat.format(new Date())+"        SEGMENTID="+ _evenement.getSegmentID()+"\n");
			out.write(dateFormat.format(new Date())+"        CFU_CODE=EBICS"+"\n");
			out.write(dateFormat.format(new Date())+"        CSE_TYPE="+(_evenement.getCseType() !=null?_evenement.getCseType():"")+"\n");
			// Mirrors the counter slot of the parameter array, which is always 1.
			out.write(dateFormat.format(new Date())+"   compteur ? = 1\n");							
			
			//Fermeture du fichier
			out.close();
			} catch (Exception e) {
					// All exceptions, including I/O errors and a null _evenement, are logged and
					// not rethrown, so the caller continues as if the event were written.
					_logger.error("WS_EVENT: " + e.getMessage());
			}
	}

	
	/**
	 * Module InsertEventFILE_ValidCert qui met l'évenement de validation cert dans un fichier...
	 * 
	 * @throws Exception
	 */
	public void InsertEventFILE_ValidCert(Ebics_EventInfoCert evtPrm) throws Exception {
		
    	// Builds the same filled-in message as the service path, using EVENT_MESSAGE with both
    	// tags replaced.
    	String filename = _config.getUrlEvenement();
    	String strMessage = EVENT_MESSAGE.replace(TAG_USERID, evtPrm.getUserID());
		strMessage = strMessage.replace(TAG_CERT, evtPrm.getMsgInfo());

 		try {
			FileWriter fstream = new FileWriter(filename,true);
			BufferedWriter out = new BufferedWriter(fstream);
			DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss   ");
			out.write("\n");
			out.write(dateFormat.format(new Date())+"Message WS_EVENT\n");
			out.write(dateFormat.format(new Date())+"   Cbn code   = "+_config.getCbnCode()+"\n"); 	
			out.write(dateFormat.format(new Date())+"   type event = VALIDCERT\n");	
			out.write(dateFormat.format(new Date())+"   gravité    = ERREUR\n");			
			out.write(dateFormat.format(new Date())+"   source     = EBICS_SERVER\n");							
			// Reads the origin from _evenement, so the record must be set even for certificate
			// events; if it is null the exception is caught below and the record is left
			// incomplete.
			out.write(dateFormat.format(new Date())+"   origine    = "+_evenement.getOrigine()+"\n");										
			out.write(dateFormat.format(new Date())+"   titre      = "+EVENT_TITLE+"\n" ); 															
			out.write(dateFormat.format(new Date())+"   message    = "+strMessage+"\n" );																		
			out.write(dateFormat.format(new Date())+"   parametres = \n");																					

			// One line per parameter from evtPrm, written as key=value in array order.
			ParametreEvenement[] prm = evtPrm.getPrmsEvent();
			for (int i=0; i<prm.length;i++)
				out.write(dateFormat.format(new Date())+"        "+prm[i].getSvClef()+"="+prm[i].getSvValeur()+"\n");
			
			out.write(dateFormat.format(new Date())+"   compteur ? = 1\n");							
			
			//Fermeture du fichier
			out.close();
			} catch (Exception e) {
					// As in InsertEventFILE, failures are only logged and the method returns
					// normally.
					_logger.error("WS_EVENT: " + e.getMessage());
			}
	}
	
	
	/**
	 * InsertEventEmail Emission d'un mail generique. 
	 * 
	 * SOAP ou REST en fonction du fichier de config
	 * 
	 */
	public void InsertEventEmail(String sujet, String message, String adrDst, String nomDst) throws Exception {

		// Asks the event service to send a generic email. The recipient address and name travel as
		// ADR_DST and NOM_DST, and the subject and body fill the title and message slots.
		_logger.log(Level.INFO,"InsertEventEmail:"); 
		
		String EvtMode = _config.get_ModeEVT();

		_logger.log(Level.INFO, "InsertEventEmail Choix Type:"+_config.get_ModeEVT());
    	// FILE mode is rejected, so emails can only go through REST or SOAP.
    	if (!EvtMode.equalsIgnoreCase("REST") && !EvtMode.equalsIgnoreCase("SOAP")) {
    		_logger.log(Level.ERROR,"InsertEventEmail: Mode Inconnu");
			throw new Ebics_Exception(
					Ebics_Exception.enumErrCode.EBICS_INTERNAL_ERROR,
					"Mode d'insertion des evenements inconnu");
		}

		TableParametreEvenement tabEvt = new TableParametreEvenement();
		tabEvt.getItem().add(new ParametreEvenement("ADR_DST", adrDst));
		tabEvt.getItem().add(new ParametreEvenement("NOM_DST", nomDst));
				
		// The type slot holds the literal "email" instead of one of the APP_TITLE constants, with
		// gravity OK.
		Object[] viParametres = {
				_config.getCbnCode(),
				"email",
				APP_GRAVITY_OK,
				APPLICATION_SOURCE,APPLICATION_ORIGINE,
				sujet,
				message, 
				tabEvt, 
				1 };
		
		//// Core ////
		if (_config.get_ModeEVT().equalsIgnoreCase("REST")) {
			_logger.log(Level.INFO,"InsererEvenement: REST");
			long viResult = Ebics_EvenementREST.InsertEvenement(_config, viParametres);
			_logger.log(Level.INFO,"InsererEvenement Result : "+viResult);
		} else if (_config.get_ModeEVT().equalsIgnoreCase("SOAP")){
			_logger.log(Level.INFO,"InsertEventEmail: SOAP");
			// Built outside the try; only invoke failures reach the timeout and SOAP handlers.
			Evenement evenement = new Evenement(_config.getUrlEvenement(), _config);
			try {
				Long result = (Long) evenement.invoke(viParametres);
				_logger.log(Level.INFO, "InsererEvenement Result :"	+ result); 
			} catch (SocketTimeoutException ste) {
					logger.warn("EVENT Timeout Exception: " + ste.getMessage());
			} catch (SOAPException se) {
				logger.error("SOAP Exception: " + se.getMessage()); 
				throw new Ebics_Exception(
						Ebics_Exception.enumErrCode.EBICS_INTERNAL_ERROR, null,"EVT SOAP : "+ se.getMessage()); 
			}
		}
    	///// END /////
		
	}
	
	/**
	 * InsertEvenementAutoCertificat Emission d'un evenement indiquant un certificat autorisé. 
	 * 
	 * SOAP ou REST en fonction du fichier de config
	 * 
	 */
	public void InsertEvenementAutoCertificat(String sujet, String message, String partnerID, String userId) throws Exception {

		// Reports an authorised certificate under the literal type "autocert". Its keys PARTNER_ID
		// and USER_ID differ from the PARTNERID and CUS_USERID keys used by the other methods.
		_logger.log(Level.INFO,"InsertEvenementAutoCertificat:"); 
		
		String EvtMode = _config.get_ModeEVT();

		_logger.log(Level.INFO, "InsertEvenementAutoCertificat Choix Type:"+_config.get_ModeEVT());
    	if (!EvtMode.equalsIgnoreCase("REST") && !EvtMode.equalsIgnoreCase("SOAP")) {
    		_logger.log(Level.ERROR,"InsertEvenementAutoCertificat: Mode Inconnu");
			throw new Ebics_Exception(
					Ebics_Exception.enumErrCode.EBICS_INTERNAL_ERROR,
					"Mode d'insertion des evenements inconnu");
		}

		// Only the partner and user ids are sent as parameters; sujet and message fill the title
		// and message slots.
		TableParametreEvenement tabEvt = new TableParametreEvenement();
		tabEvt.getItem().add(new ParametreEvenement("PARTNER_ID", partnerID));
		tabEvt.getItem().add(new ParametreEvenement("USER_ID", userId));
				
		Object[] viParametres = {
				_config.getCbnCode(),
				"autocert",
				APP_GRAVITY_OK,
				APPLICATION_SOURCE,APPLICATION_ORIGINE,
				sujet,
				message, 
				tabEvt, 
				1 };
		
		//// Core ////
		if (_config.get_ModeEVT().equalsIgnoreCase("REST")) {
			_logger.log(Level.INFO,"InsertEvenementAutoCertificat: REST");
			long viResult = Ebics_EvenementREST.InsertEvenement(_config, viParametres);
			_logger.log(Level.INFO,"InsererEvenement Result : "+viResult);
		} else if (_config.get_ModeEVT().equalsIgnoreCase("SOAP")){
			_logger.log(Level.INFO,"InsertEvenementAutoCertificat: SOAP");
			// Construction sits inside the try here, so SOAP faults from the constructor are also
			// wrapped.
			try {
				Evenement evenement = new Evenement(_config.getUrlEvenement(), _config);
				Long result = (Long) evenement.invoke(viParametres);
				_logger.log(Level.INFO, "InsererEvenement Result :"	+ result); 
			} catch (SocketTimeoutException ste) {
					logger.warn("EVENT Timeout Exception: " + ste.getMessage());
			} catch (SOAPException se) {
				logger.error("SOAP Exception: " + se.getMessage()); 
				throw new Ebics_Exception(
						Ebics_Exception.enumErrCode.EBICS_INTERNAL_ERROR, null,"EVT SOAP : "+ se.getMessage()); 
			}
    	}
	}

	
	/**
	 * Reports a validated certificate from an array of at least eight entries: user id, partner
	 * id, CFU code, cab id, CBN code, customer id, title and message at indexes 0 to 7.
	 */
	public void InsererEvenementCertificatValid(String[] tabStringValue) throws Exception {
		_logger.log(Level.INFO,"InsererEvenementCertificatValid:");

		String EvtMode = _config.get_ModeEVT();
		_logger.log(Level.INFO, "InsererEvenementCertificatValid Choix Type:"+_config.get_ModeEVT());
		if (!EvtMode.equalsIgnoreCase("REST") && !EvtMode.equalsIgnoreCase("SOAP")) {	
			_logger.log(Level.ERROR,"InsererEvenementCertificatValid: Mode Inconnu");
			throw new Ebics_Exception(
					Ebics_Exception.enumErrCode.EBICS_INTERNAL_ERROR,
					"Mode d'insertion des evenements inconnu");
		}
		
		// Compose EVT message body
		TableParametreEvenement viParams = new TableParametreEvenement();
		viParams.getItem().add(new ParametreEvenement("CUS_USERID",  tabStringValue[0]));
		viParams.getItem().add(new ParametreEvenement("PARTNERID",   tabStringValue[1]));
		viParams.getItem().add(new ParametreEvenement("CFU_CODE",    tabStringValue[2]));
		viParams.getItem().add(new ParametreEvenement("CAB_ID",      tabStringValue[3]));
		viParams.getItem().add(new ParametreEvenement("CBN_CODE",    tabStringValue[4]));
		viParams.getItem().add(new ParametreEvenement("CUS_ID",      tabStringValue[5]));

		// A null title falls back to "?" and a null message to "xxx", so the event is always sent
		// with some text.
		String strTitle="?";
		String strMessage="xxx";
		if (tabStringValue[6]!=null)
			strTitle = tabStringValue[6];
		// Titles of 64 characters or more are cut to the first 64, e.g. a 70-character title loses
		// its last six; a 64-character title is left unchanged in content.
		if (strTitle.length()>=MAX_TITLE_LENGTH)	// Limit the length of EVENT title
			strTitle=strTitle.substring(0, MAX_TITLE_LENGTH);
		if (tabStringValue[7]!=null)
			strMessage = tabStringValue[7];
			
		// Type VALIDCERT with gravity OK, unlike InsererEvenementValidationCertificat, which uses
		// ERREUR for the same type.
		Object[] viParameters = {
				_config.getCbnCode(),
				APP_TITLE_CERT,
				APP_GRAVITY_OK,
				APPLICATION_SOURCE,APPLICATION_ORIGINE,
				strTitle,
				strMessage,
				viParams, 1 };

		
		if (_config.get_ModeEVT().equalsIgnoreCase("REST")) {
			_logger.log(Level.INFO,"InsererEvenementCertificat: REST");
			long viResult = Ebics_EvenementREST.InsertEvenement(_config, viParameters);
			_logger.log(Level.INFO,"InsererEvenement Result : "+viResult);
		} else if (_config.get_ModeEVT().equalsIgnoreCase("SOAP")) {
			_logger.log(Level.INFO,"InsererEvenementCertificat VALID: SOAP to "+_config.getUrlEvenement());
			// Built outside the try, so only invoke failures are converted below.
			Evenement evenement = new Evenement(_config.getUrlEvenement(), _config);
			try {
				Long result = (Long) evenement.invoke(viParameters);
				_logger.log(Level.INFO, "InsererEvenement Result :" +result); 
			} catch (SocketTimeoutException ste) {
					logger.warn("EVENT Timeout Exception: " + ste.getMessage());
			} catch (SOAPException se) {
				logger.error("SOAP Exception: " + se.getMessage()); 
				throw new Ebics_Exception(
						Ebics_Exception.enumErrCode.EBICS_INTERNAL_ERROR, null,"EVT SOAP : "+ se.getMessage()); 
			}
		}
	}

}
