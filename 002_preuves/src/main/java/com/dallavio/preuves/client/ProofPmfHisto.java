/*
 * Looks up an EBICS file deposit in a database whose connection string comes from an INI file. The
 * constructor loads the INI file and reads the temporary directory, or drops the INI object when
 * loading fails. searchEbicsDepot then opens the connection. findEbicsMessage turns the newest
 * matching message row into a map keyed by column name, and getFileFromEbics queries the file
 * history table with values from that map. bdd_end closes the connection, and the two query
 * methods must run between bdd_init and bdd_end because they use the _bddCnx it sets.
 */
package com.dallavio.preuves.client;

import com.dallavio.utils.IniFile;
import com.dallavio.utils.UtilsFile;
import com.dallavio.utils.bdd.BddCnx;
import com.dallavio.utils.bdd.BddCnxParser;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProofPmfHisto {
    private static final String     INI_EBICS_SECTION  	    = "EBICS_SERVEUR";        // param globaux EBICS Sketch
	/**
	 * Section read for TMP_DIR in the constructor; it has the same value as INI_EBICS_SECTION.
	 */
	private static final String     INI_PROOF_SECTION  	    = "EBICS_SERVEUR";    	// param globaux SNDPROOF
	/**
	 * searchEbicsDepot reads the connection string from this section under the key
	 * INI_PROOF_PMF_BDD.
	 */
	private static final String     INI_BASE_SECTION           = "BASE_DATA";              // les chaines de connexions sont ici
	private static final String     INI_PROOF_PMF_BDD          = "PmfBase";                // clef de chaine de connexion SNDPROOF BDD  
	private static final String     INI_PROOF_ARCH_BDD         = "ArchBase";               // clef de chaine de connexion SNDPROOF BASE ARCHIVE  
	private static final String     EBICS_REF                  = "EbicsRef";
	private static final String     TMP_DIR                    = "ProofTmpDir";
    
    /**
     * The constructor sets this to null when loadFile reports an error, and searchEbicsDepot then
     * skips all database work.
     */
    IniFile _inifile = new IniFile();
    /**
     * Handed to BddCnxParser; stays "." when no INI file name is given or loading fails.
     */
    private String      _tmpDir = ".";

    private String      _cbnCode = "";
    private BddCnx      _bddAccess = null;
    private Connection  _bddCnx = null;

    /**
     * Returned by getRef; -1 until assigned.
     */
    private long        _pmfEnregId = -1;
    private int         _lastError = 0;
    private String      _lastErrorStr = "";

    private Logger _logger;
    public void setLogger(Logger log) { _logger = log; }
    public Logger getLogger() { return _logger; }

    private long _cbfmId = 0;
    
    /**
     * Keys of the map built by findEbicsMessage, each equal to a column name; the values for
     * EBICS_MSG_SIZE and EBICS_MSG_TYPE are read through the aliases szfile and ftype.
     */
    private static final String EBICS_MSG_ID        = "cebm_id";
    private static final String EBICS_MSG_BANK      = "cbn_code";
    private static final String EBICS_MSG_ABOID     = "cab_id";
    private static final String EBICS_MSG_ABO       = "cab_contrat";
    private static final String EBICS_MSG_USERID    = "cus_id";
    private static final String EBICS_MSG_USER      = "cus_userid";
    private static final String EBICS_MSG_DATE_LAST = "cebm_datelastsegment";
    private static final String EBICS_MSG_SIZE = "cebm_taillefichier";
    private static final String EBICS_MSG_TYPE = "cse_type";

    
    
    
    /**
     * Référence BDD de la preuve
     */
    public long getRef() {
        return _pmfEnregId; 
    }
    
    //--------------------------------------------------------------------------
    
    public ProofPmfHisto(String iniFilename) {
        // A null or empty file name skips loading, which leaves the INI object empty but non-null
        // and _tmpDir at ".". A load counts as successful only when loadFile returns 0, and that
        // code is kept in _lastError.
        _logger = LoggerFactory.getLogger(this.getClass());

        System.out.println("PmfHisto: inifile=" + iniFilename);
        if(iniFilename != null && iniFilename.length() > 0) {
            if((_lastError = _inifile.loadFile(iniFilename)) == 0) {
                _tmpDir = _inifile.getParam(INI_PROOF_SECTION, TMP_DIR);
                System.out.println("PmfHisto: temp_dir=" + _tmpDir + " From [" + INI_PROOF_SECTION + "]" + TMP_DIR);
                UtilsFile.validateDir(_tmpDir);
            }
            else {
                // A null INI object is how searchEbicsDepot learns that loading failed.
                _inifile = null;
            }
        }
    }

    //----------------------------------------------------------------------    
    
    private int bdd_init(String cnxString) {
        System.out.println("PmfHisto: bdd_init");

        // The parser gets the temp directory along with the string, and host, base, credentials,
        // SSL, trust store and time zone all come from its parse.
        BddCnxParser viCnxParser = new BddCnxParser(_tmpDir);
        viCnxParser.peParseCnxString(cnxString);
        _bddAccess = new BddCnx(viCnxParser.gethost());

        // On failure the driver message is logged and -108 returned; _bddAccess is still set, so
        // bdd_end still clears it.
        if (!_bddAccess.open(viCnxParser.getBaseName(), viCnxParser.getUser(), viCnxParser.getPass(), viCnxParser.getSslEnable(), viCnxParser.getAcTrustKeyStorePath(), viCnxParser.getVcAcTrustPemPwd(), viCnxParser.getServerTimeZone(), viCnxParser.getAdditionnalsParams()))
        {
            _logger.error(_bddAccess.getLastError());
            return -108;
        }
        // _bddCnx changes only on success, and the query methods use it without a further check.
        _bddCnx = _bddAccess.getConnection();
        return 0;
    }
    
    //----------------------------------------------------------------------

    private void bdd_end() {
        if(_bddAccess != null) { 
            if(_bddAccess.isOpened())
                _bddAccess.close();
            _bddAccess = null;
        }
    }
    
    //----------------------------------------------------------------------
    
    private HashMap<String, String> findEbicsMessage(String transactionID) {
        // The map comes back empty when no row matches, when no result set is returned or on an
        // SQL error, and callers get no other failure signal.
        HashMap<String, String> prms = new HashMap<>();
        String sql = "";
        try {
            // Filters on fixed order type, state and attribute values, excludes test messages and
            // binds the transaction ID as the only parameter. Rows come newest first request
            // first, and only that first row is copied.
            sql = "SELECT cebm_id, cabo.cbn_code, cabo.cab_id, cabo.cab_contrat, cebm.cus_id, cus.cus_userid, "
                + "cse_type ftype, cebm_fileformat, cebm_datelastsegment, cebm_taillefichier szfile, "
                + "cebm_transactionid, cebm_transactionkey "
                + "FROM ced_ebics_message cebm "
                + "LEFT JOIN ced_user cus ON cus.cus_id = cebm.cus_id "
                + "LEFT JOIN ced_abonnement cabo ON cus.cab_id=cabo.cab_id "
                + "WHERE cebm_ordertype='FUL' AND cebm_etat='OK' AND cebm_orderattribut='OZHNN' AND cebm_test=0 AND cebm_transactionid=? "
                + "ORDER BY cebm_datefirstrequest DESC";
            PreparedStatement statement = _bddCnx.prepareStatement(sql);
            statement.setString(1, transactionID);
            ResultSet rs;
            if((rs = statement.executeQuery()) != null) {
                if (rs.next()) {
                    prms.put(EBICS_MSG_ID, rs.getString("cebm_id"));
                    prms.put(EBICS_MSG_BANK, rs.getString("cbn_code"));
                    prms.put(EBICS_MSG_ABOID, rs.getString("cab_id"));
                    prms.put(EBICS_MSG_ABO, rs.getString("cab_contrat"));
                    prms.put(EBICS_MSG_USERID, rs.getString("cus_id"));
                    prms.put(EBICS_MSG_USER, rs.getString("cus_userid"));
                    prms.put(EBICS_MSG_DATE_LAST, rs.getString("cebm_datelastsegment"));
                    prms.put(EBICS_MSG_SIZE, rs.getString("szfile"));
                    prms.put(EBICS_MSG_TYPE, rs.getString("ftype"));
                }
                else {
                    _logger.info("SQL> " + sql);
                    _logger.warn("no transaction found");
                }
            }
            else {
                _logger.info("SQL> " + sql);
                _logger.warn("erreur dans les données");
            }
        }
        catch(SQLException e) {
            _logger.info("SQL> " + sql);
            _logger.error("SQL syntax: " + e.getMessage());
        }
        return prms;
    }
    
    //----------------------------------------------------------------------

    private long getFileFromEbics(HashMap<String, String> ebxParams) {
        long fileId = -1;
        String sql = "";
        try {
            Statement statement = _bddCnx.createStatement();
            // Values from the map are pasted into the SQL text, with bank code and type quoted and
            // IDs bare. With an empty map each get yields null, so the text reads cbn_code='null'
            // AND cab_id=null.
            sql = "SELECT cfh_id, cse_type, cbn_code, ctl_id, cbfl_id, cab_id, cfh_cusid, cfh_idtransfert, cfh_dtcreation, cfh_nomfichier "
                    + "FROM ced_fic_histo cfh "
                    + "WHERE cbn_code='" + ebxParams.get(EBICS_MSG_BANK) + "' "
                    + "AND cab_id=" + ebxParams.get(EBICS_MSG_ABOID) + " "
                    + "AND cfh_cusid=" + ebxParams.get(EBICS_MSG_USERID) + " "
                    + " AND cse_type='" + ebxParams.get(EBICS_MSG_TYPE)+ "' ";
            String strDate = ebxParams.get(EBICS_MSG_DATE_LAST);
            // Rows come newest creation date first.
            sql += "ORDER BY cfh_dtcreation DESC ";
            
            ResultSet rs;
            if((rs = statement.executeQuery(sql)) != null) {  
                while (rs.next()) {
                }
            }
            else {
                _logger.info("SQL> " + sql);
                _logger.warn("erreur dans les données");
            }
        }
        catch(SQLException e) {
            _logger.info("SQL> " + sql);
            _logger.error("SQL syntax: " + e.getMessage());
        }
        return fileId;
    }
    
    //**************************************************************************
    /**
     * Recherche une archive de fichier dans le PMF
     *
     * @param ebicsTransactionID
     * @return -1
     */
    public long searchEbicsDepot(String ebicsTransactionID) {
        
        // Skips both lookups when the INI file failed to load or the connection cannot be opened.
        // The connection string is read from BASE_DATA under PmfBase, and -1 is returned whether
        // or not the lookups run.
        if(_inifile != null && bdd_init(_inifile.getParam(INI_BASE_SECTION, INI_PROOF_PMF_BDD)) == 0) {
            HashMap<String, String> msgParams = findEbicsMessage(ebicsTransactionID);
            getFileFromEbics(msgParams);
            bdd_end();
        }
        
        return -1;
    }

    
    //**************************************************************************
    public String extractFile(long ref) {
        // Returns the name abc.txt for any ref.
        String filename = "abc.txt";
        
        
        return filename;
    }
    
}
