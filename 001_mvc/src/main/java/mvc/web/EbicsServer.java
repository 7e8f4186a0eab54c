/*
 * Servlet front end of an EBICS server. Each POST is handled here, and GET is forwarded to the
 * same code. The request body is saved to a temporary file and parsed into an Ebics_PreStatement
 * header. The request is then checked against the host configuration, optional XSD schemas, the
 * licence and the open state of the EBICS flux, and routed by its TypeFile code to one
 * ana…_Message handler. Each handler builds the XML answer, fills the Ebics_Evenement held in the
 * shared EbicsContext, stores that event through the event manager on failure, and leaves its code
 * in context.lastReturn for doPost to log or replace with a generic 061099 reply. At start-up init
 * reads the application version, records certificate fingerprints per host and sets the static
 * licence flags that gate every request.
 */
package mvc.web;

import dallavio.utils.LicenceCtrl;
import dallavio.utils.LicenceCtrlException;

import com.dallavio.preuves.client.ProofPmfEbics;
import com.dallavio.preuves.client.ProofSender;
import com.dallavio.preuves.server.ProofFileDescr;
import com.dallavio.utils.UtilsFile;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import mvc.entite.Ebics_Evenement;
import mvc.entite.imp.Ebics_EvenementManager;
import mvc.entite.imp.PMF_ServerCert;
import mvc.message.Ebics_Message;
import mvc.message.Ebics_MessageBTD;
import mvc.message.Ebics_MessageBTU;
import mvc.message.Ebics_MessageFDL;
import mvc.message.Ebics_MessageFUL;
import mvc.message.Ebics_MessageH3K;
import mvc.message.Ebics_MessageHAA;
import mvc.message.Ebics_MessageHAC;
import mvc.message.Ebics_MessageHCA;
import mvc.message.Ebics_MessageHCS;
import mvc.message.Ebics_MessageHEV;
import mvc.message.Ebics_MessageHIA;
import mvc.message.Ebics_MessageHKD;
import mvc.message.Ebics_MessageHPB;
import mvc.message.Ebics_MessageHPD;
import mvc.message.Ebics_MessageHTD;
import mvc.message.Ebics_MessageINI;
import mvc.message.Ebics_MessagePUB;
import mvc.message.Ebics_MessageRecept;
import mvc.message.Ebics_MessageSPR;
import mvc.message.Ebics_MessageTransfert;
import mvc.message.Ebics_Response;
import mvc.obj.Ebics_Config;
import mvc.obj.Ebics_ConfigHeaderMonitor;
import mvc.obj.Ebics_pkcs12;
import mvc.obj.ebics.Ebics_Cert;
import mvc.obj.ebics.Ebics_Exception;
import mvc.obj.ebics.Ebics_Return;
import mvc.obj.ebics.Ebics_Version;
import mvc.utils.Ebics_UtilityIO;
import mvc.utils.NamedParameterStatement;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Hex;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Servlet permettant d'utiliser le serveur EBICS v3.
 */
public class EbicsServer extends HttpServlet implements Servlet {
  static final long serialVersionUID = 1L;

  private final static boolean bREQUEST_FILE = false;
  /**
   * Result of the licence search in init. It is set to false only when a LicenceCtrlException is
   * caught there. It starts true, so it stays true when licence control is off or when the
   * configuration fails to load. Being static, it is shared by every instance of this servlet
   * class.
   */
  private static boolean vcValideLicence = true;
  /**
   * Whether licence checks apply. init clears it when the configured application identifier, once
   * decrypted, equals the bank code ignoring case, and sets it otherwise. doPost reads it before
   * the hourly CheckLicence, and init combines it with vcValideLicence to decide whether to refuse
   * start-up.
   */
  private static boolean vcCtrlLic = true;

  /**
   * Time in milliseconds of the last successful licence check. Its zero start makes the first
   * request after start-up check the licence, because the current time is always more than one
   * hour past the epoch. It is updated only after CheckLicence succeeds, so after a failure the
   * next request checks again.
   */
  private long vcLastTimeLicenceCtrl = 0L;

  private final static String DEBUG_REQUEST_FILE = "D:/APP/DEBUG/request-INI.rcv.xml";

  /**
   * Markers that open and close the log trace of one exchange. writeError and the end-of-request
   * summary put the return code right after MARK_END_REQUEST, so both ends of each request can be
   * found in the log by these strings.
   */
  final static private String MARK_BEGIN_REQUEST  = "< MSG] <<<<<<<<<<<<< ";
  final static private String MARK_END_REQUEST    = "[MSG > >>>>>>>>>>>>> ";
  final static private String XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";

  // Afin de pouvoir réaliser des mesures moyennes, nous tenons un compte du nombre de messages traités par le serveur.
  private static MeasureActive _measure = new MeasureActive();
  /**
   * Licence checker, built in init only when licence control applies. If control is on while this
   * is still null, the CheckLicence call in doPost throws, and its catch answers with the licence
   * error like any other invalid licence.
   */
  private static LicenceCtrl vcSrvLicence = null;

  /**
   * Origin written on the application events built here. doPost sets it once on the new event, and
   * several handlers set it again.
   */
  private static final String APP_SERVER_NAME = "Serveur";
  /**
   * Classpath location of the packaged Maven metadata, from which initialisationVersion reads the
   * key named by VERSION_APPLICATION.
   */
  private static final String POM_VERSION_PATH = "/META-INF/maven/com.dallavio.ebics/ebics-server-v3/pom.properties";
  private static final String VERSION_APPLICATION = "version";

  /**
   * Version read from the Maven properties at start-up. It stays empty when that resource cannot
   * be read, and it is passed to ServerInfo and into the server description of transfer proofs.
   */
  private String versionApplication = "";

  /** Méthode init().
   *
   * Cette méthode est appelée au lancement de la Servlet. Le chemin de la configuration est déduit à partir du
   * chemin du répertoire WEB-INF.
   * Si la configuration peut être ouverte, alors les empreintes des certificats serveur sont enregistrées en base.
   * Si un identifiant d'application valide est présent, aucune licence n'est contrôlée. A défaut une licence PMF
   * est à rechercher dans les répertoires prévus pour ces licences (voir LicenceCtrl.CreateLicence).
   */
  public void init() throws ServletException {
    String configPath = getServletContext().getRealPath("/WEB-INF");
    // The configuration directory lies six levels above WEB-INF. For an application whose WEB-INF
    // is /a/b/c/d/e/f/app/WEB-INF, the six parent steps lead to /a/b and the result is
    // /a/b/config. doPost builds the same path again on every request.
    configPath += "/../../../../../../config";
    System.out.println("Path config.ini " + configPath);

    // The version is read before any configuration is opened, so it is known even when the
    // configuration below fails to load.
    initialisationVersion();

    Logger logger = Ebics_Config.GetLogger();
    logger.log(Level.INFO, "");
    logger.log(Level.INFO, "");
    logger.log(Level.INFO, "======== servlet.start() ");
    try {
      // Any failure from here on is caught below and only logged, so a broken configuration does
      // not stop start-up. Both licence flags then keep their current values, which are true on
      // first load, and the final test lets the servlet start.
      Ebics_Config config = new Ebics_Config(configPath);

      // In debug mode three dump files share one timestamped prefix in the debug directory. The
      // file suffixed systemProps receives the environment variables, javaProps receives the JVM
      // system properties, and servletProps receives the servlet, config and context details.
      if (config.isDebug()) {
        DateFormat formatFile = new SimpleDateFormat("yyyyMMdd-hhmmss-SSS");
        String path = config.getDebugDir() + File.separator + formatFile.format(new Date());
        displaySystemProps(path + " - systemProps.txt");
        displayJavaProps(path + " - javaProps.txt");
        displayServlet(path + " - servletProps.txt");
      }

      // The XSD directory is registered once on the static validator path. doPost then validates a
      // request only when validXSD() is true for the host configuration it has loaded.
      if (config.validXSD()) {
        mvc.web.Ebics_Validator.setPath(config.getRepertoireXSD());
      }

      // Calcul des empreintes certificats et stockage en base
      addPMF_certHashes(config);

      // Licence control is skipped only when an application identifier is configured and its
      // decrypted value equals the bank code, ignoring case. An empty identifier always leads to
      // the licence search below.
      if ((!config.getAppId().isEmpty()) && (LicenceCtrl.decrypt(config.getAppId(), "CHANGE_ME_KEY_16").equalsIgnoreCase(config.getCbnCode()))) {
        vcCtrlLic = false;
      } else {
        vcCtrlLic = true;

        // Recherche des licences PMF et lecture de la première licence valide
        try {
          // LicenceCtrl reads the configured licence directories. A LicenceCtrlException from
          // either the constructor or CreateLicence marks the licence invalid, which makes init
          // throw further down. When neither throws, the licence counts as valid, whatever value
          // CreateLicence returns.
          vcSrvLicence = new LicenceCtrl(config);
          if (vcSrvLicence.CreateLicence(config.getRepertoireDev()) == 0) {
          }
          vcValideLicence = true;

        } catch (LicenceCtrlException e) {
          logger.error(e.getMessage());
          vcValideLicence = false;
        }
      }

    } catch (Exception e) {
      e.printStackTrace();
      logger.error(e.getMessage());
    }

    // Start-up is refused only when licence control is on and the search failed. The
    // ServletException makes the container keep the servlet out of service.
    if (vcCtrlLic && ! vcValideLicence) {
      throw new ServletException("Aucune licence valide trouvée, contactez notre service commercial");
    }
  }

  /**
   * Méthode permettant d'initialiser la version du serveur EBICS v3 grâce à l'obtention du fichier pom.properties.
   */
  private void initialisationVersion() {
    // Reads pom.properties from the deployed archive. A missing resource yields a null stream,
    // which Properties.load rejects with an exception. In that case versionApplication stays
    // empty, ServerInfo.setVersion is not called and only an error is logged.
    try {
      InputStream inputStream = getServletContext().getResourceAsStream(POM_VERSION_PATH);

      Properties mavenProperties = new Properties();
      mavenProperties.load(inputStream);

      versionApplication = (String)mavenProperties.get(VERSION_APPLICATION);

      ServerInfo.setVersion(versionApplication);
    }
    catch (Exception e) {
      Logger logger = Ebics_Config.GetLogger();
      logger.error("Pas de version ", e );
    }
  }

  /** addPMF_certHashes(..).
   * Afin de pouvoir effectuer des contrôle de licences PMF, doit être stockées sur la table des certificats serveurs
   * les empreintes des certificats.
   */
  private void addPMF_certHashes(Ebics_Config pConfig) {
    // Starts with the global logger, so a failure of getLogger on the configuration can still be
    // reported by the outer catch, then switches to the configuration's own logger.
    Logger logger = Ebics_Config.GetLogger();

    try {
      logger = pConfig.getLogger();
      // Each host gets its own try block, so a keystore or database error for one host is logged
      // and the loop goes on with the next host.
      for (String Host_ID : pConfig.getHosts()) {
        KeyStore storeMy =  null;
        Certificate cert;

        try {
          logger.log(Level.INFO, "   config.HOST_ID=" + Host_ID);
          String dateCryptCertValidityFin = null;
          String dateCryptCertValidityDeb = null;
          String dateAuthCertValidityFin = null;
          String dateAuthCertValidityDeb = null;
          String hashCrypt = null;
          String hashAuth = null;
          RSAPublicKey keyCrypt = null;
          RSAPublicKey keyAuth = null;

          logger.log(Level.INFO, "   + loadConfig(" + Host_ID + ") ...");
          // The keystore path, its password and the database details used below are read from
          // pConfig after loadConfig(Host_ID), so this call has to come first for each host.
          pConfig.loadConfig(Host_ID);
          logger.log(Level.INFO, "   loadKeyStore ...");
          Ebics_pkcs12 pkcs12 = new Ebics_pkcs12(pConfig);
          // When loadKeystore returns null, nothing is hashed or written for this host, and the
          // loop continues without logging anything more.
          storeMy = pkcs12.loadKeystore(pConfig.getKeystore(), pConfig.getMdpStore());

          if (storeMy != null) {
            logger.log(Level.INFO, "   get Certificates & hashes ...");
            // Only the aliases AuthenServer and EncrypServer are looked up. A missing alias leaves
            // its hash and both of its dates null, and those nulls are still passed to setCert. A
            // certificate that is not X.509 makes the cast throw, and the host-level catch logs
            // it.
            if ((cert = storeMy.getCertificate("AuthenServer")) != null) {
              hashAuth = empruntenumerique(cert);
              dateAuthCertValidityDeb = dateCertValidityDeb((X509Certificate) cert);
              dateAuthCertValidityFin = dateCertValidityFin((X509Certificate) cert);
            }

            if ((cert = storeMy.getCertificate("EncrypServer")) != null) {
              hashCrypt = empruntenumerique(cert);
              dateCryptCertValidityDeb = dateCertValidityDeb((X509Certificate) cert);
              dateCryptCertValidityFin = dateCertValidityFin((X509Certificate) cert);
            }

            logger.log(Level.INFO, "   DataBase connection: " + pConfig.getInfoBaseXXX() + " ...");
            // Fingerprints are written only when the configuration reports a live connection.
            // setCert receives the bank code, not the host id, together with both hashes and the
            // four validity dates. A failed write is logged and does not affect other hosts.
            if (pConfig.isConnected()) {
              try {
                logger.log(Level.INFO, "   Writes Hash in database: " + pConfig.getInfoBaseXXX() + " ...");
                PMF_ServerCert pmfCerts = new PMF_ServerCert(pConfig);
                pmfCerts.setCert(pConfig.getCbnCode(),
                    hashAuth, hashCrypt,
                    dateAuthCertValidityDeb, dateAuthCertValidityFin,
                    dateCryptCertValidityDeb, dateCryptCertValidityFin);
                logger.log(Level.INFO, "   Writes Hash in database: Ok");
              } catch (Exception e) {
                logger.error("Write hash failed:" + e.getMessage());
              }
            } else {
              logger.log(Level.ERROR, "Impossible de se connecter à la base:" + pConfig.getInfoBaseXXX());
            }
          }
        } catch (Exception e) {
          logger.log(Level.ERROR, "   Config: " + e.getMessage());
        }
        // on vide la mémoire
        storeMy = null;
      }
    } catch (Exception e) {
      logger.error("   Init certHash: " + e.getMessage());
    }
    logger.log(Level.INFO, "..... servlet.start() done");
  }

  /** CountAbo(EbicsContext pContext, String pFlux).
   *
   *  Permet de compter le nombre d'abonnements actifs, éventuellement restreint à un type de flux.
   */
  private Integer CountAbo(EbicsContext pContext, String pFlux) {
    // Returns the number of active subscriptions (cab_bactif = 1) whose flux row is visible and in
    // state 1. It returns 0 when the query fails or yields no row.
    Integer viReturn = 0;
    Logger logger = Ebics_Config.GetLogger();
    ResultSet viRes = null;

    try {
      String viRequete = "SELECT count(*) as NbAbo FROM ced_abonnement ";
      viRequete += "inner join ced_bnk_flux on (ced_bnk_flux.cfu_code = ced_abonnement.cfu_code and ced_bnk_flux.cbf_invisible = false and ced_bnk_flux.cbf_etat = 1) ";
      viRequete += "where ced_abonnement.cab_bactif = 1";

      // The filter clause and its bound parameter sit behind the same test, so a null or empty
      // pFlux counts every flux type. doPost calls this method with null for the licence check.
      if (pFlux != null && pFlux.length() > 0) {
        viRequete += " AND ced_abonnement.cfu_code = :pCFU_CODE  ";
      }

      NamedParameterStatement selReq = new NamedParameterStatement(pContext.config.getConnexion(), viRequete);

      if (pFlux != null && pFlux.length() > 0) {
        selReq.setString("pCFU_CODE", pFlux);
      }

      logger.info("[SQL > " + selReq.getStatement().toString());

      viRes = selReq.executeQuery();

      if (viRes.first()) {
        viReturn = viRes.getInt("NbAbo");
      }

    } catch (SQLException e) {
      logger.error(e.getMessage());
    }

    return viReturn;
  }

  /** isFluxOpen(EbicsContext pContext).
   *
   *  Permet de vérifier que le flux EBICS a bien été ouvert afin de pouvoir réaliser les différents envois EBICS.
   */
  boolean isFluxOpen(EbicsContext pContext) {
    // Returns true only when the EBICS flux row of this bank code exists and its CBF_ETAT is not
    // zero. State 1 gives true, while state 0, a missing row or an SQL error gives false. doPost
    // answers a false result with EBICS_INVALID_HOST_ID and the text Flux non ouvert.
    boolean    viReturn = false;
    Logger logger = Ebics_Config.GetLogger();
    ResultSet viRes = null;

    try {
      String viRequete = "SELECT * FROM ced_bnk_flux ";
      viRequete += "where ced_bnk_flux.cfu_code = 'EBICS' ";
      viRequete += "AND ced_bnk_flux.cbn_code = :pCbnCode ";

      NamedParameterStatement selReq = new NamedParameterStatement(pContext.config.getConnexion(), viRequete);
      // The bank code comes from the configuration loaded for the request's host, so this query
      // has to run after loadConfig.
      selReq.setString("pCbnCode", pContext.config.getCbnCode());

      logger.info("[SQL > " + selReq.getStatement().toString());

      viRes = selReq.executeQuery();

      if (viRes.first()) {
        int viEtat = viRes.getInt("CBF_ETAT");

        if (viEtat != 0) {
          viReturn = true;
        }
      }

    } catch (SQLException e) {
      logger.error(e.getMessage());
    }

    return viReturn;
  }

