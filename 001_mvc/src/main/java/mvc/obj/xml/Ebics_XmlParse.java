/*
 * Parses an EBICS request file with namespaces enabled and records its protocol version in
 * ebicsVersion. It returns the root's local name together with the trimmed text of every element
 * that has no child element, in document order.
 */
package mvc.obj.xml;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import mvc.obj.Ebics_Paire;
import mvc.obj.Ebics_PaireParser;
import mvc.obj.ebics.Ebics_Exception;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Première lecture d'une requête EBICS : élément racine, version du protocole
 * et valeurs des éléments feuilles (nom local -> texte), dans l'ordre du document.
 */
public class Ebics_XmlParse {

	/** Version du protocole (attribut Version de la racine, H000 pour une requête HEV) */
	public String ebicsVersion = "";

	public Ebics_Paire loadXMLdonne(String fileName) throws Ebics_Exception {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Any DOCTYPE makes the parse throw, and the catch below reports it as
			// EBICS_INVALID_XML like any other read failure.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			dbf.setXIncludeAware(false);
			dbf.setExpandEntityReferences(false);
			dbf.setNamespaceAware(true);
			Document doc = dbf.newDocumentBuilder().parse(new File(fileName));
			Element root = doc.getDocumentElement();
			ebicsVersion = root.getAttribute("Version");
			// getAttribute returns an empty string when Version is absent. In that case a root
			// whose namespace URI ends in H000 is taken as an H000 request.
			if (ebicsVersion.isEmpty() && root.getNamespaceURI() != null && root.getNamespaceURI().endsWith("H000"))
				ebicsVersion = "H000";

			List<Ebics_PaireParser> values = new ArrayList<Ebics_PaireParser>();
			// The two wildcards list every element, root included, in document order. Only local
			// names are kept, so repeated names from different branches stay as separate pairs.
			NodeList all = doc.getElementsByTagNameNS("*", "*");
			for (int i = 0; i < all.getLength(); i++) {
				Element elt = (Element) all.item(i);
				if (isLeaf(elt))
					values.add(new Ebics_PaireParser(elt.getLocalName(), elt.getTextContent().trim()));
			}
			return new Ebics_Paire(root.getLocalName(), values.toArray(new Ebics_PaireParser[0]));
		} catch (Exception e) {
			throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INVALID_XML, null, "Requête XML illisible : " + e.getMessage());
		}
	}

	private static boolean isLeaf(Element elt) {
		for (Node n = elt.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE) return false;
		return true;
	}
}
