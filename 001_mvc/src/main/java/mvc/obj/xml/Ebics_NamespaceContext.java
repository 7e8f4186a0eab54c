/*
 * Resolves XPath prefixes to namespace URIs through a map filled by setNamespace; setting a prefix
 * again replaces its URI.
 */
package mvc.obj.xml;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

/**
 * Préfixes des espaces de noms utilisés dans les XPath (ex: "yyy" pour EBICS, "ds" pour xmldsig).
 */
public class Ebics_NamespaceContext implements NamespaceContext {

	private final Map<String, String> _namespaces = new HashMap<String, String>();

	public void setNamespace(String prefix, String uri) {
		_namespaces.put(prefix, uri);
	}

	@Override
	public String getNamespaceURI(String prefix) {
		String uri = _namespaces.get(prefix);
		// An unknown or null prefix yields the no-namespace URI instead of null.
		return (uri != null) ? uri : XMLConstants.NULL_NS_URI;
	}

	@Override
	public String getPrefix(String uri) {
		// When two prefixes share a URI, the one returned depends on HashMap iteration order.
		for (Map.Entry<String, String> e : _namespaces.entrySet())
			if (e.getValue().equals(uri)) return e.getKey();
		return null;
	}

	@Override
	public Iterator<String> getPrefixes(String uri) {
		String prefix = getPrefix(uri);
		return (prefix != null) ? java.util.Collections.singletonList(prefix).iterator() : java.util.Collections.<String>emptyIterator();
	}
}
