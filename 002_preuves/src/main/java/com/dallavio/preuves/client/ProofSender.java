/*
 * Runs as a thread that sends pending proofs from the ced_tmp_preuves table to a SOAP archiving
 * service and records the reference the service returns. The connection string, service URL and
 * exchange directory come from constructor arguments or an INI file. For each row, send writes the
 * XML and ZIP blobs to files in the exchange directory and calls addArchive with just the file
 * names. It then stores the returned reference, clears the blobs and raises the attempt counter
 * whatever the outcome. run reads rows in batches, sends them one at a time and stops when none
 * remain, on the first failed send, on an exception or after interrupt, while Transfert sends one
 * given row on demand.
 */
package com.dallavio.preuves.client;

import com.dallavio.preuves.soap.ws.client.ProofAddResponse;
import com.dallavio.preuves.soap.ws.client.ProofServer;
import com.dallavio.utils.IniFile;
import com.dallavio.utils.UtilsDate;
import com.dallavio.utils.UtilsFile;
import com.dallavio.utils.bdd.BddCnx;
import com.dallavio.utils.bdd.BddCnxParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Emission des preuves: 1) Lit les preuves en attente dans la BDD 2) Extrait
 * le XML et le zip dans le répertoire d'échange (--> temp_path) 3) Appelle le
 * webservice d'archivage 4) Met à jour la base MySQL avec la référence de la
 * preuve
 *
 */
public class ProofSender extends Thread {
    /**
     * Constantes
     */
    private static final long MINIMAL_DELAY = 1;

    private int          _default_delay = 1000;
    /**
     * Batch size passed to readList as the LIMIT row count; setGroupSize changes it.
     */
    private int          _NB_ENREG_READ = 10;
    private static final int    _PAUSE_ENREG   = 5*1000;            // 5s

    private String      _cnxString = null;
    private String      _wsUrl = "localhost";
    private String      _tmpDir = ".";
    /**
     * Period in seconds: 5*24*60*60 = 432000, which is five days; setPeriod overwrites it.
     */
    private long        _pause = 5*24*60*60;
    private BddCnx      _bddAccess = null;
    private Connection  _bddCnx = null;
    public int          lastError;
    private String      _lastErrorStr = "";
    /**
     * Test mode, set by setTest. run stops once its current batch is sent, and Transfert keeps the
     * row instead of deleting it.
     */
    private boolean     _bOneShot = false;
    /**
     * Counts the send attempts made by run; getNbRead returns the count and resets it to zero.
     */
    private int         _nbRead = 0;

    public void setTmpDir(String dir)   { _tmpDir = dir; }
    public String getTmpDir()           { return _tmpDir; }

    public void setWsUrl(String url)    { _wsUrl = url; }
    public String getWsUrl()            { return _wsUrl; }
    public void setPeriod(long seconds)	{ _pause = seconds; }
    public void setTest(boolean bTest)  { _bOneShot = bTest; }
    public int getNbRead()              { int nRead = _nbRead; _nbRead = 0; return nRead; }
    public int getGroupSize()           { return _NB_ENREG_READ; }
    public void setGroupSize(int nbElt) { _NB_ENREG_READ = nbElt; }


    /**
     * Volatile because interrupt, called from another thread, sets it while run checks it at the
     * top of each loop.
     */
    protected volatile boolean _bStop = false;
    /**
     * When set, readList picks only rows whose cpe_date is earlier than this SQL date text; run
     * resets it to null on exit.
     */
    private String      _dtLastEnreg = null;
    public void setDateLast(String sqlDate) { _dtLastEnreg = sqlDate; }
    

    private Logger _logger;

    public void setLogger(Logger log) {
        _logger = log;
    }

    public Logger getLogger() {
        return _logger;
    }
    /**
     * Holds the text of the last refused addArchive call, as set by sendFiles; bdd_init errors go
     * to _lastErrorStr instead.
     */
    private String _lastError = "";

