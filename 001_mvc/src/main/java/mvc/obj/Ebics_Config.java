/*
 * Reads an EBICS server configuration from an INI file into instance fields and hands them out
 * through getters, along with a database connection, a locale bundle, a list of temporary files
 * and diagnostic helpers. The path constructors call initConfig, which opens the file, reads the
 * default section into the fields, loads text resources and sets up logging. loadConfig then picks
 * one host: it resets the fields, reads the default section again, lets the host section override
 * it, checks directories and modes, and builds per-host loggers. After that it reconnects to the
 * database and loads the allowed protocol versions. checkConfigs works on a separate instance and
 * builds one report column per host, using getParams for the raw values and checkParams for the
 * checks.
 */
package mvc.obj;

import dallavio.utils.BaseCnxString;
import dallavio.utils.CfgPwdCrypt;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.cert.CertificateException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import mvc.entite.imp.Ebics_BaseCnx;
import mvc.obj.log.Log4jManager;
import mvc.utils.Ebics_UtilityIO;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.MDC;

/**
 * The fields hold the values of the section loaded last, and each loadConfig call overwrites them
 * in place. One instance therefore describes one host at a time, along with that host's open
 * database connection.
 */
public class Ebics_Config {

	// Corrections specifiques a certains logiciels clients
	private final static String APPLICATION_NAME = "EbicsServer";
	/**
	 * Names a client program can have special handling for. loadParams stores the
	 * CUSTOM_SOFTWARE_FIX value upper-cased in _CustomFix as a plain string, without checking it
	 * against these constants.
	 */
	public enum CUSTOM_SOFTWARE_FIX {
		MULTICASH	("MULTICASH"),
		;

		private final String name;
		
		CUSTOM_SOFTWARE_FIX(String name) {
			this.name = name;
		}
		public String getName() {return name;}
	};

	//=======================================================================================
	// Traces and debugs
	//=======================================================================================
	private static int _numLogInstance = 0;
	public static boolean bDebugTrace = true;

	//=======================================================================================
	// Loading Properties and fields
	//=======================================================================================
	// access for CedAdmin
	private String _iniFilename="";
	/**
	 * Static, yet initConfig assigns it through this, so every instance shares the path of the
	 * most recent initConfig call. checkConfigs uses it to build a fresh instance.
	 */
	private static String _defaultIniPath = "";
	private mvc.obj.Ebics_IniFile _fichierIni;
	/**
	 * These are the access-mode values. verify accepts BASE, SOAP, REST or FILE for relevés and
	 * events, and FILE, SOAP or REST for dépôts, ignoring case. CGI is accepted by none of these
	 * checks.
	 */
	public final static String ACCESS_MODE_BASE = "BASE";
	public final static String ACCESS_MODE_SOAP = "SOAP";
	public final static String ACCESS_MODE_CGI  = "CGI";
	public final static String ACCESS_MODE_FILE = "FILE";
	public final static String ACCESS_MODE_REST = "REST";

	// internal fields
	private static final String PROPERTIES_FILENAME = "properties";
	/**
	 * This section is read first on every load, and host sections override it. A separate "COMMUN"
	 * section supplies REP_DEF, APP_ID and LOG_SPLIT whichever section is being loaded.
	 */
	private static final String SECTION_DEFAULT		= "EBICS_SERVEUR";
	/**
	 * Host sections are named with this prefix followed by the bank code. loadConfig takes that
	 * suffix as _cbncode, so a section "EBSrv_00042" gives "00042".
	 */
	private static final String SECTION_PREFIX      = "EBSrv_";
	/**
	 * In this section the keys are bank codes and the values are database connection strings.
	 * loadParams looks up the entry for the current _cbncode.
	 */
	private static final String SECTION_DATABASE	= "BASE_DATA";

	// Parameters
	private static final String PARAM_REP_DEF 		= "REP_DEF";
	private static final String PARAM_REP_XSD     = "REP_XSD";		// Validation Schemas
	private static final String PARAM_VALID_XSD   = "VALID_XSD";		// Validation XSD
	private static final String PARAM_APP_ID      = "APP_ID";		// Application id
	private static final String PARAM_SPLITLOG    = "LOG_SPLIT";	// creation d'un fichier LOG par instance EBCIS (fantome)
	private static final String PARAM_CUSTOMFIX	  = "CUSTOM_SOFTWARE_FIX";	// MULTICASH
	private static final String PARAM_REP_TMP     = "REP_TMP";
	private static final String PARAM_REP_LOG     = "REP_LOG";
	private static final String PARAM_REP_OUT     = "REP_OUT";
	private static final String PARAM_REP_MSG     = "REP_MESSAGE";
	private static final String PARAM_REP_TST     = "REP_TST";
	private static final String PARAM_REP_RLV     = "REP_RLV";

	private static final String PARAM_HOST_ID     = "HOST_ID";
	private static final String PARAM_CBN_CODE    = "CBN_CODE";
	private static final String PARAM_CFU_CODE    = "CFU_CODE";
	private static final String PARAM_INSTITUTE   = "INSTITUTE";

	/**
	 * MAX_SIZE and MAX_SEGMENT are parsed with Long.parseLong, so a non-numeric value throws
	 * NumberFormatException out of loadParams. MAX_DOWNLOAD is read only by getParams for the
	 * report, and _MaxDownloadSize keeps its initializer.
	 */
	private static final String PARAM_SEG_SIZE    = "MAX_SIZE";
	private static final String PARAM_SEG_NUMB    = "MAX_SEGMENT";
	private static final String PARAM_SEG_DWNL_SIZE = "MAX_DOWNLOAD";      // TAILLE MAX EN OCTETS DES FICHIER TELECHARGES (DES DEPOTS VERS LES RELEVES)

	/**
	 * These two offsets are in hours. getTimeBefore and getTimeAfter turn them into milliseconds.
	 */
	private static final String PARAM_TIME_BEFORE = "TIME_BEFORE";
	private static final String PARAM_TIME_AFTER  = "TIME_AFTER";
	private static final String PARAM_TEMP_LEVEL  = "TMP_LEVEL";
	private static final String PARAM_SIGNATURE   = "SIGNATURE";
	private static final String PARAM_COUNTRY_CODE = "COUNTRYCODE";
	private static final String PARAM_CHECK_CERTVALIDITY = "CHECKCERTVALIDITY";

	private static final String PARAM_SRV_URL     = "URL";
	// Compatibility SOAP mode
	private static final String PARAM_URLCGIRLV   = "URLCGIRLV";
	private static final String PARAM_LANGUAGE    = "LOCALE";
	private static final String PARAM_KEYSTORE    = "KEYSTORE";
	private static final String PARAM_MDPSTORE    = "MDPSTORE";
	private static final String PARAM_MDPSTORE_CRYPTED= "MDPSTOREK";
	private static final String PARAM_AC_DIR      = "REP_AC_CERT";
	/**
	 * All *_TIMEOUT keys are written in seconds, and loadParams multiplies them by 1000 to store
	 * milliseconds.
	 */
	private static final String PARAM_WS_TIMEOUT  = "WS_TIMEOUT";
	private static final String PARAM_DEPOT_MODE = "MODEDEPOT";
	private static final String PARAM_DEPOT_URL = "URLDEPOT";
	private static final String PARAM_DEPOT_TIMEOUT  = "DEPOT_TIMEOUT";
	private static final String PARAM_DEPOT_ZIP = "COMPRESSIONDEPOT";
	private static final String PARAM_DEPOT_SHARED = "REPDEPOT";
	private static final String PARAM_EVENT_MODE  = "MODEEVT";
	private static final String PARAM_EVENT_URL   = "URLEVT";
	
	private static final String PARAM_DEFAULT_EVT = "DEFAULT_EVT";
	private static final String PARAM_EVENT_TIMEOUT  = "EVT_TIMEOUT";
	private static final String PARAM_RELEV_MODE  = "MODERLV";
	private static final String PARAM_RELEV_URL   = "URLRLV";
	private static final String PARAM_RELEV_TIMEOUT  = "RLV_TIMEOUT";
	private static final String PARAM_RELEV_ZIP   = "COMPRESSIONRLV";
	private static final String PARAM_CRL_URL     = "URLCRL";
	private static final String PARAM_CRL_MODE    = "MODECRL";
	private static final String PARAM_PSR_MODE    = "MODEPSR";
	private static final String PARAM_PSR_URL     = "URLPSR";
	private static final String PARAM_PSR_TIMEOUT  = "PSR_TIMEOUT";

	// => Various parameters
	private static final String PARAM_PROFIL      = "PROFIL";
	private static final String PARAM_CGU_CODE    = "CGU_CODE";
	/**
	 * The key AUTONOME drives the PMF_Compat flag. Only "true", ignoring case, sets it, and any
	 * other value clears it.
	 */
	private static final String PARAM_PMF_COMPATIBLE    = "AUTONOME";
	private static final String PARAM_CFONB_GABARIT    = "CFONB-GABARIT";

	// => Monitoring parameters
	private static final String PARAM_DEBUG       = "DEBUG";
	private static final String PARAM_DEBUG_DIR   = "DEBUG_DIR";
	private static final String PARAM_IP_INFO     = "IP_INFO";			// IP authorisees pour les infos de debug
	private static final String PARAM_MEASURE     = "MEASURE";
	private static final String PARAM_DEVEL_DECRYPT = "DEVEL_DECRYPT";
	/**
	 * Holds a date string. getHours turns it into the number of hours elapsed since that date, and
	 * loadParams adds that to the TIME_BEFORE offset.
	 */
	private static final String PARAM_DATE_BEFORE = "DATE_BEFORE";
	/**
	 * initCnx puts this value in front of the database user name parsed from the connection
	 * string.
	 */
	private static final String PARAM_BDDUSER_PREFIX = "BDDUSER_PREFIX";

	// Fichiers temporaires
	private static final String PARAM_TMPFILE_CLEAR = "TMPFILE_CLS";
	private static final String PARAM_TMPFILE_SHOW  = "TMPFILE_SHOW";

	// gestion des preuves serveur
	private static final String PARAM_PROOF_VALID   = "PROOF";

	// Contrôle du protocole
	private    static final String PARAM_PROTVERSION  = "EbicsVersion";
	private    static final String PARAM_SERVER_REF  = "ServerRef";

	// Preuves locales
	private    static final String PARAM_PROOF_EXCHDIR  = "ProofExchDir";
	private    static final String PARAM_PROOF_TEMPDIR  = "ProofTmpDir";
	private    static final String PARAM_PROOF_TMPBASE  = "CacheBase";
	private    static final String PARAM_PROOF_URL      = "ProofUrl";
	private    static final String PARAM_PROOF_ASYNC    = "ProofAsync";

	private static String _repXSDDefault;
	private static String _repTmpDefault;

	private    String _repMessage;				// Repertoire de depot des messages
	private    String _repOut;					// Repertoire de travail
	private    String _repXSD;					// Repertoire des feuilles de validation
	private    String _repDef;					// Repertoire de l'application (config)
	private    String _repTmp;					// Repertoire temporaires de travail
	private    String _repRlv;					// Repertoire des téléchargements
	private    String _hostID;					// Nom du serveur EBICS
	private    String _infoBase;				// Base de données

	/**
	 * Set from the host section suffix in loadConfig, then overwritten by CBN_CODE if present. It
	 * is also the key into BASE_DATA and the argument to CfgPwdCrypt, so it must be settled before
	 * those steps run.
	 */
	private    String _cbncode = null;
	private    String _url     = null;
	private    String _institute;
	private    String _keystore;
	private    String _mdpstore;
	/**
	 * Filled in initConfig from Ebics_UtilityIO.CreateAleatoire(10). The two-argument constructor
	 * leaves it empty.
	 */
	private    String _prefixTmpfile = "";   // préfixe pour les noms de fichiers temporaires
	private    String _AppId = "";    // Application id
	
	/**
	 * Changed only by LOG_SPLIT in the COMMUN section. InitCtx receives it through isSplitLog.
	 */
	private    boolean _SplitLog = true;      // creation d'un fichier LOG par instance EBCIS (fantome)

	private    Ebics_ConfigVersion _ProtoVersionAllowed = null;

	private String _AC_dir;

	private String _UrlcgiRLV;
	private String _repTst;

	/**
	 * Read by initConfig when it builds the log4j context.
	 */
	public boolean isSplitLog() {
		return _SplitLog;
	}

	public void set_keystore(String _keystore) {
		this._keystore = _keystore;
	}

	public void set_mdpstore(String _mdpstore) {
		this._mdpstore = _mdpstore;
	}

	/**
	 * Default limits until MAX_SIZE and MAX_SEGMENT are read: 1,000,000,000 and 200. initParamList
	 * puts the same values back.
	 */
	private    long _MaxSize = 1000000000L;
	private    long _MaxSegment = 200L;
	private    long _MaxDownloadSize =700000;           // Taille maximale d'un fichier téléchargé (relevé)

	private    String _TmpLevel;
	private    String _SignatureMode;
	private    String _CheckCountryCode;
	private    boolean _CheckCertsValidity=false;

	// Correction specifique logiciel client (CUSTOM_SOFTWARE_FIX)
	private    String _CustomFix = "";

	/**
	 * Holds the web-service timeout in milliseconds, 5000 by default. The relevé, dépôt and event
	 * timeouts keep -1 as a sentinel until configured, and their getters then fall back to this
	 * value.
	 */
	private    int _wsTimeout = 5000;
	private    String _ModeRLV;
	private    String _URLrlv;
	private    String _RlvCompression;
	private    int _rlvTimeout = -1;

	private    String _ModeDEPOT;
	private    String _URLdpt;
	private    String _SharedDEPOT = null;
	private    String _DepotCompression;
	private    int _dptTimeout = -1;

	private    String _ModeEVT;
	private    String _URLevt;
	private    String _DefaultEvt = "";		// optionnal client url for events
	private    int _evtTimeout = -1;

