/*
 * Base class that sends error, info, detail and step messages to a Log4j logger. The logger comes
 * from the supplied configuration when one is given, and otherwise from the class's own logger.
 */
package mvc.obj;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Ebics_Object {

	private Logger _logger = LogManager.getLogger(Ebics_Object.class);
	
	public Ebics_Object(){
		
	}

	public Ebics_Object(Ebics_Config conf) {
		_logger = conf.getLogger();
	}

	protected boolean InitFichierLog(String pNomFichier) {
		return false;
	}

	protected void EcritLogErr(String pLog) {
		// Errors are logged at ERROR level with an "Erreur : " prefix; the other writers all log
		// at INFO.
		_logger.log(Level.ERROR, "Erreur : " + pLog);
	}
	
	protected void EcritLogErr(final Exception pExp) {
		EcritLogErr(pExp.getMessage());
		EcritLogErr(pExp.getStackTrace().toString());
	}

	protected void EcritLogInf(String pLog) {
		_logger.log(Level.INFO, pLog);
	}

	protected void EcritLogDet(String pLog) {
		_logger.log(Level.INFO, pLog);
	}

	protected void EcritEtape(String pLog) {
		_logger.log(Level.INFO, pLog);
	}
}