    public String getLastError() {
        return _lastError;
    }

    //Constructeur
    public ProofSender() {
        _logger = LoggerFactory.getLogger(this.getClass());
    }

    public ProofSender(String cnxString, String wsUrl, String ExchangeDir) {
        _logger = LoggerFactory.getLogger(this.getClass());

        _cnxString = cnxString;
        _wsUrl = wsUrl;
        _tmpDir = ExchangeDir;
    }

    /**
     * Reads ArchBase from PROOF_SERVER. A value containing both host= and user= is used as the
     * connection string itself, and any other value is a key looked up in BASE_DATA, e.g.
     * ArchBase=arch names BASE_DATA/arch. A negative loadFile result leaves every field at its
     * default, including a null connection string.
     */
    public ProofSender(String iniFilename) {
        _logger = LoggerFactory.getLogger(this.getClass());

        IniFile inifile = new IniFile();

        int rtn = inifile.loadFile(iniFilename);
        if (rtn >= 0) {
            final String BASE_SECTION = "BASE_DATA";
            final String ARCHIVE = "ArchBase";
            final String PROOF_SECTION = "PROOF_SERVER";
            
            String code = inifile.getParam(PROOF_SECTION, ARCHIVE);
            if(code.contains("host=") && code.contains("user=")) {
                _cnxString = code;
            }
            else {
                _cnxString = inifile.getParam(BASE_SECTION, code);
            }
            _wsUrl = inifile.getParam(PROOF_SECTION, "url");
            _tmpDir = inifile.getParam(PROOF_SECTION, "ExchangeDir");
        }
    }

    /**
     * Transfert des preuves par appel Ws
     *
     */
    public long Transfert(long ref) {
        // Without a connection string nothing is attempted and -1 is returned.
        if (_cnxString == null) {
            return -1;
        }

        // Opens the connection only when there is none or it was closed, so repeated calls reuse
        // it.
        if (_bddAccess == null || (_bddAccess != null && !_bddAccess.isOpened())) {
            bdd_init(_cnxString);
        }

        // Passes only when a BddCnx exists and reports itself open, so a failed bdd_init ends here
        // with -120.
        if (!(_bddAccess != null && (_bddAccess == null || _bddAccess != null && _bddAccess.isOpened()))) {
            return -120;
        }

        long id;
        // On success outside test mode the row is deleted after send has written its reference. In
        // test mode it stays with proof_ref set, so readList no longer picks it.
        if ((id = send(ref)) > 0 && !_bOneShot) {
            removeEnreg(ref);
        } else {
            _logger.error("WsResponse:" + _lastError);
        }

        // Any non-positive result from send is reported as -201.
        return (id > 0 ? id : -201);
    }

    @Override
    public void interrupt() {
        // Setting _bStop ends the loop at its next check even when nothing in the loop reacts to
        // the thread's interrupt flag.
        super.interrupt();
        _bStop = true;
    }