	private    String _URLPsr;
	private    String _ModePsr;
	/**
	 * Unlike the other service timeouts, getPsrTimeout returns this value as is, so -1 reaches
	 * callers when PSR_TIMEOUT is absent.
	 */
	private    int _psrTimeout = -1;

	private    String _ModeCRL;
	private    String _URLcrl;

	private    String _cfu_code;

	private    String _cgu_code = "ABOEBICS";

	private    String _version = "2.4.0";
	private	   String _serverRef = "CedEbxSrv000";
	private    String _proofExchgtDir = ".";
	private    String _proofTempDir = ".";
	private    String _proofURL = "http://localhost:8080/ProofServer/ProofServer";
	private    boolean _proofAsync = true;
	private    String _proofTmpBase = null;

	/**
	 * Both offsets are in hours. DATE_BEFORE can raise _timeOffsetBefore beyond its configured
	 * value.
	 */
	private    long _timeOffsetBefore = 2;
	private    long _timeOffsetAfter = 2;		// offset en heures
	private	   String _dateOffsetBefore = null;
	/**
	 * Set only by VALID_XSD equal to "true", ignoring case. When it is set, verify and checkParams
	 * also require the XSD location.
	 */
	private    boolean _ctrlXSD = false;

	/**
	 * Holds either a language ("fr") or language and country joined by an underscore ("fr_FR").
	 * i18N_init splits it that way.
	 */
	private    String _strLocale = "fr";
	private    ResourceBundle _resources;

	private static final String LOG4J_PROP_FILENAME = "log4j.xml";

	private    String _repLog;
	/**
	 * These suffixes build logger names. initConfig appends ".C" to the shared logger name, and
	 * loadConfig uses "H" plus the host id, adding ".U" for the user logger. Host "BANK1" gives
	 * "HBANK1" and "HBANK1.U".
	 */
	private    static final String LOG4J_PRFX_CONF = ".C";
	private    static final String LOG4J_PRFX_HOST = "H";
	private    static final String LOG4J_PRFX_USER = ".U";

	/**
	 * The static logger is shared by every instance and used by the static helpers. _logger starts
	 * as this one and is replaced in initConfig and again in loadConfig.
	 */
	private static Logger		_LOGGER = LogManager.getLogger("Ebics.src");
	public  Logger		_logger = _LOGGER;

	private		    String _loggerName;

	public static Logger GetLogger()	{
		return _LOGGER;
	}

	public Logger getLogger()	{
		return _logger;
	}

	/**
	 * The argument is ignored. Every caller receives the instance logger.
	 */
	public Logger getLogger(Object obj) {
		return _logger;
	}

	//======================================================================
	// Operating hypothesis
	private    String  _strProfil = "T";
	/**
	 * Set by PROFIL: "T" gives T only, "S" gives TS only, and "TS" gives both. Any other value
	 * throws from loadParams.
	 */
	public	   boolean T_supported = true;     // Profil "T"
	public	   boolean TS_supported = false;   // Profil "S"
	public	   boolean PMF_Compat = true;      // compatibilité PMF (AUTONOME)
	private	   boolean _gabaritCFonB = true;   // gabarit CFONB

	private	   boolean _debug = false;
	private	   String  _debugDir = null;

	/**
	 * Starts true for the field initializer, but initParamList clears it, so after loadConfig only
	 * DEVEL_DECRYPT "true" turns it on.
	 */
	public	   boolean develDecrypt = true;

	private	   boolean _bMeasure = false;
	private	   String  _ipInfo = null;

	//---------------------------------------
	private Ebics_ConfigBDD _otherParams = null;

	private	String _bddUser_Prefix = "";	// ajout d'un préfixe pour différencier les connexions à la base
	// Fichiers temporaires à supprimer.
	private String _tmpFileClear = ".cano,.hsh,.tmp";
	/**
	 * Any value starting with "y", ignoring case, makes tmpFileTrace log the temporary-file list.
	 */
	private String _tmpFileShow = "N";						// show modifiable by configuration

	/**
	 * hasProof is true only for "y" or "yes", ignoring case. Every other value, including the
	 * default "N", disables local proofs.
	 */
	private String _proofValid = "N";		          // Gestion locale des preuves

	/**
	 * Clears the fields a host section sets so that one host's values do not carry into the next
	 * load. Fields not listed, such as the timeouts, _cgu_code, _repDef and the proof settings,
	 * keep their previous values.
	 */
	private void initParamList() {
		_repMessage = null;
		_repOut = null;
		_repLog = null;
		_repXSD = null;
		_repTmp = null;
		_repRlv = null;

		_hostID = null;
		_infoBase = null;
		_cbncode = null;
		_url     = null;
		_institute = null;

		// mode SOAP
		_keystore = null;
		_mdpstore = null;
		_AC_dir = null;
		_UrlcgiRLV   = null;

		_repTst = null;

		_MaxSize = 1000000000;
		_MaxSegment = 200;
		_TmpLevel = null;
		_SignatureMode = null;
		_CheckCountryCode = null;

		_ModeRLV = null;
		_URLevt  = null;
		_URLdpt  = null;
		_SharedDEPOT = null;
		_URLrlv  = null;
		_URLcrl  = null;

		_cfu_code = null;

		_ModeDEPOT = null;
		_ModeEVT   = null;
		_ModeCRL   = null;

		_DepotCompression = null;
		_RlvCompression   = null;

		// offsets en heures
		_timeOffsetBefore = 2;
		_timeOffsetAfter = 2;

		_strLocale = "fr";
		_resources = null;

		T_supported = true;		// Profil "T" (default)
		TS_supported = false;
		// resetParams sets this back to true right after calling initParamList, so the false here
		// matters only to direct callers.
		PMF_Compat = false;

		_debug = false;
		_debugDir = null;
		develDecrypt = false;
	}

	/**
	 * Net effect after initParamList is T profile only, PMF_Compat true, debug off and no IP list.
	 * loadConfig calls it before reading the default section again.
	 */
	public void resetParams() {
		this.initParamList();

		T_supported = true;		// Profil "T"
		TS_supported = false;
		PMF_Compat = true;

		_debug = false;
		_debugDir = null;
		_ipInfo = null;
	}


	//======================================================================
	public Ebics_Config() {
	}

	/**
	 * Builds a configuration from explicit values without an INI file, logger change or database.
	 * _fichierIni stays null, so getHosts, loadConfig and getInstancesBase need an instance built
	 * from a path.
	 */
	public Ebics_Config( String hostID
			,String repXSD,  String repMessage, String repLog, String repTmp
			, String url, String institute, String keystore, String Mdp, String RLV) {

		// fields from user parameters
		this._hostID = hostID;

		_repXSD= repXSD;
		_repMessage = repMessage;
		_repLog= repLog;
		_repTmp = repTmp;

		this._url = url;
		this._institute = institute;
		this._keystore = keystore;
		this._mdpstore = Mdp;
		this._UrlcgiRLV = RLV;
	}

	// constructeur d'initialisation et chargement de la configuration propre
	public Ebics_Config(String path) throws Exception  {
		// Same as the two-argument constructor, with bNewMsg false passed down to
		// Log4jManager.newLogger.
		this.initConfig(path, false);
	} // EbicsConfig()

	// constructeur d'initialisation et chargement de la configuration propre
	public Ebics_Config(String path, boolean bNewMsg) throws Exception  {
		this.initConfig(path, bNewMsg);
	} // EbicsConfig()


	/**
	 * The order matters. The instance logger must exist before loadParams logs anything, and the
	 * file must exist before any section is read. _repDef must be loaded before the log4j context
	 * is built from it; without REP_DEF the path becomes "null/log4j.xml".
	 */
	private void initConfig(String path, boolean bNewMsg) throws Exception {
		this._prefixTmpfile = Ebics_UtilityIO.CreateAleatoire(10);

		// création de la trace propre à la configuration
		this._logger = mvc.obj.log.Log4jManager.newLogger(_LOGGER.getName() + LOG4J_PRFX_CONF, bNewMsg);

		// The file is always "config.ini" inside the given directory. getFileName gives the full
		// name checked just below.
		this._fichierIni = new mvc.obj.Ebics_IniFile(path, "config.ini");
		this._iniFilename = this._fichierIni.getFileName();
		this._defaultIniPath = path;
		File f = new File(this._iniFilename);
		if (f.exists() == false) {
			throw new Exception("iniFile '" + this._iniFilename + "' doesn't exists !");
		}
		// Only the default section is read here, and resetParams is not called. The fields keep
		// their initializers wherever the section has no key.
		loadParams(SECTION_DEFAULT);

		i18N_init(this._strLocale);

		Logger log2;
		// InitCtx returning null means no logging context was set up. The warning then goes to a
		// freshly looked-up "Ebics" logger, and _loggerName stays unset.
		if ((log2 = Log4jManager.InitCtx(this._repDef + "/" + this.LOG4J_PROP_FILENAME, this._repLog, this.isSplitLog())) != null)
			this._loggerName = log2.getName();
		else
			LogManager.getLogger("Ebics").warn("NO TRACE in Ebics Server");
	}


	//======================================================================
	// Loading configuration section
	//======================================================================
	public int loadConfig(String HostID) throws Exception {
		// Returns 0 when the host is loaded and connected. It returns -1 when no section has this
		// HOST_ID or that section cannot be used, and -2 when the database connection fails. A
		// verify failure is thrown only after the host loggers are rebuilt, and in that case the
		// database and protocol-version steps are skipped.
		GetLogger().info("****> load config(" + HostID + ")...");
		// The reset followed by a fresh read of the default section makes each host start from the
		// defaults rather than from the previous host.
		this.resetParams();
		// charge une section par défaut (EBICS_SERVEUR)
		loadParams(SECTION_DEFAULT);

		// recherche dans le document si la configuration demandee existe
		this._hostID = "";

		// extract section attached to hostId
		String SectionName = this._fichierIni.findSection(PARAM_HOST_ID, HostID);
		// Holds a verify failure so that locale and logger setup still run before it is thrown.
		Exception exp = null;

		// A null section name means no section declares this HOST_ID. The method then reaches the
		// final return -1.
		if (SectionName != null) {
			// le code banque est le suffixe du nom de section
			if (SectionName.startsWith(SECTION_PREFIX))
				this._cbncode = SectionName.substring(SECTION_PREFIX.length());
			else {
				// A section without the prefix is accepted only when it is the default section
				// itself. In that case the bank code comes only from its CBN_CODE key.
				if (SectionName.compareTo(SECTION_DEFAULT) != 0)
					return(-1);
			}

			// positionnner la section en cours
			if (!this._fichierIni.setSection(SectionName))
				return(-1);

			this._hostID = HostID;

			//---------------------------------------------------------------
			// load local configuration parameters
			if (!loadParams(SectionName)) {
				return(-1);
			}
			// add there to not interrup parameters loading
			try {
				// verify stops at the first failing check, so one run reports one problem. It can
				// also create missing directories as a side effect.
				this.verify();
			} catch(Exception e) {
				exp = e;
			}

			// Modify language
			if (this._strLocale != null) {
				// language modification
				i18N_init(this._strLocale);
			}

			// 
			// Re-initialisation logger & analyser..
			//

			if (this._repLog != null) {
				// _repLog already ends with a separator because propDirectory adds one. The host
				// log is therefore "EbicsServer.log" inside that directory.
				Logger loggerHost = Log4jManager.Init("H"+HostID, this._repLog + "EbicsServer.log");
				this._loggerName = loggerHost.getName();
				
				Logger logOld = this._logger;	//(l'ancienne instanc)
				this._logger = Log4jManager.newLogger("H"+HostID + LOG4J_PRFX_USER, false);
			}

			// Thrown only here, so the message is written through the host logger set up just
			// above.
			if (exp != null)				// display remind after log change
				throw exp;

			//----------------------------------------------------
			// connexion a la base

			bddDisconnect();
			// Any current connection is closed first, then a new one is opened from the _infoBase
			// string read out of BASE_DATA.
			if (!bddConnect())
				return(-2);

			// --------------------------------------------------------
			// recuperation des versions de protocole autorisees

			this._ProtoVersionAllowed = new Ebics_ConfigVersion(this);

			// Ebics_ConfigVersion is built only on this success path. getAllowedVersion returns an
			// empty array until it is.
			return 0;
		}
		return(-1);
	}

	/**
	 * Closes the database connection without clearing any of the loaded settings.
	 */
	public void unload()	 {				// Appel spécifique pour CedAdmin
		// Fermer immediatement la connection
		bddDisconnect();
	}



	// recuperation de la liste des hosts références dans le fichier de configuration
	public String[] getHosts()
	{
		// Collects the prefixed sections and falls back to the default section when there are
		// none. It then reads HOST_ID from each one. The INI file is left positioned on the last
		// section visited, and an entry is null when a section has no HOST_ID.
		ArrayList<String> hostNames = new ArrayList<String>();

		// select all section available
		String[] sections = this._fichierIni.getSections();
		for (String sectionName : sections) {
			if (sectionName.startsWith(SECTION_PREFIX))
				hostNames.add(sectionName);
		}
		if (hostNames.size() <= 0)
			hostNames.add(SECTION_DEFAULT);

		// retrieve hosts names
		String[] hosts = new String[hostNames.size()];
		int i = 0;
		for (String sectionName : hostNames) {
			this._fichierIni.setSection(sectionName);
			hosts[i++] = this._fichierIni.getProperty(PARAM_HOST_ID);
		}
		return hosts;
	}


