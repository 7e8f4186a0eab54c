/*
 * Parses an XML file from disk, finds its EBICS version, and returns the canonical bytes of the
 * nodes chosen by an XPath expression. The version comes from the Version attribute of the first
 * ebicsNoPubKeyDigestsRequest, ebicsUnsecuredRequest, ebicsRequest or ebicsResponse element found,
 * in any namespace. It selects the namespace bound to the XPath prefix "yyy"; "ds" is always bound
 * to XML Signature. Each matched node is canonicalized into a temporary file, which is then read
 * back. Any exception is logged and yields null.
 */
package mvc.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import mvc.obj.Ebics_Config;
import mvc.obj.xml.Ebics_NamespaceContext;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;
import org.apache.xml.security.Init;
import org.apache.xml.security.c14n.CanonicalizationException;
import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.c14n.InvalidCanonicalizerException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class Ebics_UtilityCano {
	// Creation du logger
	Logger logger = Ebics_Config.GetLogger();
	/**
	 * This property name and the W3C_XML_SCHEMA value are given to the parser factory so that it
	 * uses W3C XML Schema as its schema language.
	 */
	static final String JAXP_SCHEMA_LANGUAGE = "http://java.sun.com/xml/jaxp/properties/schemaLanguage";
	static final String W3C_XML_SCHEMA = "http://www.w3.org/2001/XMLSchema";
	static final String JAXP_SCHEMA_SOURCE = "http://java.sun.com/xml/jaxp/properties/schemaSource";

	

	public Ebics_UtilityCano(){
		
	}
	
	/**
	 * A null configuration keeps the logger taken from Ebics_Config.GetLogger().
	 */
	public Ebics_UtilityCano(Ebics_Config configuration) {
		if (configuration != null) {
			logger = configuration.getLogger();
		}
	}
	
	/**
	 * Carries a canonicalization label, readable through getCano().
	 */
	public enum enumCano { 
		CANO_C14N("C14N");
		private String _cano;
		enumCano( String pCano) {
			_cano=pCano;
		}
		public String getCano() {
			return _cano;
		}
	};
	
	public void AddNamespace( String pNamespace ) {
		
	}
 		
	/**
	 * pXML is a file path, not XML text, and pCheminXPATH may use the prefixes yyy and ds. The
	 * result is the concatenated canonical form of all matched nodes, or null after an exception.
	 */
	public byte[] Canonizer(String pXML, String pCheminXPATH, enumCano pCano, Ebics_Config config){
		logger.info("Util::Canonizer() ...");
		// Initializes the Apache XML Security library, which must happen before
		// Canonicalizer.getInstance is called.
		Init.init();
		logger.info( "Canonisation sur \"" + pCheminXPATH +"\"");		
		
		// The canonical output is written to this ".cano" temporary file and then read back from
		// it.
		String nameTemp = Ebics_UtilityIO.FileCreateTemp(config, ".cano");
		logger.info( "canonisation file: " + nameTemp);		
		
		DocumentBuilderFactory fabrique = DocumentBuilderFactory.newInstance();
        fabrique.setIgnoringComments(true);
        // Namespace awareness is required for the getElementsByTagNameNS lookups and for the
        // prefixed XPath below.
        fabrique.setNamespaceAware(true);
        fabrique.setAttribute(JAXP_SCHEMA_LANGUAGE, W3C_XML_SCHEMA);
        fabrique.setIgnoringElementContentWhitespace(true);
        
        /* Declare un Document Builder pour construire le Document Object Model*/
        DocumentBuilder constructeur = null ;
        
        /* Declare un Document XML */
        Document viDocument ;
        
        /* Declare le resultat de la fonction, un tableau d'octets */
		byte[] outputBytes=null; 
		try {
			// Interdit les DOCTYPE (entites externes)
			fabrique.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			// A document that carries a DOCTYPE fails to parse, and the SAXException makes the
			// method return null.
			constructeur = fabrique.newDocumentBuilder();
			// The handler only logs, at INFO level, and rethrows nothing.
			constructeur.setErrorHandler( new ErrorHandler(){
				@Override
				// trace les erreurs fatales
				public void fatalError(SAXParseException exception) {
					logger.log( Level.INFO, "Erreur de validation XSD - Erreur fatal" );
				}
				@Override
				// trace les erreurs de validation
				public void error(SAXParseException e) {
					logger.log( Level.INFO, "Erreur de validation XSD - Erreur"+e.getMessage() );
				}
				@Override
				// trace les avertissements
				public void warning(SAXParseException err) {
					logger.log( Level.INFO, "Erreur de validation XSD - Warning" );
				}
			});
			File xml = new File(pXML);
			viDocument = constructeur.parse(xml);
			String EbicsVersion ="";
			
			
			// The checks run in this order and the first element found wins. An element without a
			// Version attribute causes a NullPointerException, which is caught and gives null.
			if (viDocument.getElementsByTagNameNS("*", "ebicsNoPubKeyDigestsRequest").item(0) != null){
			// Si c'est une requete
				EbicsVersion = viDocument.getElementsByTagNameNS("*", "ebicsNoPubKeyDigestsRequest").item(0).getAttributes().getNamedItem("Version").getNodeValue();
			}
			else if (viDocument.getElementsByTagNameNS("*", "ebicsUnsecuredRequest").item(0) != null){
			// Si c'est une requete
				EbicsVersion = viDocument.getElementsByTagNameNS("*", "ebicsUnsecuredRequest").item(0).getAttributes().getNamedItem("Version").getNodeValue();
			}
			else if (viDocument.getElementsByTagNameNS("*", "ebicsRequest").item(0) != null){
			// Si c'est une requete
				EbicsVersion = viDocument.getElementsByTagNameNS("*", "ebicsRequest").item(0).getAttributes().getNamedItem("Version").getNodeValue();
			}
			else if (viDocument.getElementsByTagNameNS("*", "ebicsResponse").item(0) != null){
				// Si c'est une reponse;
				EbicsVersion = viDocument.getElementsByTagNameNS("*", "ebicsResponse").item(0).getAttributes().getNamedItem("Version").getNodeValue();
			}
			
			XPathFactory xpathFactory = XPathFactory.newInstance();
	        XPath xpath = xpathFactory.newXPath();
	        Ebics_NamespaceContext viNamespace = new Ebics_NamespaceContext();
	        if(EbicsVersion.equalsIgnoreCase("H005")){
	        	viNamespace.setNamespace("yyy","urn:org:ebics:H005");
	        }
	        else if(EbicsVersion.equalsIgnoreCase("H004")){
	        	viNamespace.setNamespace("yyy","urn:org:ebics:H004");
	        }
	        else{
	        	viNamespace.setNamespace("yyy","http://www.ebics.org/H003");
	        }
	        viNamespace.setNamespace("ds","http://www.w3.org/2000/09/xmldsig#");
	        xpath.setNamespaceContext(viNamespace);
	        XPathExpression exp = xpath.compile( pCheminXPATH );
	        // The node-set is returned in document order, so the output follows document order.
	        NodeList resultat = (NodeList) exp.evaluate(viDocument, XPathConstants.NODESET);
	        OutputStream output = new FileOutputStream(nameTemp);
	        
	        // Every subtree is written to the same stream with no separator. An expression that
	        // matches two elements returns the bytes of the first followed directly by those of
	        // the second.
	        for (int i = 0; i < resultat.getLength(); i++) {
	        	// Inclusive Canonical XML 1.0, without comments.
	        	Canonicalizer c14n = Canonicalizer.getInstance("http://www.w3.org/TR/2001/REC-xml-c14n-20010315");
	        	Node myNode = resultat.item(i);
	        	c14n.canonicalizeSubtree(myNode, output);
			}
	        
	        // The stream must be closed so that the whole canonical output is flushed before the
	        // file is read back.
	        output.close();
			
			byte[] result = Ebics_UtilityIO.lecture(nameTemp);
			String myresult = new String(result);
			return result;
		} catch (ParserConfigurationException pce) {
			logger.error(pce);
		} catch (IOException ioe) {
			logger.error(ioe);
		} catch (XPathExpressionException e) {
			logger.error(e);
		} catch (CanonicalizationException e) {
			logger.error(e);
		} catch (InvalidCanonicalizerException e) {
			logger.error(e);
		} catch (SAXException sxe) {
			logger.error(sxe);
		} catch (Exception e) {
			logger.error(e);
		}
		// Reached only after one of the catch blocks above.
		logger.log(Level.INFO, "CAnonizer Fin KO");
		return null;
	}
	
}
