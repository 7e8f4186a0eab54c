/*
 * Stores a bank's server certificate data as key/value rows in ced_bnk_params, each key prefixed
 * with "[EBICS_SRV]". setCert replaces the authentication and encryption hashes and their validity
 * dates: it deletes every existing row of that kind for the bank code, then inserts one row per
 * non-null argument. setAC replaces the single CA list row in the same delete-then-insert way.
 * Both use the connection held by the base manager and report an SQLException as a false return
 * after logging its message.
 */
package mvc.entite.imp;

import java.sql.SQLException;

import mvc.obj.Ebics_Config;
import mvc.utils.NamedParameterStatement;

import org.apache.logging.log4j.Logger;

public class PMF_ServerCert extends Ebics_Manager {
  /**
   * Default logger, replaced by the configuration's logger in the constructor.
   */
  Logger logger = Ebics_Config.GetLogger();
  private static final String SERVER_SECTION = "[EBICS_SRV]";
  /**
   * Full keys are built by concatenation, e.g. "[EBICS_SRV]HASH_CERT_AUTH" and
   * "[EBICS_SRV]DATEDEB_CERT_CRYPT".
   */
  private static final String SERVER_SECTION_AUTH = SERVER_SECTION + "HASH_CERT_AUTH";
  private static final String SERVER_SECTION_CRYPT = SERVER_SECTION + "HASH_CERT_CRYPT";
  private static final String SERVER_SECTION_AUTH_DT_DEB = SERVER_SECTION + "DATEDEB_CERT_AUTH";
  private static final String SERVER_SECTION_AUTH_DT_FIN = SERVER_SECTION + "DATEFIN_CERT_AUTH";
  private static final String SERVER_SECTION_CRYPT_DT_DEB = SERVER_SECTION + "DATEDEB_CERT_CRYPT";
  private static final String SERVER_SECTION_CRYPT_DT_FIN = SERVER_SECTION + "DATEFIN_CERT_CRYPT";
  private static final String SERVER_SECTION_AC = SERVER_SECTION + "AC_CERTS";
  /**
   * Parameter names bound by NamedParameterStatement; they must match the ":name" markers in the
   * queries below.
   */
  private static final String TAG_SECTION_KEY = "pSectionKey";
  private static final String TAG_CBN = "pCBNcode";
  private static final String TAG_VALUE = "pValueHash";
  /**
   * The two LIKE patterns cover all six keys setCert writes (HASH_CERT_AUTH/CRYPT and
   * DATEDEB/DATEFIN_CERT_AUTH/CRYPT) but not AC_CERTS, so setCert leaves the CA list in place.
   */
  private static final String QUERY_DELETE_SERVER_HASH = "DELETE FROM ced_bnk_params WHERE (cbn_code=:" + TAG_CBN + ") AND ((cbp_key LIKE '" + SERVER_SECTION
      + "HASH_CERT_%') OR (cbp_key LIKE '" + SERVER_SECTION
      + "DATE%_CERT_%'))";
  private static final String QUERY_INSERT_SERVER_HASH = "INSERT INTO ced_bnk_params(cbn_code, cbp_key, cbp_val) VALUES(:"
      + TAG_CBN
      + ",:"
      + TAG_SECTION_KEY + ",:" + TAG_VALUE + ")";
  /**
   * Matches the key exactly, so only the CA list row of this bank is removed.
   */
  private static final String QUERY_DELETE_SERVER_AC = "DELETE FROM ced_bnk_params WHERE cbn_code=:"
      + TAG_CBN
      + "  AND cbp_key = :" + TAG_SECTION_KEY;
  private static final String QUERY_INSERT_SERVER_AC = "INSERT INTO ced_bnk_params(cbn_code, cbp_key, cbp_val) VALUES(:" + TAG_CBN
      + ",:" + TAG_SECTION_KEY + ",:" + TAG_VALUE + ")";

  public PMF_ServerCert(Ebics_Config conf) {
    super(conf);
    // conf is dereferenced here, so it must not be null.
    logger = conf.getLogger(this);
  }

