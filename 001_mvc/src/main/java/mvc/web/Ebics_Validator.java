package mvc.web;

import java.io.File;
import java.io.IOException;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import mvc.obj.Ebics_Config;
import mvc.obj.ebics.Ebics_Version;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;


/**
 * Validation des messages EBICS par rapport aux schémas XSD
 *
 */
public class Ebics_Validator {
	/**
	 * Schemas and the factory are static, so every instance shares whatever setPath last loaded.
	 */
	private static final String SCHEMA_FACTORY = "http://www.w3.org/2001/XMLSchema";
	private static String _basePath;
	private static String _xsdFilename_hev;
	private static String _xsdFilename_req_h003;
	private static String _xsdFilename_req_h005;

	/**
	 * Each constructor sets disallow-doctype-decl on this shared factory. Schemas loaded by
	 * setPath before any constructor has run are parsed without that feature.
	 */
	private static SchemaFactory _factory = SchemaFactory.newInstance(SCHEMA_FACTORY);
	private static File _schemaLocationReq_h003 = null;
	private static Schema _schemaReq_h003 = null;
	private static File _schemaLocationReq_h005 = null;
	private static Schema _schemaReq_h005 = null;
	private static File _schemaLocationHev = null;
	private static Schema _schemaHev = null;


  static{
		_basePath = ".";
		_xsdFilename_hev = null;
		_xsdFilename_req_h003 = null;
		_xsdFilename_req_h005 = null;
	}


