/*
 * Registers the two event types with JAXB, so a context built from this package name finds them,
 * and hands out empty instances.
 */
package cyvevia.evenement;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

	public ObjectFactory() {
	}

	public ParametreEvenement createParametreEvenement() {
		return new ParametreEvenement();
	}

	public TableParametreEvenement createTableParametreEvenement() {
		return new TableParametreEvenement();
	}

}