  /**
   * Single space byte that getHash places between the exponent and the modulus.
   */
  static final byte[] SPACE = {' '};

  /**
   * Fingerprint of an RSA public key. It is SHA-256 over the lowercase hexadecimal exponent, one
   * space, then the lowercase hexadecimal modulus, all as US-ASCII without leading zeros. For the
   * usual exponent 65537 the first part is the five characters 10001. It returns the raw 32-byte
   * digest, or null after logging when hashing fails.
   */
  public byte[] getHash(RSAPublicKey publicKey) {
    try {
      java.security.MessageDigest messagedigest = MessageDigest.getInstance("SHA-256");
      messagedigest.update(publicKey.getPublicExponent().toString(16).getBytes("US-ASCII"));
      messagedigest.update(SPACE);
      messagedigest.update(publicKey.getModulus().toString(16).getBytes("US-ASCII"));
      return messagedigest.digest();
    } catch (Exception e) {
      Ebics_Config.GetLogger().log(Level.ERROR,"[start] ### ERROR ###  getHash:" + e.getMessage());
      return null;
    }
  }

  /**
   * Start of the certificate's validity as text, in the JVM default time zone, with the pattern
   * yyyy-MM-dd'T'HH:mm:ssZ, where Z is a numeric offset such as +0100. It returns an empty string
   * if formatting fails. A new SimpleDateFormat is made on each call because that class must not
   * be shared between threads.
   */
  public String dateCertValidityDeb(X509Certificate cert) {
    try {
      DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
      return (df.format(cert.getNotBefore()));
    } catch (Exception e) {
      Ebics_Config.GetLogger().log(Level.FATAL,e);
      return "";
    }
  }

  /**
   * End of the certificate's validity, in the same format as dateCertValidityDeb.
   * addPMF_certHashes stores both dates for each server certificate.
   */
  public String dateCertValidityFin(X509Certificate cert) {
    try {
      DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
      return (df.format(cert.getNotAfter()));
    } catch (Exception e) {
      Ebics_Config.GetLogger().log(Level.FATAL,e);
      return "";
    }
  }

  /**
   * Fingerprint of the certificate's encoded form: SHA-256 through the Bouncy Castle provider,
   * hex-encoded, then uppercased, giving 64 characters from 0-9 and A-F on success. addProvider
   * does nothing when a provider with that name is already installed, so calling it on every hash
   * does not register it twice. It returns an empty string on any failure.
   */
  public String empruntenumerique(Certificate cert) {
    try {
      Security.addProvider(new BouncyCastleProvider());
      byte[] buffer = cert.getEncoded();
      MessageDigest md;
      md = MessageDigest.getInstance("SHA-256", "BC");
      byte[] empreinte = Hex.encode(md.digest(buffer));
      return new String(empreinte).toUpperCase();
    } catch (Exception e) {
      Ebics_Config.GetLogger().log(Level.FATAL,e);
      return "";
    }
  }

  /**
   * File variant of the fingerprint, taken over the file's raw bytes. It matches the Certificate
   * variant only when the file holds exactly the encoded certificate bytes, so a PEM text file and
   * its DER form give different values. The whole file is read into one array sized from
   * File.length(). It returns an empty string on any failure.
   */
  public String empruntenumerique(String PathCert) {
    try {
      Security.addProvider(new BouncyCastleProvider());
      File f = new File(PathCert);
      byte[] buffer = new byte[(int) f.length()];
      DataInputStream in = new DataInputStream(new FileInputStream(f));
      in.readFully(buffer);
      in.close();
      MessageDigest md;
      md = MessageDigest.getInstance("SHA-256", "BC");
      byte[] empreinte = Hex.encode(md.digest(buffer));
      return new String(empreinte).toUpperCase();
    } catch (Exception e) {
      Ebics_Config.GetLogger().log(Level.FATAL,e);
      return "";
    }
  }

