/**
 * Gives this package's JAXB types and root elements the cyvevia:ctrlcrl XML namespace by default.
 */
@XmlSchema(namespace = "cyvevia:ctrlcrl")
package cyvevia.ctrlcrl;

import javax.xml.bind.annotation.XmlSchema;
