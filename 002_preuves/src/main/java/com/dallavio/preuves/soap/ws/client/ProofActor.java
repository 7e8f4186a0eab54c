package com.dallavio.preuves.soap.ws.client;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Classe Java pour proofActor complex type.
 * 
 * <p>
 * Le extrait de schéma suivant indique le contenu attendu figurant dans cette
 * classe.
 * 
 * <pre>
 * &lt;complexType name="proofActor"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="certs" type="proofCert" maxOccurs="unbounded" minOccurs="0" nillable="true"/&gt;
 *         &lt;element name="group" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="id" type="{http://www.w3.org/2001/XMLSchema}long" minOccurs="0"/&gt;
 *         &lt;element name="name" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="order" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/&gt;
 *         &lt;element name="ref" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="role" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "proofActor", propOrder = { "certs", "group", "id", "name",
		"order", "ref", "role" })
public class ProofActor {

	// Binding is by field (XmlAccessType.FIELD), so field names become element names and must
	// match the propOrder entries. nillable lets a null entry in certs be written as an element
	// marked xsi:nil instead of being dropped. Such an element comes back as a null entry, so code
	// walking the list must expect nulls.
	@XmlElement(nillable = true)
	protected List<ProofCert> certs;
	protected String group;
	// id and order are primitives. An absent element reads as 0, which cannot be told apart from
	// an explicit 0. Marshalling always writes them, even if they were never set.
	protected long id;
	protected String name;
	protected int order;
	protected String ref;
	protected String role;

	/**
	 * Gets the value of the certs property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the certs property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getCerts().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list {@link ProofCert
	 * }
	 * 
	 * 
	 */
	public List<ProofCert> getCerts() {
		// JAXB leaves the field null when no certs element arrived. Creating the list here means
		// callers always get a list, possibly empty. It is the live list, which is why there is no
		// setter.
		if (certs == null) {
			certs = new ArrayList<ProofCert>();
		}
		return this.certs;
	}

	/**
	 * Ajoute un certificat de l'acteur.
	 */
	public void addCert(ProofCert cert) {
		// Going through getCerts makes sure the list exists before the add. Adding to the field
		// directly would fail while it is still null.
		getCerts().add(cert);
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
	 * Obtient la valeur de la propriété role.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getRole() {
		return role;
	}

	/**
	 * Définit la valeur de la propriété role.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setRole(String value) {
		this.role = value;
	}

}
