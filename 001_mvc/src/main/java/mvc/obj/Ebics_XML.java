package mvc.obj;

import java.io.File;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import mvc.entite.Ebics_Evenement;
import mvc.utils.Ebics_UtilityIO;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Document XML EBICS (requête ou données d'ordre) : lecture des balises par
 * leur nom local, quel que soit l'espace de noms ("ds:SignatureValue" ou "SignatureValue").
 */
public class Ebics_XML {

	/** Codage du contenu d'une balise */
	public enum enumTypeChamp { CHAMP_BASE64, CHAMP_ZIP_BASE64 }

	/** Fichier du document */
	public String _nomFichier;

	private final Ebics_Config _config;
	private final Logger _logger;
	private Document _document;

	public Ebics_XML(Ebics_Config config) {
		_config = config;
		// With no config, the default logger is used and getBaliseXML passes null to
		// FileCreateTemp.
		_logger = (config != null) ? config.getLogger() : Ebics_Config.GetLogger();
	}

	/**
	 * Lit le fichier XML.
	 * @param fileName fichier à lire
	 * @param schema schéma du document (la validation XSD est faite à la réception, cf. Ebics_Validator)
	 * @return false si le fichier n'est pas un XML lisible
	 */
	public boolean ParserXML(String fileName, String schema) {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Namespace awareness is needed for getElementsByTagNameNS with a wildcard namespace.
			dbf.setNamespaceAware(true);
			// Any DOCTYPE makes the parse fail, so no DTD or external entity is loaded.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			dbf.setXIncludeAware(false);
			dbf.setExpandEntityReferences(false);
			_document = dbf.newDocumentBuilder().parse(new File(fileName));
			_nomFichier = fileName;
			return true;
		} catch (Exception e) {
			_logger.log(Level.ERROR, "Lecture XML de " + fileName + " (" + schema + ") impossible : " + e.getMessage());
			// A failed parse clears any earlier document, and later lookups return null or "".
			_document = null;
			return false;
		}
	}

	private Element getElement(String name, int index) {
		if (_document == null) return null;
		// The prefix is dropped: "ds:SignatureValue" matches SignatureValue in any namespace.
		String localName = name.substring(name.indexOf(':') + 1);
		NodeList list = _document.getElementsByTagNameNS("*", localName);
		// Elements are taken in document order, at any depth. An index past the end gives null.
		return (index < list.getLength()) ? (Element) list.item(index) : null;
	}

	/** Texte de la première balise de ce nom, "" si absente */
	public String getBalise(String name) {
		return getBalise(name, 0);
	}

	/** Texte de la (index+1)ième balise de ce nom, "" si absente */
	public String getBalise(String name, int index) {
		Element elt = getElement(name, index);
		// The text of all descendants, joined and trimmed.
		return (elt != null) ? elt.getTextContent().trim() : "";
	}

	public boolean isBalisePresent(String name) {
		return getElement(name, 0) != null;
	}

	/** Valeur d'un attribut de la première balise de ce nom, "" si absent */
	public String getAttribute(String name, String attribute) {
		Element elt = getElement(name, 0);
		// An attribute missing from an existing element also gives "".
		return (elt != null) ? elt.getAttribute(attribute) : "";
	}

	public byte[] getBaliseToByte(String name, enumTypeChamp type) {
		return getBaliseToByte(name, type, 0);
	}

	/** Contenu décodé de la balise (base64, puis décompressé pour CHAMP_ZIP_BASE64), null si absent */
	public byte[] getBaliseToByte(String name, enumTypeChamp type, int index) {
		Element elt = getElement(name, index);
		if (elt == null) return null;
		try {
			// The MIME decoder skips line breaks and other characters outside the base64 alphabet.
			byte[] data = java.util.Base64.getMimeDecoder().decode(elt.getTextContent().trim());
			return (type == enumTypeChamp.CHAMP_ZIP_BASE64) ? Ebics_UtilityXML.DeZipper(data) : data;
		} catch (Exception e) {
			_logger.log(Level.ERROR, "Décodage de la balise " + name + " impossible : " + e.getMessage());
			return null;
		}
	}

	/**
	 * Document XML contenu dans une balise (OrderData) : décodé, écrit dans un fichier temporaire et lu.
	 * @return le document, null s'il est illisible
	 */
	public Ebics_XML getBaliseXML(String name, enumTypeChamp type, Ebics_Evenement evenement) {
		byte[] data = getBaliseToByte(name, type);
		if (data == null) {
			if (evenement != null) evenement.setMessage("Balise " + name + " absente ou illisible");
			return null;
		}
		String fileName = Ebics_UtilityIO.FileCreateTemp(_config, "." + name + ".xml");
		Ebics_UtilityIO.ecrire(fileName, data);
		Ebics_XML xml = new Ebics_XML(_config);
		// The tag name is passed as schema only for the log message.
		if (!xml.ParserXML(fileName, name)) {
			if (evenement != null) evenement.setMessage("Balise " + name + " : XML invalide");
			return null;
		}
		return xml;
	}

	/** La balise et son contenu sous forme de texte XML, "" si absente */
	public String getXmlPartToString(String name) {
		Element elt = getElement(name, 0);
		if (elt == null) return "";
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			// Only the element subtree is written, with no XML declaration.
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(elt), new StreamResult(writer));
			return writer.toString();
		} catch (Exception e) {
			_logger.log(Level.ERROR, "Extraction de la balise " + name + " impossible : " + e.getMessage());
			return "";
		}
	}
}
