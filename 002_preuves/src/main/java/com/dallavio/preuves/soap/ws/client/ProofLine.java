package com.dallavio.preuves.soap.ws.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Classe Java pour proofLine complex type.
 * 
 * <p>
 * Le extrait de schéma suivant indique le contenu attendu figurant dans cette
 * classe.
 * 
 * <pre>
 * &lt;complexType name="proofLine"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="date" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="group" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="id" type="{http://www.w3.org/2001/XMLSchema}long" minOccurs="0"/&gt;
 *         &lt;element name="prot" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="ref" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="sign1" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="sign2" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="user" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "proofLine", propOrder = { "date", "group", "id", "prot",
		"ref", "sign1", "sign2", "user" })
public class ProofLine {

	// Every field except id is a String, date included. Values pass through unparsed.
	protected String date;
	protected String group;
	// id is the only primitive here and reads as 0 when absent.
	protected long id;
	// The field name is the element name under field access. Renaming prot would change the
	// element sent and expected.
	protected String prot;
	protected String ref;
	// sign1 and sign2 are two fixed string slots, whereas ProofDetail carries its signers as a
	// list of ProofActor. A line holds at most two.
	protected String sign1;
	protected String sign2;
	// user is a String here, whereas ProofDetail.user is a ProofActor.
	protected String user;

	/**
	 * Obtient la valeur de la propriété date.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getDate() {
		return date;
	}

	/**
	 * Définit la valeur de la propriété date.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setDate(String value) {
		this.date = value;
	}

	/**
	 * Obtient la valeur de la propriété group.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getGroup() {
		return group;
	}

	/**
	 * Définit la valeur de la propriété group.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setGroup(String value) {
		this.group = value;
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
	 * Obtient la valeur de la propriété prot.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getProt() {
		return prot;
	}

	/**
	 * Définit la valeur de la propriété prot.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setProt(String value) {
		this.prot = value;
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
	 * Obtient la valeur de la propriété sign1.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getSign1() {
		return sign1;
	}

	/**
	 * Définit la valeur de la propriété sign1.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setSign1(String value) {
		this.sign1 = value;
	}

	/**
	 * Obtient la valeur de la propriété sign2.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getSign2() {
		return sign2;
	}

	/**
	 * Définit la valeur de la propriété sign2.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setSign2(String value) {
		this.sign2 = value;
	}

	/**
	 * Obtient la valeur de la propriété user.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getUser() {
		return user;
	}

	/**
	 * Définit la valeur de la propriété user.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setUser(String value) {
		this.user = value;
	}

}