	/**
	 * Reads every known key of the section, and a key that is absent leaves its field unchanged.
	 * It returns true once it completes; a bad number or an unknown PROFIL throws instead. LOCALE
	 * is only stored here, and the caller applies it through i18N_init.
	 */
	private boolean loadParams(String sectionName) throws Exception	{
		// recuperation du repertoire de travail de l'application
		String str;
		// propDirectory already ends the value with a separator, so on a '/' system "/opt/app"
		// becomes "/opt/app//_std/".
		if ( (str = propDirectory(this._fichierIni, "COMMUN", PARAM_REP_DEF)) != null)
			this._repDef = str + "/_std/";

		// This is read with propDirectory, so the id gets a trailing separator: "APP1" is stored
		// as "APP1/".
		if ( (str = propDirectory(this._fichierIni, "COMMUN", PARAM_APP_ID)) != null)
			this._AppId = str;

		// creation d'un fichier LOG par instance EBCIS
		if ( (str = propValue(this._fichierIni, "COMMUN", PARAM_SPLITLOG)) != null) {
			// YES and OUI turn splitting on, and NO and NON turn it off, ignoring case. Any other
			// value leaves the current setting.
			if ("YES".equals(str.toUpperCase()))
				this._SplitLog = true;

			if ("NO".equals(str.toUpperCase()))
				this._SplitLog = false;

			if ("OUI".equals(str.toUpperCase()))
				this._SplitLog = true;

			if ("NON".equals(str.toUpperCase()))
				this._SplitLog = false;
		}

		// correction specifique logiciel client
		if ( (str = propValue(this._fichierIni, sectionName, PARAM_CUSTOMFIX)) != null)
			this._CustomFix = str.toUpperCase();

		// Only "true", ignoring case, enables validation. Any other present value disables it.
		if ( (str = propValue(this._fichierIni, sectionName, PARAM_VALID_XSD)) != null)
			this._ctrlXSD = str.compareToIgnoreCase("true") == 0;

		// recuperation du repertoire des schemas de l'application
		if ( (str = propDirectory(this._fichierIni, sectionName, PARAM_REP_XSD)) != null)
			this._repXSD = str;

		// recuperation du nom de la configuration EBICS
		this._hostID = propValue(this._fichierIni, sectionName, PARAM_HOST_ID);

		// recuperation du repertoire des messages de l'application
		if ( (str = propDirectory(this._fichierIni, sectionName, PARAM_REP_MSG)) != null)
			this._repMessage = str;

		// recuperation du repertoire des messages de sortie (Backup)
		if ( (str = propDirectory(this._fichierIni, sectionName, PARAM_REP_OUT)) != null)
			this._repOut = str;

		// recuperation du repertoire des traces/log de l'application
		if ( (str = propDirectory(this._fichierIni, sectionName, PARAM_REP_LOG)) != null)
			this._repLog = str;

		// recuperation du repertoire de travail de l'application (upload/downalod)
		if ( (str = propDirectory(this._fichierIni, sectionName, PARAM_REP_TMP)) != null)
			this._repTmp = str;

		// recuperation du repertoire des releves de l'application (download)
		if ( (str = propDirectory(this._fichierIni, sectionName, PARAM_REP_RLV)) != null)
			this._repRlv = str;

		// repertoire de test
		if ( (str = propDirectory(this._fichierIni, sectionName, PARAM_REP_TST)) != null)
			this._repTst = str;


		// recuperation de la taille max d'un message EBICS
		if ( (str = propValue(this._fichierIni, sectionName, PARAM_SEG_SIZE)) != null)
			this._MaxSize = Long.parseLong(str);

		// recuperation du nombre max de segments
		if ( (str = propValue(this._fichierIni, sectionName, PARAM_SEG_NUMB)) != null)
			this._MaxSegment = Long.parseLong(str);


		// recuperation du mode d'application ?Niveau? de la securite generee
		if ( (str = propValue(this._fichierIni, sectionName, PARAM_TEMP_LEVEL)) != null)
			this._TmpLevel = str;

		// recuperation du mode d'application ?Niveau? de la securite de signature
		if ( (str = propValue(this._fichierIni, sectionName, PARAM_SIGNATURE)) != null)
			this._SignatureMode = str;

		// recuperation du CodeCountry pour l'ordre des certificats du keystore
		if ( (str = propValue(this._fichierIni, sectionName, PARAM_COUNTRY_CODE)) != null)
			this._CheckCountryCode = str;

		// Verification ou pas des dates de validite des certificats de transactions
		if ( (str = propValue(this._fichierIni, sectionName, PARAM_CHECK_CERTVALIDITY)) != null) {
			// Only the exact string "1" turns the check on. A present value other than "1" does
			// not turn it off.
			if (str.compareTo("1") == 0)
				this._CheckCertsValidity=true;
		}

		// c. banque du serveur
		if ( (str = propValue(this._fichierIni, sectionName, PARAM_CBN_CODE)) != null)
			this._cbncode = str;

		// The lookup uses the bank code settled by the steps above, which is why CBN_CODE is read
		// first.
		if ( (str = propValue(this._fichierIni, SECTION_DATABASE, this._cbncode)) != null) {
			BaseCnxString cnxString = new BaseCnxString(this._cbncode, str);
			this._infoBase = cnxString.getCnxString();
		}

		// code client
		if ( (str = propValue(this._fichierIni, sectionName, PARAM_CFU_CODE)) != null)
			this._cfu_code = str;

		// code utilisateur
		if ( (str = propValue(this._fichierIni, sectionName, PARAM_CGU_CODE)) != null)
			this._cgu_code = str;

		// url du serveur
		if ( (str = propValue(this._fichierIni, sectionName, PARAM_SRV_URL)) != null)
			this._url = str;

		// institution bancaire
		if ( (str = propValue(this._fichierIni, sectionName, PARAM_INSTITUTE)) != null)
			this._institute = str;

		// keystore de la banque
		if ( (str = propValue(this._fichierIni, sectionName, PARAM_KEYSTORE)) != null)
			this._keystore = str;

		// password d'ntree du keystore de la banque
		if ( (str = propValue(this._fichierIni, sectionName, PARAM_MDPSTORE)) != null)
			this._mdpstore = str;


		// password chiffre dans le fichier de configuration
		if ( (str = propValue(this._fichierIni, sectionName, PARAM_MDPSTORE_CRYPTED)) != null) {
			// When MDPSTOREK is present it replaces any plain MDPSTORE value. It is decoded with
			// CfgPwdCrypt built from the current bank code.
			CfgPwdCrypt crypt = new CfgPwdCrypt(this._cbncode);
			this._mdpstore = crypt.decode(str);
		}

		// repertoire des certificats centrale/metier
		if ( (str = propValue(this._fichierIni, sectionName, PARAM_AC_DIR)) != null)
			this._AC_dir = str;

		// url du serveur de la centrale
		if ( (str = propValue(this._fichierIni, sectionName, PARAM_URLCGIRLV)) != null)
			this._UrlcgiRLV = str;

		// mode de recuperation des releves
		if ( (str = propValue(this._fichierIni, sectionName, PARAM_RELEV_MODE)) != null)
			this._ModeRLV = str;

		// url des notification d'evenementiel
		if ( (str = propValue(this._fichierIni, sectionName, PARAM_EVENT_URL)) != null)
			this._URLevt = str;

		// URL client par défaut pour les evenements
		if ( (str = propValue(this._fichierIni, sectionName, PARAM_DEFAULT_EVT)) != null)
			this._DefaultEvt = str;

		// url d'acces aux PSR
		if ( (str = propValue(this._fichierIni, sectionName, PARAM_PSR_URL)) != null)
			this._URLPsr = str;

		// mode d'acces aux PSR
		if ( (str = propValue(this._fichierIni, sectionName, PARAM_PSR_MODE)) != null)
			this._ModePsr = str;

		// timeout d'acces au ws de psr
		if ( (str = propValue(this._fichierIni, sectionName, PARAM_PSR_TIMEOUT)) != null)
			this._psrTimeout = Integer.parseInt(str)*1000;

		// url des CRL
		if ( (str = propValue(this._fichierIni, sectionName, PARAM_CRL_URL)) != null)
			this._URLcrl = str;

		// url de depot
		if ( (str = propValue(this._fichierIni, sectionName, PARAM_DEPOT_URL)) != null)
			this._URLdpt = str;

		// repertoire de depot préférencielle
		if ( (str = propValue(this._fichierIni, sectionName, PARAM_DEPOT_SHARED)) != null) {
			// Trims the value and drops one trailing '/' or '\', so "D:\depot\" is stored as
			// "D:\depot". An all-blank value is kept as "", and getSharedDepot and verify treat
			// that as not configured.
			this._SharedDEPOT = str.trim();
			if (this._SharedDEPOT.endsWith("/") || this._SharedDEPOT.endsWith("\\"))
				this._SharedDEPOT = this._SharedDEPOT.substring(0, this._SharedDEPOT.length() - 1);
		}
	
		// url des releves
		if ( (str = propValue(this._fichierIni, sectionName, PARAM_RELEV_URL)) != null)
			this._URLrlv = str;

		// mode d'acces aux depots
		if ( (str = propValue(this._fichierIni, sectionName, PARAM_DEPOT_MODE)) != null)
			this._ModeDEPOT = str;


		// timeout d'acces aux web services
		if ( (str = propValue(this._fichierIni, sectionName, PARAM_WS_TIMEOUT)) != null)
			this._wsTimeout = Integer.parseInt(str)*1000;

		// timeout d'acces au ws pour evenementiel
		if ( (str = propValue(this._fichierIni, sectionName, PARAM_EVENT_TIMEOUT)) != null)
			this._evtTimeout = Integer.parseInt(str)*1000;

		// timout d'acces au releves
		if ( (str = propValue(this._fichierIni, sectionName, PARAM_RELEV_TIMEOUT)) != null)
			this._rlvTimeout = Integer.parseInt(str)*1000;

		// timeout d'acces au depot
		if ( (str = propValue(this._fichierIni, sectionName, PARAM_DEPOT_TIMEOUT)) != null)
			this._dptTimeout = Integer.parseInt(str)*1000;

		// mode d'acces aux evenements
		if ( (str = propValue(this._fichierIni, sectionName, PARAM_EVENT_MODE)) != null)
			this._ModeEVT = str;

		// mode d'acces aux CRL
		if ( (str = propValue(this._fichierIni, sectionName, PARAM_CRL_MODE)) != null)
			this._ModeCRL = str;


		// mode de compression pour le depot
		if ( (str = propValue(this._fichierIni, sectionName, PARAM_DEPOT_ZIP)) != null)
			this._DepotCompression = str;


		// mode de compression pour les relves
		if ( (str = propValue(this._fichierIni, sectionName, PARAM_RELEV_ZIP)) != null)
			this._RlvCompression = str;

		// prefixe de l'utilisateur de la base
		if ( (str = propValue(this._fichierIni, sectionName, PARAM_BDDUSER_PREFIX)) != null)
			this._bddUser_Prefix = str;


		// liste des fichiers temporaires à supprimer
		if ( (str = propValue(this._fichierIni, sectionName, PARAM_TMPFILE_CLEAR)) != null)
			this._tmpFileClear = str;

		// affichage des fichiers temporaires
		if ( (str = propValue(this._fichierIni, sectionName, PARAM_TMPFILE_SHOW)) != null)
			this._tmpFileShow = str;

		// gestion des preuves
		if ( (str = propValue(this._fichierIni, sectionName, PARAM_PROOF_VALID)) != null)
			this._proofValid = str;


		// offset horaire (before & after)
		if ( (str = propValue(this._fichierIni, sectionName, PARAM_TIME_BEFORE)) != null)
			this._timeOffsetBefore = Long.parseLong(str);

		// Read after TIME_BEFORE so that DATE_BEFORE below adds to the offset configured in this
		// section.
		if ( (str = propValue(this._fichierIni, sectionName, PARAM_TIME_AFTER)) != null)
			this._timeOffsetAfter = Long.parseLong(str);

		// The date is turned into whole hours elapsed until now and added only when positive. A
		// date 48 hours back gives 2 + 48 = 50, while a future or unparseable date adds nothing.
		if ( (str = propValue(this._fichierIni, sectionName, PARAM_DATE_BEFORE)) != null) {
			// offset imposé par une date fixe
			this._dateOffsetBefore = str;
			long hours;
			if ((hours = getHours(this._dateOffsetBefore)) > 0)
				_timeOffsetBefore += hours;
		}

		// language utilisée
		if ((str = propValue(this._fichierIni, sectionName, PARAM_LANGUAGE)) != null)
			this._strLocale = str;

		// profil client utilisé
		if ( (str = propValue(this._fichierIni, sectionName, PARAM_PROFIL)) != null) {
			// The string is stored before it is validated, so an invalid profile still ends up in
			// _strProfil when the exception is thrown.
			this._strProfil = str;
			if (str.compareTo("T") == 0) {
				this.T_supported = true;		// compatible mode
				this.TS_supported = false;
			}
			else if (str.compareTo("S") == 0) {
				this.TS_supported = true;
				this.T_supported = false;
			}
			else if (str.compareTo("TS") == 0) {
				this.T_supported = true;
				this.TS_supported = true;
			}
			else {
				// Thrown out of loadParams, skipping every later key. loadConfig does not defer
				// this one, so it propagates before the logger change.
				throw new Exception("Profile NOT supported");
			}
		}
		
		// Compatibilité PMF
		if ( (str = propValue(this._fichierIni, sectionName, PARAM_PMF_COMPATIBLE)) != null) {
			// Any present value other than "true", ignoring case, sets the flag to false.
			this.PMF_Compat = str.compareToIgnoreCase("true") == 0;
		}

		// gabarit CFONB
		if ( (str = propValue(this._fichierIni, sectionName, PARAM_CFONB_GABARIT)) != null) {
			this._gabaritCFonB = str.compareToIgnoreCase("true") == 0;
		}

		//  mode de debug
		if ( (str = propValue(this._fichierIni, sectionName, PARAM_DEBUG)) != null) {
			// When debug is on, verify requires DEBUG_DIR to exist or be creatable.
			this._debug = str.compareToIgnoreCase("true") == 0;
		}
		
		if ( (str = propValue(this._fichierIni, sectionName, PARAM_DEBUG_DIR)) != null)
			this._debugDir = str;

		if ( (str = propValue(this._fichierIni, sectionName, PARAM_IP_INFO)) != null)
			this._ipInfo = str;

		if ( (str = propValue(this._fichierIni, sectionName, PARAM_MEASURE)) != null)
			this._bMeasure = str.compareToIgnoreCase("true") == 0;
		
		if ( (str = propValue(this._fichierIni, sectionName, PARAM_DEVEL_DECRYPT)) != null)
			this.develDecrypt = str.compareToIgnoreCase("true") == 0;

		// version du protocole
		if ( (str = propValue(this._fichierIni, sectionName, PARAM_PROTVERSION)) != null)
			this._version = str;

		// These static constants are read through this, which resolves to the same class
		// constants.
		if ( (str = propValue(this._fichierIni, sectionName, this.PARAM_SERVER_REF)) != null)
			this._serverRef = str;

		// local proof
		if ( (str = propValue(this._fichierIni, sectionName, this.PARAM_PROOF_TEMPDIR)) != null)
			this._proofTempDir = str;
		if ( (str = propValue(this._fichierIni, sectionName, this.PARAM_PROOF_EXCHDIR)) != null)
			this._proofExchgtDir = str;
		if ( (str = propValue(this._fichierIni, sectionName, this.PARAM_PROOF_URL)) != null) {
			this._proofURL = str;
		}
		if ( (str = propValue(this._fichierIni, sectionName, this.PARAM_PROOF_ASYNC)) != null) {
			// Only "false", ignoring case, disables asynchronous exchange. Any other value enables
			// it.
			this._proofAsync = str.compareToIgnoreCase("false") != 0;
		}
		if ( (str = propValue(this._fichierIni, sectionName, this.PARAM_PROOF_TMPBASE)) != null) {
			this._proofTmpBase = str;
		}

		// _modRLV
		this._logger.log(Level.DEBUG, "ini file   : " + this._fichierIni.getFileName());
		// Logs the values that are most often checked while diagnosing a load, at DEBUG level.
		this._logger.log(Level.DEBUG, "_modRLV    : " + this._ModeRLV);
		this._logger.log(Level.DEBUG, "CountryCode:" + this._CheckCountryCode);
		// No key makes the method return false, so the -1 branch after loadParams in loadConfig
		// depends on this line.
		return(true);
	}