    /**
     * run
     */
    @Override
    public void run() {
        ArrayList<Long> enregs = null;

        _logger.info("thread's running ...");

        while (!_bStop) {
            try {
                // Reconnects when needed and starts a fresh empty list, so rows read over an older
                // connection are dropped and read again.
                if (_bddAccess == null || (_bddAccess != null && !_bddAccess.isOpened())) {
                    if (bdd_init(_cnxString) == 0) {
                        _logger.info("Connexion à la base de données : Ok ");
                    } else {
                        _logger.info("Erreur de connexion à la base de données : " + getLastError());
                    }

                    if (enregs != null) {
                        enregs.clear();
                        enregs = null;
                    }
                    _logger.info("* create new Array");

                    enregs = new ArrayList<>();
                }

                if (enregs.size() <= 0) {
                    //lecture des enregs
                    _logger.info("Liste de preuves interne vide, on recherche d'autres preuves dans la base...");
                    // Reads up to _NB_ENREG_READ pending IDs, e.g. 10, limited by _dtLastEnreg
                    // when it is set.
                    enregs = readList(_NB_ENREG_READ, _dtLastEnreg);
                    _logger.info("Nombre de nouvelles preuves à traiter : " + enregs.size());
                }

                // With no rows to send the loop stops, so each run drains the pending rows and
                // exits instead of waiting.
                if (enregs.size() > 0) {
                    _nbRead++;
                    // Only the head of the list is sent on each pass, and it is removed only after
                    // a positive reference.
                    long snd = send(enregs.get(0));
                    if (snd >= 0) {
                        if (snd > 0) {
                            // standard
                            enregs.remove(0);
                        } else {
                            _logger.info("Preuve refusée");
                        }

                        // one transfert
                        if (_bOneShot && enregs.size() <= 0) {
                            // Test mode ends the thread once the batch it read is used up, instead
                            // of reading another batch.
                            _bStop = true;
                        }
                    } else {
                        // Any failed send ends the thread, and the row keeps its raised attempt
                        // count for later reads until the count reaches 4.
                        _logger.info("Erreur lors de l'emission");
                        _bStop = true;
                    }
                } 
                else _bStop = true;
            } catch (Exception e) {
                e.printStackTrace();
                _bStop = true;
            }
        }

        // Closes the connection on every way out of the loop, then resets the date filter.
        if (_bddAccess != null) {
            bdd_end();
        }

        if (enregs != null) {
            enregs.clear();
            enregs = null;
        }

        _dtLastEnreg = null;

        _logger.info("... thread ending");
    }

    /**
     * Lecture des preuves à envoyer
     *
     * @param lgList (Nb preuves à lire)
     * @return
     */
    private ArrayList<Long> readList(int lgList) {
        return readList(lgList, null);
    }

    private ArrayList<Long> readList(int lgList, String dtLast) {
        ArrayList<Long> lstId = new ArrayList<>();

        // Pending means no proof_ref yet and fewer than 4 attempts, with a NULL count treated as
        // no attempt.
        String sql = "SELECT cpe_id FROM ced_tmp_preuves "
                + "WHERE proof_ref IS NULL AND (cpe_tentative < 4 OR cpe_tentative IS NULL) ";
        if (dtLast != null) {
            sql += " AND cpe_date < ? ";
        }
        // Rows come lowest ID first; e.g. lgList 10 gives LIMIT 0, 10.
        sql += "ORDER BY cpe_id LIMIT 0, " + lgList;
        try (PreparedStatement statement = _bddCnx.prepareStatement(sql)) {
            if (dtLast != null) {
                statement.setString(1, dtLast);
            }
            ResultSet rs = statement.executeQuery();
            while (rs.next()) {
                lstId.add(rs.getLong(1));
            }
        } catch (SQLException e) {
            // On an SQL error the IDs read so far, possibly none, are returned, and run treats an
            // empty list as nothing left.
            _logger.info("SQL> " + sql);
            _logger.error("### ERROR ### " + e.getMessage());
        }

        return lstId;
    }

    /**
     * Envoi une preuve
     *
     * @param enreg
     * @return the ref of sent proof_ref | -x
     */
    private long send(long enreg) {
        int rtn = 0;
        long ref = 0;

        _logger.info("extract enreg: " + enreg);

        // Extract Files from BDD
        rtn = extractEnreg(enreg);
        // Only a fully written XML and ZIP pair is sent, and the reference is stored only when it
        // is positive.
        if (rtn == 0) {
            // Envoi preuve à l'archiveur
            if ((ref = sendFiles(enreg)) > 0) {
                // Enregistrer la ref dans la BDD locale
                updateEnreg(enreg, ref);
            } else {
                _logger.info("Erreur enregistrement de la preuve !!! ");
            }
        }

        // incr ct try
        incrTentative(enreg);

        // The attempt count has already been raised on success and failure alike, so a row failing
        // four times (NULL, 1, 2, 3, then 4) drops out of readList. Any non-positive reference
        // becomes -105.
        return ref > 0 ? ref : -105;
    }

