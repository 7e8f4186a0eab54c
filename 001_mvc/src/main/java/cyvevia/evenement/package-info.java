/**
 * Places this package's named types in the cyvevia:evenement namespace.
 */
@XmlSchema(namespace = "cyvevia:evenement")
package cyvevia.evenement;

import javax.xml.bind.annotation.XmlSchema;
