package com.dallavio.preuves.soap.ws.client;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Classe Java pour proofFileDescr complex type.
 * 
 * <p>
 * Le extrait de schéma suivant indique le contenu attendu figurant dans cette
 * classe.
 * 
 * <pre>
 * &lt;complexType name="proofFileDescr"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="date" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="group" type="proofFileDescr" maxOccurs="unbounded" minOccurs="0" nillable="true"/&gt;
 *         &lt;element name="id" type="{http://www.w3.org/2001/XMLSchema}long" minOccurs="0"/&gt;
 *         &lt;element name="info" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="MD5" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="name" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="order" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/&gt;
 *         &lt;element name="ref" type="{http://www.w3.org/2001/XMLSchema}long" minOccurs="0"/&gt;
 *         &lt;element name="size" type="{http://www.w3.org/2001/XMLSchema}long" minOccurs="0"/&gt;
 *         &lt;element name="type" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "proofFileDescr", propOrder = { "date", "group", "id", "info",
		"md5", "name", "order", "ref", "size", "type" })
public class ProofFileDescr {

	protected String date;
	// group holds ProofFileDescr itself, so descriptors can nest to any depth, and each level has
	// its own list. Because the list is nillable, entries may come back as null.
	@XmlElement(nillable = true)
	protected List<ProofFileDescr> group;
	protected long id;
	protected String info;
	// The field is md5 but the element is MD5. propOrder uses the field name "md5".
	@XmlElement(name = "MD5")
	protected String md5;
	protected String name;
	protected int order;
	// ref is a long here, whereas ProofLine and ProofDetail carry ref as a String.
	protected long ref;
	// id, order, ref and size are primitives, so each reads as 0 when its element is absent.
	protected long size;
	protected String type;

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
	 * Gets the value of the group property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the group property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getGroup().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link ProofFileDescr }
	 * 
	 * 
	 */
	public List<ProofFileDescr> getGroup() {
		// For a descriptor with no nested entries, this returns an empty list rather than null. A
		// recursive walk therefore ends on an empty list instead of a null check.
		if (group == null) {
			group = new ArrayList<ProofFileDescr>();
		}
		return this.group;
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
	 * Obtient la valeur de la propriété info.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getInfo() {
		return info;
	}

	/**
	 * Définit la valeur de la propriété info.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setInfo(String value) {
		this.info = value;
	}

	/**
	 * Obtient la valeur de la propriété md5.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getMD5() {
		// The method names use upper case (getMD5, setMD5), but binding goes through the field, so
		// these names do not affect the XML.
		return md5;
	}

	/**
	 * Définit la valeur de la propriété md5.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setMD5(String value) {
		this.md5 = value;
	}

	/**
	 * Obtient la valeur de la propriété name.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getName() {
		return name;
	}

	/**
	 * Définit la valeur de la propriété name.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setName(String value) {
		this.name = value;
	}

	/**
	 * Obtient la valeur de la propriété order.
	 * 
	 */
	public int getOrder() {
		return order;
	}

	/**
	 * Définit la valeur de la propriété order.
	 * 
	 */
	public void setOrder(int value) {
		this.order = value;
	}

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
	 * Obtient la valeur de la propriété size.
	 * 
	 */
	public long getSize() {
		return size;
	}

	/**
	 * Définit la valeur de la propriété size.
	 * 
	 */
	public void setSize(long value) {
		this.size = value;
	}

	/**
	 * Obtient la valeur de la propriété type.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getType() {
		return type;
	}

	/**
	 * Définit la valeur de la propriété type.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setType(String value) {
		this.type = value;
	}

}