	/*
	 * Constructeur por sécurise les flux XML (XEE)
	 */
	public Ebics_Validator() {
		try {
			_factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (SAXNotRecognizedException | SAXNotSupportedException e) {
			// A parser without the feature only prints the error, and construction continues.
			e.printStackTrace();
		}
	}

  /**
   * initialisation du repertoire de schemas.
   * @param directory Définit le chemin ou se trouve les shémas de validation
   */
	public static void setPath(String directory) {
    // If the directory does not exist, the previous path and schemas are kept. An empty string
    // also stops here, because new File("").exists() is false, so charAt below never sees an empty
    // path.
    File f = new File(directory);

    // si le répertoire n'existe pas, les schémas ne sont pas chargés
		if(!f.exists())
		  return;


		_basePath = directory;

		//on s'assure que le directory terminie par un slash
		char c = _basePath.charAt(_basePath.length()-1);
		// Either separator is accepted as already present. Otherwise the platform one is appended,
		// e.g. "xsd" becomes "xsd/" on Unix.
		if(c!='\\' && c!='/')
			_basePath += File.separator;
		initSchemas(_basePath);
		initHevSchema(_basePath);
	}

	/**
   * initialisation du schema de données
   * @param directory Définit le chemin ou se trouve le shéma de validation
 */
	
	private static void initSchemas(String directory)  {
		// A missing or unreadable file only logs a warning and leaves that schema at its previous
		// value (null at first).
		File chemin_schema = null;
		
		// EBicsH003
		chemin_schema = new File(directory + "ebics.xsd");
		if (chemin_schema.exists()){
		     try {
			    _schemaReq_h003 = _factory.newSchema(chemin_schema);
		     } 
		     catch (SAXException e) {
			    e.printStackTrace();
			    warn("Le schema pour la validation des messages EBICS H003 n'a pu être chargé, les messages EBICS H003 ne seront donc pas contrôlés");
		     }
        		}
			else{
				warn("Le schema pour la validation des messages EBICS H003 n'est pas trouvé dans le répertoire : " + directory);
			}

			// EBicsH005
			chemin_schema = new File(directory + "ebics_H005.xsd");
			if (chemin_schema.exists()) {
				try {
					_schemaReq_h005 = _factory.newSchema(chemin_schema);
				} catch (SAXException e) {
					e.printStackTrace();
					warn("Le schéma pour la validation des message EBICS H005 n'a pu être chargé, les messages EBICS H005 ne seront donc pas contrôlés");
				}
			} else {
				warn("Le schéma pour la validation des message EBICS H005 n'est pas trouvé dans le répertoire : " + directory);
			}
	}

	/**
     * initialisation du schema de données
     * @param directory Définit le chemin ou se trouve le shéma de validation pour le
     * format des requête EBICS HeV
	 */
	
	private static void initHevSchema(String directory) {
		File chemin_schema;
		chemin_schema = new File(directory + "ebics_hev.xsd");
		if (chemin_schema.exists()) {
			try {
				_schemaHev = _factory.newSchema(chemin_schema);
			} catch (SAXException e) {
				e.printStackTrace();
				warn("Le schema pour la validation des messages HEV n'a pu être chargé, les messages HEV ne seront donc pas contrôlés");
			}
		} else {
			warn("Le schema pour la validation des messages HEV n'est pas trouvé dans le répertoire : "
					+ directory);
		}
	}

	/**
   * Verifie si le fichier XML est valide par rapport au schma de validation EBICS
   * @param filename Nom du fichier Xml à contrôler
   * @param ebicsVersion Version de la structure ebics du document
   * @param typeMsg Identificateur de type de requête (MSG_XXX de Ebics_PreStatement)
   * @return true si le fichier est bien formé
 */

	public boolean check(String filename, Ebics_Version ebicsVersion,
			int typeMsg) {
		try {
			DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();
			fact.setNamespaceAware(true);
			DocumentBuilder db = fact.newDocumentBuilder();
			db.parse(new InputSource(_xsdFilename_req_h003));
		} catch (IOException e) {
			e.getMessage();
		} catch (ParserConfigurationException e) {
			e.getMessage();
		} catch (SAXException e) {
			e.getMessage();
		}

		// Only HEV requests use the HEV schema. Every other type, including MSG_Unknown, goes
		// through request validation.
		if (typeMsg == Ebics_PreStatement.MSG_HEV) {
			return ValideEbicsHevFormat(filename);
		} else {
			return ValideEbicsRequestFormat(filename, ebicsVersion);
		}
	}

	/**
   * Verifie si le fichier XML est valide par rapport au schma de validation EBICS
   * @param xmlFilename Nom du fichier Xml à contrôler
   * @return true si le fichier est bien formé
 */
	// version de validation en streaming
	private boolean ValideEbicsRequestFormat(String xmlFilename, Ebics_Version ebicsVersion) {
		Schema _schemaReq = null;
		// Only H005 selects the H005 schema. H004, H000 and HXXX are all checked against the H003
		// schema.
		if (ebicsVersion == Ebics_Version.ebicsVersion_H005){
			_schemaReq = _schemaReq_h005;
		}
		else{
			_schemaReq = _schemaReq_h003;
		}

		// Without a loaded schema the message is rejected (false) rather than passed unchecked.
		if (_schemaReq != null)
		{
			Validator validator = _schemaReq.newValidator();
      Source source = new StreamSource(xmlFilename);
			try {
				// If an entity feature cannot be set, the error is only printed and validation
				// still runs.
				validator.setFeature("http://xml.org/sax/features/external-general-entities", false);
			} catch (SAXNotRecognizedException | SAXNotSupportedException e1) {
				e1.printStackTrace();
			}
			try {
				validator.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXNotRecognizedException | SAXNotSupportedException e1) {
				e1.printStackTrace();
			}
			try {
				// An empty value allows no protocol for external DTDs. If this property cannot be
				// set, the message is rejected.
				validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			} catch (SAXNotRecognizedException | SAXNotSupportedException e1) {
				error(e1);
				return false;
			}

			try
			{
				validator.validate(source);
			}
			catch (SAXException ex)
			{
				// Request validation failures are logged as warnings, while HEV failures are
				// logged as errors.
				warn(ex);

				String strCause = "ebxREQ:" + xmlFilename + " is not valid because \n"
						+ ex.getMessage();
				warn(strCause);

				return false;
			}
			catch (IOException e)
			{
				error(e);

				return false;
			}

			return true;
		}
		else{
			warn("Aucun schéma pour valider ce message n'est disponible dans le répertoire XSD");
			return false;
		}
	}

	/**
   * Verifie si le fichier XML est valide par rapport au schma de validation EBICS pour une requête HeV
   * @param xmlFilename Nom du fichier Xml à contrôler
   * @return true si le fichier est bien formé
 */
	private boolean ValideEbicsHevFormat(String xmlFilename) {
		if (_schemaHev != null) {
			Validator validator = _schemaHev.newValidator();
			Source source = new StreamSource(xmlFilename);

			try {
				validator.setFeature("http://xml.org/sax/features/external-general-entities", false);
				validator.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXNotRecognizedException | SAXNotSupportedException e2) {
				e2.printStackTrace();
			}
			try {
				validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			} catch (SAXNotRecognizedException | SAXNotSupportedException e2) {
				error(e2);
				return false;
			}

			try {
				validator.validate(source);
			} catch (SAXException ex) {
				error(ex);
				String strCause = "ebxHEV:" + xmlFilename
						+ " is not valid because \n" + ex.getMessage();
				error(strCause);
				return false;
			} catch (IOException e) {
				error(e);
				return false;
			}
			return true;
		}

		// No HEV schema means every HEV request is rejected, and no message is logged.
		return false;
	}

	private void trace(String txt) {
    Ebics_Config.GetLogger().info(txt);

  }

	private void error(String txt) {
    Ebics_Config.GetLogger().error(txt);

  }

	private void error(Exception e) {
    Ebics_Config.GetLogger().error(e.getMessage());

  }

  private static void warn(String str) {
    Ebics_Config.GetLogger().warn(str);

  }

	private void warn(Exception e) {
    // Logs the exception's cause rather than its message. Callers log the message separately.
    Ebics_Config.GetLogger().warn(e.getCause());

	}

}
