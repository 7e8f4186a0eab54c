package mvc.entite.imp;

import java.sql.ResultSet;

import mvc.obj.Ebics_Config;
import mvc.obj.Ebics_Date;
import mvc.obj.ebics.Ebics_Exception;
import mvc.utils.NamedParameterStatement;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

/**
 * Manipulations des timeStamp et NONCE
 */
public class Ebics_TimeStamp extends Ebics_Manager {
  
  /**
   * Default logger, kept when conf is null; otherwise replaced by the class-specific logger from
   * conf.
   */
  private Logger _logger = Ebics_Config.GetLogger();
  private String _nonce;
  private String _timeStamp;
  
  /**
   * Constructeur de la classe
   * 
   * @param timeStamp  : Le champ X-Timestamp de la requete
   * @param nonce : Le champ X-Nonce de la requete
   * @param conf : L'object Ebics_Config
   * @throws Ebics_Exception : Erreur de traitement
   */
  public Ebics_TimeStamp(final String timeStamp, final String nonce, final Ebics_Config conf) throws Ebics_Exception {
    super(conf);
    if (conf != null) {
      _logger = conf.getLogger(Ebics_TimeStamp.class);
    }
    // The timestamp is stored in the form returned by FormaterEbics, so lookups and inserts use
    // that form. A null result rejects the request, so _timeStamp is never null after
    // construction.
    if ((_timeStamp = Ebics_Date.FormaterEbics(timeStamp)) == null) {
      throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INVALID_REQUEST, "Format de date non supporté");
    }
    _nonce = nonce;
  }


  /**
   * Verifier si le timeStamp est compris entre now-offsetBefore et now+offsetAfter
   * 
   * @param offsetBefore : offsetBefore
   * @param offsetAfter : offsetAfter
   * @return boolean : True si ok
   * @throws Ebics_Exception : Erreur de traitement
   */
  public boolean VerifierTimeStamp(final long offsetBefore, final long offsetAfter) throws Ebics_Exception {
    // Never returns false. The result is either true or an EBICS_TX_MESSAGE_REPLAY exception that
    // carries both tolerances.
    if (!Ebics_Date.compare(_timeStamp, offsetBefore, offsetAfter)) {
      _logger.log(Level.INFO, "Heure Client/Serveur _timeStamp: " + _timeStamp + "    offset(before:" + offsetBefore + ", after:" + offsetAfter + ")");
      throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_TX_MESSAGE_REPLAY, "Heure client désynchronisée: offset(before:" + offsetBefore + ", after:" + offsetAfter + ")");
    }
    return true;
  }


  /**
   * Verifier le couple (TimeStamp, Nonce)
   * 
   * @return boolean : Indique si le tuple (TimeStamp, Nonce) n est pas
   *         présent dans la base de données
   * @throws Ebics_Exception
   */
  public boolean VerifierTimeStampNonce() throws Ebics_Exception {
    EcritLogInf("Vérifier le couple (timestamp, nonce)");
    int LastId = 0;

    try {
      String viRequete = "SELECT * FROM ced_ebics_timestamp "
          + "WHERE cebt_nonce=:ptim_nonce AND cebt_timestamp=:ptim_timestamp";
      NamedParameterStatement selTime = new NamedParameterStatement(_connection, viRequete);

      selTime.setString("ptim_nonce", _nonce);
      selTime.setString("ptim_timestamp", _timeStamp);

      EcritLogInf("[SQL > " + selTime.getStatement().toString());
      ResultSet viRes = selTime.executeQuery();
      EcritLogInf("sql: -> " + viRes);

      // last() is true only when at least one stored row matches both the nonce and the normalised
      // timestamp.
      boolean viExiste = viRes.last();
      viRes.close();
      selTime.close();
      // si le couple existe ==> 1
      if (viExiste) {
        throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_TX_MESSAGE_REPLAY, "Le couple est déjà présent");
      }
      else {
        // si le couple non existe ==> 0
        return true;
      }
    }
    catch (final Exception e) {
      _logger.log(Level.FATAL, e);
      return false;
    }
  }




  /**
   * Sauver le couple (TimeStamp, Nonce)
   * 
   * @return boolean : Indique si le tuple (TimeStamp, Nonce) est sauvegardé
   *         dans la base de données
   * @throws Ebics_Exception
   */
  public boolean SauverTimeStampNonce() throws Ebics_Exception {
    _logger.info("sql: Sauver TimeStamp & Nonce");
    int viRes = 0;
    try {
      String viRequete = "INSERT INTO ced_ebics_timestamp (cebt_nonce, cebt_timestamp) "
          + "VALUES (:ptim_nonce,:ptim_timestamp)";
      // Inserts without looking for an existing pair. In this class, the only duplicate check is
      // VerifierTimeStampNonce, so it has to run first.
      NamedParameterStatement insTmStmp = new NamedParameterStatement(_connection, viRequete);

      insTmStmp.setString("ptim_nonce", _nonce);
      insTmStmp.setString("ptim_timestamp", _timeStamp);

      _logger.info("[SQL > " + insTmStmp.getStatement().toString());
      viRes = insTmStmp.executeUpdate();
      _logger.info("sql: -> " + viRes);
      insTmStmp.close();
      // Returns true whatever row count executeUpdate reports. Any exception gives false instead
      // of propagating.
      return true;
    }
    catch (final Exception e) {
      _logger.log(Level.FATAL, e);
      return false;
    }
  }

}
