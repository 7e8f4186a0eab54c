package com.dallavio.preuves.soap.ws.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Classe Java pour proofFileResponse complex type.
 * 
 * <p>
 * Le extrait de schéma suivant indique le contenu attendu figurant dans cette
 * classe.
 * 
 * <pre>
 * &lt;complexType name="proofFileResponse"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="filename" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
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
@XmlType(name = "proofFileResponse", propOrder = { "filename", "rtnCode",
		"rtnText" })
public class ProofFileResponse {

	// filename is plain text from the server and is null when the element is absent.
	protected String filename;
	// rtnCode is a primitive. An absent element reads as 0, the same as an explicit 0.
	protected long rtnCode;
	protected String rtnText;

	/**
	 * Obtient la valeur de la propriété filename.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getFilename() {
		return filename;
	}

	/**
	 * Définit la valeur de la propriété filename.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setFilename(String value) {
		this.filename = value;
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
