/**
 * Places this package's root elements and named types in the cyvevia:depot namespace.
 */
@XmlSchema(namespace = "cyvevia:depot")
package cyvevia.depot;

import javax.xml.bind.annotation.XmlSchema;
