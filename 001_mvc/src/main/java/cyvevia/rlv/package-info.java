/**
 * Puts this package's JAXB root elements in the cyvevia:rlv XML namespace.
 */
@XmlSchema(namespace = "cyvevia:rlv")
package cyvevia.rlv;

import javax.xml.bind.annotation.XmlSchema;