	// Correction specifique logiciel client
	public String getCustomFix() {return this._CustomFix;}


	// Verifier la validite des parametres charges
	// sur les repertoires par exemple..
	private boolean verify() throws Exception {

		// The checks run in a fixed order and the first failure throws. validateDir creates
		// missing directories, so a successful verify can leave new folders behind. The relevé,
		// dépôt and event mode checks call compareToIgnoreCase on fields that must be loaded and
		// non-null at that point.
		if (this._debug && (this._debugDir == null || validateDir(this._debugDir) == false)) {
			throw new Exception("DEBUG directory does not exists");
		}

		// verification du repertoire de depot
		if ((this._repMessage == null) 	|| (validateDir(this._repMessage) == false)) {
			throw new Exception("REP_MESSAGE directory does not exists");
		}

		// verification du repertoire d'archives
		if ((this._repOut == null) 	|| (validateDir(this._repOut) == false)) {
			throw new Exception("REP_OUT directory does not exists");
		}

		// verification du repertoire des logs
		if ((this._repLog == null) 	|| (validateDir(this._repLog) == false)) {
			throw new Exception("REP_LOG directory does not exists");
		}

		// verification du repertoire temporaires
		if ((this._repTmp == null) 		|| (validateDir(this._repTmp) == false)) {
			throw new Exception("REP_TMP directory does not exists");
		}

		if ((this._repTst == null) 		|| (validateDir(this._repTst) == false)) {
			throw new Exception("REP_TST directory does not exists");
		}

		// verification du fichier de schema d'entree
		if (this._ctrlXSD && ((this._repXSD == null) 	|| (verifyFile(this._repXSD) == false))) {
			throw new Exception("XSD directory does not exists");
		}
		// verification du repertoire de de depots preferentiels
		if (this._SharedDEPOT != null && this._SharedDEPOT.length() != 0 && (validateDir(this._SharedDEPOT) == false)) {
			throw new Exception("REPDEPOT directory does not exists");
		}

		// verification du keystore

		if ((this._keystore == null) || (verifyFile(this._keystore) == false)) {
			// The keystore is required, and only its existence is checked here. checkKeystore is
			// what actually opens it, for the report.
			throw new Exception("KEYSTORE file does not exists : " + this._keystore);
		}

		// verification du mode relevmode
		if (this._ModeRLV.compareToIgnoreCase(Ebics_Config.ACCESS_MODE_BASE) != 0 &&
				this._ModeRLV.compareToIgnoreCase(Ebics_Config.ACCESS_MODE_SOAP) != 0 &&
				this._ModeRLV.compareToIgnoreCase(Ebics_Config.ACCESS_MODE_REST) != 0 &&
				this._ModeRLV.compareToIgnoreCase(Ebics_Config.ACCESS_MODE_FILE) != 0)
			throw new Exception("MODE_RLV : incorrect value");

		// verification du mode depot
		if (this._ModeDEPOT.compareToIgnoreCase(Ebics_Config.ACCESS_MODE_FILE) != 0 &&
				this._ModeDEPOT.compareToIgnoreCase(Ebics_Config.ACCESS_MODE_SOAP) != 0 &&
				this._ModeDEPOT.compareToIgnoreCase(Ebics_Config.ACCESS_MODE_REST) != 0)
			throw new Exception("MODE_DEPOT : incorrect value");

		// verification du mode evenement
		if (this._ModeEVT.compareToIgnoreCase(Ebics_Config.ACCESS_MODE_BASE) != 0 &&
				this._ModeEVT.compareToIgnoreCase(Ebics_Config.ACCESS_MODE_SOAP) != 0 &&
				this._ModeEVT.compareToIgnoreCase(Ebics_Config.ACCESS_MODE_REST) != 0 &&
				this._ModeEVT.compareToIgnoreCase(Ebics_Config.ACCESS_MODE_FILE) != 0)
			throw new Exception("MODE_EVT : incorrect value");

		// verification du repertoire des certificats AC

		if ((this._AC_dir != null) && (validateDir(this._AC_dir) == false)) {
			// The CA directory is optional. It is checked, and created if needed, only when
			// configured.
			throw new Exception("AC_DIR directory does not exists");
		}
		
		return true;
	}




	public long getTimeBefore() {
		// Converts hours to milliseconds: the default 2 gives 2 × 3600 × 1000 = 7,200,000.
		return(this._timeOffsetBefore * 3600 * 1000);
	}

	public long getTimeAfter() {
		return(this._timeOffsetAfter * 3600 * 1000);
	}

	public String getBddUser_Prefix() {
		return(this._bddUser_Prefix);
	}

	// Validation XSD
	public boolean validXSD()	{
		return(this._ctrlXSD);
	}

	public String get_ModeRLV()
	{
		return(this._ModeRLV);
	}

	public String[] getAllowedVersion() { 
		// Returns the versions read during the last successful loadConfig, otherwise an empty
		// array rather than null.
		if (this._ProtoVersionAllowed != null)
			return(this._ProtoVersionAllowed.getVersions());
		return(new String[0]);
	}
	public String getVersion() { return(this._version); }
	public String getProtocole() { return("Ebics"); }
	public String getServerRef() { return(this._serverRef); }

	public String proofTempDir() { return(this._proofTempDir); }
	public String proofExchDir() { return(this._proofExchgtDir); }
	public String proofUrl() { return(this._proofURL); }
	public boolean proofAsync() { return(this._proofAsync); }
	public String proofTmpBase() {
		// When no CacheBase is configured, the main database connection string is used.
		return((this._proofTmpBase != null) ? this._proofTmpBase : this.getInfoBase()); }


	public boolean hasProof() {
		// Case-insensitive check of PROOF against "y" and "yes".
		return(this._proofValid.toLowerCase().compareTo("y") == 0 || this._proofValid.toLowerCase().compareTo("yes") == 0);
	}

	public boolean get_DepotCompression()
	{
		// Only "1" means compressed. The field must already be loaded from COMPRESSIONDEPOT,
		// because it is dereferenced directly.
		if (this._DepotCompression.equalsIgnoreCase("1"))
			return(true);
		return(false);
	}

	public boolean get_RlvCompression()
	{
		if (this._RlvCompression.equalsIgnoreCase("1"))
			return(true);
		return(false);
	}


	public String getFilename() {
		return(this._iniFilename);
	} // getFilename();

	public int getWSTimeout() {
		return(this._wsTimeout);
	}

	public int getEventTimeout() {
		// -1 means EVT_TIMEOUT was not configured, so the general web-service timeout is used. The
		// relevé and dépôt getters below follow the same rule.
		if (this._evtTimeout == -1)
			return(this._wsTimeout);
		return(this._evtTimeout);
	}

	public int getReleveTimeout() {
		if (this._rlvTimeout == -1)
			return(this._wsTimeout);
		return(this._rlvTimeout);
	}

	public int getDepotTimeout() {
		if (this._dptTimeout == -1)
			return(this._wsTimeout);
		return(this._dptTimeout);
	}


	public String get_ModeDEPOT() { return this._ModeDEPOT;}

	public int getPsrTimeout() { return(this._psrTimeout); }

	public String get_ModeEVT() { return this._ModeEVT; }

	public String get_ModeCRL() { return this._ModeCRL; }

	public String get_ModePSR() { return this._ModePsr; }

	public String getRepFileTest() { return(this._repTst); }

	public String getUrlCGIRLV() { return(this._UrlcgiRLV); }

	public String getUrlEvenement() { return(this._URLevt); }

	public String getDefaultEvt() { return(this._DefaultEvt); }

	public String getUrlCRL() { return(this._URLcrl); }

	public String getUrlDepot() { return(this._URLdpt); }

	public String getUrlRLV() { return(this._URLrlv); }

	public String getUrlPsr() { return(this._URLPsr); }

	public String getSharedDepot() {
		// A blank value counts as not configured, so callers receive null in both cases.
		if (this._SharedDEPOT == null)
			return(null);
		if (this._SharedDEPOT.trim().length() <= 0)
			return(null);
		return(this._SharedDEPOT);
	}

	public String getKeystore() { return(this._keystore); }

	public String getMdpStore() {
		return(this._mdpstore);
	}

	public String getACdir() { return(this._AC_dir); }

	public String getURL() {
		return(this._url);
	}

	public String getInstitute() {
		return(this._institute);
	}

	public String gethostID() {
		return(this._hostID);
	}

	public String getAppId() { return(this._AppId); }

	public void setPartnerID(String partnerID) {
		// Stores the id in the SLF4J MDC under the exact key written here, so log layouts must use
		// that same spelling to print it.
		MDC.put("parnterid", partnerID);
	}

	public void setUserID(String userID) {
		MDC.put("userid", userID);
	}

	public String getNumLog() {
		return("<numLog>");
	} // getNumLog();

	public String getRepertoireXSD() {
		return(this._repXSD);
	}

	public String getRepertoireSortie() {
		return(this._repOut);
	}

	/**
	 * This is the initializer value of 700000, because no key in this file changes it.
	 */
	public long getDownloadFileSize() { return(this._MaxDownloadSize); }

	public long getFileTailleMax() {
		return(this._MaxSize);
	}

	public long getNbSegmentMax() {
		return(this._MaxSegment);
	}

	public String getRepertoireMessage() {
		return(this._repMessage);
	}

	public String getRepertoireTmp() {
		return(this._repTmp);
	}

	public String getRepertoireDev() {
		// Returns _repDef, which is REP_DEF followed by "_std" as built in loadParams.
		return(this._repDef);
	}

	public String getRepertoireRlv() {
		return(this._repRlv);
	}

	public String getRepertoireLog() {
		return(this._repLog);
	}

	public String getCbnCode() {
		return(this._cbncode);
	} // getCbnCode

	public String getTmpLevel() { return(this._TmpLevel); }

	public String getModeSignature() { return(this._SignatureMode); }

	public String getCountryCode() { return(this._CheckCountryCode); }

	public String GetCfu_Code() {
		return(this._cfu_code);
	}

	public String get_CguCode() {
		return(this._cgu_code);
	}

	public boolean getCfonbGabarit() {
		return(this._gabaritCFonB);
	}


	// ========================  specifique  Serveur ============================

	public void setInstitute(String institute) {
		this._institute = institute;
	}

	// ======================= Debug ==========================

	public boolean isDebug() {
		return(this._debug);
	}

	public String getDebugDir() {
		return(this._debugDir);
	}

	// ---------------------------------------------------------------------------------------------
	// Controles du Keystore d'habilitations banque
	// ---------------------------------------------------------------------------------------------
	public boolean ctrlKeyUsage() {
		// Ebics_ConfigBDD is created on the first call and then reused by every other certificate
		// getter. loadConfig does not rebuild it, so it keeps reflecting the state of the
		// configuration at the time it was created.
		if (this._otherParams == null)
			this._otherParams = new Ebics_ConfigBDD(this);
		return(this._otherParams.getX509KeyUsage());
	} // ctrlKeyUsage

	public String[] getSignAlgo() {
		if (this._otherParams == null)
			this._otherParams = new Ebics_ConfigBDD(this);
		return(this._otherParams.getX509Algo());
	}

	public long getTimeCertPre() {
		if (this._otherParams == null)
			this._otherParams = new Ebics_ConfigBDD(this);
		return(this._otherParams.getTimePre());
	}

	public long getTimeCertPost() {
		if (this._otherParams == null)
			this._otherParams = new Ebics_ConfigBDD(this);
		return(this._otherParams.getTimePost());
	}

	public int getMaxValidityCert() {
		if (this._otherParams == null)
			this._otherParams = new Ebics_ConfigBDD(this);
		return(this._otherParams.getX509MaxValidity());
	}


	// ---------------------------------------------------------------------------------------------
	// Controles des clients autorisés à visualiser les infos de debug
	// ---------------------------------------------------------------------------------------------
	public boolean isMeasure() {
		return(this._bMeasure);
	} // isMeasure

