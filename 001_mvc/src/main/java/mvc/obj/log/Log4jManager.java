package mvc.obj.log;

import java.io.File;
import java.util.concurrent.Semaphore;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;

/**
 * 
 * 	Gestion des fichier de trace
 *	Invocation:
 *		new Log4jManager( "C:\Fichier\log4j.properties" );
 */
public class Log4jManager {
	/**
	 * Ceiling on the number of loggers; nothing in this class reads it.
	 */
	public static int MAX_LOGGER = 200;
	private static String _propFilename=null;
	private static Logger	_rootLogger=null;
	private static boolean SplitMode=true;
	
	private final static String REF_APPENDER ="fichier";
	private final static String LOG4J_GENERAL="Ebics";
	private final static String APPLI_NAME="EbicsServer";
	private final static String APPLI_NAME_EXT="EbicsServer.log";
	
	// Charge la configuration log4j une seule fois
	public static void PROPFILE(String propFilename) { 
		// Only the first call takes effect, since the name is stored before the file is checked. A
		// later call with another file is ignored, even when the first file did not exist.
		if( _propFilename == null ) {
			_propFilename=propFilename;
			File f= new File( propFilename );
			if ( f.exists() ) {
		        LoggerContext context = (LoggerContext) LogManager.getContext(false);
		        context.setConfigLocation(f.toURI());
			} else trace("### ERROR ###  Fichier " + propFilename + " inexistant");
		}
	}
	public Log4jManager(){
	}
	public Log4jManager( String propFilename ){
		PROPFILE( propFilename );
	}
	public static synchronized Logger newLogger( String name, Boolean bNewMsg) {
		return LogManager.getLogger(name);
	}
	/** 
	 * 
	 * @param propFilename	filename for setup
	 * @param logPath		Racine des fichiers de trace a indiquer
	 * @param pSplitLogMode	tracé separement
	 * @return le logger racine
	 */
	public static synchronized Logger InitCtx( String propFilename, String logPath, boolean pSplitLogMode ){
		// Returns null if the thread is interrupted while acquiring.
		Logger logger = null;
		Semaphore sem = new Semaphore (1);
 		SplitMode=pSplitLogMode;
		try {
			sem.acquire ();
			PROPFILE( propFilename );
 			// With no argument, Log4j 2 names the logger after the calling class, which is this
 			// class.
 			logger = LogManager.getLogger();
			sem.release ();
		} catch(InterruptedException ie) {
			ie.printStackTrace ();
		}
		return logger;
	}
	
	/** 
	 * 
	 * @param name nom du logger
	 * @param logFilename nom du fichier (non utilise)
	 * @return le logger
	 */
	public static synchronized Logger Init( String name, String logFilename){
		Logger logger = null;
		Semaphore sem = new Semaphore (1);
		try {
			sem.acquire ();
			logger = LogManager.getLogger( name );
			sem.release ();
		} catch(InterruptedException ie) {
			ie.printStackTrace ();
		}
		return logger;
	}
	
	private static void trace( String txt ) { System.out.println( "L4J: " + txt );  }
}