    /**
     * extractEnreg Extract the XML and the ZIP stored on the BDD into the
     * temp dir
     *
     * @param enreg
     * @return
     */
    private int extractEnreg(long enreg) {
        // -120 remains the result when no row has this ID.
        int rtn = -120;

        ResultSet rs = null;
        String sql = "SELECT * FROM ced_tmp_preuves WHERE cpe_id=" + enreg;
        _logger.info("SQL> " + sql);
        try (Statement statement = _bddCnx.createStatement()) {
            if ((rs = statement.executeQuery(sql)) != null) {
                if (rs.next()) {
                    _logger.info("* Extract xml et zip files: arch_" + enreg + ".* in '" + _tmpDir + "'");
                    // The ZIP is written only if the XML was. For enreg 42 the files are
                    // arch_42.xml and arch_42.zip in _tmpDir, overwritten if present.
                    if ((rtn = extractBlobField(rs, "cpe_xml", _tmpDir + "/arch_" + enreg + ".xml")) == 0) {
                        rtn = extractBlobField(rs, "cpe_data", _tmpDir + "/arch_" + enreg + ".zip");
                    }
                }
            }

        } catch (SQLException e) {
            _logger.info("SQL> " + sql);
            e.printStackTrace();
            // -123 marks an SQL failure, unlike the -120 of a missing row.
            rtn = -123;
        }

        return rtn;
    }

    /**
     * Extraction d'un champ en Stream (ou Array)
     *
     * @param rs
     * @param field
     * @param filename
     * @return
     */
    private int extractBlobField(ResultSet rs, String field, String filename) {
        int rtn = 0;

        try {
            Blob bl = rs.getBlob(field);
            InputStream is = bl.getBinaryStream();

            File dataFile = new File(filename);
            FileOutputStream fos = new FileOutputStream(dataFile);
            byte[] buffer = new byte[2048];

            int lg;
            // Copies in 2048-byte chunks until read returns no more bytes.
            while ((lg = is.read(buffer)) > 0) {
                fos.write(buffer, 0, lg);
            }

            fos.close();
        } catch (FileNotFoundException e) {
            // -210 when the target file cannot be created, -211 for read or database errors.
            rtn = -210;
        } catch (IOException e) {
            rtn = -211;
        } catch (SQLException e) {
            rtn = -211;
        }
        return rtn;
    }

    //******************************************************************************
    /**
     * send files onto WS
     *
     * @param enreg
     * @return
     */
    private long sendFiles(long enreg) {
        int rtn = 0;

        _logger.info("* Sending filename(s):" + _tmpDir + "/arch_" + enreg + ".*");

        // The XML is read back only to log its length.
        String xml = UtilsFile.readFile(_tmpDir + "/arch_" + enreg + ".xml");
        _logger.info("* file read: " + xml.length() + " char(s)");

        String filename = "arch_" + enreg;
        long ref = 0;

        String url = getWsUrl();
        _logger.info("WSProof url: '" + url + "'");

        // envoi du fichier vers le WS
        URL viurl = null;
        try {
            // The WSDL is fetched from the configured service URL with ?wsdl appended.
            viurl = new URL(url + "?wsdl");
        } catch (MalformedURLException e) {
        }

        // The namespace and local names must match the service's WSDL for the port to be found.
        Service service = Service.create(viurl, new QName("http://server.preuves.dallavio.com/", "ProofServerService"));
        ProofServer port = service.getPort(new QName("http://server.preuves.dallavio.com/", "ProofServerPort"),
                ProofServer.class);
        // Only the two file names are sent, not their content; the files are those extractEnreg
        // wrote into _tmpDir.
        ProofAddResponse rsp = port.addArchive(filename + ".xml", filename + ".zip");
        // A zero return code yields the reference. Any other code keeps ref at 0 and stores the
        // service text in _lastError.
        if (rsp.getRtnCode() == 0) {
            ref = rsp.getRef();
        } else {
            _lastError = rsp.getRtnText();
        }

        _logger.info("=> ref from ws: " + ref);
        // Failure returns 0, which send maps to -105.
        return ref > 0 ? ref : rtn;
    }