	public boolean isIpAllowed(String ipRemote) {
		String[] confAlref;
		String[] confAddr;
		String[] remoteAddr;


		this._logger.info("check address: from=" + ipRemote);
		this._logger.info("check address: list=" + this._ipInfo);

		// An address is never allowed when no list is configured or the remote address is unknown.
		if (this._ipInfo == null || ipRemote == null)
			return (false);

		// Liste des serveurs ou IP autorisés
		// Formats :
		//      192.168.1.17
		//  ou
		//      192.168.*.17

		confAlref = this._ipInfo.split(";");
		for (String str : confAlref) {
			if (str.compareTo(ipRemote) == 0)
				return (true);  // Autorisé si IP ou host identique
		}

		remoteAddr = ipRemote.split("\\.");
		if (remoteAddr.length == 4) {
			// IPV4 format
			for (String str : confAlref) {
				int iField = 0;
				confAddr = str.split("\\.");
				if (confAddr.length == remoteAddr.length) {
					// bon format
					for (String cnfField : confAddr) {
						// A mismatch stops the inner loop early. iField then stays below the field
						// count, and the next configured entry is tried.
						if (cnfField.compareTo("*") != 0 && cnfField.compareTo(remoteAddr[iField]) != 0) {
							this._logger.info("bad field:" + cnfField + "=?=" + remoteAddr[iField]);
							break;
						}
						iField++;
					}

					// Only a full pass, with iField reaching 4 for IPv4, counts as a match.
					if (iField >= confAddr.length)
						return (true); // Toutes les positons verifiees, c'est OK
				}
			}
		}

		// Only the full eight-group IPv6 form is compared field by field. A compressed address
		// such as "::1" splits into fewer parts and can match only through the exact-string test.
		remoteAddr = ipRemote.split("\\:");
		if (remoteAddr.length == 8) {
			// IPV6 format
			for (String str : confAlref) {
				int iField = 0;
				confAddr = str.split("\\:");
				if (confAddr.length == remoteAddr.length) {
					// bon format
					for (String cnfField : confAddr) {
						if (cnfField.compareTo("*") != 0 && cnfField.compareTo(remoteAddr[iField]) != 0) {
							this._logger.info("bad field:" + cnfField + "=?=" + remoteAddr[iField]);
							break;
						}
						iField++;
					}

					if (iField >= confAddr.length)
						return (true); // Toutes les positons verifiees, c'est OK
				}
			}
		}
		// rien trouve ... liste finie
		return (false);
	} // isAllowed


	public String getInfoBase() {
		return(this._infoBase);
	}

	/**
	 * Used to print the connection string with the password hidden. It finds "pass=", or failing
	 * that "passw=", at a position after the start, and replaces everything from there up to the
	 * next ';' with "pass=*****:". For example, "h=x;pass=abc;b=y" becomes "h=x;pass=*****:;b=y".
	 * Without a following ';' the string is returned unchanged.
	 */
	public String getInfoBaseXXX() {
		int pos;
		String value;
		String strcnx = this._infoBase;

		// Masquage du mot de passe de la chaine de connexion pour les traces
		if ((pos = this._infoBase.indexOf("pass=")) < 0)
			pos = this._infoBase.indexOf("passw=");

		if (pos > 0) {
			value = this._infoBase.substring(pos);
			int pos2 = value.indexOf(';');
			if (pos2 > 0) {
				value = value.substring(0, pos2);
				strcnx = this._infoBase.replace(value, "pass=*****:");
			}
		}

		return(strcnx);
	}// getInfoBaseXXX


	/**
	 * This null is passed through createCnx to initCnx, which does not use the driver argument.
	 */
	public String getDatabaseDriver() { return(null); }


	/**
	 * Recuperation d'une liste parametres pour acces base
	 */
	@SuppressWarnings("rawtypes")
	public Enumeration getInstancesBase()  {
		// Positions the file on BASE_DATA and returns its property enumeration. Any exception is
		// logged and produces null.
		try	{
			this._fichierIni.setSection(SECTION_DATABASE);
			return(this._fichierIni.getPropList(SECTION_DATABASE));
		} catch(Exception e) {
			GetLogger().error(e);
		}
		return(null);
	} // getInstancesBase

	/**
	 *  Retourne le nom d'une instance
	 */
	private static String getInstanceBase(mvc.obj.Ebics_IniFile fichierIni, String Section, int index)
	{
		// Takes the first element of the section's property enumeration as a String array and
		// returns the element at index. Any failure is logged, and "" is returned.
		String resultBase = "";
		try	{


			fichierIni.setSection(Section);
			Enumeration ListBase = fichierIni.getPropList(Section);

			String tab[] = (String[])ListBase.nextElement();
			resultBase = tab[index];


		}

		catch(Exception e)
		{
			GetLogger().error(e);
		}
		return(resultBase);
	} // getInstanceBase



	private static String getBaseAccess(mvc.obj.Ebics_IniFile fichierIni, String Section, String cbn_code)
	{
		// Returns the value stored under cbn_code in the given section. Any exception is logged,
		// and "" is returned.
		String Valeur  ="";
		try	{
			fichierIni.setSection(Section);
			Enumeration ListBase = fichierIni.getPropList(Section);
			Valeur = (String) fichierIni.getProperty(cbn_code);
		}
		catch(Exception e) {
			GetLogger().error(e);
		}
		return(Valeur);
	} // getBaseAccess



	//======================================================================
	// Methodes de consultation des fichiers properties
	//======================================================================

	// Recuperation d'un repertoire en ajoutant '/' a la fin si necesaire
	private String propDirectory(mvc.obj.Ebics_IniFile fichierIni, String Section, String Property)	{
		// Makes directory values end with exactly one File.separator. On '/' systems "/data/msg"
		// and "/data/msg/" both give "/data/msg/". An empty value makes charAt(-1) throw.
		fichierIni.setSection(Section);
		String value = fichierIni.getProperty(Property);
		if (value != null) {
			value = value.trim();
			if (value.charAt(value.length()-1) == File.separatorChar)
				value = value.substring(0, value.length()-1);
			return(value + File.separator);
		}

		return null;
	}


	/**
	 * Verification de l'existence d'un fichier
	 */
	private boolean verifyFile(String filename) {
		// Checks existence only, so a directory also passes. This is why verify can use it for the
		// XSD location.
		if (filename != null) {
			File f = new File(filename);
			return(f.exists());
		}
		return(false);
	}

	// Verification de l'existence d'un repertoire et création si necessaire
	private boolean validateDir(String dirname) {
		// This form creates missing levels. The check helpers call the two-argument form with
		// false so that checking never creates anything.
		return(validateDir(dirname, true));
	}

	// Verification de l'existence d'un repertoire et création si necessaire
	private boolean validateDir(String dirname, boolean bCreate) {	
		// Returns true when the path already exists. Otherwise it turns backslashes into '/',
		// drops one trailing '/', splits on '/', and creates each missing level in turn, keeping a
		// leading drive such as "C:" and a leading root. For example, "/a/b/c" builds "/a", "/a/b"
		// and then "/a/b/c", and "C:\x\y" builds "C:/x" and then "C:/x/y".
		if (dirname == null) {
			return(false);
		}
		File dir = new File(dirname);
		if (dir.exists()) {
			return(true);
		}

		String path = dirname.trim().replaceAll("\\\\", "/");
		if (path.charAt(path.length()-1) == '/') {
			path = path.substring(0, path.length()-1);
		}
		String pathdir[] = path.split("/");

		int iPath = 0;
		path = "";

		// A first element ending in ':' is a drive prefix. It is copied as is and is never
		// created.
		if (pathdir[0].endsWith(":")) {
			path += pathdir[iPath++];
		}

		// An empty element here comes from a leading '/'. Skipping it, together with the iPath > 1
		// test below, keeps the root slash in the rebuilt path.
		if (pathdir[iPath].length() == 0) {
			iPath++;
		}

		do {
			String strTmp = pathdir[iPath++];
			path += (path.length() > 0 || iPath > 1 ? "/" : "") + strTmp;

			dir = new File(path);
			if (dir.exists() == false) {
				// In check mode the first missing level fails the whole path without creating
				// anything.
				if (!bCreate) {
					return(false);
				}
				else if (dir.mkdir() == false) {
					// No access
					this._logger.log(Level.ERROR, "Unable to create dir :" + path);
					return(false);
				}
			}
		} while (iPath < pathdir.length);

		return(true);
	}


	// Recuperation d'une valeur
	private String propValue(mvc.obj.Ebics_IniFile fichierIni, String Section, String Property)
	{
		// If reading throws, the error is logged and "" is returned. Callers treat "" as a value
		// that is present, so a numeric key would then fail in parseLong.
		String Valeur  ="";
		try	{
			fichierIni.setSection(Section);
			Valeur  = (String)fichierIni.getProperty(Property);
		}
		catch(Exception e) {
			this._logger.log(Level.ERROR, e);
		}
		return(Valeur);
	} // propValue

	//======================================================
	// information de certification
	//======================================================

	private Ebics_ConfigX509Verif x509verif = null;
	/**
	 * Ebics_ConfigX509Verif is built once and reused. The CRL mode and URL are appended as
	 * "[;mode;url]", and an unset value appears as "null".
	 */
	public String getCertifCheck() {
		if (this.x509verif == null)
			this.x509verif = new Ebics_ConfigX509Verif(this.getInfoBase(), this);

		String servers = this.x509verif.getServers(this._cbncode);
		servers += "[;" + this.get_ModeCRL() +";"+ this.getUrlCRL() + "]";
		return(servers);
	}


	//======================================================
	// Gestion de la language
	//======================================================
	private void i18N_init(String strLocale) {
		// "fr_FR" becomes Locale("fr", "FR") and "fr" becomes Locale("fr"). Any other number of
		// parts is passed whole as a language. A null setting keeps the JVM default.
		// ResourceBundle.getBundle throws MissingResourceException when no EbicsServer bundle
		// matches.
		Locale locale = Locale.getDefault();
		if (strLocale != null) {
			String[] strLang = strLocale.split("_");
			if (strLang.length == 2)
				locale = new Locale(strLang[0], strLang[1]);
			else
				locale = new Locale(strLocale);
		}

		this._resources = ResourceBundle.getBundle(APPLICATION_NAME, locale);
	}



	/**
	 * A missing bundle or a missing key returns the key itself, so callers always receive non-null
	 * text.
	 */
	public String getText(String key) {
		String str = null;
		if (this._resources != null) {
			try {
				str = this._resources.getString(key);
			} catch(Exception ex) {
			}
		}
		return(str == null ? key : str);
	}



	// ==============================================================================================
	// Divers liés aux drivers
	// ==============================================================================================
	public static void trace(String txt) {
		System.out.println(txt);
	}