  /**
   * Insertion des hashs des certificats X509
   * 
   * @param cbnCode : Le code banque
   * @param authHash : Le hash du certificat X509 d'authentification
   * @param encryptHash : Le hash du certificat X509 de cryptage
   * @param authDtDeb : La date de debut de validité du certificat X509
   *                  d'authentification au format EBICS
   * @param authDtFin : La date de fin de validité du certificat X509
   *                  d'authentification au format EBICS
   * @param encrypDtDeb : La date de debut de validité du certificat X509 de
   *                    cryptage au format EBICS
   * @param encrypDtFin : La date de fin de validité du certificat X509 de
   *        cryptage au format EBICS
   * @return true si ok, false en cas d'erreur SQL
   */
  public boolean setCert(String cbnCode, String authHash, String encryptHash,
      String authDtDeb, String authDtFin, String encrypDtDeb, String encrypDtFin) {
    try {

      // Deleting first makes the call a full replacement: passing null for encryptHash, for
      // example, removes the old encryption hash and writes none.
      NamedParameterStatement delReq = new NamedParameterStatement(_connection, QUERY_DELETE_SERVER_HASH);
      delReq.setString(TAG_CBN, cbnCode);
      delReq.executeUpdate();
      delReq.close();

      // Each of the six values is inserted only when non-null, each under its own key, with one
      // statement per row.
      if (authHash != null) {
        NamedParameterStatement updAuthReq = new NamedParameterStatement(_connection,
            QUERY_INSERT_SERVER_HASH);
        updAuthReq.setString(TAG_CBN, cbnCode);
        updAuthReq.setString(TAG_SECTION_KEY, SERVER_SECTION_AUTH);
        updAuthReq.setString(TAG_VALUE, authHash);
        updAuthReq.executeUpdate();
        updAuthReq.close();
      }

      if (authDtDeb != null) {
        NamedParameterStatement updAuthReq = new NamedParameterStatement(_connection,
            QUERY_INSERT_SERVER_HASH);
        updAuthReq.setString(TAG_CBN, cbnCode);
        updAuthReq.setString(TAG_SECTION_KEY, SERVER_SECTION_AUTH_DT_DEB);
        updAuthReq.setString(TAG_VALUE, authDtDeb);
        updAuthReq.executeUpdate();
        updAuthReq.close();
      }

      if (authDtFin != null) {
        NamedParameterStatement updAuthReq = new NamedParameterStatement(_connection,
            QUERY_INSERT_SERVER_HASH);
        updAuthReq.setString(TAG_CBN, cbnCode);
        updAuthReq.setString(TAG_SECTION_KEY, SERVER_SECTION_AUTH_DT_FIN);
        updAuthReq.setString(TAG_VALUE, authDtFin);
        updAuthReq.executeUpdate();
        updAuthReq.close();
      }

      if (encryptHash != null) {
        NamedParameterStatement updAuthReq = new NamedParameterStatement(_connection,
            QUERY_INSERT_SERVER_HASH);
        updAuthReq.setString(TAG_CBN, cbnCode);
        updAuthReq.setString(TAG_SECTION_KEY, SERVER_SECTION_CRYPT);
        updAuthReq.setString(TAG_VALUE, encryptHash);
        updAuthReq.executeUpdate();
        updAuthReq.close();
      }

      if (encrypDtDeb != null) {
        NamedParameterStatement updAuthReq = new NamedParameterStatement(_connection,
            QUERY_INSERT_SERVER_HASH);
        updAuthReq.setString(TAG_CBN, cbnCode);
        updAuthReq.setString(TAG_SECTION_KEY, SERVER_SECTION_CRYPT_DT_DEB);
        updAuthReq.setString(TAG_VALUE, encrypDtDeb);
        updAuthReq.executeUpdate();
        updAuthReq.close();
      }

      if (encrypDtFin != null) {
        NamedParameterStatement updAuthReq = new NamedParameterStatement(_connection,
            QUERY_INSERT_SERVER_HASH);
        updAuthReq.setString(TAG_CBN, cbnCode);
        updAuthReq.setString(TAG_SECTION_KEY, SERVER_SECTION_CRYPT_DT_FIN);
        updAuthReq.setString(TAG_VALUE, encrypDtFin);
        updAuthReq.executeUpdate();
        updAuthReq.close();
      }


      // Reached only after the delete and every requested insert have run.
      return true;
    } catch (SQLException e) {
      logger.error(e.getMessage());
      return false;
    }
  }

  /**
   * Replaces the CA list of a bank: the old AC_CERTS row is always deleted, and a new one is
   * written only for a non-null, non-empty list, so null or "" leaves the bank with no CA list
   * row.
   */
  public boolean setAC(String cbnCode, String AClist) {
    try {
      NamedParameterStatement delReq = new NamedParameterStatement(_connection, QUERY_DELETE_SERVER_AC);
      delReq.setString(TAG_CBN, cbnCode);
      delReq.setString(TAG_SECTION_KEY, SERVER_SECTION_AC);
      delReq.executeUpdate();
      delReq.close();
      if (AClist != null && AClist.length() > 0) {
        NamedParameterStatement insAcReq = new NamedParameterStatement(_connection, QUERY_INSERT_SERVER_AC);
        insAcReq.setString(TAG_CBN, cbnCode);
        insAcReq.setString(TAG_SECTION_KEY, SERVER_SECTION_AC);
        insAcReq.setString(TAG_VALUE, AClist);
        insAcReq.executeUpdate();
        insAcReq.close();
      }
      return true;
    } catch (SQLException e) {
      logger.error(e.getMessage());
      return false;
    }
  }

}
