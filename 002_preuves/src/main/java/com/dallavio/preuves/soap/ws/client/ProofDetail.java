package com.dallavio.preuves.soap.ws.client;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Classe Java pour proofDetail complex type.
 * 
 * <p>
 * Le extrait de schéma suivant indique le contenu attendu figurant dans cette
 * classe.
 * 
 * <pre>
 * &lt;complexType name="proofDetail"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="bank" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="dataSize" type="{http://www.w3.org/2001/XMLSchema}long" minOccurs="0"/&gt;
 *         &lt;element name="date" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="fileType" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="group" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="id" type="{http://www.w3.org/2001/XMLSchema}long" minOccurs="0"/&gt;
 *         &lt;element name="protocole" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="ref" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="signers" type="proofActor" maxOccurs="unbounded" minOccurs="0" nillable="true"/&gt;
 *         &lt;element name="user" type="proofActor" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "proofDetail", propOrder = { "bank", "dataSize", "date",
		"fileType", "group", "id", "protocole", "ref", "signers", "user" })
public class ProofDetail {

	protected String bank;
	// dataSize and id are primitive longs. When the element is absent they read as 0, so a size of
	// 0 cannot be told from a missing size.
	protected long dataSize;
	protected String date;
	protected String fileType;
	protected String group;
	protected long id;
	// The field name is the element name under field access. Renaming protocole would change the
	// element and break the match with the schema.
	protected String protocole;
	protected String ref;
	// nillable means a null entry in signers is written as an xsi:nil element and read back as a
	// null entry. Code iterating this list must allow for null elements.
	@XmlElement(nillable = true)
	protected List<ProofActor> signers;
	// user is a single ProofActor without lazy creation. Unlike signers, getUser returns null when
	// no user element arrived.
	protected ProofActor user;

	/**
	 * Obtient la valeur de la propriété bank.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getBank() {
		return bank;
	}

	/**
	 * Définit la valeur de la propriété bank.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setBank(String value) {
		this.bank = value;
	}

	/**
	 * Obtient la valeur de la propriété dataSize.
	 * 
	 */
	public long getDataSize() {
		return dataSize;
	}

	/**
	 * Définit la valeur de la propriété dataSize.
	 * 
	 */
	public void setDataSize(long value) {
		this.dataSize = value;
	}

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
	 * Obtient la valeur de la propriété fileType.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getFileType() {
		return fileType;
	}

	/**
	 * Définit la valeur de la propriété fileType.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setFileType(String value) {
		this.fileType = value;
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
	 * Obtient la valeur de la propriété protocole.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getProtocole() {
		return protocole;
	}

	/**
	 * Définit la valeur de la propriété protocole.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setProtocole(String value) {
		this.protocole = value;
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
	 * Gets the value of the signers property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the signers property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getSigners().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link ProofActor }
	 * 
	 * 
	 */
	public List<ProofActor> getSigners() {
		// The field stays null when no signers element arrived. Creating the list here means
		// getSigners never returns null. Additions to the returned list go straight into this
		// object.
		if (signers == null) {
			signers = new ArrayList<ProofActor>();
		}
		return this.signers;
	}

	/**
	 * Obtient la valeur de la propriété user.
	 * 
	 * @return possible object is {@link ProofActor }
	 * 
	 */
	public ProofActor getUser() {
		return user;
	}

	/**
	 * Définit la valeur de la propriété user.
	 * 
	 * @param value
	 *            allowed object is {@link ProofActor }
	 * 
	 */
	public void setUser(ProofActor value) {
		this.user = value;
	}

}