    //******************************************************************************
    /**
     * MAJ preuve dans la BDD et destruction XML + ZIP
     *
     * @param enreg
     * @param ref
     * @return
     */
    private int updateEnreg(long enreg, long ref) {
        int rtn = 0;
        // Clearing both blobs and setting proof_ref takes the row out of readList's selection;
        // proof_date comes from UtilsDate.GTMToSQL.
        String sql = "UPDATE ced_tmp_preuves SET cpe_xml=NULL, cpe_data=NULL, proof_ref=" + ref + ", proof_date=\"" + UtilsDate.GTMToSQL() + "\" WHERE cpe_id=" + enreg;
        try (Statement statement = _bddCnx.createStatement()) {
            if (statement.executeUpdate(sql) < 0) {
                rtn = -121;
            }
        }catch (SQLException e) {
            // SQL errors are only logged, so the method still returns 0.
            _logger.info("ERROR SQL> " + sql);
        }
        return rtn;
    }
    
    void incrTentative(long enreg) {
        int rtn = 0;
        // IFNULL makes a NULL count start from 0, so the first attempt stores 1.
        String sql = "UPDATE ced_tmp_preuves SET cpe_tentative = IFNULL(cpe_tentative,0) +1 WHERE cpe_id=" + enreg;
        try (Statement statement = _bddCnx.createStatement()) {
            if (statement.executeUpdate(sql) < 0) {
                rtn = -121;
            }
        } catch (SQLException e) {
            _logger.info("ERROR SQL> " + sql);
        }
        
    }

    private int removeEnreg(long enreg) {
        int rtn = 0;
        // Called only by Transfert, after a successful send outside test mode.
        String sql = "DELETE FROM ced_tmp_preuves WHERE cpe_id=" + enreg;
        try (Statement statement = _bddCnx.createStatement()) {
            if (statement.executeUpdate(sql) < 0) {
                rtn = -121;
            }
        } catch (SQLException e) {
            _logger.info("SQL> " + sql);
            e.printStackTrace();
        }
        return rtn;
    }

    //----------------------------------------------------------------------
    private int bdd_init(String cnxString) {
        // The parser receives the exchange directory as well as the string it parses.
        BddCnxParser viCnxParser = new BddCnxParser(getTmpDir());
        viCnxParser.peParseCnxString(cnxString);
        // _bddAccess is assigned before opening, so after a failure it exists but reports not
        // open, and run and Transfert then retry bdd_init.
        _bddAccess = new BddCnx(viCnxParser.gethost());

        if (!_bddAccess.open(viCnxParser.getBaseName(), viCnxParser.getUser(), viCnxParser.getPass(), viCnxParser.getSslEnable(), viCnxParser.getAcTrustKeyStorePath(), viCnxParser.getVcAcTrustPemPwd(), viCnxParser.getServerTimeZone(), viCnxParser.getAdditionnalsParams())) {
            _lastErrorStr = _bddAccess.getLastError();
            _logger.error(_lastErrorStr);
            // -108 signals a failed open, and _bddCnx keeps its previous value.
            return -108;
        }

        _bddCnx = _bddAccess.getConnection();
        return 0;
    }

    //----------------------------------------------------------------------
    private void bdd_end() {
        if (_bddAccess != null) {
            if (_bddAccess.isOpened()) {
                _bddAccess.close();
            }
            // Dropping the handle makes the next loop pass or Transfert call open a new
            // connection.
            _bddAccess = null;
        }
    }
}
