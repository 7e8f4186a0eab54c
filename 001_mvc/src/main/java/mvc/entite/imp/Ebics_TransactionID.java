/*
 * Generates random 32-character lowercase hexadecimal transaction identifiers. Each candidate is
 * checked against ced_ebics_message rows that are still in progress and whose first request is at
 * most one day old, and a new candidate is drawn when one matches. The static method gets its own
 * connection through getConnection(conf); the constructor only hands the configuration to the base
 * manager.
 */
package mvc.entite.imp;

import java.security.SecureRandom;
import java.sql.ResultSet;

import mvc.entite.Ebics_Transaction;
import mvc.obj.Ebics_Config;
import mvc.utils.NamedParameterStatement;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

public class Ebics_TransactionID extends Ebics_Manager {

  /**
   * One shared generator supplies every hex digit drawn by genTransaction.
   */
  private static final SecureRandom RANDOM = new SecureRandom();

  public Ebics_TransactionID(Ebics_Config conf) {
    super(conf);
  }

  /**
   * Generation automatique de TransactionID unique par client sur 32 caractères
   * 
   * @param conf L'object Ebics_Config
   * @return Id Transaction, ex:
   *         01256930c67313f00b498fd49be53715
   */
  public static String generateTransactionID(Ebics_Config conf) {
    Logger logger = conf.getLogger(Ebics_TransactionID.class);
    final String ptransactionID = genTransaction();
    ResultSet viRes = null;
    try {
      // TO_DAYS compares calendar days, not elapsed hours, so messages first requested today or
      // yesterday both count as recent.
      String viRequete = "SELECT COUNT(cebm_transactionid)"
          + " FROM ced_ebics_message"
          + " WHERE cebm_transactionid=:p_transactionID"
          + " AND cebm_etat=:p_msg_etat"
          + " AND TO_DAYS(NOW()) - TO_DAYS(cebm_datefirstrequest) <= 1 ";
      NamedParameterStatement selTrans = new NamedParameterStatement(
          getConnection(conf), viRequete);
      selTrans.setString("p_transactionID", ptransactionID);
      selTrans.setString("p_msg_etat", Ebics_Transaction.enumEtatTransaction.TRANSACTION_EN_COURS.GetValue());
      logger.info("[SQL > " + selTrans.getStatement().toString());
      viRes = selTrans.executeQuery();
      viRes.first();
      int nbTra_ID = viRes.getInt("count(cebm_transactionid)");
      selTrans.close();
      // A nonzero count means an active transaction already uses this candidate, so the method
      // calls itself to try a fresh one.
      if (nbTra_ID != 0) {
        return generateTransactionID(conf);
      }
      return ptransactionID;
    } catch (Exception e) {
      logger.log(Level.FATAL, e);
      // Any failure (connection, SQL, result read) is logged and turned into null, so callers must
      // handle a null identifier.
      return null;
    }
  }

  /**
   * Draws 32 indexes with nextInt(16) into "0123456789abcdef", e.g. index 10 appends 'a', giving
   * 16^32 possible values.
   */
  private static String genTransaction() {
    String s = "";
    String Dictionnaire = "0123456789abcdef";
    int length = Dictionnaire.length();
    for (int i = 0; i < 32; i++) {
      int index = RANDOM.nextInt(length);
      s += Dictionnaire.charAt(index);
    }
    return s;
  }
}