  /**
   * Handles the HTTP <code>GET</code> method.
   *
   * @param request  servlet request
   * @param response servlet response
   * @throws ServletException if a servlet-specific error occurs
   * @throws IOException      if an I/O error occurs
   */
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    // GET goes through exactly the same processing as POST, so a request without a body is
    // answered by ServerInfo or by the version page in doPost.
    Logger logger = Ebics_Config.GetLogger();
    logger.info("\n\n}}} doGET()...");
    doPost(request, response);
  }

  static Random rand = null;
  /**
   * Trace buffer for the display helpers. While it is not null, trace() appends to it; when it is
   * null, trace() prints to the console. It is instance state, so every request served by this
   * servlet instance sees the same field.
   */
  private String _strTrace;

  /** Traitement d'une requête EBICS.
   * Lecture du message sur le canal HTTP,
   * Analyse du contenu des segments,
   * Récupération des paramètres du message,
   * Capture des enregistrements des transactions, entities
   * Stockage dans les files
   */
  @SuppressWarnings("CallToThreadDumpStack")
  protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    // Initialisation des mesures de performances
    ServerMeasure measure = new ServerMeasure();
    // Memory and start time are captured first, so every [MEAS] line, including those written on
    // early error exits, measures from the start of this request.
    measure.storeMem();
    measure.storeTime();

    Ebics_Config.GetLogger().info("\n------------------------------------------------------------");
    String configPath = getServletContext().getRealPath("/WEB-INF");
    configPath += "/../../../../../../config";
    Ebics_Config config = null;
    EbicsContext context = new EbicsContext();

    try {
      // A new Ebics_Config is built for each request from the directory computed as in init. If it
      // fails, the stack trace is printed and the method returns without writing any response.
      config = new Ebics_Config(configPath, true);
    } catch (Exception e2) {
      e2.printStackTrace();
      return;
    }

    LogManager.getLogger("-").info("");
    if (config == null) {
      ServerInfo info = new ServerInfo(this, null, getServletContext().getRealPath("."));
      if (info.info(request, response)) {
        Ebics_Config.GetLogger().info("[MEAS] memory : " + measure.getMem());
        Ebics_Config.GetLogger().info("[MEAS] usage  : " + measure.getMemUsage());
        Ebics_Config.GetLogger().info("[MEAS] process: " + measure.getProcess());
        Ebics_Config.GetLogger().info("[MEAS] trait. : " + measure.getTimestamp());
        Ebics_Config.GetLogger().info("[MSG > >>>>>>>>>>>>> " + info.getAction());
        _measure.ebxMessDelete();
        return;
      }
      writeError(response, context, "061099", "No configuration defined", measure, Ebics_Config.GetLogger());
      return;
    }

    // In debug mode the request is dumped before anything else reads its body. displayRequest
    // rewinds the reader afterwards, so the body is still there for EcouteRequeteInFile.
    if (config.isDebug()) {
      displayRequest(request, config.getDebugDir());
    }

    Logger logger = config.getLogger();

    logger.info("");

    // The client description is the socket peer address, followed by a slash and the value of each
    // forwarding header that is present. A request through one proxy is therefore logged as the
    // proxy address, a slash, then the forwarded client address.
    String from = request.getRemoteAddr();
    if (request.getHeader("HTTP_X_FORWARDED_FOR") != null) {
      from += " / " + request.getHeader("HTTP_X_FORWARDED_FOR");
    }
    if (request.getHeader("X-FORWARDED-FOR") != null) {
      from += " / " + request.getHeader("X-FORWARDED-FOR");
    }

    logger.info(MARK_BEGIN_REQUEST + "HTTP Request from " + ((from != null) ? from : ""));
    if (from.length() > 0) {
      context.clientIp = from;
    }

    logger.info("[MEAS] memory : " + measure.getMem());
    logger.info("[MEAS] usage  : " + measure.getMemUsage());
    logger.info("[MEAS] process: " + measure.getProcess());
    logger.info("[MEAS] trait. : " + measure.getTimestamp());

    // Host name the client addressed, kept for the server description in the proof archive built
    // by anaTransfert_Message.
    context.serverName = request.getServerName();

    try {
      context.config = config;
    } catch (Exception e) {
      logger.info("Erreur chargement de la config: \n   -> " + e.getMessage());
      writeError(response, context, "061099", "Config not loaded", measure, logger);
      _measure.ebxMessDelete();
      return;
    }

    // ServerInfo gets the first chance at the request. When info() returns true it has already
    // written the response, and processing stops before the message counter is raised.
    ServerInfo info = new ServerInfo(this, context.config, configPath);
    if (info.info(request, response)) {
      logger.info("[MEAS] memory : " + measure.getMem());
      logger.info("[MEAS] usage  : " + measure.getMemUsage());
      logger.info("[MEAS] process: " + measure.getProcess());
      logger.info("[MEAS] trait. : " + measure.getTimestamp());
      logger.info(MARK_END_REQUEST + info.getAction());
      return;
    }
    // Counts this message as active in the shared MeasureActive. The ebxMessDelete calls below
    // lower the count again on their way out of the method.
    _measure.ebxMessAdd();

    // Without chunked encoding the declared length decides. A length of -1 (unknown) or 0 means
    // there is no EBICS body, and the server version is returned instead. A chunked request has no
    // Content-Length and skips this test.
    if (!"chunked".equals(request.getHeader("Transfer-Encoding"))) {
      int length = request.getContentLength();
      if (length <= 0) {
        info.writeVersion(request, response);
        _measure.ebxMessDelete();
        return;
      }
    }

    // The event is created and registered with its manager before parsing, so every later step,
    // XSD failures and handler errors included, fills and stores this same object.
    context.manager = new Ebics_EvenementManager(context.config);
    context.userEvent = new Ebics_Evenement(context.config);
    context.userEvent.setOrigine(APP_SERVER_NAME);
    context.manager.SetEvenement(context.userEvent);

    logger.info("début PreStatement");

    // lecture du flux entrant
    BufferedReader reader = request.getReader();

    // ecriture du flux entrant en local
    logger.info("write file in temp dir ...");

    // Récupération du message V3 (Format XML)
    context.requestFile = Ebics_UtilityIO.EcouteRequeteInFile(reader, context.config, 1);
    // From here on all parsing reads the saved requestFile, and the HTTP reader is no longer
    // needed.
    reader.close();

    try {
      // Récupération de la structure EBICS du message
      context.ebicsHeader = new Ebics_PreStatement(context.requestFile, context.config);

      // Version EBICS de la requête
      context.setEbicsRequestVersion(context.ebicsHeader.Version);
    } catch (Ebics_Exception e) {
      // A parsing failure is answered with the return code carried by the Ebics_Exception. The
      // extra text appears only in the log line written by writeError.
      writeError(response, context, e.getReturnCode().ReturnCode, "Problème sur le contenu du message XML :", measure, logger);
      _measure.ebxMessDelete();
      return;
    }

    logger.log(Level.INFO, "******** " + String.format(context.config.getText("LOG_MESSAGE_00000"), context.ebicsHeader.HostID));
    try {
      // loadConfig selects the host named in the request. A negative result means failure: -1 is
      // an unknown HostID, answered with EBICS_INVALID_HOST_ID. Any other negative value, for
      // example -2, is treated as a database access failure and answered with 061099.
      int viRet = context.config.loadConfig(context.ebicsHeader.HostID);
      if (viRet < 0) {
        if (viRet == -1) {
          writeError(response, context, Ebics_Return.EBICS_INVALID_HOST_ID, "Host:" + context.ebicsHeader.HostID + " non défini", measure, logger);
        } else {
          writeError(response, context, "061099", "Accès à la base impossible", measure, logger);
        }
        _measure.ebxMessDelete();
        return;
      }
    } catch (Exception e) {
      logger.error(e.getMessage());
      writeError(response, context, "061099", "configuration non chargée:"+e.getMessage() , measure, logger);
      _measure.ebxMessDelete();
      return;
    }

    // Partner and user come from the parsed header. They are also put in the logging MDC under the
    // keys parnterid and userid, so the log lines that follow on this thread carry them.
    context.config.setPartnerID(context.ebicsHeader.Partner);
    context.config.setUserID(context.ebicsHeader.User);
    MDC.put("parnterid", context.ebicsHeader.Partner);
    MDC.put("userid"   , context.ebicsHeader.User);

    // From here the handlers log through context.logger, the logger of the host configuration that
    // was just loaded.
    context.logger = context.config.getLogger();
    if (context.config.validXSD()) {
      context.logger.log(Level.INFO, "Validation du message par schéma XSD...");
      Ebics_Validator xsdValid = new Ebics_Validator();
      // Validation needs the saved request file, the EBICS version set from the header and the
      // message type. It therefore has to follow both the parsing and the host load.
      if (xsdValid.check(context.requestFile, context.requestVersion, context.ebicsHeader.TypeFile)) {
        context.logger.log(Level.INFO, "Syntaxe Xml du message valide.");
      } else {
        // Message invalide : un évènement est enregistré puis une réponse d'erreur est envoyée au client.
        context.userEvent.setMessage("EBICS_INVALID_XML");
        context.manager.SetEvenement(context.userEvent);
        try {
          context.manager.InsererEvenement();
        } catch (Exception e) {
          context.logger.error("Problème lors du dépôt de l'évènement d'application, on continue le traitement.");
        }

        writeError(response, context, "091010", "Format du fichier XML invalide", measure, logger);
        _measure.ebxMessDelete();
        return;
      }
    }

    // For a type the parser does not recognise, the raw order type is appended in parentheses, so
    // the log still shows what was requested.
    String strType = Ebics_PreStatement.getTypeText(context.ebicsHeader.TypeFile);
    if (strType.compareTo(Ebics_PreStatement.STR_MSG_UNKNOWN) == 0){
      strType += "(" + context.ebicsHeader.OrderType + ")";
    }
    logger.log(Level.INFO, "=====> " + String.format(context.config.getText("LOG_MESSAGE_00001"), strType, context.config.getCbnCode(), context.ebicsHeader.HostID));

    context.logger.info("");
    context.logger.info("< MSG] <<<<<<<<<<<<< " + context.ebicsHeader.getTypeText());

    context.logger.info("[MEAS] memory : "+measure.getMem());
    context.logger.info("[MEAS] usage  : "+measure.getMemUsage());
    context.logger.info("[MEAS] process: "+measure.getProcess());
    context.logger.info("[MEAS] trait. : "+measure.getTimestamp());

    context.logger.info("database connexion=" + context.config.getInfoBaseXXX() + " ...");
    // Licence control runs at most once per hour per servlet instance. If the last successful
    // check happened at time T, requests before T plus 3,600,000 ms skip it. CountAbo(context,
    // null) supplies the number of active subscriptions over all flux types.
    if (vcCtrlLic && System.currentTimeMillis() > (TimeUnit.HOURS.toMillis(1L)+this.vcLastTimeLicenceCtrl)) {
      logger.info("Contrôle de la licence PMF");

      try {
        vcSrvLicence.CheckLicence(context.config.getCbnCode(), CountAbo(context, null));
        logger.info("Licence valide pour ce serveur");
      } catch (Exception e) {
        logger.info("Licence invalide ");
        writeError(response, context, "061099", "Licence invalide", measure, logger);
        _measure.ebxMessDelete();
        return;
      }

      vcLastTimeLicenceCtrl = System.currentTimeMillis();
    }

    // On renseigne maintenant les informations nécessaires à l'évenement métier.
    context.userEvent.setCbnCode(context.config.getCbnCode());
    // The event's bank code, partner and user are set only at this point, after the XSD check. An
    // event stored for an invalid XML message therefore does not carry them.
    context.userEvent.setPartner(context.ebicsHeader.Partner);
    context.userEvent.setUser(context.ebicsHeader.User);

    // Récupération des headers HTTP surveillés pour les messages FUL, FDL, Transfert et Recept.
    switch (context.ebicsHeader.TypeFile) {
      // For FDL (6), FUL (4), Transfert (10) and Recept (11), the configured HTTP header names are
      // read, and the values found on the request are attached to the event as a JSON fragment.
      // Other types leave the header data unset. No break is needed because this is the last group
      // in the switch.
      case 6: // FDL
      case 4: // FUL
      case 10:// Transfert
      case 11:// Recept
        Ebics_ConfigHeaderMonitor Head = new Ebics_ConfigHeaderMonitor(config);
        String[] listeHeader = Head.getHeaders();

        // Une fois les headers connus, on traite la récupération des headers et de leurs valeurs.
        context.userEvent.set_HeaderMonitor(getHeaderMonitorJson(request, listeHeader));
    }

    // The bank's EBICS flux must be open for every message type, key-management ones such as INI
    // and HIA included. A closed or missing flux gets an EBICS_INVALID_HOST_ID reply.
    if (!isFluxOpen(context)) {
      // Flux fermé, on renvoie une erreur au client
    	writeError(response, context, Ebics_Return.EBICS_INVALID_HOST_ID, "Flux non ouvert", measure, logger);
    	_measure.ebxMessDelete();
    	return;
    }

    try {
      String strMsg = null;

      // Suivant le type de message, mise en œuvre de la méthode adaptée
      switch (context.ebicsHeader.TypeFile) {
        // TypeFile codes map to handlers as follows: 1 INI, 2 HIA, 3 HPB, 4 FUL, 6 FDL, 7 HCA, 8
        // HCS, 9 PUB, 10 Transfert, 11 Recept, 12 HEV, 13 HPD, 14 SPR, 15 HTD, 22 HAA, 23 HKD, 24
        // BTD, 25 BTU, 26 H3K, 27 HAC. Any other code, for example 5, goes to default. Each
        // handler returns the XML body and sets context.lastReturn.
        case 1:
          context.logger.log(Level.INFO, "------INI------");
          strMsg = anaINI_Message(context);
          break;

        case 2:
          context.logger.log(Level.INFO, "------HIA------");
          strMsg = anaHIA_Message(context);
          break;

        case 3:
          context.logger.log(Level.INFO, "------HPB------");
          strMsg = anaHPB_Message(context);
          break;

        case 4:
          context.logger.log(Level.INFO, "------FUL------");
          strMsg = anaFUL_Message(context);
          break;

        case 6:
          context.logger.log(Level.INFO, "------FDL------");
          strMsg = anaFDL_Message(context);
          break;

        case 7:
          context.logger.log(Level.INFO, "------HCA------");
          strMsg = anaHCA_Message(context);
          break;

        case 8:
          context.logger.log(Level.INFO, "------HCS------");
          strMsg = anaHCS_Message(context);
          break;

        case 9:
          context.logger.log(Level.INFO, "------PUB------");
          strMsg = anaPUB_Message(context);
          break;

        case 10:
          context.logger.log(Level.INFO, "------Transfert------");
          strMsg = anaTransfert_Message(context);
          break;

        case 11:
          context.logger.log(Level.INFO, "------Recept------");
          strMsg = anaRecept_Message(context);
          break;

        case 12:
          context.logger.info("------HEV------");
          strMsg = anaHEV_Message(context);
          break;

        case 13:
          context.logger.log(Level.INFO, "------HPD------");
          strMsg = anaHPD_Message(context);
          break;

        case 14:
          context.logger.log(Level.INFO, "------SPR------");
          strMsg = anaSPR_Message(context);
          break;

        case 15:
          context.logger.log(Level.INFO, "------HTD------");
          strMsg = anaHTD_Message(context);
          break;

        case 22:
          context.logger.log(Level.INFO, "------HAA------");
          strMsg = anaHAA_Message(context);
          break;

        case 23:
          context.logger.log(Level.INFO, "------HKD------");
          strMsg = anaHKD_Message(context);
          break;

        case 24:
          context.logger.log(Level.INFO, "------BTD------");
          strMsg = anaBTD_Message(context);
          break;

        case 25:
          context.logger.log(Level.INFO, "------BTU------");
          strMsg = anaBTU_Message(context);
          break;

        case 26:
          context.logger.log(Level.INFO, "------H3K------");
          strMsg = anaH3K_Message(context);
          break;

        case 27:
          context.logger.log(Level.INFO, "------HAC------");
          strMsg = anaHAC_Message(context);
          break;

        default:
          context.logger.log(Level.INFO, "------Autre------");
          // An unknown type gets 091005 through writeError, which writes the whole response
          // itself, and the method returns at once.
          Ebics_Return rtn = Ebics_Return.getEbics_Return("091005");
          writeError(response, context, "091005", "Type de message inconnu", measure, logger);
          context.logger.error(MARK_END_REQUEST + rtn.ReturnCode + " - " + rtn.ReportText);
          strMsg = null;
          return;
      }

      // A non-empty handler result is sent as it is, after the XML declaration. A null or empty
      // result is replaced by a generic error response in the else branch.
      if (strMsg != null && strMsg.length() > 0) {
        response.setContentType("text/xml;charset=UTF-8");
        PrintWriter out = response.getWriter();
        out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        out.write(strMsg);
        out.close();

        // The summary reuses strMsg: message type, lastReturn code and text, then the bank status
        // after two slashes when a handler left one that is not OK. Only the FDL, BTD and HAC
        // handlers set bankStatus.
        strMsg = MARK_END_REQUEST + Ebics_PreStatement.getTypeText(context.ebicsHeader.TypeFile) + " : " + context.lastReturn.ReturnCode + " - " + context.lastReturn.ReportText;
        if (context.bankStatus != Ebics_Return.OK) {
          strMsg += "  // " + context.bankStatus.ReturnCode + " - " + context.bankStatus.ReportText;
        }

        // Suppression des fichiers temporaires issus du traitement
        context.config.tmpFileTrace();
        context.config.tmpFileDelete();
        context.config.tmpFileTrace();

        // Durations are whole seconds from integer division, so 2,500 ms is logged as 2. The
        // per-type timing line is written only when the bank status is OK.
        logger.error("[STAT] TimeTrtMsgTotal : [" + ((System.currentTimeMillis() - measure.get_timestamp()) / 1000) + "] secondes");
        if (context.bankStatus == Ebics_Return.OK) {
          logger.error("[STAT] TimeTrtMsg_" + Ebics_PreStatement.getTypeText(context.ebicsHeader.TypeFile) + " : [" + ((System.currentTimeMillis() - measure.get_timestamp()) / 1000) + "] secondes");
        }
        logger.info("[MEAS] memory : " + measure.getMem());
        logger.info("[MEAS] usage  : " + measure.getMemUsage());
        logger.info("[MEAS] process: " + measure.getProcess());
        logger.info("[MEAS] trait. : " + measure.getTimestamp());

        // A failed exchange is summarised at error level, with the stored exception's message when
        // there is one. A successful exchange goes to info level.
        if (context.lastReturn != Ebics_Return.OK) {
          logger.error(strMsg);
          if (context.ebxException != null && context.ebxException.getMessage() != null) {
            logger.info("ERROR = " + context.ebxException.getMessage());
          }
        } else {
          logger.info(strMsg);
        }

        logger.info("");
      } else {
        response.setContentType("text/xml;charset=UTF-8");
        PrintWriter out = response.getWriter();
        out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        // With no body from the handler, the reply carries the handler's own failure code when
        // there is one, and 061099 when the handler reported OK but produced nothing.
        if (context.lastReturn != Ebics_Return.OK) {
          out.write(GenererResponse(context.lastReturn, context));
        } else {
          out.write(GenererResponse(Ebics_Return.getEbics_Return("061099"), context));
        }
        out.close();
        context.logger.info("[MEAS] memory : " + measure.getMem());
        context.logger.info("[MEAS] usage  : " + measure.getMemUsage());
        context.logger.info("[MEAS] process: " + measure.getProcess());
        context.logger.info("[MEAS] trait. : " + measure.getTimestamp());
        context.logger.log(Level.ERROR, MARK_END_REQUEST + "061099");
      }
    } catch (Exception e) {
      // Any exception escaping a handler, including one thrown by InsererEvenement, gets a generic
      // 061099 reply and is logged at error level.
      response.setContentType("text/xml;charset=UTF-8");
      PrintWriter out = response.getWriter();
      out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
      out.write(GenererResponse(Ebics_Return.getEbics_Return("061099"), context));
      out.close();
      context.logger.info("[MEAS] memory : " + measure.getMem());
      context.logger.info("[MEAS] usage  : " + measure.getMemUsage());
      context.logger.info("[MEAS] process: " + measure.getProcess());
      context.logger.info("[MEAS] trait. : " + measure.getTimestamp());
      context.logger.log(Level.ERROR, MARK_END_REQUEST + "061099");
      context.logger.log(Level.ERROR, e);
    } finally {
      // The database connection is released after the dispatch and reply, whatever their outcome.
      context.config.bddDisconnect();
    }

    // Reached after a normal reply or after a caught exception, so the count raised by ebxMessAdd
    // is lowered here as well.
    _measure.ebxMessDelete();
  }

  /**
   * Permet de traiter le message HEV.
   *
   * @param context mvc.web.EbicsContext : Correspond au contexte du message.
   * @return String : Correspond à la réponse xml du serveur.
   * @throws Exception : Correspond à une exception Serveur.
   */
  private String anaHEV_Message(EbicsContext context) throws Exception {
    String response = null;
    Ebics_Exception except = null;
    Ebics_Return rtn = Ebics_Return.INTERNAL_ERROR;
    // On success no event is stored. An unexpected exception is logged and wrapped as an
    // EBICS_INTERNAL_ERROR Ebics_Exception, so both kinds of failure reach the same recording
    // block below.
    Ebics_MessageHEV msgHEV = new Ebics_MessageHEV(context);

    try {
      msgHEV.TraiterRequest(context.ebicsHeader.FileName);
      rtn = Ebics_Return.OK;
      response = msgHEV.GenererResponse(rtn);
    } catch (Ebics_Exception e) {
      except = e;
    } catch (Exception e) {
      context.logger.log(Level.FATAL,e);
      except = new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INTERNAL_ERROR);
    }

    if (except != null) {
      context.ebxException = except;
      context.userEvent.setMessage("Anomalie durant le traitement d'un message EBICS \r\n");
      context.userEvent.set_MessageType(msgHEV.get_orderType());
      context.userEvent.setEbicsVersion(msgHEV.getEbicsVersion());
      context.userEvent.setCaterogieErr(except.getReturnCode());
      if (except.getMessage() != null) {
        context.userEvent.set_DetailErr(except.getMessage());
      }
      // The event code is the exception's own error code, while the EBICS return code goes into
      // the error category.
      context.userEvent.setCode(except.getExceptionErrCode().getErrCode());
      context.userEvent.setCabInformation(context.ebicsHeader.GetInformationUser());

      // The response is generated again with the exception's return code. The event's response
      // state records whether that produced a non-null string.
      rtn = except.getReturnCode();
      response = msgHEV.GenererResponse(rtn);
      context.logger.log(Level.ERROR, "err: " + except.getReturnCode().ReportText + " - " + except.getReturnCode().ReturnCode);
      context.userEvent.setEtatReponse("" + (response != null));
      context.manager.SetEvenement(context.userEvent);
      context.manager.InsererEvenement();
    }

    context.lastReturn = rtn;
    return response;
  }

  /**
   * Permet de traiter l'évenement INI.
   *
   * @param context mvc.web.EbicsContext : Correspond au contexte du message.
   * @return String : Correspond à la réponse du serveur.
   * @throws Exception : Correspond à l'exception remontée lors d'un problème sur l'envoi d'un message INI.
   */
  private String anaINI_Message(EbicsContext context) throws Exception {
    Exception except = null;
    Ebics_Return rtn = Ebics_Return.INTERNAL_ERROR;
    Ebics_MessageINI msgINI = new Ebics_MessageINI(context);

    // Success sets the OK code and a readable message. An Ebics_Exception keeps its own return
    // code, and any other exception becomes INVALID_REQUEST with its message as detail.
    try {
      boolean Request = msgINI.TraiterRequest(context.ebicsHeader.FileName);
      context.userEvent.setEtatRequete("" + Request);
      context.userEvent.setMessageID("" + msgINI.GetTransactionManager().getTRA_ID());
      context.userEvent.setSegmentID("" + msgINI.GetTransactionManager()._segID);

      rtn = Ebics_Return.OK;
      // Message lisible indiquant que l'initialisation de la signature est réalisée.
      context.userEvent.setEtatReponse("" + Request);
      context.userEvent.setMessage("Initialisation Signature : OK");
      context.userEvent.setCode(Ebics_Return.OK.ReturnCode);
    } catch (Ebics_Exception e) {
      context.logger.log(Level.WARN,e);
      context.ebxException = e;
      if (e.getMessage() != null) {
        context.userEvent.set_DetailErr(e.getMessage());
      }
      context.logger.log(Level.WARN,e.getReturnCode().ReportText);
      context.logger.log(Level.WARN,e.getReturnCode().ReturnCode);
      rtn = e.getReturnCode();
    } catch (Exception e) {
      context.logger.log(Level.WARN,e);
      rtn = Ebics_Return.INVALID_REQUEST;
      if (e.getMessage() != null) {
      context.userEvent.set_DetailErr(e.getMessage());
    }
  }

    // rtn starts at INTERNAL_ERROR and every path assigns a non-null value, so this block also
    // runs on success. Its anomaly fields are stored only when the test below finds a code that is
    // not OK.
    if (rtn != null) {
      context.userEvent.setMessage("Anomalie durant le traitement d'un message EBICS \r\n");
      context.userEvent.set_MessageType(msgINI.get_orderType());
      context.userEvent.setEbicsVersion(msgINI.getEbicsVersion());
      context.userEvent.setCaterogieErr(rtn);
      context.userEvent.set_TransportInfo(context.ebicsHeader.Partner, context.ebicsHeader.User);
      context.userEvent.setCabInformation(context.ebicsHeader.GetInformationUser());
      context.userEvent.setCode(rtn.ReturnCode);
    }

    String response = msgINI.GenererResponse(rtn);
    // Only failures are stored as events. Transaction and segment IDs are copied again only when
    // they are not zero, so a failure before any transaction exists does not record 0.
    if (rtn.ReturnCode != Ebics_Return.EBICS_OK) {
      if (msgINI.GetTransactionManager().getTRA_ID() != 0) {
        context.userEvent.setMessageID("" + msgINI.GetTransactionManager().getTRA_ID());
      }
      if (msgINI.GetTransactionManager()._segID != 0) {
        context.userEvent.setSegmentID("" + msgINI.GetTransactionManager()._segID);
      }
      context.userEvent.setCabInformation(context.ebicsHeader.GetInformationUser());
      context.userEvent.setEtatReponse("" + (response != null));
      context.manager.SetEvenement(context.userEvent);
      context.manager.InsererEvenement();
    }

    context.lastReturn = rtn;
    return response;
  }

  /**
   * Permet de traiter l'évenement HIA.
   *
   * @param context mvc.web.EbicsContext : Correspond au contexte du message.
   * @return String : Correspond à la réponse du serveur.
   * @throws Exception : Correspond à l'exception du serveur.
   */
  private String anaHIA_Message(EbicsContext context) throws Exception {
    String response = null;
    Ebics_Return rtn = Ebics_Return.INTERNAL_ERROR;
    Ebics_MessageHIA msgHIA = new Ebics_MessageHIA(context);

    // Same pattern as anaINI_Message. The event is stored only for a result that is not OK; an
    // Ebics_Exception keeps its return code, and other exceptions become INVALID_REQUEST.
    try {
      boolean Request = msgHIA.TraiterRequest(context.ebicsHeader.FileName);
      context.userEvent.setEtatRequete("" + Request);
      context.userEvent.setMessageID("" + msgHIA.GetTransactionManager().getTRA_ID());
      context.userEvent.setSegmentID("" + msgHIA.GetTransactionManager()._segID);

      context.userEvent.setEtatReponse("" + Request);
      context.userEvent.setMessage("transfert ok");
      context.userEvent.setCode(Ebics_Return.OK.ReturnCode);

      rtn = Ebics_Return.OK;
    } catch (Ebics_Exception e) {
      context.logger.log(Level.WARN,e);
      context.ebxException = e;
      rtn = e.getReturnCode();
      if (e.getMessage() != null) {
        context.userEvent.set_DetailErr(e.getMessage());
      }
    } catch (Exception e) {
      context.logger.log(Level.WARN,e);
      rtn = Ebics_Return.INVALID_REQUEST;
      if (e.getMessage() != null) {
        context.userEvent.set_DetailErr(e.getMessage());
      }
    }

    if (rtn != null) {
      if (msgHIA.GetTransactionManager().getTRA_ID() != 0) {
        context.userEvent.setMessageID("" + msgHIA.GetTransactionManager().getTRA_ID());
      }
      if (msgHIA.GetTransactionManager()._segID != 0) {
        context.userEvent.setSegmentID("" + msgHIA.GetTransactionManager()._segID);
      }

      context.userEvent.setMessage("Anomalie durant le traitement d'un message EBICS \r\n");
      context.userEvent.set_MessageType(msgHIA.get_orderType());
      context.userEvent.setEbicsVersion(msgHIA.getEbicsVersion());
      context.userEvent.setCaterogieErr(rtn);
      context.userEvent.set_TransportInfo(context.ebicsHeader.Partner, context.ebicsHeader.User);
      context.userEvent.setCode(rtn.ReturnCode);
      context.userEvent.setCabInformation(context.ebicsHeader.GetInformationUser());
    }

    response = msgHIA.GenererResponse(rtn);
    if (rtn.ReturnCode != Ebics_Return.EBICS_OK) {
      context.userEvent.setEtatReponse("" + (response != null));
      context.manager.SetEvenement(context.userEvent);
      context.manager.InsererEvenement();
    }

    context.lastReturn = rtn;
    return response;
  }

  /**
   * Permet de traiter l'évenement H3K.
   *
   * @param context mvc.web.EbicsContext : Correspond au contexte du message.
   * @return String : Correspond à la réponse du serveur.
   * @throws Exception : Correspond à l'exception du serveur.
   */
  private String anaH3K_Message(EbicsContext context) throws Exception {
    // Follows anaINI_Message step by step with Ebics_MessageH3K, including the OK message text and
    // the INVALID_REQUEST mapping for unexpected exceptions.
    Exception except = null;
    Ebics_Return rtn = Ebics_Return.INTERNAL_ERROR;
    Ebics_MessageH3K msgH3K = new Ebics_MessageH3K(context);

    try {
      boolean Request = msgH3K.TraiterRequest(context.ebicsHeader.FileName);
      context.userEvent.setEtatRequete("" + Request);
      context.userEvent.setMessageID("" + msgH3K.GetTransactionManager().getTRA_ID());
      context.userEvent.setSegmentID("" + msgH3K.GetTransactionManager()._segID);

      rtn = Ebics_Return.OK;
      // Message lisible indiquant que l'initialisation de la signature est réalisée.
      context.userEvent.setEtatReponse("" + Request);
      context.userEvent.setMessage("Initialisation Signature : OK");
      context.userEvent.setCode(Ebics_Return.OK.ReturnCode);
    } catch (Ebics_Exception e) {
      context.logger.log(Level.WARN,e);
      context.ebxException = e;
      if (e.getMessage() != null) {
        context.userEvent.set_DetailErr(e.getMessage());
      }
      context.logger.log(Level.WARN,e.getReturnCode().ReportText);
      context.logger.log(Level.WARN,e.getReturnCode().ReturnCode);
      rtn = e.getReturnCode();
    } catch (Exception e) {
      context.logger.log(Level.WARN,e);
      rtn = Ebics_Return.INVALID_REQUEST;
      if (e.getMessage() != null) {
        context.userEvent.set_DetailErr(e.getMessage());
      }
    }
    if (rtn != null) {
      context.userEvent.setMessage("Anomalie durant le traitement d'un message EBICS \r\n");
      context.userEvent.set_MessageType(msgH3K.get_orderType());
      context.userEvent.setEbicsVersion(msgH3K.getEbicsVersion());
      context.userEvent.setCaterogieErr(rtn);
      context.userEvent.set_TransportInfo(context.ebicsHeader.Partner, context.ebicsHeader.User);
      context.userEvent.setCabInformation(context.ebicsHeader.GetInformationUser());
      context.userEvent.setCode(rtn.ReturnCode);
    }

    String response = msgH3K.GenererResponse(rtn);
    if (rtn.ReturnCode != Ebics_Return.EBICS_OK) {
      if (msgH3K.GetTransactionManager().getTRA_ID() != 0) {
        context.userEvent.setMessageID("" + msgH3K.GetTransactionManager().getTRA_ID());
      }
      if (msgH3K.GetTransactionManager()._segID != 0) {
        context.userEvent.setSegmentID("" + msgH3K.GetTransactionManager()._segID);
      }
      context.userEvent.setCabInformation(context.ebicsHeader.GetInformationUser());
      context.userEvent.setEtatReponse("" + (response != null));
      context.manager.SetEvenement(context.userEvent);
      context.manager.InsererEvenement();
    }

    context.lastReturn = rtn;
    return response;
  }

  /**
   * Permet de traiter l'évenement HPB.
   *
   * @param context mvc.web.EbicsContext : Correspond au contexte du message.
   * @return String : Correspond à la réponse du serveur.
   * @throws Exception : Correspond à l'exception du serveur.
   */
  private String anaHPB_Message(EbicsContext context) throws Exception {
    // Unlike INI, the anomaly fields are set only when the code is not OK, and unexpected
    // exceptions map to INTERNAL_ERROR. In that case except is null, so ebxException is cleared
    // and doPost logs no exception message.
    String response = null;
    Ebics_Return rtn = Ebics_Return.INTERNAL_ERROR;
    Ebics_Exception except = null;
    Ebics_MessageHPB msgHPB = new Ebics_MessageHPB(context);

    try {
      boolean Request = msgHPB.TraiterRequest(context.ebicsHeader.FileName);
      context.userEvent.setEtatRequete("" + Request);
      context.userEvent.setMessageID("" + msgHPB.GetTransactionManager().getTRA_ID());
      context.userEvent.setSegmentID("" + msgHPB.GetTransactionManager()._segID);

      context.userEvent.setEtatReponse("" + Request);
      context.userEvent.setMessage("transfert ok");
      context.userEvent.setCode(Ebics_Return.OK.ReturnCode);

      rtn = Ebics_Return.OK;
    } catch (Ebics_Exception e) {
      except = e;
      context.logger.warn(e);
      rtn = e.getReturnCode();
      if (except.getMessage() != null) {
        context.userEvent.set_DetailErr(except.getMessage());
      }
    } catch (Exception e) {
      rtn = Ebics_Return.INTERNAL_ERROR;
      context.logger.log(Level.FATAL,e);
    }

    // The event is enriched and stored only for a code that is not OK, so a successful HPB leaves
    // the success message and fields set in the try.
    if (rtn.ReturnCode != Ebics_Return.EBICS_OK) {
      context.ebxException = except;
      context.userEvent.setMessage("Anomalie durant le traitement d'un message EBICS \r\n");
      context.userEvent.set_MessageType(msgHPB.get_orderType());
      context.userEvent.setEbicsVersion(msgHPB.getEbicsVersion());
      if (msgHPB.GetTransactionManager().getTRA_ID() != 0) {
        context.userEvent.setMessageID("" + msgHPB.GetTransactionManager().getTRA_ID());
      }
      if (msgHPB.GetTransactionManager().getTRA_ID() != 0) {
        context.userEvent.setSegmentID("" + msgHPB.GetTransactionManager()._segID);
      }

      context.userEvent.setCaterogieErr(rtn);
      context.userEvent.set_TransportInfo(context.ebicsHeader.Partner, context.ebicsHeader.User);
      context.userEvent.setCode(rtn.ReturnCode);
      context.userEvent.setCabInformation(context.ebicsHeader.GetInformationUser());
    }

    response = msgHPB.GenererResponse(rtn);
    if (rtn.ReturnCode != Ebics_Return.EBICS_OK) {
      context.userEvent.setEtatReponse("" + (response != null));
      context.manager.SetEvenement(context.userEvent);
      context.manager.InsererEvenement();
    }

    context.lastReturn = rtn;
    return response;
  }

  /**
   * Permet de traiter l'évenement HTD.
   *
   * @param context mvc.web.EbicsContext : Correspond au contexte du message.
   * @return String : Correspond à la réponse du serveur.
   * @throws Exception : Correspond à l'exception du serveur.
   */
  private String anaHTD_Message(EbicsContext context) throws Exception {
    // This handler and the ones after it with the same shape write their XML into a StringWriter
    // through GenererResponse(out, …) and return the buffer's text. On failure, the event is
    // completed and stored inside the catch, and the error response is written into the same
    // buffer.
    String response = "";
    Ebics_Return rtn = Ebics_Return.INTERNAL_ERROR;

    Writer result = new StringWriter();
    PrintWriter out = new PrintWriter(result);

    Ebics_MessageHTD MessageHTD = new Ebics_MessageHTD(context);

    try {
      boolean Request = MessageHTD.TraiterRequest(context.ebicsHeader.FileName);
      context.userEvent.setEtatRequete("" + Request);
      context.userEvent.setMessageID("" + MessageHTD.GetTransactionManager().getTRA_ID());
      context.userEvent.setSegmentID("" + MessageHTD.GetTransactionManager()._segID);
      context.userEvent.setOrigine(APP_SERVER_NAME);
      // The success response needs the client that TraiterRequest loaded into the client manager,
      // so it can only be generated after that call.
      MessageHTD.GenererResponse(out, MessageHTD.GetClientManager().GetClient(), Ebics_Return.OK);

      context.userEvent.setEtatReponse("" + Request);
      context.userEvent.setMessage("transfert ok");
      context.userEvent.setCode(Ebics_Return.OK.ReturnCode);

      rtn = Ebics_Return.OK;
    } catch (Ebics_Exception e) {
      context.logger.log(Level.FATAL,e);
      context.ebxException = e;
      context.userEvent.setOrigine(APP_SERVER_NAME);
      context.userEvent.setMessage("Anomalie durant le traitement d'un message EBICS \r\n");
      context.userEvent.set_MessageType(MessageHTD.get_orderType());
      context.userEvent.setEbicsVersion(MessageHTD.getEbicsVersion());
      context.userEvent.setMessageID("" + MessageHTD.GetTransactionManager().getTRA_ID());
      context.userEvent.setSegmentID("" + MessageHTD.GetTransactionManager()._segID);

      context.userEvent.setCaterogieErr(e.getReturnCode());
      if (e.getMessage() != null) {
        context.userEvent.set_DetailErr(e.getMessage());
      }
      context.userEvent.setCode(e.getExceptionErrCode().getErrCode());
      context.userEvent.setCabInformation(context.ebicsHeader.GetInformationUser());
      context.userEvent.set_TransportInfo(context.ebicsHeader.Partner, context.ebicsHeader.User);

      context.logger.log(Level.ERROR,"HTD: " + e.getReturnCode().ReturnCode + " - " + e.getReturnCode().ReportText);

      // The boolean returned by the error response generation is recorded as the event's response
      // state.
      boolean Request = MessageHTD.GenererResponse(out, e.getReturnCode());
      context.userEvent.setEtatReponse("" + Request);
      context.manager.SetEvenement(context.userEvent);
      context.manager.InsererEvenement();

      rtn = e.getReturnCode();
    } catch (Exception e) {
      // rtn is not reassigned in this catch, so it keeps its initial INTERNAL_ERROR, which matches
      // the error response written below.
      context.logger.log(Level.FATAL,e);
      context.userEvent.setOrigine(APP_SERVER_NAME);
      context.userEvent.setMessage("Anomalie durant le traitement d'un message EBICS \r\n");
      context.userEvent.setMessageID("" + MessageHTD.GetTransactionManager().getTRA_ID());
      context.userEvent.setSegmentID("" + MessageHTD.GetTransactionManager()._segID);

      context.userEvent.set_MessageType(MessageHTD.get_orderType());
      context.userEvent.setEbicsVersion(MessageHTD.getEbicsVersion());
      context.userEvent.setCaterogieErr(Ebics_Return.INTERNAL_ERROR);
      context.userEvent.set_TransportInfo(context.ebicsHeader.Partner, context.ebicsHeader.User);
      if (e.getMessage() != null) {
        context.userEvent.set_DetailErr(e.getMessage());
      }
      context.userEvent.setCabInformation(context.ebicsHeader.GetInformationUser());
      context.userEvent.setCode(Ebics_Return.INTERNAL_ERROR.ReturnCode);

      boolean Request = MessageHTD.GenererResponse(out, Ebics_Return.INTERNAL_ERROR);
      context.logger.log(Level.ERROR,"HTD: " + Ebics_Return.INTERNAL_ERROR.ReturnCode + " - " + Ebics_Return.INTERNAL_ERROR.ReportText);

      context.userEvent.setEtatReponse("" + Request);
      context.manager.SetEvenement(context.userEvent);
      context.manager.InsererEvenement();
    }
    out.close();
    context.lastReturn = rtn;
    return result.toString();
  }

  /**
   * Permet de traiter l'évenement HKD.
   *
   * @param context mvc.web.EbicsContext : Correspond au contexte du message.
   * @return String : Correspond à la réponse du serveur.
   * @throws Exception : Correspond à l'exception du serveur.
   */
  private String anaHKD_Message(EbicsContext context) throws Exception {
    // Mirrors anaHTD_Message step by step with Ebics_MessageHKD.
    String response = "";
    Ebics_Return rtn = Ebics_Return.INTERNAL_ERROR;

    Writer result = new StringWriter();
    PrintWriter out = new PrintWriter(result);

    Ebics_MessageHKD MessageHKD = new Ebics_MessageHKD(context);

    try {
      boolean Request = MessageHKD.TraiterRequest(context.ebicsHeader.FileName);
      context.userEvent.setEtatRequete("" + Request);
      context.userEvent.setMessageID("" + MessageHKD.GetTransactionManager().getTRA_ID());
      context.userEvent.setSegmentID("" + MessageHKD.GetTransactionManager()._segID);
      context.userEvent.setOrigine(APP_SERVER_NAME);
      MessageHKD.GenererResponse(out, MessageHKD.GetClientManager().GetClient(), Ebics_Return.OK);

      context.userEvent.setEtatReponse("" + Request);
      context.userEvent.setMessage("transfert ok");
      context.userEvent.setCode(Ebics_Return.OK.ReturnCode);

      rtn = Ebics_Return.OK;
    } catch (Ebics_Exception e) {
      context.logger.log(Level.FATAL,e);
      context.ebxException = e;
      context.userEvent.setOrigine(APP_SERVER_NAME);
      context.userEvent.setMessage("Anomalie durant le traitement d'un message EBICS \r\n");
      context.userEvent.set_MessageType(MessageHKD.get_orderType());
      context.userEvent.setEbicsVersion(MessageHKD.getEbicsVersion());
      context.userEvent.setMessageID("" + MessageHKD.GetTransactionManager().getTRA_ID());
      context.userEvent.setSegmentID("" + MessageHKD.GetTransactionManager()._segID);

      context.userEvent.setCaterogieErr(e.getReturnCode());
      if (e.getMessage() != null) {
        context.userEvent.set_DetailErr(e.getMessage());
      }
      context.userEvent.setCode(e.getExceptionErrCode().getErrCode());
      context.userEvent.setCabInformation(context.ebicsHeader.GetInformationUser());
      context.userEvent.set_TransportInfo(context.ebicsHeader.Partner, context.ebicsHeader.User);

      context.logger.log(Level.ERROR,"HTD: " + e.getReturnCode().ReturnCode + " - " + e.getReturnCode().ReportText);

      boolean Request = MessageHKD.GenererResponse(out, e.getReturnCode());
      context.userEvent.setEtatReponse("" + Request);
      context.manager.SetEvenement(context.userEvent);
      context.manager.InsererEvenement();
      rtn = e.getReturnCode();
    } catch (Exception e) {
      context.logger.log(Level.FATAL,e);
      context.userEvent.setOrigine(APP_SERVER_NAME);
      context.userEvent.setMessage("Anomalie durant le traitement d'un message EBICS \r\n");
      context.userEvent.setMessageID("" + MessageHKD.GetTransactionManager().getTRA_ID());
      context.userEvent.setSegmentID("" + MessageHKD.GetTransactionManager()._segID);

      context.userEvent.set_MessageType(MessageHKD.get_orderType());
      context.userEvent.setEbicsVersion(MessageHKD.getEbicsVersion());
      context.userEvent.setCaterogieErr(Ebics_Return.INTERNAL_ERROR);
      context.userEvent.set_TransportInfo(context.ebicsHeader.Partner, context.ebicsHeader.User);
      if (e.getMessage() != null) {
        context.userEvent.set_DetailErr(e.getMessage());
      }
      context.userEvent.setCabInformation(context.ebicsHeader.GetInformationUser());
      context.userEvent.setCode(Ebics_Return.INTERNAL_ERROR.ReturnCode);

      boolean Request = MessageHKD.GenererResponse(out, Ebics_Return.INTERNAL_ERROR);
      context.logger.log(Level.ERROR,"HTD: " + Ebics_Return.INTERNAL_ERROR.ReturnCode + " - " + Ebics_Return.INTERNAL_ERROR.ReportText);

      context.userEvent.setEtatReponse("" + Request);
      context.manager.SetEvenement(context.userEvent);
      context.manager.InsererEvenement();
    }
    out.close();
    context.lastReturn = rtn;
    return result.toString();
  }

  /**
   * Permet de traiter l'évenement HPD.
   *
   * @param context mvc.web.EbicsContext : Correspond au contexte du message.
   * @return String : Correspond à la réponse du serveur.
   * @throws Exception : Correspond à l'exception du serveur.
   */
  private String anaHPD_Message(EbicsContext context) throws Exception {
    // Transport info, user information and origin are set before TraiterRequest, so they are
    // already in the event when processing fails straight away. Unlike HTD, no transaction or
    // segment ID is recorded.
    String response = "";
    Ebics_Return rtn = Ebics_Return.INTERNAL_ERROR;

    Writer result = new StringWriter();
    PrintWriter out = new PrintWriter(result);

    Ebics_MessageHPD MessageHPD = new Ebics_MessageHPD(context);

    try {
      context.userEvent.set_TransportInfo(context.ebicsHeader.Partner, context.ebicsHeader.User);
      context.userEvent.setCabInformation(context.ebicsHeader.GetInformationUser());
      context.userEvent.setOrigine(APP_SERVER_NAME);

      boolean Request = MessageHPD.TraiterRequest(context.ebicsHeader.FileName);
      context.userEvent.setEtatRequete("" + Request);
      MessageHPD.GenererResponse(out, MessageHPD.GetClientManager().GetClient(), Ebics_Return.OK);

      context.userEvent.setEtatReponse("" + Request);
      context.userEvent.setMessage("transfert ok");
      context.userEvent.setCode(Ebics_Return.OK.ReturnCode);

      rtn = Ebics_Return.OK;
    } catch (Ebics_Exception e) {
      context.logger.log(Level.FATAL,e);
      context.ebxException = e;
      context.userEvent.setMessage("Anomalie durant le traitement d'un message EBICS \r\n");
      context.userEvent.set_MessageType(MessageHPD.get_orderType());
      context.userEvent.setEbicsVersion(MessageHPD.getEbicsVersion());
      context.userEvent.setCaterogieErr(e.getReturnCode());
      if (e.getMessage() != null) {
        context.userEvent.set_DetailErr(e.getMessage());
      }
      context.userEvent.setCode(e.getExceptionErrCode().getErrCode());

      context.logger.log(Level.ERROR,"HPD: " + e.getReturnCode().ReturnCode + " - " + e.getReturnCode().ReportText);

      boolean Request = MessageHPD.GenererResponse(out, e.getReturnCode());
      context.userEvent.setEtatReponse("" + Request);
      context.manager.SetEvenement(context.userEvent);
      context.manager.InsererEvenement();
      rtn = e.getReturnCode();
    } catch (Exception e) {
      context.logger.log(Level.FATAL,e);
      context.userEvent.setMessage("Anomalie durant le traitement d'un message EBICS \r\n");
      context.userEvent.set_MessageType(MessageHPD.get_orderType());
      context.userEvent.setEbicsVersion(MessageHPD.getEbicsVersion());
      context.userEvent.setCaterogieErr(Ebics_Return.INTERNAL_ERROR);
      if (e.getMessage() != null) {
        context.userEvent.set_DetailErr(e.getMessage());
      }
      context.userEvent.setCode(Ebics_Return.INTERNAL_ERROR.ReturnCode);

      boolean Request = MessageHPD.GenererResponse(out, Ebics_Return.INTERNAL_ERROR);
      context.logger.log(Level.ERROR,"HPD: " + Ebics_Return.INTERNAL_ERROR.ReturnCode + " - " + Ebics_Return.INTERNAL_ERROR.ReportText);

      context.userEvent.setEtatReponse("" + Request);
      context.manager.SetEvenement(context.userEvent);
      context.manager.InsererEvenement();
    }
    out.close();
    context.lastReturn = rtn;
    return result.toString();
  }

  /**
   * Permet de traiter l'évenement HAA.
   *
   * @param context mvc.web.EbicsContext : Correspond au contexte du message.
   * @return String : Correspond à la réponse du serveur.
   * @throws Exception : Correspond à l'exception du serveur.
   */
  private String anaHAA_Message(EbicsContext context) throws Exception {
    // Same flow as anaHPD_Message with Ebics_MessageHAA.
    String response = "";
    Ebics_Return rtn = Ebics_Return.INTERNAL_ERROR;

    Writer result = new StringWriter();
    PrintWriter out = new PrintWriter(result);

    Ebics_MessageHAA MessageHAA = new Ebics_MessageHAA(context);

    try {
      context.userEvent.set_TransportInfo(context.ebicsHeader.Partner, context.ebicsHeader.User);
      context.userEvent.setCabInformation(context.ebicsHeader.GetInformationUser());
      context.userEvent.setOrigine(APP_SERVER_NAME);

      boolean Request = MessageHAA.TraiterRequest(context.ebicsHeader.FileName);
      context.userEvent.setEtatRequete("" + Request);
      MessageHAA.GenererResponse(out, MessageHAA.GetClientManager().GetClient(), Ebics_Return.OK);

      context.userEvent.setEtatReponse("" + Request);
      context.userEvent.setMessage("transfert ok");
      context.userEvent.setCode(Ebics_Return.OK.ReturnCode);

      rtn = Ebics_Return.OK;
    } catch (Ebics_Exception e) {
      context.logger.log(Level.FATAL,e);
      context.ebxException = e;
      context.userEvent.setMessage("Anomalie durant le traitement d'un message EBICS \r\n");
      context.userEvent.set_MessageType(MessageHAA.get_orderType());
      context.userEvent.setCaterogieErr(e.getReturnCode());
      context.userEvent.setEbicsVersion(MessageHAA.getEbicsVersion());
      if (e.getMessage() != null) {
        context.userEvent.set_DetailErr(e.getMessage());
      }
      context.userEvent.setCode(e.getExceptionErrCode().getErrCode());

      context.logger.log(Level.ERROR,"HAA: " + e.getReturnCode().ReturnCode + " - " + e.getReturnCode().ReportText);

      boolean Request = MessageHAA.GenererResponse(out, e.getReturnCode());
      context.userEvent.setEtatReponse("" + Request);
      context.manager.SetEvenement(context.userEvent);
      context.manager.InsererEvenement();
      rtn = e.getReturnCode();
    } catch (Exception e) {
      context.logger.log(Level.FATAL,e);
      context.userEvent.setMessage("Anomalie durant le traitement d'un message EBICS \r\n");
      context.userEvent.set_MessageType(MessageHAA.get_orderType());
      context.userEvent.setEbicsVersion(MessageHAA.getEbicsVersion());
      context.userEvent.setCaterogieErr(Ebics_Return.INTERNAL_ERROR);
      if (e.getMessage() != null) {
        context.userEvent.set_DetailErr(e.getMessage());
      }
      context.userEvent.setCode(Ebics_Return.INTERNAL_ERROR.ReturnCode);

      boolean Request = MessageHAA.GenererResponse(out, Ebics_Return.INTERNAL_ERROR);
      context.logger.log(Level.ERROR,"HAA: " + Ebics_Return.INTERNAL_ERROR.ReturnCode + " - " + Ebics_Return.INTERNAL_ERROR.ReportText);

      context.userEvent.setEtatReponse("" + Request);
      context.manager.SetEvenement(context.userEvent);
      context.manager.InsererEvenement();
    }
    out.close();
    context.lastReturn = rtn;
    return result.toString();
  }

  /**
   * Permet de traiter l'évenement PUB.
   *
   * @param context mvc.web.EbicsContext : Correspond au contexte du message.
   * @return String : Correspond à la réponse du serveur.
   * @throws Exception : Correspond à l'exception du serveur.
   */
  private String anaPUB_Message(EbicsContext context) throws Exception {
    // PUB returns the string from GenererResponse(rtn) instead of a buffer. On success no event is
    // stored; the transport fields set at the start of the try are used only when a failure stores
    // the event.
    String response = "";
    Ebics_Return rtn = Ebics_Return.INTERNAL_ERROR;
    Ebics_MessagePUB msgPUB = new Ebics_MessagePUB(context);

    try {
      context.userEvent.set_TransportInfo(context.ebicsHeader.Partner, context.ebicsHeader.User);
      context.userEvent.setCabInformation(context.ebicsHeader.GetInformationUser());
      context.userEvent.setOrigine(APP_SERVER_NAME);

      boolean Request = msgPUB.TraiterRequest(context.ebicsHeader.FileName);
      context.userEvent.setEtatRequete("" + Request);

      context.userEvent.setEtatReponse("" + Request);
      context.userEvent.setMessage("transfert ok");
      context.userEvent.setCode(Ebics_Return.OK.ReturnCode);

      rtn = Ebics_Return.OK;
    } catch (Ebics_Exception e) {
      context.ebxException = e;
      context.userEvent.setMessage("Anomalie durant le traitement d'un message EBICS \r\n");
      context.userEvent.set_MessageType(msgPUB.get_orderType());
      context.userEvent.setEbicsVersion(msgPUB.getEbicsVersion());
      // An Ebics_Exception is recorded with the error category INTERNAL_ERROR whatever its own
      // code, while the response and context.lastReturn use that code.
      context.userEvent.setCaterogieErr(Ebics_Return.INTERNAL_ERROR);
      if (e.getMessage() != null) {
        context.userEvent.set_DetailErr(e.getMessage());
      }

      context.logger.log(Level.WARN,e);
      rtn = e.getReturnCode();
    } catch (Exception e) {
      // An unexpected exception only sets INTERNAL_ERROR. The event keeps the transport fields set
      // before the call, but gets no message type, version or detail.
      context.logger.log(Level.WARN,e);
      rtn = Ebics_Return.INTERNAL_ERROR;
    }

    // On failure the event goes through SetEvenement and InsererEvenement here, and again after
    // the response exists, the second time with its response state.
    if (rtn.ReturnCode != Ebics_Return.EBICS_OK) {
      context.userEvent.setCode(rtn.ReturnCode);
      context.manager.SetEvenement(context.userEvent);
      context.manager.InsererEvenement();
      context.logger.log(Level.ERROR,"PUB: " + rtn.ReturnCode + " - " + rtn.ReportText);
    }

    response = msgPUB.GenererResponse(rtn);
    if (rtn.ReturnCode != Ebics_Return.EBICS_OK) {
      context.userEvent.setEtatReponse("" + (response != null));
      context.manager.SetEvenement(context.userEvent);
      context.manager.InsererEvenement();
    }
    context.lastReturn = rtn;
    // The transaction ID is logged only on full success.
    if (rtn == Ebics_Return.OK) {
      context.logger.info("***** TRANSACTION: " + msgPUB.getTransactionID());
    }
    return response;
  }

  /**
   * Permet de traiter l'évenement HCA.
   *
   * @param context mvc.web.EbicsContext : Correspond au contexte du message.
   * @return String : Correspond à la réponse du serveur.
   * @throws Exception : Correspond à l'exception du serveur.
   */
  private String anaHCA_Message(EbicsContext context) throws Exception {
    // Same as anaHPD_Message, plus the transaction ID when processing succeeds.
    String response = "";
    Ebics_Return rtn = Ebics_Return.INTERNAL_ERROR;

    Writer result = new StringWriter();
    PrintWriter out = new PrintWriter(result);

    Ebics_MessageHCA msgHCA = new Ebics_MessageHCA(context);

    try {
      context.userEvent.set_TransportInfo(context.ebicsHeader.Partner, context.ebicsHeader.User);
      context.userEvent.setCabInformation(context.ebicsHeader.GetInformationUser());
      context.userEvent.setOrigine(APP_SERVER_NAME);

      boolean Request = msgHCA.TraiterRequest(context.ebicsHeader.FileName);
      context.userEvent.setEtatRequete("" + Request);
      context.userEvent.setMessageID("" + msgHCA.GetTransactionManager().getTRA_ID());

      msgHCA.GenererResponse(out, msgHCA.GetClientManager().GetClient(), Ebics_Return.OK);

      context.userEvent.setEtatReponse("" + Request);
      context.userEvent.setMessage("transfert ok");
      context.userEvent.setCode(Ebics_Return.OK.ReturnCode);

      rtn = Ebics_Return.OK;
    } catch (Ebics_Exception e) {
      context.logger.log(Level.FATAL,e);
      context.ebxException = e;
      context.userEvent.setMessage("Anomalie durant le traitement d'un message EBICS \r\n");
      context.userEvent.set_MessageType(msgHCA.get_orderType());
      context.userEvent.setEbicsVersion(msgHCA.getEbicsVersion());
      context.userEvent.setCaterogieErr(e.getReturnCode());
      if (e.getMessage() != null) {
        context.userEvent.set_DetailErr(e.getMessage());
      }
      context.userEvent.setCode(e.getExceptionErrCode().getErrCode());

      context.logger.log(Level.ERROR,"HCA: " + e.getReturnCode().ReturnCode + " - " + e.getReturnCode().ReportText);

      boolean Request = msgHCA.GenererResponse(out, e.getReturnCode());
      context.userEvent.setEtatReponse("" + Request);
      context.manager.SetEvenement(context.userEvent);
      context.manager.InsererEvenement();
      rtn = e.getReturnCode();
    } catch (Exception e) {
      context.logger.log(Level.FATAL,e);
      context.userEvent.setMessage("Anomalie durant le traitement d'un message EBICS \r\n");
      context.userEvent.set_MessageType(msgHCA.get_orderType());
      context.userEvent.setEbicsVersion(msgHCA.getEbicsVersion());
      context.userEvent.setCaterogieErr(Ebics_Return.INTERNAL_ERROR);
      // In this catch, transaction and segment IDs are recorded only when they are not zero.
      if (msgHCA.GetTransactionManager().getTRA_ID() != 0) {
        context.userEvent.setMessageID("" + msgHCA.GetTransactionManager().getTRA_ID());
      }
      if (msgHCA.GetTransactionManager()._segID != 0) {
        context.userEvent.setSegmentID("" + msgHCA.GetTransactionManager()._segID);
      }
      if (e.getMessage() != null) {
        context.userEvent.set_DetailErr(e.getMessage());
      }
      context.userEvent.setCode(Ebics_Return.INTERNAL_ERROR.ReturnCode);

      boolean Request = msgHCA.GenererResponse(out, Ebics_Return.INTERNAL_ERROR);
      context.userEvent.setEtatReponse("" + Request);
      context.manager.SetEvenement(context.userEvent);
      context.manager.InsererEvenement();
    }
    out.close();
    context.lastReturn = rtn;
    return result.toString();
  }

  /**
   * Permet de traiter l'évenement HCS.
   *
   * @param context mvc.web.EbicsContext : Correspond au contexte du message.
   * @return String : Correspond à la réponse du serveur.
   * @throws Exception : Correspond à l'exception du serveur.
   */
  private String anaHCS_Message(EbicsContext context) throws Exception {
    // Same flow as anaHPD_Message with Ebics_MessageHCS. No transaction or segment ID is recorded.
    String response = "";
    Ebics_Return rtn = Ebics_Return.INTERNAL_ERROR;

    Writer result = new StringWriter();
    PrintWriter out = new PrintWriter(result);

    Ebics_MessageHCS msgHCS = new Ebics_MessageHCS(context);

    try {
      context.userEvent.set_TransportInfo(context.ebicsHeader.Partner, context.ebicsHeader.User);
      context.userEvent.setCabInformation(context.ebicsHeader.GetInformationUser());
      context.userEvent.setOrigine(APP_SERVER_NAME);

      boolean Request = msgHCS.TraiterRequest(context.ebicsHeader.FileName);
      context.userEvent.setEtatRequete("" + Request);

      msgHCS.GenererResponse(out, msgHCS.GetClientManager().GetClient(), Ebics_Return.OK);

      context.userEvent.setEtatReponse("" + Request);
      context.userEvent.setMessage("transfert ok");
      context.userEvent.setCode(Ebics_Return.OK.ReturnCode);

      rtn = Ebics_Return.OK;
    } catch (Ebics_Exception e) {
      context.logger.log(Level.FATAL,e);
      context.ebxException = e;
      context.userEvent.setMessage("Anomalie durant le traitement d'un message EBICS \r\n");
      context.userEvent.set_MessageType(msgHCS.get_orderType());
      context.userEvent.setEbicsVersion(msgHCS.getEbicsVersion());
      context.userEvent.setCaterogieErr(e.getReturnCode());
      context.userEvent.setCode(e.getExceptionErrCode().getErrCode());

      if (e.getMessage() != null) {
        context.userEvent.set_DetailErr(e.getMessage());
      }

      context.logger.log(Level.ERROR,"HCS: " + e.getReturnCode().ReturnCode + " - " + e.getReturnCode().ReportText);

      boolean Request = msgHCS.GenererResponse(out, e.getReturnCode());
      context.userEvent.setEtatReponse("" + Request);
      context.manager.SetEvenement(context.userEvent);
      context.manager.InsererEvenement();
      rtn = e.getReturnCode();
    } catch (Exception e) {
      context.logger.log(Level.FATAL,e);
      context.userEvent.setMessage("Anomalie durant le traitement d'un message EBICS \r\n");
      context.userEvent.set_MessageType(msgHCS.get_orderType());
      context.userEvent.setEbicsVersion(msgHCS.getEbicsVersion());
      context.userEvent.setCaterogieErr(Ebics_Return.INTERNAL_ERROR);
      context.userEvent.setCode(Ebics_Return.INTERNAL_ERROR.ReturnCode);
      if (e.getMessage() != null) {
        context.userEvent.set_DetailErr(e.getMessage());
      }

      boolean Request = msgHCS.GenererResponse(out, Ebics_Return.INTERNAL_ERROR);
      context.userEvent.setEtatReponse("" + Request);

      context.manager.SetEvenement(context.userEvent);
      context.manager.InsererEvenement();
    }
    out.close();
    context.lastReturn = rtn;
    return result.toString();
  }

  /**
   * Permet de traiter l'évenement SPR.
   *
   * @param context mvc.web.EbicsContext : Correspond au contexte du message.
   * @return String : Correspond à la réponse du serveur.
   * @throws Exception : Correspond à l'exception du serveur.
   */
  private String anaSPR_Message(EbicsContext context) throws Exception {
    String rtnStr = "";
    Ebics_Return rtn = Ebics_Return.INTERNAL_ERROR;

    Writer result = new StringWriter();
    PrintWriter out = new PrintWriter(result);

    // Transport fields and origin are set before the message object is built and outside the try,
    // so every event of this message carries them.
    context.userEvent.set_TransportInfo(context.ebicsHeader.Partner, context.ebicsHeader.User);
    context.userEvent.setCabInformation(context.ebicsHeader.GetInformationUser());
    context.userEvent.setOrigine(APP_SERVER_NAME);

    Ebics_MessageSPR MessageSPR = new Ebics_MessageSPR(context);

    try {
      boolean Request = MessageSPR.TraiterRequest(context.ebicsHeader.FileName);
      context.userEvent.setEtatRequete("" + Request);
      MessageSPR.GenererResponse(out, MessageSPR.GetClientManager().GetClient(), Ebics_Return.OK);

      context.userEvent.setEtatReponse("" + Request);
      context.userEvent.setMessage("transfert ok");
      context.userEvent.setCode(Ebics_Return.OK.ReturnCode);

      rtn = Ebics_Return.OK;
    } catch (Ebics_Exception e) {
      context.ebxException = e;
      context.userEvent.setMessage("Anomalie durant le traitement d'un message EBICS \r\n");
      context.userEvent.set_MessageType(MessageSPR.get_orderType());
      context.userEvent.setEbicsVersion(MessageSPR.getEbicsVersion());
      context.userEvent.setCaterogieErr(e.getReturnCode());
      if (e.getMessage() != null) {
        context.userEvent.set_DetailErr(e.getMessage());
      }
      context.userEvent.setCode(e.getExceptionErrCode().getErrCode());

      context.logger.log(Level.ERROR,"SPR: " + e.getReturnCode().ReturnCode + " - " + e.getReturnCode().ReportText);

      boolean Request = MessageSPR.GenererResponse(out, e.getReturnCode());
      context.userEvent.setEtatReponse("" + Request);
      context.manager.SetEvenement(context.userEvent);
      context.manager.InsererEvenement();
      rtn = e.getReturnCode();
    } catch (Exception e) {
      context.logger.log(Level.FATAL,e);
      context.userEvent.setMessage("Anomalie durant le traitement d'un message EBICS \r\n");
      context.userEvent.set_MessageType(MessageSPR.get_orderType());
      context.userEvent.setCaterogieErr(Ebics_Return.INTERNAL_ERROR);
      if (e.getMessage() != null) {
        context.userEvent.set_DetailErr(e.getMessage());
      }
      context.userEvent.setCode(Ebics_Return.INTERNAL_ERROR.ReturnCode);
      context.userEvent.setCabInformation(context.ebicsHeader.GetInformationUser());

      boolean Request = MessageSPR.GenererResponse(out, Ebics_Return.INTERNAL_ERROR);
      context.userEvent.setEtatReponse("" + Request);
      context.manager.SetEvenement(context.userEvent);
      context.manager.InsererEvenement();
    }
    out.close();
    context.lastReturn = rtn;
    return result.toString();
  }

  /**
   * Permet de traiter l'évenement FUL.
   *
   * @param context mvc.web.EbicsContext : Correspond au contexte du message.
   * @return String : Correspond à la réponse du serveur.
   * @throws Exception : Correspond à l'exception du serveur.
   */
  private String anaFUL_Message(EbicsContext context) throws Exception {
    // Upload handler. On success it stores no event. On failure it deposits a rejection through
    // depotPsrKo, records the signers and stores the event.
    String response = "";
    Ebics_Return rtn = Ebics_Return.INTERNAL_ERROR;

    Writer result = new StringWriter();
    PrintWriter out = new PrintWriter(result);

    Ebics_MessageFUL msgFUL = new Ebics_MessageFUL(context);

    try {
      context.userEvent.set_TransportInfo(context.ebicsHeader.Partner, context.ebicsHeader.User);
      context.userEvent.setCabInformation(context.ebicsHeader.GetInformationUser());
      context.userEvent.setOrigine(APP_SERVER_NAME);

      boolean Request = msgFUL.TraiterRequest(context.ebicsHeader.FileName);
      context.userEvent.setEtatRequete("" + Request);
      context.userEvent.setOrigine(APP_SERVER_NAME);

      msgFUL.GenererResponse(out, msgFUL.GetClientManager().GetClient(), Ebics_Return.OK);

      context.userEvent.setEtatReponse("" + Request);
      context.userEvent.setMessage("Transfert d'un fichier ok");
      context.userEvent.setCode(Ebics_Return.OK.ReturnCode);

      rtn = Ebics_Return.OK;
    } catch (Ebics_Exception e) {
      context.logger.log(Level.FATAL,e);
      // Before the event is filled, depotPsrKo is called with status RJCT, reason NARR and the
      // report text of the return code. The generic catch below uses the INTERNAL_ERROR text
      // instead.
      msgFUL.depotPsrKo(msgFUL.getOrderID(), msgFUL.getFileFormat(), "RJCT", "NARR", e.getReturnCode().ReportText);

      context.ebxException = e;
      context.userEvent.setMessage("Anomalie durant le traitement d'un message EBICS \r\n");
      context.userEvent.set_MessageType(msgFUL.get_orderType());
      context.userEvent.setCaterogieErr(e.getReturnCode());
      context.userEvent.setEbicsVersion(msgFUL.getEbicsVersion());

      if (msgFUL.getFileFormat() != null) {
        context.userEvent.setFileFormat(msgFUL.getFileFormat());
      }

      if (e.getMessage() != null) {
        context.userEvent.set_DetailErr(e.getMessage());
      }

      // Each signer becomes one event entry. A signer with an autosigned certificate is recorded
      // by its hash, one with any other certificate by issuer, subject name and serial, and one
      // with no certificate by partner and user only. With zero signers nothing is added.
      if (msgFUL.signers() > 0) {
        for (int i = 0; i < msgFUL.signers(); i++) {
          Ebics_Cert cert;
          if ((cert = msgFUL.getSignerCert(i)) != null) {
            if (cert.isAutosign()) {
              context.userEvent.add_SignerInfoT(msgFUL.getSignerPartner(i), msgFUL.getSignerUser(i), cert.getHash());
            } else {
              context.userEvent.add_SignerInfoTS(msgFUL.getSignerPartner(i), msgFUL.getSignerUser(i), cert.getAC(), cert.getCN(), cert.getSerial());
            }
          } else {
            context.userEvent.add_SignerInfo(msgFUL.getSignerPartner(i), msgFUL.getSignerUser(i));
          }
        }
      }

      // Ajout du code retour envoyé au client
      context.userEvent.setCode(e.getExceptionErrCode().getErrCode());

      context.logger.log(Level.ERROR,"FUL: " + e.getReturnCode().ReturnCode + " - " + e.getReturnCode().ReportText);

      boolean Request = msgFUL.GenererResponse(out, e.getReturnCode());

      context.userEvent.setEtatReponse("" + Request);
      context.manager.SetEvenement(context.userEvent);
      context.manager.InsererEvenement();
      rtn = e.getReturnCode();
    } catch (Exception e) {
      context.logger.log(Level.FATAL,e);
      msgFUL.depotPsrKo(msgFUL.getOrderID(), msgFUL.getFileFormat(), "RJCT", "NARR", Ebics_Return.INTERNAL_ERROR.ReportText);

      context.userEvent.setMessage("Anomalie durant le traitement d'un message EBICS \r\n");
      context.userEvent.set_MessageType(msgFUL.get_orderType());
      context.userEvent.setEbicsVersion(msgFUL.getEbicsVersion());
      context.userEvent.setCode(Ebics_Return.INTERNAL_ERROR.ReturnCode);
      context.userEvent.setCaterogieErr(Ebics_Return.INTERNAL_ERROR);

      if (e.getMessage() != null) {
        context.userEvent.set_DetailErr(e.getMessage());
      }

      context.userEvent.setCode(Ebics_Return.INTERNAL_ERROR.ReturnCode);
      boolean Request = msgFUL.GenererResponse(out, Ebics_Return.INTERNAL_ERROR);
      context.userEvent.setEtatReponse("" + Request);
      context.manager.SetEvenement(context.userEvent);
      context.manager.InsererEvenement();
    }
    out.close();
    context.lastReturn = rtn;
    return result.toString();
  }

  /**
   * Permet de traiter l'évenement BTU.
   *
   * @param context mvc.web.EbicsContext : Correspond au contexte du message.
   * @return String : Correspond à la réponse du serveur.
   * @throws Exception : Correspond à l'exception du serveur.
   */
  private String anaBTU_Message(EbicsContext context) throws Exception {
    // Mirrors anaFUL_Message without the depotPsrKo call.
    String response = "";
    Ebics_Return rtn = Ebics_Return.INTERNAL_ERROR;

    Writer result = new StringWriter();
    PrintWriter out = new PrintWriter(result);

    Ebics_MessageBTU msgBTU = new Ebics_MessageBTU(context);

    try {
      context.userEvent.set_TransportInfo(context.ebicsHeader.Partner, context.ebicsHeader.User);
      context.userEvent.setCabInformation(context.ebicsHeader.GetInformationUser());
      context.userEvent.setOrigine(APP_SERVER_NAME);

      boolean Request = msgBTU.TraiterRequest(context.ebicsHeader.FileName);
      context.userEvent.setEtatRequete("" + Request);
      context.userEvent.setOrigine(APP_SERVER_NAME);

      msgBTU.GenererResponse(out, msgBTU.GetClientManager().GetClient(), Ebics_Return.OK);

      context.userEvent.setEtatReponse("" + Request);
      context.userEvent.setMessage("Transfert d'un fichier ok");
      context.userEvent.setCode(Ebics_Return.OK.ReturnCode);

      rtn = Ebics_Return.OK;
    } catch (Ebics_Exception e) {
      context.logger.log(Level.FATAL,e);
      context.ebxException = e;
      context.userEvent.setMessage("Anomalie durant le traitement d'un message EBICS \r\n");
      context.userEvent.set_MessageType(msgBTU.get_orderType());
      context.userEvent.setEbicsVersion(msgBTU.getEbicsVersion());
      context.userEvent.setCaterogieErr(e.getReturnCode());
      // The event's file format comes from the BTU order parameters, and only when they are
      // present.
      if (msgBTU.getBTUOrderParams() != null) {
        context.userEvent.setFileFormat(msgBTU.getBTUOrderParams());
      }
      if (e.getMessage() != null) {
        context.userEvent.set_DetailErr(e.getMessage());
      }

      if (msgBTU.signers() > 0) {
        for (int i = 0; i < msgBTU.signers(); i++) {
          Ebics_Cert cert;
          if ((cert = msgBTU.getSignerCert(i)) != null) {
            if (cert.isAutosign()) {
              context.userEvent.add_SignerInfoT(msgBTU.getSignerPartner(i), msgBTU.getSignerUser(i), cert.getHash());
            } else {
              context.userEvent.add_SignerInfoTS(msgBTU.getSignerPartner(i), msgBTU.getSignerUser(i), cert.getAC(), cert.getCN(), cert.getSerial());
            }
          } else {
            context.userEvent.add_SignerInfo(msgBTU.getSignerPartner(i), msgBTU.getSignerUser(i));
          }
        }
      }

      // Ajout du code retour envoyé au client
      context.userEvent.setCode(e.getExceptionErrCode().getErrCode());

      context.logger.log(Level.ERROR,"FUL: " + e.getReturnCode().ReturnCode + " - " + e.getReturnCode().ReportText);

      boolean Request = msgBTU.GenererResponse(out, e.getReturnCode());

      context.userEvent.setEtatReponse("" + Request);
      context.manager.SetEvenement(context.userEvent);
      context.manager.InsererEvenement();
      rtn = e.getReturnCode();
    } catch (Exception e) {
      context.logger.log(Level.FATAL,e);

      context.userEvent.setMessage("Anomalie durant le traitement d'un message EBICS \r\n");
      context.userEvent.set_MessageType(msgBTU.get_orderType());
      if (msgBTU.getBTUOrderParams() != null) {
        context.userEvent.setFileFormat(msgBTU.getBTUOrderParams());
      }
      context.userEvent.setEbicsVersion(msgBTU.getEbicsVersion());
      context.userEvent.setCode(Ebics_Return.INTERNAL_ERROR.ReturnCode);
      context.userEvent.setCaterogieErr(Ebics_Return.INTERNAL_ERROR);

      if (e.getMessage() != null) {
        context.userEvent.set_DetailErr(e.getMessage());
      }

      context.userEvent.setCode(Ebics_Return.INTERNAL_ERROR.ReturnCode);
      boolean Request = msgBTU.GenererResponse(out, Ebics_Return.INTERNAL_ERROR);
      context.userEvent.setEtatReponse("" + Request);
      context.manager.SetEvenement(context.userEvent);
      context.manager.InsererEvenement();
    }
    out.close();
    context.lastReturn = rtn;
    return result.toString();
  }

  /**
   * Permet de traiter l'évenement FDL.
   *
   * @param context mvc.web.EbicsContext : Correspond au contexte du message.
   * @return String : Correspond à la réponse du serveur.
   * @throws Exception : Correspond à l'exception du serveur.
   */
  private String anaFDL_Message(EbicsContext context) throws Exception {
    String response = "";
    Ebics_Return rtn = Ebics_Return.INTERNAL_ERROR;

    Writer result = new StringWriter();
    PrintWriter out = new PrintWriter(result);

    Ebics_MessageFDL msgFDL = new Ebics_MessageFDL(context);

    try {
      context.userEvent.set_TransportInfo(context.ebicsHeader.Partner, context.ebicsHeader.User);
      context.userEvent.setCabInformation(context.ebicsHeader.GetInformationUser());
      context.userEvent.setOrigine(APP_SERVER_NAME);

      boolean Request = msgFDL.TraiterRequest(context.ebicsHeader.FileName);
      context.userEvent.setEtatRequete("" + Request);

      msgFDL.GenererResponse(out, msgFDL.GetClientManager().GetClient(), Ebics_Return.OK);
      // The bank status is copied after a successful response. doPost appends it to the
      // end-of-request summary when it is not OK.
      context.bankStatus = msgFDL.getBnkStatus();

      context.userEvent.setEtatReponse("" + Request);
      context.userEvent.setMessage("transfert ok");
      context.userEvent.setCode(Ebics_Return.OK.ReturnCode);

      rtn = Ebics_Return.OK;
    } catch (Ebics_Exception e) {
      context.logger.log(Level.FATAL,e);
      context.ebxException = e;
      context.userEvent.setMessage("Anomalie durant le traitement d'un message EBICS \r\n");
      context.userEvent.set_MessageType(msgFDL.get_orderType());
      context.userEvent.setCaterogieErr(e.getReturnCode());
      context.userEvent.setEbicsVersion(msgFDL.getEbicsVersion());
      if (e.getMessage() != null) {
        context.userEvent.set_DetailErr(e.getMessage());
      }

      // The file format is recorded only when the message has one, so an early failure leaves the
      // event without it.
      if (msgFDL.getFileFormat() != null) {
        context.userEvent.setFileFormat(msgFDL.getFileFormat());
      }

      // Ajout du code retour envoyé au client
      context.userEvent.setCode(e.getExceptionErrCode().getErrCode());
      context.userEvent.setCabInformation(context.ebicsHeader.GetInformationUser());

      context.logger.log(Level.ERROR,"FDL: " + e.getReturnCode().ReturnCode + " - " + e.getReturnCode().ReportText);

      boolean Request = msgFDL.GenererResponse(out, e.getReturnCode());
      context.userEvent.setEtatReponse("" + Request);
      context.manager.SetEvenement(context.userEvent);
      context.manager.InsererEvenement();
      rtn = e.getReturnCode();
    } catch (Exception e) {
      context.logger.log(Level.FATAL,e);
      context.userEvent.setMessage("Anomalie durant le traitement d'un message EBICS \r\n");
      context.userEvent.set_MessageType(msgFDL.get_orderType());
      context.userEvent.setCaterogieErr(Ebics_Return.INTERNAL_ERROR);
      context.userEvent.setEbicsVersion(msgFDL.getEbicsVersion());

      if (e.getMessage() != null) {
        context.userEvent.set_DetailErr(e.getMessage());
      }

      context.userEvent.setCode(Ebics_Return.INTERNAL_ERROR.ReturnCode);
      boolean Request = msgFDL.GenererResponse(out, Ebics_Return.INTERNAL_ERROR);
      context.logger.log(Level.ERROR,"FDL: " + Ebics_Return.INTERNAL_ERROR.ReturnCode + " - " + Ebics_Return.INTERNAL_ERROR.ReportText);

      context.userEvent.setEtatReponse("" + Request);
      context.manager.SetEvenement(context.userEvent);
      context.manager.InsererEvenement();
    }
    out.close();
    context.lastReturn = rtn;
    return result.toString();
  }

  /**
   * Permet de traiter l'évenement BTD.
   *
   * @param context mvc.web.EbicsContext : Correspond au contexte du message.
   * @return String : Correspond à la réponse du serveur.
   * @throws Exception : Correspond à l'exception du serveur.
   */
  private String anaBTD_Message(EbicsContext context) throws Exception {
    String response = "";
    Ebics_Return rtn = Ebics_Return.INTERNAL_ERROR;

    Writer result = new StringWriter();
    PrintWriter out = new PrintWriter(result);

    Ebics_MessageBTD msgBTD = new Ebics_MessageBTD(context);

    try {
      context.userEvent.set_TransportInfo(context.ebicsHeader.Partner, context.ebicsHeader.User);
      context.userEvent.setCabInformation(context.ebicsHeader.GetInformationUser());
      context.userEvent.setOrigine(APP_SERVER_NAME);
      boolean Request = msgBTD.TraiterRequest(context.ebicsHeader.FileName);
      context.userEvent.setEtatRequete("" + Request);
      msgBTD.GenererResponse(out, msgBTD.GetClientManager().GetClient(), Ebics_Return.OK);
      // Same role as in anaFDL_Message: the bank status feeds the summary logged by doPost.
      context.bankStatus = msgBTD.getBnkStatus();
      context.userEvent.setEtatReponse("" + Request);
      context.userEvent.setMessage("transfert ok");
      context.userEvent.setCode(Ebics_Return.OK.ReturnCode);

      rtn = Ebics_Return.OK;
    } catch (Ebics_Exception e) {
      context.logger.log(Level.FATAL,e);
      context.ebxException = e;
      context.userEvent.setMessage("Anomalie durant le traitement d'un message EBICS \r\n");
      context.userEvent.set_MessageType(msgBTD.get_orderType());
      context.userEvent.setCaterogieErr(e.getReturnCode());
      context.userEvent.setEbicsVersion(msgBTD.getEbicsVersion());
      if (e.getMessage() != null) {
        context.userEvent.set_DetailErr(e.getMessage());
      }

      context.userEvent.setCode(e.getExceptionErrCode().getErrCode());
      context.userEvent.setCabInformation(context.ebicsHeader.GetInformationUser());

      context.logger.log(Level.ERROR,"BTD : " + e.getReturnCode().ReturnCode + " - " + e.getReturnCode().ReportText);

      boolean Request = msgBTD.GenererResponse(out, e.getReturnCode());
      context.userEvent.setEtatReponse("" + Request);
      context.manager.SetEvenement(context.userEvent);
      context.manager.InsererEvenement();
      rtn = e.getReturnCode();
    } catch (Exception e) {
      context.logger.log(Level.FATAL,e);
      context.userEvent.setMessage("Anomalie durant le traitement d'un message EBICS \r\n");
      context.userEvent.set_MessageType(msgBTD.get_orderType());
      context.userEvent.setCaterogieErr(Ebics_Return.INTERNAL_ERROR);
      context.userEvent.setEbicsVersion(msgBTD.getEbicsVersion());

      if (e.getMessage() != null) {
        context.userEvent.set_DetailErr(e.getMessage());
      }

      context.userEvent.setCode(Ebics_Return.INTERNAL_ERROR.ReturnCode);
      boolean Request = msgBTD.GenererResponse(out, Ebics_Return.INTERNAL_ERROR);
      context.logger.log(Level.ERROR,"BTD : " + Ebics_Return.INTERNAL_ERROR.ReturnCode + " - " + Ebics_Return.INTERNAL_ERROR.ReportText);

      context.userEvent.setEtatReponse("" + Request);
      context.manager.SetEvenement(context.userEvent);
      context.manager.InsererEvenement();
    }
    out.close();
    context.lastReturn = rtn;
    return result.toString();
  }

  /**
   * Permet de traiter l'évenement HAC.
   *
   * @param context mvc.web.EbicsContext : Correspond au contexte du message.
   * @return String : Correspond à la réponse du serveur.
   * @throws Exception : Correspond à l'exception du serveur.
   */
  private String anaHAC_Message(EbicsContext context) throws Exception {
    String response = "";
    Ebics_Return rtn = Ebics_Return.INTERNAL_ERROR;

    Writer result = new StringWriter();
    PrintWriter out = new PrintWriter(result);

    Ebics_MessageHAC msgHAC = new Ebics_MessageHAC(context);

    try {
      context.userEvent.set_TransportInfo(context.ebicsHeader.Partner, context.ebicsHeader.User);
      context.userEvent.setCabInformation(context.ebicsHeader.GetInformationUser());
      context.userEvent.setOrigine(APP_SERVER_NAME);
      boolean Request = msgHAC.TraiterRequest(context.ebicsHeader.FileName);
      context.userEvent.setEtatRequete("" + Request);
      msgHAC.GenererResponse(out, msgHAC.GetClientManager().GetClient(), Ebics_Return.OK);
      // Same role as in anaFDL_Message: the bank status feeds the summary logged by doPost.
      context.bankStatus = msgHAC.getBnkStatus();
      context.userEvent.setEtatReponse("" + Request);
      context.userEvent.setMessage("transfert ok");
      context.userEvent.setCode(Ebics_Return.OK.ReturnCode);

      rtn = Ebics_Return.OK;
    } catch (Ebics_Exception e) {
      context.logger.log(Level.FATAL,e);
      context.ebxException = e;
      context.userEvent.setMessage("Anomalie durant le traitement d'un message EBICS \r\n");
      context.userEvent.set_MessageType(msgHAC.get_orderType());
      context.userEvent.setEbicsVersion(msgHAC.getEbicsVersion());
      context.userEvent.setCaterogieErr(e.getReturnCode());
      if (e.getMessage() != null) {
        context.userEvent.set_DetailErr(e.getMessage());
      }
      context.userEvent.setCode(e.getExceptionErrCode().getErrCode());
      context.userEvent.setCabInformation(context.ebicsHeader.GetInformationUser());

      context.logger.log(Level.ERROR,"HAC : " + e.getReturnCode().ReturnCode + " - " + e.getReturnCode().ReportText);

      boolean Request = msgHAC.GenererResponse(out, e.getReturnCode());
      context.userEvent.setEtatReponse("" + Request);
      context.manager.SetEvenement(context.userEvent);
      context.manager.InsererEvenement();
      rtn = e.getReturnCode();
    } catch (Exception e) {
      context.logger.log(Level.FATAL,e);
      context.userEvent.setMessage("Anomalie durant le traitement d'un message EBICS \r\n");
      context.userEvent.set_MessageType(msgHAC.get_orderType());
      context.userEvent.setEbicsVersion(msgHAC.getEbicsVersion());
      context.userEvent.setCaterogieErr(Ebics_Return.INTERNAL_ERROR);

      if (e.getMessage() != null) {
        context.userEvent.set_DetailErr(e.getMessage());
      }

      context.userEvent.setCode(Ebics_Return.INTERNAL_ERROR.ReturnCode);
      boolean Request = msgHAC.GenererResponse(out, Ebics_Return.INTERNAL_ERROR);
      context.logger.log(Level.ERROR,"HAC : " + Ebics_Return.INTERNAL_ERROR.ReturnCode + " - " + Ebics_Return.INTERNAL_ERROR.ReportText);

      context.userEvent.setEtatReponse("" + Request);
      context.manager.SetEvenement(context.userEvent);
      context.manager.InsererEvenement();
    }
    out.close();
    context.lastReturn = rtn;
    return result.toString();
  }

  /**
   * Permet de traiter l'évenement Transfert.
   *
   * @param context mvc.web.EbicsContext : Correspond au contexte du message.
   * @return String : Correspond à la réponse du serveur.
   * @throws Exception : Correspond à l'exception du serveur.
   */
  private String anaTransfert_Message(EbicsContext context) throws Exception {
    // Handles one segment of a transaction. The message object supplies the transaction ID, the
    // segment number, the last-segment flag and _msgType, which drive the proof, clean-up and PSR
    // steps below.
    Ebics_Return rtn = Ebics_Return.INTERNAL_ERROR;

    Writer result = new StringWriter();
    PrintWriter out = new PrintWriter(result);

    Ebics_MessageTransfert msgTransf = new Ebics_MessageTransfert(context);

    try {
      // recuperation du type de message et du no. de transaction
      boolean bRequest;
      // TraiterRequestInfo reads the transaction and its type first. Only when it succeeds are
      // partner and user replaced by those of the transaction and the full TraiterRequest run.
      // bRequest ends up holding the result of the last call made.
      if (bRequest = msgTransf.TraiterRequestInfo(context.ebicsHeader.FileName)) {
        // Partenaire et utilisateur définis à partir de la requête de transfert
        context.config.setPartnerID(msgTransf.getPartnerID());
        context.config.setUserID(msgTransf.getUserID());
        context.logger.info("******** Transaction ID: " + msgTransf.getTransaction());
        context.logger.info(" => for type : " + msgTransf.getTypeMessage());

        bRequest = msgTransf.TraiterRequest(context.ebicsHeader.FileName);
      }
      // The transaction ID is recorded even when TraiterRequestInfo returned false, as long as no
      // exception was thrown.
      context.userEvent.setMessageID("" + msgTransf.GetTransactionManager().getTRA_ID());
      context.userEvent.setEtatRequete("" + bRequest);

      // A proof is built only when the success response was generated, the transaction is FUL or
      // BTU, it has at least one signer, and proofs are enabled in the configuration.
      if (msgTransf.GenererResponse(out, msgTransf.GetClientManager().GetClient(),
          msgTransf.GetTransactionManager().GetTransaction().getTransactionID(),
          msgTransf.pSegmentNumber, msgTransf.isLastSegment(), Ebics_Return.OK)) {
        if ((msgTransf._msgType.compareTo("FUL") == 0 || msgTransf._msgType.compareTo("BTU") == 0) &&
            msgTransf.getSigners().length > 0 &&
            context.config.hasProof()) {
          try {
            ProofPmfEbics proof = new ProofPmfEbics(context.config.getFilename());
            // generation pmf au niveau du transfert
            // depot dans le repertoire en local
            String viDestPrvDrt = proof.getTmpDir() + "/" + msgTransf._TransactionID + "/";

            // The per-transaction path is made ready with validateDir before setTmpDir, and
            // rmDirectory removes it once the proof steps are done.
            UtilsFile.validateDir(viDestPrvDrt);

            proof.setTmpDir(viDestPrvDrt);
            proof.setLogger(LoggerFactory.getLogger("Proof"));
            ProofFileDescr[] moreFiles = new ProofFileDescr[2];
            // Empreinte Certificat EBICS serveur
            moreFiles[0] = new ProofFileDescr(context.config.getKeystore(), "kstore", 0, "certificats bancaires");

            context.logger.info("createArch("+context.config.getCbnCode()+", "+msgTransf._TransactionID+", cert[2]:bankCert+datafile");
            proof.setCnxString(context.config.proofTmpBase());
            // createArch returns a positive reference on success. Zero or a negative value means
            // no archive, in which case the data file and export steps are skipped.
            long refArch = proof.createArch(context.config.getCbnCode(), msgTransf._TransactionID, moreFiles, false);
            context.logger.info("-> ref: " + refArch);

            // Preparation de la trace PMF
            if (refArch <= 0) {
              context.logger.error("Archive de Preuve non créée");
            } else {
              // EBICS CONTEXT
              context.logger.info("création de la preuve ...");
              // The protocol version written into the proof is 3.0 for an H005 request and 2.4.2
              // for any other version.
              proof.setProtocole("Ebics", context.getEbicsResquestVersion() == Ebics_Version.ebicsVersion_H005 ? "3.0" : "2.4.2");
              proof.setServer(context.serverName, context.config.getServerRef(), versionApplication);
              proof.setDataFile(msgTransf.getFilename(), "fichier de données");
              proof.export();

              context.logger.info("sauvegarde de la preuve...");
              // store() returns 0 for a proof that was already stored, which only produces a
              // warning. Any other value is the reference used when the proof is sent straight
              // away.
              long ref = proof.store();
              if (ref == 0) {
                context.logger.warn("Preuve déjà constituée par le passé ???");
              } else {
                context.logger.info("Archive de Preuve créée !!!");

                // envoi immédiat
                if (context.config.proofAsync() == false ) {
                  // When proofs are not asynchronous, the stored proof is sent at once through
                  // ProofSender.
                  context.logger.info("emission de la preuve...");
                  String exchgtDir = context.config.proofExchDir();
                  String wsUrl     = context.config.proofUrl();
                  String cnxStr    = context.config.proofTmpBase();

                  context.logger.info("ProofSender(url:"+wsUrl+", dir:"+exchgtDir+")...");
                  ProofSender prfSender = new ProofSender (cnxStr, wsUrl, exchgtDir);
                  // A negative transfer result is logged with the sender's last error. The
                  // transfer itself is still answered as successful.
                  if (prfSender.Transfert(ref)<0) {
                    context.logger.error("Preuve non émise vers les Serveur de Preuve");
                    context.logger.error("ProofServer: " + prfSender.getLastError());
                  }
                }
              }
            }
            Ebics_UtilityIO.rmDirectory(viDestPrvDrt);
          }
          // les erreurs de génération de preuves PMF n'interrompent pas le traitement
          catch (Exception e) {
            context.logger.warn("ProofTreatment Exception: " + e.getMessage());
          }
        }
      }

      try {
        // When a shared depot is configured, the received data file is deleted after the response,
        // whether or not a proof was built. A failed deletion is only logged.
        if (context.config.getSharedDepot() != null) {
          if (msgTransf.getFilename() != null) {
            File aFileDonnee = new File(msgTransf.getFilename());
            if(aFileDonnee.exists()) {
              aFileDonnee.delete();
            }
          }
        }
      } catch (Exception e) {
        context.logger.log(Level.ERROR,"Impossible de supprimer le fichier déposé sous le nom : " + msgTransf.getFilename() + " - " + e.getMessage());
      }
      context.userEvent.setEtatReponse("" + bRequest);
      context.userEvent.setMessage("transfert ok");
      context.userEvent.setCode(Ebics_Return.OK.ReturnCode);
      rtn = Ebics_Return.OK;

      // A PSR with status RCVD is deposited for FUL only on the last segment, and only when the
      // transaction carries a non-empty order ID.
      if (msgTransf._msgType.compareTo("FUL") == 0 && msgTransf.isLastSegment() && !"".equals(msgTransf.GetTransactionManager().GetTransaction().getOrderID())) {
        msgTransf.depotPsrOk(msgTransf.get_CFH_IDTrans(), msgTransf.GetTransactionManager().GetTransaction().getOrderID(), msgTransf.getFileFormat(), "RCVD", "", "");
      }
    } catch (Ebics_Exception e) {
      // A failed FUL transaction that has an order ID deposits a RJCT PSR with the INTERNAL_ERROR
      // report text, whatever the exception's own code.
      if (msgTransf._msgType.compareTo("FUL") == 0 && !"".equals(msgTransf.GetTransactionManager().GetTransaction().getOrderID())) {
        msgTransf.depotPsrKo(msgTransf.GetTransactionManager().GetTransaction().getOrderID(), msgTransf.getFileFormat(), "RJCT", "NARR", Ebics_Return.INTERNAL_ERROR.ReportText);
      }

      context.ebxException = e;
      if (msgTransf.GetTransactionManager().getTRA_ID() != 0) {
        context.userEvent.setMessageID("" + msgTransf.GetTransactionManager().getTRA_ID());
      }
      if (msgTransf.GetTransactionManager()._segID != 0) {
        context.userEvent.setSegmentID("" + msgTransf.GetTransactionManager()._segID);
      }

      context.userEvent.setMessage("Anomalie durant le traitement d'un message EBICS \r\n");
      // The message type is recorded as the fixed label Transfert, not as the order type.
      context.userEvent.set_MessageType("Transfert");
      context.userEvent.setEbicsVersion(msgTransf.getEbicsVersion());
      context.userEvent.setCaterogieErr(e.getReturnCode());
      context.userEvent.set_TransportInfo(context.ebicsHeader.Partner, context.ebicsHeader.User);

      context.userEvent.setCode(e.getExceptionErrCode().getErrCode());
      if (e.getMessage() != null) {
        context.userEvent.set_DetailErr(e.getMessage());
      }

      if (msgTransf.getFileFormat() != null && msgTransf.getFileFormat().length() != 0) {
        context.userEvent.setFileFormat(msgTransf.getFileFormat());
      }

      // Signers are recorded with the same three cases as in anaFUL_Message: autosigned by hash,
      // other certificates by issuer, subject name and serial, and no certificate by partner and
      // user.
      if (msgTransf.signers() > 0) {
        for (int i = 0; i < msgTransf.signers(); i++) {
          Ebics_Cert cert;
          if ((cert = msgTransf.getSignerCert(i)) != null) {
            if (cert.isAutosign()) {
              context.userEvent.add_SignerInfoT(msgTransf.getSignerPartner(i), msgTransf.getSignerUser(i), cert.getHash());
            } else {
              context.userEvent.add_SignerInfoTS(msgTransf.getSignerPartner(i), msgTransf.getSignerUser(i), cert.getAC(), cert.getCN(), cert.getSerial());
            }
          } else {
            context.userEvent.add_SignerInfo(msgTransf.getSignerPartner(i), msgTransf.getSignerUser(i));
          }
        }
      }

      context.logger.log(Level.ERROR,"Transfer: " + e.getReturnCode().ReturnCode + " - " + e.getReturnCode().ReportText);

      boolean Request = msgTransf.GenererResponse(out, e.getReturnCode());
      context.userEvent.setEtatReponse("" + Request);
      context.manager.SetEvenement(context.userEvent);
      context.manager.InsererEvenement();
      rtn = e.getReturnCode();
    } catch (Exception e) {
      if (msgTransf._msgType.compareTo("FUL") == 0 && !"".equals(msgTransf.GetTransactionManager().GetTransaction().getOrderID())) {
        msgTransf.depotPsrKo(msgTransf.GetTransactionManager().GetTransaction().getOrderID(), msgTransf.getFileFormat(), "RJCT", "NARR", Ebics_Return.INTERNAL_ERROR.ReportText);
      }

      context.logger.log(Level.FATAL,e);

      if (msgTransf.GetTransactionManager().getTRA_ID() != 0) {
        context.userEvent.setMessageID("" + msgTransf.GetTransactionManager().getTRA_ID());
      }
      if (msgTransf.GetTransactionManager()._segID != 0) {
        context.userEvent.setSegmentID("" + msgTransf.GetTransactionManager()._segID);
      }
      context.userEvent.setMessage("Anomalie durant le traitement d'un message EBICS \r\n");
      context.userEvent.set_MessageType("Transfert");
      context.userEvent.setEbicsVersion(msgTransf.getEbicsVersion());
      context.userEvent.setCaterogieErr(Ebics_Return.INTERNAL_ERROR);
      context.userEvent.set_TransportInfo(context.ebicsHeader.Partner, context.ebicsHeader.User);
      context.userEvent.setCode(Ebics_Return.INTERNAL_ERROR.ReturnCode);
      if (e.getMessage() != null) {
        context.userEvent.set_DetailErr(e.getMessage());
      }

      // rtn keeps its initial INTERNAL_ERROR here, in line with the error response written to the
      // buffer.
      boolean Request = msgTransf.GenererResponse(out, Ebics_Return.INTERNAL_ERROR);
      context.userEvent.setEtatReponse("" + Request);

      context.manager.SetEvenement(context.userEvent);
      context.manager.InsererEvenement();
    }
    out.close();
    context.lastReturn = rtn;
    return result.toString();
  }

  /**
   * Permet de traiter l'évenement Recept.
   *
   * @param context mvc.web.EbicsContext : Correspond au contexte du message.
   * @return String : Correspond à la réponse du serveur.
   * @throws Exception : Correspond à l'exception du serveur.
   */
  private String anaRecept_Message(EbicsContext context) throws Exception {
    // Same shape as the other buffered handlers. The failure paths record transaction and segment
    // IDs only when they are not zero, and the Ebics_Exception path adds the file format when it
    // is known.
    String rtnStr = "";
    Ebics_Return rtn = Ebics_Return.INTERNAL_ERROR;

    Writer result = new StringWriter();
    PrintWriter out = new PrintWriter(result);

    Ebics_MessageRecept msgRcv = new Ebics_MessageRecept(context);

    try {
      boolean Request = msgRcv.TraiterRequest(context.ebicsHeader.FileName);
      context.userEvent.setEtatRequete("" + Request);
      context.userEvent.setMessageID("" + msgRcv.GetTransactionManager().getTRA_ID());
      context.userEvent.setOrigine(APP_SERVER_NAME);

      msgRcv.GenererResponse(out, msgRcv.GetClientManager().GetClient(), Ebics_Return.OK);

      context.userEvent.setEtatReponse("" + Request);
      context.userEvent.setMessage("transfert ok");
      context.userEvent.setCode(Ebics_Return.OK.ReturnCode);

      rtn = Ebics_Return.OK;
    } catch (Ebics_Exception e) {
      context.userEvent.setOrigine(APP_SERVER_NAME);

      context.ebxException = e;
      if (msgRcv.GetTransactionManager().getTRA_ID() != 0) {
        context.userEvent.setMessageID("" + msgRcv.GetTransactionManager().getTRA_ID());
      }
      if (msgRcv.GetTransactionManager()._segID != 0) {
        context.userEvent.setSegmentID("" + msgRcv.GetTransactionManager()._segID);
      }
      context.userEvent.setMessage("Anomalie durant le traitement d'un message EBICS \r\n");
      context.userEvent.set_MessageType(msgRcv.get_orderType());
      context.userEvent.setEbicsVersion(msgRcv.getEbicsVersion());
      context.userEvent.setCaterogieErr(e.getReturnCode());
      if (e.getMessage() != null) {
        context.userEvent.set_DetailErr(e.getMessage());
      }
      context.userEvent.set_TransportInfo(context.ebicsHeader.Partner, context.ebicsHeader.User);
      if (msgRcv.getFileFormat() != null) {
        context.userEvent.setFileFormat(msgRcv.getFileFormat());
      }
      context.userEvent.setCabInformation(context.ebicsHeader.GetInformationUser());

      // Ajout du code retour envoyé au client
      context.userEvent.setCode(e.getExceptionErrCode().getErrCode());

      context.logger.log(Level.ERROR,"Recept: " + e.getReturnCode().ReturnCode + " - " + e.getReturnCode().ReportText);

      boolean Request = msgRcv.GenererResponse(out, e.getReturnCode());
      context.userEvent.setEtatReponse("" + Request);
      context.manager.SetEvenement(context.userEvent);
      context.manager.InsererEvenement();
      rtn = e.getReturnCode();
    } catch (Exception e) {
      context.logger.log(Level.FATAL,e);
      context.userEvent.setOrigine(APP_SERVER_NAME);
      if (msgRcv.GetTransactionManager().getTRA_ID() != 0) {
        context.userEvent.setMessageID("" + msgRcv.GetTransactionManager().getTRA_ID());
      }
      if (msgRcv.GetTransactionManager()._segID != 0) {
        context.userEvent.setSegmentID("" + msgRcv.GetTransactionManager()._segID);
      }
      context.userEvent.setMessage("Anomalie durant le traitement d'un message EBICS \r\n");
      context.userEvent.set_MessageType(msgRcv.get_orderType());
      context.userEvent.setEbicsVersion(msgRcv.getEbicsVersion());
      context.userEvent.setCaterogieErr(Ebics_Return.INTERNAL_ERROR);
      if (e.getMessage() != null) {
        context.userEvent.set_DetailErr(e.getMessage());
      }
      context.userEvent.setCabInformation(context.ebicsHeader.GetInformationUser());
      context.userEvent.setCode(Ebics_Return.INTERNAL_ERROR.ReturnCode);

      boolean Request = msgRcv.GenererResponse(out, Ebics_Return.INTERNAL_ERROR);
      context.userEvent.setEtatReponse("" + Request);
      context.manager.SetEvenement(context.userEvent);
      context.manager.InsererEvenement();
    }
    out.close();
    context.lastReturn = rtn;
    return result.toString();
  }

  /**
   * Permet de traiter un évenement non défini.
   *
   * @param context mvc.web.EbicsContext : Correspond au contexte du message.
   * @return String : Correspond à la réponse du serveur.
   * @throws Exception : Correspond à l'exception du serveur.
   */
  private String anaXXX_Message(EbicsContext context) throws Exception {
    Writer result = new StringWriter();
    PrintWriter out = new PrintWriter(result);
    return result.toString();
  }

  /**
   * Sends an error response for the given code. The XML is first written to a temporary file with
   * the .XXX.rsp suffix, then copied to the HTTP writer by Ebics_Message.reader. The content type
   * is set before getWriter so that the UTF-8 charset applies to the writer. Any failure ends in a
   * single error log line, with no further attempt to answer.
   */
  @SuppressWarnings("CallToThreadDumpStack")
  private void writeError(HttpServletResponse response, EbicsContext context, String ebicsError, String infoComp, ServerMeasure measure, Logger logger) {
    PrintWriter PW = null;
    try {
      // Génération du message d'erreur
      String NameFileResponse = Ebics_UtilityIO.FileCreateTemp(context.config, ".XXX.rsp");
      PW = new PrintWriter(new BufferedWriter(new FileWriter(NameFileResponse)));

      response.setContentType("text/xml;charset=UTF-8");
      PrintWriter out = response.getWriter();

      // getEbics_Return turns the code string, for example 091005, into the Ebics_Return whose
      // code and report text fill the response.
      Ebics_Return rtn = Ebics_Return.getEbics_Return(ebicsError);
      PW.write(GenererResponse(rtn, context));
      PW.close();
      // A copy failure is logged on its own, so the measures and the end-of-request marker below
      // are still logged.
      try {
        Ebics_Message.reader(out, NameFileResponse);
      } catch (IOException e) {
        Ebics_Config.GetLogger().log(Level.ERROR,MARK_END_REQUEST + " !!! Can't write HTTP response !!!");
      }

      if (measure != null) {
        logger.info("[MEAS] memory : " + measure.getMem());
        logger.info("[MEAS] usage  : " + measure.getMemUsage());
        logger.info("[MEAS] process: " + measure.getProcess());
        logger.info("[MEAS] trait. : " + measure.getTimestamp());
      }
      if (logger != null) {
        logger.log(Level.ERROR, MARK_END_REQUEST + rtn.ReturnCode + " - " + rtn.ReportText + ((infoComp != null) ? "   /* " + infoComp + " */" : ""));
      }
    } catch (Exception e) {
      Ebics_Config.GetLogger().log(Level.ERROR,MARK_END_REQUEST + " !!! Can't write HTTP response !!!");
    }
  }

  /**
   * Permet de construire une réponse pour le client.
   *
   * @param Code mvc.obj.ebics.Ebics_Return : Correspond au code de retour qui sera envoyé au client.
   * @param context mvc.web.EbicsContext : Correspond au contexte du message.
   * @return String : Correspond à la réponse du message.
   */
  private String GenererResponse(Ebics_Return Code, EbicsContext context) {
    // Builds the minimal Error response for the request's EBICS version, holding only RETURN_CODE
    // and REPORT_TEXT. doPost and writeError use it whenever no handler response is available.
    Ebics_Response response = new Ebics_Response(false, context.requestVersion, "Error");
    response.set("RETURN_CODE", Code.ReturnCode);
    response.set("REPORT_TEXT", Code.ReportText);
    return response.getText();
  }

  /**
   * Écriture tracage.
   * Accumule la trace si elle est initialisée, sinon l'affiche dans la console.
   */

  private void trace(String txt) {
    // Appends txt plus a newline while a buffer is active after trace_init; otherwise prints txt
    // to the console.
    if (_strTrace != null) {
      _strTrace = _strTrace + txt + "\n";
    } else {
      System.out.println(txt);
    }
  }

  /**
   * Initialisation tracage.
   */
  private void trace_init() {
    // An empty string switches trace() into buffering mode.
    _strTrace = new String();
  }

  /**
   * Returns the buffered text, which is null again after trace_reset.
   */
  private String trace_get() {
    return _strTrace;
  }

  /**
   * Switches trace() back to console output. The file-writing display methods call this after
   * copying the buffer.
   */
  private void trace_reset() {
    _strTrace = null;
  }

  /**
   * Writes the servlet dump to filename. trace_init has to come before the dump, and trace_get
   * before trace_reset, which clears the buffer. An IOException only prints its stack trace.
   */
  public void displayServlet(String filename) {
    // creation de la redirection vers le fichier
    try {
      FileWriter fstream = new FileWriter(filename);
      BufferedWriter out = new BufferedWriter(fstream);

      trace_init();
      displayServlet();
      out.write(trace_get());
      trace_reset();

      out.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Lists the servlet's init parameters, then the ServletConfig name and parameters, then the
   * context name, server info, real path, attributes and init parameters, each entry as a [key] =
   * value line.
   */
  @SuppressWarnings("unchecked")
  private void displayServlet() {
    trace("----------------------------------------------------------");
    trace("   Servlet");
    trace("----------------------------------------------------------");
    trace("");

    trace("   ini params:");
    Enumeration list = this.getInitParameterNames();
    while (list.hasMoreElements()) {
      String key = (String) list.nextElement();
      trace("         [" + key + "] = " + getInitParameter(key));
    }

    trace("");
    trace("   Config");
    ServletConfig conf = this.getServletConfig();
    trace("   ------");
    trace("");
    trace("      conf    : " + conf.toString());
    trace("      name    : " + conf.getServletName());
    trace("      ini params:");
    list = conf.getInitParameterNames();
    while (list.hasMoreElements()) {
      String key = (String) list.nextElement();
      trace("         [" + key + "] = " + conf.getInitParameter(key));
    }

    trace("");
    trace("      Context");
    trace("      -------");
    ServletContext context = conf.getServletContext();
    trace("         name    : " + context.getServletContextName());
    trace("         server  : " + context.getServerInfo());
    trace("         realpath:" + context.getRealPath("."));
    trace("         attributes:");
    list = context.getAttributeNames();
    while (list.hasMoreElements()) {
      String key = (String) list.nextElement();
      trace("            [" + key + "] = " + context.getAttribute(key));
    }
    trace("         ini params:");
    list = context.getInitParameterNames();
    while (list.hasMoreElements()) {
      String key = (String) list.nextElement();
      trace("            [" + key + "] = " + context.getInitParameter(key));
    }
    trace("----------------------------------------------------------");
    trace("");
  }

  /**
   * Affichage de la requête courante.
   */
  private void displayRequest(HttpServletRequest request, String debugDir) {
    // Récuperation des informations de la requete
    try {
      // Writes request metadata, headers, parameters, attributes and the body to a timestamped
      // req.txt file in the debug directory, then rewinds the reader so doPost can still read the
      // body.
      String str = "";
      str = str + "-------------------------------------------------------" + "\n";
      str = str + "      REQUEST @" + Thread.currentThread().getName() + "\n";
      str = str + "-------------------------------------------------------" + "\n\n";

      DateFormat format = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss.SSS");
      DateFormat formatFile = new SimpleDateFormat("yyyyMMdd-hhmmss-SSS");

      // The limit passed to mark must cover the whole body for reset() to work after it has been
      // read: a 2,048-byte body gives a limit of 2,049.
      BufferedReader reader = request.getReader();
      // marque pour le reset() final : le contenu reste à lire par le traitement de la requête
      reader.mark(request.getContentLength() + 1);
      FileWriter fstream = new FileWriter(debugDir + File.separator + formatFile.format(new Date()) + " - req.txt");
      BufferedWriter out = new BufferedWriter(fstream);

      out.write("date: " + format.format(new Date()) + "\n\n");
      out.write("Request:" + "\n");
      out.write("--------" + "\n");
      out.write("   authType       = " + request.getAuthType() + "\n");
      out.write("   encoding char  = " + request.getCharacterEncoding() + "\n");
      out.write("   content length = " + request.getContentLength() + "\n");
      out.write("   content type   = " + request.getContentType() + "\n");
      out.write("   context path   = " + request.getContextPath() + "\n");
      out.write("   local name     = " + request.getLocalName() + "\n");
      out.write("   local Addr     = " + request.getLocalAddr() + ":" + request.getLocalPort() + "\n");
      out.write("   method         = " + request.getMethod() + "\n");
      out.write("   protocole      = " + request.getProtocol() + "\n");
      out.write("   query string   = " + request.getQueryString() + "\n");

      out.write("   remote Addr    = " + request.getRemoteAddr() + ":" + request.getRemotePort() + "\n");
      out.write("   remote host    = " + request.getRemoteHost() + "\n");
      out.write("   remote user    = " + request.getRemoteUser() + "\n");
      out.write("   request url    = " + request.getRequestURL().toString() + "\n");
      out.write("" + "\n");
      out.write("Headers:" + "\n");
      out.write("--------" + "\n");
      str = "";
      Enumeration NomsHeader = request.getHeaderNames();
      while (NomsHeader.hasMoreElements()) {
        String NomHead = (String) NomsHeader.nextElement();
        str = "   [" + NomHead + "] = " + request.getHeader(NomHead);
        out.write("   " + str + "\n");
      }

      out.write("" + "\n");
      out.write("Parameters:" + "\n");
      out.write("-----------" + "\n");
      Enumeration NomsParam = request.getParameterNames();
      while (NomsParam.hasMoreElements()) {
        String NomParam = (String) NomsParam.nextElement();

        str = "   [" + NomParam + "] = ";
        str += request.getParameter(NomParam);

        // Each parameter shows its first value, then all its values in brackets. For a=1&a=2 the
        // line reads [a] = 1[1,2,], followed by a comma.
        String[] ValeursParam = request.getParameterValues(NomParam);
        if (ValeursParam.length > 0) {
          str += "[";
          for (String val : ValeursParam) {
            str += val + ",";
          }
          str += "], ";
        }
        out.write("   " + str + "\n");
      }

      out.write("" + "\n");
      out.write("Attributes:" + "\n");
      out.write("-----------" + "\n");
      Enumeration NomsAttr = request.getAttributeNames();
      while (NomsAttr.hasMoreElements()) {
        String NomAttr = (String) NomsAttr.nextElement();

        str = "   [" + NomAttr + "] = ";
        str += request.getParameter(NomAttr);

        String[] ValeursParam = request.getParameterValues(NomAttr);
        if (ValeursParam.length > 0) {
          str += "[";
          for (String val : ValeursParam) {
            str += val + ",";
          }
          str += "], ";
        }
        out.write("   " + str + "\n");
      }

      out.write("" + "\n");
      out.write("Content:" + "\n");
      out.write("--------" + "\n");
      // readLine drops the line ends, so the body is written out as one line.
      while ((str = reader.readLine()) != null) {
        out.write(str);
      }
      out.write("" + "\n");

      out.close();
      // reset() rewinds to the mark so request processing reads the body from its start. Any
      // failure in this method is only printed to standard error.
      reader.reset();

    } catch (Exception e) {
      System.err.println("Error: " + e.getMessage());
    }
  }

  /**
   * Writes the JVM system properties to filename, using the same trace buffer sequence as
   * displayServlet(String).
   */
  public void displayJavaProps(String filename) {
    // creation de la redirection vers le fichier
    try {
      FileWriter fstream = new FileWriter(filename);
      BufferedWriter out = new BufferedWriter(fstream);

      trace_init();
      displayJavaProps();
      out.write(trace_get());
      trace_reset();

      out.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Builds one key = value line per system property into a single string, then traces it in one
   * call.
   */
  public void displayJavaProps() {
    trace("");
    trace("Variables Programme");
    trace("-------------------");

    Properties propList = System.getProperties();
    Set<?> prop = propList.keySet();
    Iterator<?> itr = prop.iterator();
    String str = "";
    while (itr.hasNext()) {
      String key = (String) itr.next();
      str += key + " = " + propList.getProperty(key) + "\n";
    }
    trace(str);
    trace("");
  }

  /**
   * Writes the environment variables returned by System.getenv to filename, using the trace buffer
   * sequence.
   */
  public void displaySystemProps(String filename) {
    // creation de la redirection vers le fichier
    try {
      FileWriter fstream = new FileWriter(filename);
      BufferedWriter out = new BufferedWriter(fstream);

      trace_init();
      displaySystemProps();
      out.write(trace_get());
      trace_reset();

      out.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * One name = value line per environment variable, in the iteration order of the map that
   * System.getenv returns.
   */
  public void displaySystemProps() {
    trace("");
    trace("Variables System");
    trace("----------------");
    trace("");

    Map<String, String> env = System.getenv();
    String str = "";
    for (String envName : env.keySet()) {
      str += envName + " = " + env.get(envName) + "\n";
    }
    trace(str);
    trace("");
  }

  // ----------------------------------------------------------

  /** getHeaderMonitorJson(HttpServletRequest pRequest, String[] pListHeader).
   *
   * Permet la génération au format JSON des headers HTTP
   */
  public String getHeaderMonitorJson(HttpServletRequest pRequest, String[] pListHeader) {
    // Builds a JSON member rather than a full object. For the names X-A and X-B, with only X-B
    // sent with the value v, the result is "entetesHttp":{"X-B":"v"}. Headers missing or empty on
    // the request are left out, and commas go only between included entries. A null or empty name
    // list gives an empty string.
    String viJsonList  = "";
    int    viNbAddHeader = 0;

    if (pListHeader != null && pListHeader.length > 0) {
      viJsonList = "\"entetesHttp\":{";

      for (String s: pListHeader) {
        String viCurrentHeaderValue = pRequest.getHeader(s);

        if (viCurrentHeaderValue != null && viCurrentHeaderValue.length() > 0) {
          if (viNbAddHeader > 0) {
            viJsonList += ",";
          }

          // Échappement des caractères spéciaux JSON de la valeur reçue du client
          String viEscapedValue = viCurrentHeaderValue.replace("\\", "\\\\").replace("\"", "\\\"");
          // Backslashes are doubled before quotes are escaped, so a"b becomes a\"b and a\b becomes
          // a\\b. In the reverse order, the backslash inserted before a quote would be doubled as
          // well.
          viJsonList += "\""+s+"\":\""+viEscapedValue+"\"";
          viNbAddHeader++;
        }
      }

      viJsonList += "}";
    }

    // Vérification après parcours de la liste des headers que l'on soit sur un cas ou l'on n'a aucuns headers valides.
    // Si le cas figure, dans ce cas la, le json doit être vide.
    if (viNbAddHeader == 0) {
      // When names were given but none had a value, the opening text and closing brace built above
      // are dropped, so the caller receives an empty string, never an empty object.
      viJsonList = "";
    }

    return viJsonList;
  }
}
