package com.dallavio.preuves.soap.ws.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Classe Java pour proofAddResponse complex type.
 * 
 * <p>
 * Le extrait de schéma suivant indique le contenu attendu figurant dans cette
 * classe.
 * 
 * <pre>
 * &lt;complexType name="proofAddResponse"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="ref" type="{http://www.w3.org/2001/XMLSchema}long" minOccurs="0"/&gt;
 *         &lt;element name="rtnCode" type="{http://www.w3.org/2001/XMLSchema}long" minOccurs="0"/&gt;
 *         &lt;element name="rtnText" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "proofAddResponse", propOrder = { "ref", "rtnCode", "rtnText" })
public class ProofAddResponse {

	// ref is a long here, while ProofActor, ProofCert, ProofDetail and ProofLine carry ref as a
	// String. Fields are bound by name, so renaming one means changing its propOrder entry too.
	protected long ref;
	// This is a primitive, so a response without an rtnCode element reads as 0, the same as an
	// explicit 0.
	protected long rtnCode;
	protected String rtnText;

	/**
	 * Obtient la valeur de la propriété ref.
	 * 
	 */
	public long getRef() {
		return ref;
	}

	/**
	 * Définit la valeur de la propriété ref.
	 * 
	 */
	public void setRef(long value) {
		this.ref = value;
	}

	/**
	 * Obtient la valeur de la propriété rtnCode.
	 * 
	 */
	public long getRtnCode() {
		return rtnCode;
	}

	/**
	 * Définit la valeur de la propriété rtnCode.
	 * 
	 */
	public void setRtnCode(long value) {
		this.rtnCode = value;
	}

	/**
	 * Obtient la valeur de la propriété rtnText.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getRtnText() {
		return rtnText;
	}

	/**
	 * Définit la valeur de la propriété rtnText.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setRtnText(String value) {
		this.rtnText = value;
	}

}