	// ==============================================================================================
	// Servlet de configuration
	// ==============================================================================================
	// Liste des parametres recuperes pour la configuration
	private HashMap<String, String> getParams(String sectionName)
	{
		// Collects the raw section strings, with null for absent keys. checkParams relies on that
		// null to tell configured values from defaults. BASE_CNF is looked up with the current
		// _cbncode, not with this section's own CBN_CODE.
		HashMap<String, String> params = new HashMap<String, String>();

		params.put(PARAM_DEBUG, propValue(this._fichierIni, sectionName, PARAM_DEBUG));  // Mode debug
		params.put(PARAM_DEBUG_DIR, propDirectory(this._fichierIni, sectionName, PARAM_DEBUG_DIR)); // Nom du repertoire des trcaes debug
		params.put(PARAM_IP_INFO, propValue(this._fichierIni, sectionName, PARAM_IP_INFO)); // Clients autorisés pour les infos serveurs

		params.put(PARAM_VALID_XSD, propValue(this._fichierIni, sectionName, PARAM_VALID_XSD));  // XSD init

		params.put(PARAM_REP_XSD, propDirectory(this._fichierIni, sectionName, PARAM_REP_XSD)); // Nom du repertoire des XSD
		params.put(PARAM_HOST_ID, propValue(this._fichierIni, sectionName, PARAM_HOST_ID)); // Nom du serveur
		params.put(PARAM_REP_MSG, propDirectory(this._fichierIni, sectionName, PARAM_REP_MSG)); // Nom du repertoire message
		params.put(PARAM_REP_OUT, propDirectory(this._fichierIni, sectionName, PARAM_REP_OUT)); // Nom du repertoire sortie
		params.put(PARAM_REP_LOG, propDirectory(this._fichierIni, sectionName, PARAM_REP_LOG)); // Nom du repertoire trace
		params.put(PARAM_REP_TMP, propDirectory(this._fichierIni, sectionName, PARAM_REP_TMP)); // Nom du repertoire temporaire
		params.put(PARAM_REP_RLV, propDirectory(this._fichierIni, sectionName, PARAM_REP_RLV)); // Nom du repertoire releves
		params.put(PARAM_REP_TST, propDirectory(this._fichierIni, sectionName, PARAM_REP_TST)); // Nom du replertoire des fichier de test

		params.put(PARAM_SEG_SIZE, propValue(this._fichierIni, sectionName, PARAM_SEG_SIZE)); // Taille limite max d'un message
		params.put(PARAM_SEG_NUMB, propValue(this._fichierIni, sectionName, PARAM_SEG_NUMB)); // Nb segment max
		params.put(PARAM_SEG_DWNL_SIZE, propValue(this._fichierIni, sectionName, PARAM_SEG_DWNL_SIZE)); // Taille limite max d'un download

		params.put(PARAM_TEMP_LEVEL, propValue(this._fichierIni, sectionName, PARAM_TEMP_LEVEL));
		params.put(PARAM_SIGNATURE, propValue(this._fichierIni, sectionName, PARAM_SIGNATURE));
		params.put(PARAM_COUNTRY_CODE, propValue(this._fichierIni, sectionName, PARAM_COUNTRY_CODE));

		params.put(PARAM_CBN_CODE, propValue(this._fichierIni, sectionName, PARAM_CBN_CODE)); // Code banque
		// BDD defailt
		params.put("BASE_CNF", propValue(this._fichierIni, SECTION_DATABASE, this._cbncode));

		params.put(PARAM_CFU_CODE, propValue(this._fichierIni, sectionName, PARAM_CFU_CODE));
		params.put(PARAM_CGU_CODE, propValue(this._fichierIni, sectionName, PARAM_CGU_CODE));

		params.put(PARAM_SRV_URL, propValue(this._fichierIni, sectionName, PARAM_SRV_URL)); // url centrale
		params.put(PARAM_INSTITUTE, propValue(this._fichierIni, sectionName, PARAM_INSTITUTE)); // institution bancaire

		params.put(PARAM_KEYSTORE, propValue(this._fichierIni, sectionName, PARAM_KEYSTORE)); // clef serveur keystore
		params.put(PARAM_MDPSTORE, propValue(this._fichierIni, sectionName, PARAM_MDPSTORE)); // mot de passe

		// compatibilité mode SOAP
		params.put(PARAM_AC_DIR, propValue(this._fichierIni, sectionName, PARAM_AC_DIR)); // Fichier des AC
		params.put(PARAM_URLCGIRLV, propValue(this._fichierIni, sectionName, PARAM_URLCGIRLV)); // Url CGI release clients
		params.put(PARAM_RELEV_MODE, propValue(this._fichierIni, sectionName, PARAM_RELEV_MODE)); // Mode download des releves
		params.put(PARAM_EVENT_URL, propValue(this._fichierIni, sectionName, PARAM_EVENT_URL)); // Url de depot des evenements
		
		params.put(PARAM_DEPOT_URL, propValue(this._fichierIni, sectionName, PARAM_DEPOT_URL)); // Url depot des transactions
		params.put(PARAM_RELEV_URL, propValue(this._fichierIni, sectionName, PARAM_RELEV_URL)); // Url releves des transactions
		params.put(PARAM_PSR_URL, propValue(this._fichierIni, sectionName, PARAM_PSR_URL)); // Url des PSR

		params.put(PARAM_DEPOT_MODE, propValue(this._fichierIni, sectionName, PARAM_DEPOT_MODE)); // Mode depot des messages
		params.put(PARAM_WS_TIMEOUT, propValue(this._fichierIni, sectionName, PARAM_WS_TIMEOUT)); // timeout sur webservices presentation

		params.put(PARAM_EVENT_MODE, propValue(this._fichierIni, sectionName, PARAM_EVENT_MODE)); // Mode envoi evenements
		params.put(PARAM_DEPOT_ZIP, propValue(this._fichierIni, sectionName, PARAM_DEPOT_ZIP)); // echanges compresqés
		params.put(PARAM_RELEV_ZIP, propValue(this._fichierIni, sectionName, PARAM_RELEV_ZIP)); // echanges compresqés

		params.put(PARAM_TIME_BEFORE, propValue(this._fichierIni, sectionName, PARAM_TIME_BEFORE)); // offset date
		params.put(PARAM_TIME_AFTER, propValue(this._fichierIni, sectionName, PARAM_TIME_AFTER)); // offset date

		// gestion de la langue utilisee
		params.put(PARAM_LANGUAGE, propValue(this._fichierIni, sectionName, PARAM_LANGUAGE)); // language utilisee

		params.put(PARAM_PROFIL, propValue(this._fichierIni, sectionName, PARAM_PROFIL)); // profil utilisee

		params.put(PARAM_BDDUSER_PREFIX, propValue(this._fichierIni, sectionName, PARAM_BDDUSER_PREFIX));

		// gestion des fichiers temporaires
		params.put(PARAM_TMPFILE_CLEAR, propValue(this._fichierIni, sectionName, PARAM_TMPFILE_CLEAR));
		params.put(PARAM_TMPFILE_SHOW, propValue(this._fichierIni, sectionName, PARAM_TMPFILE_SHOW));
		// gestion des preuves
		params.put(PARAM_PROOF_VALID, propValue(this._fichierIni, sectionName, PARAM_PROOF_VALID));


		params.put(this.PARAM_PMF_COMPATIBLE, propValue(this._fichierIni, sectionName, this.PARAM_PMF_COMPATIBLE));
		params.put(this.PARAM_CFONB_GABARIT, propValue(this._fichierIni, sectionName, this.PARAM_CFONB_GABARIT));
		return(params);
	}

	// Verifier si parametre provient du fichier property ou non
	private Ebics_ConfigCheck checkParam(String paramName, String paramValue, String defaultValue)
	{
		// A present value is reported as configured. Otherwise the fallback, usually the field
		// value currently loaded, is shown and marked as a default.
		Ebics_ConfigCheck confParams = new Ebics_ConfigCheck(paramName);
		if (paramValue != null) {
			confParams.bDefault = false;
			confParams.strValue = paramValue;
		}
		else {
			confParams.bDefault = true;
			confParams.strValue = defaultValue;
		}

		return(confParams);
	} // checkParam()

	// Verification d'un booleen
	private Ebics_ConfigCheck checkParamBool(String paramName, String paramValue, String defaultValue)
	{
		// Valid only when the value is "true" or "false", ignoring case. The fallback must be
		// non-null; callers pass "" + a boolean.
		Ebics_ConfigCheck confParams = new Ebics_ConfigCheck(paramName);
		if (paramValue != null) {
			confParams.bDefault = false;
			confParams.bCheck = true;
			confParams.bValid = (paramValue.compareToIgnoreCase("true") == 0) || (paramValue.compareToIgnoreCase("false") == 0);
			confParams.strValue = paramValue;
		}
		else {
			confParams.bDefault = true;
			confParams.bValid = (defaultValue.compareToIgnoreCase("true") == 0) || (defaultValue.compareToIgnoreCase("false") == 0);
			confParams.strValue = defaultValue;
		}

		return(confParams);
	} // checkParamBool()

	// Verifier l'existence d'un fichier renseigne
	private Ebics_ConfigCheck checkParamFile(String paramName, String paramValue)
	{
		// When no value is given, only the name is set on the result and every other field keeps
		// its Ebics_ConfigCheck default.
		Ebics_ConfigCheck confParams = new Ebics_ConfigCheck(paramName);
		if (paramValue != null) {
			confParams.bDefault = false;
			confParams.bCheck = true;
			confParams.bValid = (new File(paramValue)).exists();
			confParams.strValue = paramValue;

			if (confParams.bValid == false)
				confParams.chkMessage = "Directory doesn't exist";
		}

		return(confParams);
	} // checkParam()

	// Verifier le repertoire
	private Ebics_ConfigCheck checkParamDir(String paramName, String paramValue, String defaultValue)
	{
		// Uses validateDir with creation off, so a report never creates directories. The fallback
		// is checked the same way when no value is configured.
		Ebics_ConfigCheck confParams = new Ebics_ConfigCheck(paramName);
		if (paramValue != null) {
			confParams.bDefault = false;
			confParams.bCheck = true;
			confParams.bValid = validateDir(paramValue, false);
			confParams.strValue = paramValue;
		}
		else {
			confParams.bDefault = true;
			confParams.bValid = validateDir(defaultValue, false);
			confParams.strValue = defaultValue;
		}
		if (confParams.bValid == false)
			confParams.chkMessage = "Directory doesn't exist";

		return(confParams);

	} // checkParamDir();

	// Verifier le fichier
	private Ebics_ConfigCheck checkParamFile(String paramName, String paramValue, String defaultValue)
	{
		// A null fallback is reported as invalid and displayed as "(null)".
		Ebics_ConfigCheck confParams = new Ebics_ConfigCheck(paramName);
		if (paramValue != null) {
			confParams.bDefault = false;
			confParams.bCheck = true;
			confParams.bValid = (new File(paramValue)).exists();
			confParams.strValue = paramValue;
		}
		else {
			confParams.bDefault = false;
			if (defaultValue == null)
				confParams.bValid = false;
			else
				confParams.bValid = (new File(defaultValue)).exists();
			confParams.strValue = (defaultValue == null) ? "(null)" : defaultValue;
		}

		if (confParams.bValid == false)
			confParams.chkMessage = "File doesn't exist";

		return(confParams);

	} // checkParamFile();


	/**
	 * checkParamMode accepts exactly these three values, compared case-sensitively.
	 */
	private static final String[] STR_MODE = {ACCESS_MODE_FILE
			,ACCESS_MODE_SOAP
			,ACCESS_MODE_BASE
	};

	// Verifier le mode d'acces
	private Ebics_ConfigCheck checkParamMode(String paramName, String paramValue, String defaultValue)
	{
		Ebics_ConfigCheck confParams = new Ebics_ConfigCheck(paramName);
		if (paramValue != null) {
			confParams.bDefault = false;
			confParams.bCheck = true;
			confParams.bValid = false;

			for (String str : STR_MODE) {
				if (paramValue.compareTo(str) == 0)
					confParams.bValid = true;
			}

			confParams.strValue = paramValue;
		}
		else {
			confParams.bDefault = true;
			confParams.bValid = false;

			if (defaultValue != null) {
				for (String str : STR_MODE) {
					if (defaultValue.compareTo(str) == 0)
						confParams.bValid = true;
				}
			}
			confParams.strValue = (defaultValue == null) ? "" : defaultValue;
		}

		if (confParams.bValid == false)
			confParams.chkMessage = "Invalid Mode : FILE, BASE or SOAP required";

		return(confParams);

	} // checkParamMode();


	// Verifier l'acces a la base
	private Ebics_ConfigCheck checkParamBase(String paramName, String paramValue)
	{
		// Opens a real connection with the given string and closes it again. bddConnect first
		// closes the instance's current connection, so after this check the instance holds no open
		// connection.
		Ebics_ConfigCheck confParams = new Ebics_ConfigCheck(paramName);
		if (paramValue != null) {
			confParams.bDefault = false;
			confParams.bCheck = true;
			confParams.bValid = false;
			try {
				if (this.bddConnect(paramValue)) {
					if ((confParams.bValid = this.isConnected()) == false)
						confParams.chkMessage = "Can't access to database";
					this.bddDisconnect();
				}
				else
					confParams.chkMessage = this.bddLastError();
			} catch(Exception e) {
				confParams.chkMessage = e.getMessage();
			}
			confParams.strValue = paramValue;
		}
		else {
			confParams.bDefault = false;
			confParams.bValid = false;
			confParams.strValue = "(null)";
			confParams.chkMessage = "Base description not found under [BASE]";
		}

		return(confParams);

	} // checkParamBase();

