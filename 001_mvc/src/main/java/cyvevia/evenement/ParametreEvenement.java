/*
 * Holds one key and value string pair, written as svClef then svValeur inside any element of the
 * named type ParametreEvenement.
 */
package cyvevia.evenement;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ParametreEvenement", propOrder = { "svClef", "svValeur" })
public class ParametreEvenement {
	public ParametreEvenement() {

	}

	// Neither constructor checks its input, so a null key or value is kept and then left out on
	// output.
	public ParametreEvenement(
			final String svClef,
			final String svValeur) {
		super();
		this.svClef = svClef;
		this.svValeur = svValeur;
	}

	protected String svClef;
	protected String svValeur;

	public String getSvClef() {
		return svClef;
	}

	public void setSvClef(String value) {
		this.svClef = value;
	}

	public String getSvValeur() {
		return svValeur;
	}

	public void setSvValeur(String value) {
		this.svValeur = value;
	}

}
