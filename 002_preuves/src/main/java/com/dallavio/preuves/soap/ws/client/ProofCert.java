package com.dallavio.preuves.soap.ws.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Classe Java pour proofCert complex type.
 * 
 * <p>
 * Le extrait de schéma suivant indique le contenu attendu figurant dans cette
 * classe.
 * 
 * <pre>
 * &lt;complexType name="proofCert"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="AC" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="CN" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="dateBegin" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="dateEnd" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="email" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="exponent" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="file" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="id" type="{http://www.w3.org/2001/XMLSchema}long" minOccurs="0"/&gt;
 *         &lt;element name="modulus" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="OU" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="ref" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="serial" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="usage" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "proofCert", propOrder = { "ac", "cn", "dateBegin", "dateEnd",
		"email", "exponent", "file", "id", "modulus", "ou", "ref", "serial",
		"usage" })
public class ProofCert {

	// The field is ac but the XML element is AC. propOrder lists the field names ("ac", "cn",
	// "ou"), not the element names. Renaming the field requires the same change in propOrder.
	// Dropping the name attribute would turn the element name lower case, and it would no longer
	// match the schema.
	@XmlElement(name = "AC")
	protected String ac;
	// Same mapping as above: the field cn is bound to the element CN.
	@XmlElement(name = "CN")
	protected String cn;
	// dateBegin and dateEnd are plain strings. No date parsing or format check happens on this
	// side; the text passes through as received.
	protected String dateBegin;
	protected String dateEnd;
	protected String email;
	// exponent and modulus are strings as well. Whatever text form the server sends is kept as is
	// and not decoded here.
	protected String exponent;
	protected String file;
	// id is the only primitive field in this type. A cert without an id element reads as 0.
	protected long id;
	protected String modulus;
	// Same mapping again: the field ou is bound to the element OU.
	@XmlElement(name = "OU")
	protected String ou;
	protected String ref;
	protected String serial;
	protected String usage;

	/**
	 * Obtient la valeur de la propriété ac.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getAC() {
		// The accessor names use upper case (getAC, setAC) while the field is ac. Since binding is
		// by field, these method names have no effect on the XML.
		return ac;
	}

	/**
	 * Définit la valeur de la propriété ac.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setAC(String value) {
		this.ac = value;
	}

	/**
	 * Obtient la valeur de la propriété cn.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getCN() {
		return cn;
	}

	/**
	 * Définit la valeur de la propriété cn.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setCN(String value) {
		this.cn = value;
	}

	/**
	 * Obtient la valeur de la propriété dateBegin.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getDateBegin() {
		return dateBegin;
	}

	/**
	 * Définit la valeur de la propriété dateBegin.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setDateBegin(String value) {
		this.dateBegin = value;
	}

	/**
	 * Obtient la valeur de la propriété dateEnd.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getDateEnd() {
		return dateEnd;
	}

	/**
	 * Définit la valeur de la propriété dateEnd.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setDateEnd(String value) {
		this.dateEnd = value;
	}

	/**
	 * Obtient la valeur de la propriété email.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getEmail() {
		return email;
	}

	/**
	 * Définit la valeur de la propriété email.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setEmail(String value) {
		this.email = value;
	}

	/**
	 * Obtient la valeur de la propriété exponent.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getExponent() {
		return exponent;
	}

	/**
	 * Définit la valeur de la propriété exponent.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setExponent(String value) {
		this.exponent = value;
	}

	/**
	 * Obtient la valeur de la propriété file.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getFile() {
		return file;
	}

	/**
	 * Définit la valeur de la propriété file.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setFile(String value) {
		this.file = value;
	}

	/**
	 * Obtient la valeur de la propriété id.
	 * 
	 */
	public long getId() {
		return id;
	}

	/**
	 * Définit la valeur de la propriété id.
	 * 
	 */
	public void setId(long value) {
		this.id = value;
	}

	/**
	 * Obtient la valeur de la propriété modulus.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getModulus() {
		return modulus;
	}

	/**
	 * Définit la valeur de la propriété modulus.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setModulus(String value) {
		this.modulus = value;
	}

	/**
	 * Obtient la valeur de la propriété ou.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getOU() {
		return ou;
	}

	/**
	 * Définit la valeur de la propriété ou.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setOU(String value) {
		this.ou = value;
	}

	/**
	 * Obtient la valeur de la propriété ref.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getRef() {
		return ref;
	}

	/**
	 * Définit la valeur de la propriété ref.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setRef(String value) {
		this.ref = value;
	}

	/**
	 * Obtient la valeur de la propriété serial.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getSerial() {
		return serial;
	}

	/**
	 * Définit la valeur de la propriété serial.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setSerial(String value) {
		this.serial = value;
	}

	/**
	 * Obtient la valeur de la propriété usage.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getUsage() {
		return usage;
	}

	/**
	 * Définit la valeur de la propriété usage.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setUsage(String value) {
		this.usage = value;
	}

}