	/**
	 * Loads the file as a PKCS12 store through the BouncyCastle provider, which is registered on
	 * every call. It returns null when the load succeeds, otherwise "err:" followed by the
	 * exception message. A null password ends up in the generic catch.
	 */
	public String checkKeystore(String keyStoreFilename,String pwd) {
		Security.addProvider(new BouncyCastleProvider());
		KeyStore store = null;
		try {
			store = KeyStore.getInstance("PKCS12", "BC");
			InputStream keys = new FileInputStream(keyStoreFilename);
			store.load(keys, pwd.toCharArray());

			this._logger.log(Level.INFO, "Certificat chargé avec succès");
		} catch (KeyStoreException e) {
			return("err:" + e.getMessage());
		} catch (NoSuchProviderException e) {
			return("err:" + e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			return("err:" + e.getMessage());
		} catch (CertificateException e) {
			return("err:" + e.getMessage());
		} catch (FileNotFoundException e) {
			return("err:" + e.getMessage());
		} catch (IOException e) {
			return("err:" + e.getMessage());
		} catch (Exception e) {
			return("err:" + e.getMessage());
		}

		return(null);
	}

	// Verifier tous les parametres
	private ArrayList<Ebics_ConfigCheck> checkParams(HashMap<String, String> params)
	{
		// The entries appear in the report in the order they are added. The first entry shows only
		// the host id, without any check.
		ArrayList<Ebics_ConfigCheck> prmList = new ArrayList<Ebics_ConfigCheck>();

		// *** HOST_ID ***
		Ebics_ConfigCheck confParams = new Ebics_ConfigCheck("Reference (HOSTID)");
		confParams.strValue = this._hostID;
		prmList.add(confParams);

		// ==============================================================
		// *** Code banque ***
		confParams = checkParam(PARAM_CBN_CODE, this._cbncode, this._cbncode);
		confParams.description = "Code banque";
		prmList.add(confParams);

		// *** CFU_CODE ***
		confParams = checkParam(PARAM_CFU_CODE, params.get(PARAM_CFU_CODE), this._cfu_code);
		confParams.description = "Code banque";
		prmList.add(confParams);

		// ----
		confParams = checkParam(PARAM_INSTITUTE, params.get(PARAM_INSTITUTE), this._institute);
		confParams.description = "?????";
		prmList.add(confParams);

		confParams = checkParam(PARAM_CGU_CODE, params.get(PARAM_CGU_CODE), this._cgu_code);
		confParams.description = "BDD: Code";
		prmList.add(confParams);

		// ajout d'un préfixe pour identifier facilement les connexions à la base
		confParams = checkParam(PARAM_BDDUSER_PREFIX, params.get(PARAM_BDDUSER_PREFIX), this._bddUser_Prefix);
		confParams.description = "Ajoput d'un prefix pour debug MySql Connections";
		prmList.add(confParams);

		// liste des fichiers temporaires à supprimer (séparation par ",")
		confParams = checkParam(PARAM_TMPFILE_CLEAR, params.get(PARAM_TMPFILE_CLEAR), this._tmpFileClear);
		confParams.description = "liste de fichiers temporaires \ufffd supprimer";
		prmList.add(confParams);

		// affichage des fichiers temporaires
		confParams = checkParam(PARAM_TMPFILE_SHOW, params.get(PARAM_TMPFILE_SHOW), this._tmpFileShow);
		confParams.description = "Affichage des fichiers temporaires";
		prmList.add(confParams);


		// gestion des preuves
		confParams = checkParam(PARAM_PROOF_VALID, params.get(PARAM_PROOF_VALID), this._proofValid);
		confParams.description = "Indique si gestion des preuves activées";
		prmList.add(confParams);


		confParams = checkParamBase("BASE_CNF", params.get("BASE_CNF"));
		confParams.description = "Accès à la base de données";
		prmList.add(confParams);



		confParams = checkParam(PARAM_PROFIL, params.get(PARAM_PROFIL), this._strProfil);
		confParams.description = "Indique le profil Ebics : T (T), TS seul (S) ou T et TS (TS)";
		prmList.add(confParams);


		// Controle validation ebics (XSD)
		confParams = checkParamBool(PARAM_VALID_XSD, params.get(PARAM_VALID_XSD), "" + this._ctrlXSD);
		confParams.description = "Validation des messages Ebics par XSD";
		prmList.add(confParams);
		// The XSD entry appears only when validation is on. Beyond the directory existing, it also
		// needs an ebics.xsd file inside it.
		if (this._ctrlXSD) {
			// *** XSD *** Obligatoire
			confParams = checkParamDir(PARAM_REP_XSD, params.get(PARAM_REP_XSD), this._repXSD);
			confParams.description = "Répertoire des feuilles de validation Ebics (*.xsd)";
			// verification plus fine que celle du repertoire : presence de ebics.xsd
			if (confParams.bValid == true) {
				confParams.bValid = (new File(confParams.strValue + "/ebics.xsd")).exists();
			}
			prmList.add(confParams);
		}

		// *** REP_TMP ***
		confParams = checkParamDir(PARAM_REP_TMP, params.get(PARAM_REP_TMP), this._repTmp);
		confParams.description = "Répertoire de travail";
		prmList.add(confParams);

		// *** REP_LOG ***
		confParams = checkParamDir(PARAM_REP_LOG, params.get(PARAM_REP_LOG), this._repLog);
		confParams.description = "Répertoire des logs et traces";
		prmList.add(confParams);

		// *** REP_MESSAGE ***
		confParams = checkParamDir(PARAM_REP_MSG, params.get(PARAM_REP_MSG), this._repMessage);
		confParams.description = "Répertoire de dépôts des transactions";
		prmList.add(confParams);

		// *** REP_OUT ***
		confParams = checkParamDir(PARAM_REP_OUT, params.get(PARAM_REP_OUT), this._repOut);
		confParams.description = "Repertoire de sortie";
		prmList.add(confParams);

		// *** REP_RLV ***
		confParams = checkParamDir(PARAM_REP_RLV, params.get(PARAM_REP_RLV), this._repRlv);
		confParams.description = "Répertoire des releves";
		prmList.add(confParams);

		// *** REP_TST ***
		confParams = checkParamDir(PARAM_REP_TST, params.get(PARAM_REP_TST), this._repTst);
		confParams.description = "Répertoire de test";
		prmList.add(confParams);

		// ===============================================================
		// *** KEYSTORE ***
		confParams = checkParamFile(PARAM_KEYSTORE, params.get(PARAM_KEYSTORE), this._keystore);
		confParams.description = "Fichier contenant les certificats de la banque";  // Obligatoire
		Ebics_ConfigCheck confParams2 = checkParam(PARAM_MDPSTORE, params.get(PARAM_MDPSTORE), this._mdpstore);
		confParams2.description = "Mot de passe du KeyStore";

		// The keystore entry becomes invalid when the store cannot be opened with the reported
		// password, even if the file exists. The error text replaces the check message.
		String str = this.checkKeystore(confParams.strValue, confParams2.strValue);
		if (str != null) {
			confParams.bValid = false;
			confParams.chkMessage = str;
		}

		prmList.add(confParams);
		prmList.add(confParams2);

		confParams = checkParamDir(PARAM_AC_DIR, params.get(PARAM_AC_DIR), this._AC_dir);
		confParams.description = "Répertoire des Certificats AC";
		prmList.add(confParams);


		confParams = checkParam(PARAM_SEG_SIZE, params.get(PARAM_SEG_SIZE), "" + this._MaxSize);
		confParams.description = "Taille maximale des transactions";
		prmList.add(confParams);

		// *** MAX_SEGMENT *** (200)
		confParams = checkParam(PARAM_SEG_NUMB, params.get(PARAM_SEG_NUMB), "" + this._MaxSegment);
		confParams.description = "Taille maximale des segments constituant la transaction";
		prmList.add(confParams);

		// taille maximale en reponse aux downloads
		confParams = checkParam(PARAM_SEG_DWNL_SIZE, params.get(PARAM_SEG_DWNL_SIZE), "" + this._MaxDownloadSize);
		confParams.description = "Taille maximale des segments constituant la transaction";
		prmList.add(confParams);


		// *** TIME_BEFORE ***
		confParams = checkParam(PARAM_TIME_BEFORE, params.get(PARAM_TIME_BEFORE), "" + this._timeOffsetBefore);
		confParams.description = "Offset négatif sur le décalage horaire client et serveur";
		prmList.add(confParams);

		// *** TIME_AFTER ***
		confParams = checkParam(PARAM_TIME_AFTER, params.get(PARAM_TIME_AFTER), "" + this._timeOffsetAfter);
		confParams.description = "Offset positif sur de décalage horaire client et serveur";
		prmList.add(confParams);

		confParams = checkParam(PARAM_LANGUAGE, params.get(PARAM_LANGUAGE), this._strLocale);
		confParams.description = "?????";
		prmList.add(confParams);

		// Compatibilité PMF
		confParams = checkParam(PARAM_PMF_COMPATIBLE, params.get(PARAM_PMF_COMPATIBLE), "" + this.PMF_Compat);
		confParams.description = "?????";
		prmList.add(confParams);

		// gabarit CFONB
		confParams = checkParam(this.PARAM_CFONB_GABARIT, params.get(PARAM_CFONB_GABARIT), "" + this._gabaritCFonB);
		confParams.description = "?????";
		prmList.add(confParams);

		confParams = checkParam(PARAM_TEMP_LEVEL, params.get(PARAM_TEMP_LEVEL), this._TmpLevel);
		confParams.description = "?????";
		prmList.add(confParams);

		confParams = checkParam(PARAM_SIGNATURE, params.get(PARAM_SIGNATURE), this._SignatureMode);
		confParams.description = "?????";
		prmList.add(confParams);

		confParams = checkParam(PARAM_COUNTRY_CODE, params.get(PARAM_COUNTRY_CODE), this._CheckCountryCode + "");
		confParams.description = "?????";
		prmList.add(confParams);

		confParams = checkParam(PARAM_SRV_URL, params.get(PARAM_SRV_URL), this._url);
		confParams.description = "?????";
		prmList.add(confParams);

		confParams = checkParam(PARAM_URLCGIRLV, params.get(PARAM_URLCGIRLV), this._UrlcgiRLV);
		confParams.description = "?????";
		prmList.add(confParams);

		confParams = checkParamMode(PARAM_RELEV_MODE, params.get(PARAM_RELEV_MODE), this._ModeRLV);
		confParams.description = "Mode de gestion des releves: BASE, SOAP ou FILE";
		prmList.add(confParams);

		confParams = checkParam(PARAM_RELEV_URL, params.get(PARAM_RELEV_URL), this._URLrlv);
		confParams.description = "?????";
		prmList.add(confParams);

		confParams = checkParam(PARAM_RELEV_ZIP, params.get(PARAM_RELEV_ZIP), this._RlvCompression);
		confParams.description = "?????";
		prmList.add(confParams);

		confParams = checkParamMode(PARAM_DEPOT_MODE, params.get(PARAM_DEPOT_MODE), this._ModeDEPOT);
		confParams.description = "?????";
		prmList.add(confParams);

		confParams = checkParam(PARAM_DEPOT_URL, params.get(PARAM_DEPOT_URL), this._URLdpt);
		confParams.description = "?????";
		prmList.add(confParams);

		confParams = checkParam(PARAM_DEPOT_ZIP, params.get(PARAM_DEPOT_ZIP), this._DepotCompression);
		confParams.description = "?????";
		prmList.add(confParams);

		confParams = checkParamMode(PARAM_EVENT_MODE, params.get(PARAM_EVENT_MODE), this._ModeEVT);
		confParams.description = "?????";
		prmList.add(confParams);

		confParams = checkParam(PARAM_EVENT_URL, params.get(PARAM_EVENT_URL), this._URLevt);
		confParams.description = "?????";
		prmList.add(confParams);

		confParams = checkParamMode(PARAM_CRL_MODE, params.get(PARAM_CRL_MODE), this._ModeCRL);
		confParams.description = "?????";
		prmList.add(confParams);

		confParams = checkParam(PARAM_CRL_URL, params.get(PARAM_CRL_URL), this._URLcrl);
		confParams.description = "?????";
		prmList.add(confParams);

		confParams = checkParamMode(PARAM_PSR_MODE, params.get(PARAM_PSR_MODE), this._ModePsr);
		confParams.description = "?????";
		prmList.add(confParams);

		confParams = checkParam(PARAM_PSR_URL, params.get(PARAM_PSR_URL), this._URLPsr);
		confParams.description = "?????";
		prmList.add(confParams);

		confParams = checkParam(PARAM_WS_TIMEOUT, params.get(PARAM_WS_TIMEOUT), "" + this._wsTimeout);
		confParams.description = "timeout sur appel Web Service";
		prmList.add(confParams);

		confParams = checkParam(PARAM_RELEV_TIMEOUT, params.get(PARAM_RELEV_TIMEOUT), "" + this._rlvTimeout);
		confParams.description = "timeout sur appel Web Service de relevés";
		prmList.add(confParams);

		confParams = checkParam(PARAM_DEPOT_TIMEOUT, params.get(PARAM_DEPOT_TIMEOUT), "" + this._dptTimeout);
		confParams.description = "timeout sur appel Web Service de dépôt";
		prmList.add(confParams);

		confParams = checkParam(PARAM_EVENT_TIMEOUT, params.get(PARAM_EVENT_TIMEOUT), "" + this._evtTimeout);
		confParams.description = "timeout sur appel Web Service événements";
		prmList.add(confParams);

		confParams = checkParam(PARAM_PSR_TIMEOUT, params.get(PARAM_PSR_TIMEOUT), "" + this._psrTimeout);
		confParams.description = "timeout sur appel Web Service de Psr";
		prmList.add(confParams);


		confParams = checkParam(PARAM_SEG_NUMB, params.get(PARAM_SEG_NUMB), "" + this._MaxSegment);
		confParams.description = "?????";
		prmList.add(confParams);


		// version du protocole, server-Ref, preuves
		confParams = checkParam(PARAM_PROTVERSION, params.get(PARAM_PROTVERSION), "" + this._version);
		confParams.description = "Version du protocole";
		prmList.add(confParams);

		confParams = checkParam(PARAM_SERVER_REF, params.get(PARAM_SERVER_REF), "" + this._serverRef);
		confParams.description = "Référence du Serveur";
		prmList.add(confParams);

		confParams = checkParam(PARAM_PROOF_EXCHDIR, params.get(PARAM_PROOF_EXCHDIR), "" + this._proofExchgtDir);
		confParams.description = "Répertoire partagé des preuves";
		prmList.add(confParams);

		confParams = checkParam(PARAM_PROOF_URL, params.get(PARAM_PROOF_URL), "" + this._proofURL);
		confParams.description = "WebService ajout des preuves";
		prmList.add(confParams);

		confParams = checkParam(PARAM_PROOF_ASYNC, params.get(PARAM_PROOF_ASYNC), "" + this._proofAsync);
		confParams.description = "Echange serveur de preuves";
		prmList.add(confParams);


		confParams = checkParamBool(PARAM_DEBUG, params.get(PARAM_DEBUG), "" + this._debug);
		confParams.description = "Informations de debug";
		prmList.add(confParams);

		// The debug directory is listed only when debug mode is on, matching the condition in
		// verify.
		if (this._debug) {
			confParams = checkParamDir(PARAM_DEBUG_DIR, params.get(PARAM_DEBUG_DIR), this._debugDir);
			confParams.description = "Répertoire des fichiers de debug";
			prmList.add(confParams);
		}

		confParams = checkParam(PARAM_IP_INFO, params.get(PARAM_IP_INFO), this._ipInfo);
		confParams.description = "Liste des clients de config acceptés";
		prmList.add(confParams);

		return(prmList);
	} // checkParams();


	// Affichage des parametres	d'entree
	public ArrayList<Ebics_ConfigCheck>[] checkConfigs() {
		// Returns one list per column: first the default section, then one per host. A failure
		// before the array is built returns null, and a later failure returns the partly filled
		// array. Each host load on the helper instance opens its own database connection.
		Ebics_Config config;
		String[] strHost;
		ArrayList<Ebics_ConfigCheck>[] rtnConfigs = null;

		try {
			// creer une instance de configuration pour recuperer la liste des hosts
			// une colonne par hoste à recuperer

			int iConf = 0;

			config = new Ebics_Config(this._defaultIniPath);
			strHost = config.getHosts();
			// When the file has a single host and it is the one already loaded from the default
			// section, the host list is emptied. Only the default column is then reported.
			if (strHost.length == 1 && config._hostID != null) {
				if (config._hostID.compareTo(strHost[0]) == 0)
					strHost = new String[0];
			}
			rtnConfigs = new ArrayList[1 + strHost.length];			// debut plus configs hosts

			// Recuperer les parametres du fichiers de properties, et verifier progressivement
			ArrayList<Ebics_ConfigCheck> prmList = null;

			HashMap<String, String>confParams = config.getParams(SECTION_DEFAULT);
			rtnConfigs[iConf] = config.checkParams(confParams);

			// tester l'existence du fichier de trace le plus tot possible
			Ebics_ConfigCheck param = checkParamFile("log4j file", this._repXSD + "/log4j.properties");
			param.description = "Fichier de configuration des logs";
			rtnConfigs[iConf].add(0, param);
			iConf++;

			for (String Host_ID : strHost) 	{
				String sectionName;
				try {
					// Load errors are ignored so that the report still shows whatever values were
					// loaded.
					config.loadConfig(Host_ID);
				} catch (Exception e) {
					// exception ignoree : les parametres sont verifies quand meme
				}

				sectionName = config._fichierIni.findSection("HOST_ID", Host_ID);
				confParams = config.getParams(sectionName);
				prmList = config.checkParams(confParams);

				// Lecture des paramètres en base
				Ebics_ConfigBDD cfgBdd = new Ebics_ConfigBDD(config);
				HashMap<String, String> bddPrms = cfgBdd.dbgGetParams();
				if (bddPrms != null) {
					Map.Entry me;
					Set set = bddPrms.entrySet();
					Iterator i = set.iterator();
					while (i.hasNext()) {
						me = (Map.Entry)i.next();
	
						Ebics_ConfigCheck chk = new Ebics_ConfigCheck("[ " + me.getKey() + " ]");
						String value = (String) me.getValue();

						// The database values use text prefixes. "DEF:" marks a default and is
						// stripped first, then "ERR:" marks an invalid value. For example,
						// "DEF:ERR:x" gives bDefault true, bValid false and the displayed value "[
						// x ]".
						chk.bDefault = value.startsWith("DEF:");
						if (chk.bDefault)
							value = value.substring("DEF:".length());
						chk.bCheck = true;
						chk.bValid = value.startsWith("ERR:") == false;
						chk.strValue = "[ " + (chk.bValid ? value : value.substring("ERR:".length())) + " ]";
						prmList.add(chk);
					}
				}// if (bddPrms != null) {

				rtnConfigs[iConf++] = prmList;
			} //for (String Host_ID : strHost) 	{
		} catch (Exception e) {
			this._logger.warn(e.getMessage());
		}

		return(rtnConfigs);
	}



	// Affichage du nom du fichier de configuration
	public String getConfigPath() {
		if (this._fichierIni != null)
			return(this._fichierIni.getFileName());
		return("");
	}


	/**
	 * The formats are tried in order and the first one that parses wins, so putting a looser
	 * pattern earlier can change which format is used.
	 */
	public static String[] DateFormats = {"HH:mm",
			"dd/MM/yy",
			"dd/MM/yyyy",
			"dd/MM/yyyy HH:mm:ss.SSS",
			"yyyy-MM-dd'T'HH:mm:ss'Z'",
			"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
			"yyyy-MM-dd'T'HH:mm:ssZ",
			"yyyy-MM-dd'T'HH:mm:ss.SSSZ"
	};


	public long getHours(String DateValue) {

		Date dt = null;

		// Turns a "+0H:00" offset such as "+02:00" into "+0200" so that the 'Z' patterns can read
		// it. Other offsets are left unchanged.
		String strDate = DateValue.replaceAll("\\+0([0-9]){1}\\:00", "+0$100");
		for (String format : DateFormats) {
			if ((dt = parseDate(format, strDate)) != null)
				break;
		}

		if (dt == null) {
			this._logger.error("Format de date non reconnu: " + DateValue);
			return(0);
		}

		// Computes whole hours from the date until now, truncated toward zero. A date 50.5 hours
		// ago gives 50, and a future date gives a negative number.
		long tps = System.currentTimeMillis();
		// calcul de l'offset implique
		Date rtnDate = new Date(tps - dt.getTime());
		return(rtnDate.getTime() / (3600 * 1000));
	}


	public static Date parseDate(String format, String value)
	{

		// Uses the default locale and time zone. A parse failure of any kind returns null.
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		try {
			return(sdf.parse(value));
		} catch(Exception e) {
			;
		}
		return(null);
	}

	// =============================================================================================
	// Gestion de la base et connexions
	// =============================================================================================
	private    Ebics_BaseCnx			_baseCnx    = null;
	/**
	 * A single connection per instance. bddConnect closes the previous one before opening a new
	 * one, and isConnected clears the reference once the connection is found closed.
	 */
	private    Connection           _connection = null;
	private    String               _connectionString;

	private    String               _lastError = "";

	private String bddLastError() {return _lastError;}

	// Creation de la connexion
	private boolean createCnx(String strCnx, String driver) {
		// Clears the last error before each attempt, so bddLastError describes only this attempt.
		this._lastError = "";        // Echo par defaut
		this._logger.info("");
		this._logger.info("[BDD > create Connection");

		// On failure the Connection reference is also cleared, so isConnected reports false.
		if ((this._baseCnx = this.initCnx(strCnx, driver)) == null) {
			this._connection = null;
			return(false);
		}

		this._connectionString = strCnx;
		this._connection = this._baseCnx.getConnection();
		return(true);
	} // createCnx


	// Connection a la base
	private Ebics_BaseCnx initCnx(String cnxString, String driver) {
		// decomposition de la chaîne
		Ebics_BddCnxParser viCnxParser = new Ebics_BddCnxParser(this);
		// The connection string is parsed first. An incomplete string is logged and yields null.
		// The user name is the configured prefix joined to the parsed user.
		if (viCnxParser.peParseCnxString(cnxString)) {
			Ebics_BaseCnx cnx = new Ebics_BaseCnx(viCnxParser.gethost());
			if (cnx.open(viCnxParser.getBaseName(),
					this.getBddUser_Prefix() + viCnxParser.getUser(),
					viCnxParser.getPass(),
					viCnxParser.getSslEnable(),
					viCnxParser.getAcTrustKeyStorePath(),
					viCnxParser.getVcAcTrustPemPwd(),
					viCnxParser.getServerTimeZone(),
					viCnxParser.getAdditionnalsParams()))
				return(cnx);
		}
		else {
			this._logger.warn("cnxBase: La chaine de connexion n'est pas complete");
		}

		return(null);
	} // initCnx


	// Fermeture de la connexion
	public void closeConnection() throws SQLException {
		// Needs _baseCnx to be set, which every path reaching here guarantees through the
		// _connection != null tests. Errors from the JDBC close are only printed.
		this._logger.info("< BDD] close connexion");
		GetLogger().info("< BDD] close connexion");
		this._baseCnx.closeConnexion();
		try {
			this._connection.close();
		} catch(Exception e) {
			e.printStackTrace();
		}
		this._logger.info("");
		GetLogger().info("");
	} // closeConnection


	//*************************************************************************************
	// METHODES PUBLIQUES DE GESTION DE BASE
	//************************************************************************************

	// Connection a la base de la configuration
	public boolean bddConnect() {
		// Connects using the BASE_DATA string loaded for the current bank code.
		return(this.bddConnect(this.getInfoBase()));
	}


	// Connection d'une base par sa chaine de connexion
	private boolean bddConnect(String strCnx) {
		// An SQLException while closing the old connection is logged and returns false without
		// opening a new one.
		try	{
			// Deconnexion de la connexion active
			if (_connection != null)
				this.closeConnection();
			return(this.createCnx(strCnx, this.getDatabaseDriver()));
		}
		catch(SQLException e) {
			this._logger.error("base access failed : " + e.getMessage());
		}

		return(false);
	}

	// Deconnection d'une base
	public boolean bddDisconnect()
	{
		// Returns true when there was nothing to close.
		try	{
			if (_connection != null)
				this.closeConnection();
			return(true);
		}
		catch(SQLException e) {
			this._logger.error("base access failed : " + e.getMessage());
		}
		return(false);
	}

	// Verification d'etat de connexion
	public boolean isConnected() {
		// A connection that has been closed is dropped here, so later calls see null without
		// querying the driver again.
		try {
			if (_connection != null && _connection.isClosed() == true) {
				this._logger.info("*** database is disconnected !");
				this._connection = null;
			}
		} catch(SQLException e) {
			this._logger.error(e.getMessage());
			e.printStackTrace();
		}

		return(_connection != null);
	} // isConnected

	// recuperation de la connexion
	public Connection getConnexion() {
		return(_connection);
	}

	// Fichiers Temporaires
	public class TmpFile {
		/**
		 * One registered temporary file: the class and method that registered it, the name split
		 * into directory and file name, and the time of registration in milliseconds.
		 */
		String fct;
		String filename;
		String path;
		long time;
	}

	private ArrayList<TmpFile> _tmpFiles = new ArrayList<TmpFile>();


	/**
	 * Stack index 3 is the caller of the method that called tmpFileAdd, since index 0 is
	 * getStackTrace and index 1 is this method. The name must contain File.separatorChar: on '/'
	 * systems "/tmp/a.cano" gives path "/tmp" and file name "a.cano", while a bare name makes
	 * substring throw.
	 */
	public void tmpFileAdd(String filename) {
		TmpFile tmp = new TmpFile();
		StackTraceElement[] stack = Thread.currentThread().getStackTrace();
		tmp.fct = stack[3].getClassName() + "." + stack[3].getMethodName();
		// split into path/filename
		tmp.path = filename.substring(0, filename.lastIndexOf(File.separatorChar));
		tmp.filename = filename.substring(filename.lastIndexOf(File.separatorChar) + 1);;
		tmp.time = System.currentTimeMillis();
		this._tmpFiles.add(tmp);
	} // tmpFileSet


	public void tmpFileDelete() {
		this.tmpFileDelete("");
	}

	/**
	 * fList is joined to _tmpFileClear with no separator. With the default list, ".xml" gives
	 * ".xml.cano", ".hsh" and ".tmp", while ".xml," gives four separate suffixes. Every registered
	 * file whose name ends with a suffix is deleted and dropped from the list.
	 */
	public void tmpFileDelete(String fList) {
		File f;
		TmpFile tmp;
		String str;

		String[] extLst = (fList + "" + this._tmpFileClear).split(",");
		for (String ext : extLst) {
			if ((str = ext.trim()).length() > 0) {
				for (int i = 0; i < this._tmpFiles.size(); i++) {
					tmp = this._tmpFiles.get(i);
					if (tmp.filename.endsWith(str)) {
						f = new File(tmp.path + File.separator + tmp.filename);
						f.delete();

						// The entry is removed whatever delete returned. Decrementing i keeps the
						// loop from skipping the element that shifts into this slot.
						this._tmpFiles.remove(i);
						i--;
					}
				}
			}
		} //for (String ext
	} //


	/**
	 * Builds the list shown by tmpFileTrace: one line per file with its index and registering
	 * method, then the suffix list used for deletion.
	 */
	public String tmpFileDisp() {
		String str = "Fichiers Temporaires:\n";
		int i = 0;

		for (TmpFile tmp : this._tmpFiles) {
			str += "   f[" + i++  + "] : '" + tmp.filename + "'    (" + tmp.fct +")\n";
		}
		str += "Fichier \ufffd supprimer: " + this._tmpFileClear;

		return(str);
	} // tmpFileDisp


	public void tmpFileTrace() {
		if (this._tmpFileShow.toLowerCase().startsWith("y"))
			this._logger.info(this.tmpFileDisp());
	} // tmpFileTrace


	/**
	 * Class-wide memory baselines shared by all instances. The _init pair is taken once, on the
	 * first _MemStatus(boolean) call.
	 */
	private static long _freeMem = 0;
	private static long _totalMem = 0;

	private static long _initFreeMem = 0;
	private static long _initTotalMem = 0;

	/**
	 * Logs memory use compared with the first recorded values. Setting _freeMem to -1 first makes
	 * the following _MemStatus call store a new baseline instead of printing a difference.
	 */
	public static void _MemStatus(boolean reset) {
		_freeMem=-1;
		_totalMem=-1;
		Runtime runtime = Runtime.getRuntime();
		int cpus;

		long freeMem = runtime.freeMemory();
		long totalMem = runtime.totalMemory();


		if (_initFreeMem <= 0) {
			_initFreeMem = freeMem;
		}
		if (_initTotalMem <= 0) {
			_initTotalMem = totalMem;
		}

		long diffUsed = (totalMem - freeMem) - (_initTotalMem - _initFreeMem);
		long diffTotal = (totalMem - _initTotalMem);

		GetLogger().info("MSR_MEM: gnrl: used: " + diffUsed/1000 + " Ko"
				+ " / total: " + diffTotal + " Ko");

		_MemStatus();
	}

	/**
	 * return memory  status
	 */
	public static synchronized void _MemStatus() {
		_MemStatus("");
	}

	/**
	 * Synchronized on the class because the static baseline fields are read and written here. A
	 * negative baseline is replaced with the current values; otherwise the change in free memory
	 * is logged. Before any reset the baseline is 0, so the first difference is measured from
	 * zero.
	 */
	public static synchronized void _MemStatus(String txt) {

		Runtime runtime = Runtime.getRuntime();
		long freeMem = runtime.freeMemory();
		long totalMem = runtime.totalMemory();
		int cpus = runtime.availableProcessors();
		long maxMem = runtime.maxMemory();

		GetLogger().info("MSR_MEM: used=" + (totalMem - freeMem)/1000
				+ " Ko / total=" + (totalMem)/1000 + " Ko"
				+ "   (free=" + freeMem/1000
				+ " Ko / max:" + maxMem/1000 + " Ko) "
				+ " " + (txt.length() > 0 ? " -  " + txt : "")
		);


		if (_freeMem >= 0) {
			String str = "MSR_MEM : diff = ";
			if (freeMem >= _freeMem) {
				str += "+" + (freeMem - _freeMem)/1000 +" Ko";
			}
			else {
				str += "-" + (_freeMem - freeMem)/1000  + " Ko";
			}
			if (_totalMem != totalMem) {
				str += " / ! " + (_totalMem - totalMem );
			}
			GetLogger().info(str);
		}
		else {
			_freeMem = freeMem;
			_totalMem = totalMem;
		}
	} // _MemStatus

	// controle des dates de validite des certificats
	public boolean ctrlCertValidity() {
		return(this._CheckCertsValidity);
	}

	public String get_prefixTmpfile() {
		return this._prefixTmpfile;
	}

	public void set_prefixTmpfile(String _prefixTmpfile) {
		this._prefixTmpfile = _prefixTmpfile;
	}

	/**
	 * Null until a loadConfig call has reached the database step.
	 */
	public Ebics_ConfigVersion getProtocoleVersions() {
		return(this._ProtoVersionAllowed);
	}

}
