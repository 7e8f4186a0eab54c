/**
 * Sets the default XML namespace for the JAXB-mapped types in this package.
 */
@XmlSchema(namespace = "http://server.preuves.dallavio.com/")
package com.dallavio.preuves.soap.ws.client;

import javax.xml.bind.annotation.XmlSchema;
