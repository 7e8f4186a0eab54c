package mvc.entite.imp;

import mvc.obj.Ebics_Config;
import mvc.obj.ebics.Ebics_Exception;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

/**
 * Manipulations des timeStamp et NONCE
 */
public class Ebics_TimeStampManager extends Ebics_Manager {
  private Logger _logger = Ebics_Config.GetLogger();
  private Ebics_TimeStamp _timeStamp;
  private Ebics_Config _pConfig;


  /**
   * Constructeur de la classe
   * 
   * @param conf : L'object Ebics_Config
   */
  public Ebics_TimeStampManager(final Ebics_Config conf) {
    super(conf);
    _pConfig = conf;
    if (conf != null) {
      _logger = conf.getLogger();
    }
  }

  /**
   * Charger TimeStamp si TimeStamp & Nonce ok
   * 
   * @param pTimeStamp : Le champ X-Timestamp de la requete
   * @param pNonce : Le champ X-Nonce de la requete
   * @return Ebics_TimeStamp : TimeStamp sinon excepion
   * @throws Ebics_Exception : Erreur de traitement
   */
  public Ebics_TimeStamp ChargerTimeStamp(final String pTimeStamp, final String pNonce) throws Ebics_Exception {
    _logger.log(Level.INFO, "ChargerTimeStamp");
    // The nonce is checked before the timestamp is parsed, and length is measured after trimming,
    // so 33 visible characters fail. A null nonce throws NullPointerException here.
    if (pNonce.trim().length() > 32) {
      throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_TX_MESSAGE_REPLAY, "Le timeStamp dépasse 16 caractères");
    }
    _logger.log(Level.INFO, "Nonce ok");
    // Each call replaces the held timestamp, so the manager only keeps the last one loaded.
    _timeStamp = new Ebics_TimeStamp(pTimeStamp, pNonce, _pConfig);
    return _timeStamp;
  }


  /**
   * Supprimer les vieux timeStamp (non implémenté, ne supprime rien)
   * 
   * @param pNbrMinute : Le nombre de minutes à tolerer
   * @return boolean : toujours false
   */
  public boolean SupprimerOldTimeStamp(final int pNbrMinute) {
    // pNbrMinute is ignored and nothing is deleted.
    return false;
  }
}
