package com.dallavio.preuves.soap.ws.client;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Classe Java pour proofListResponse complex type.
 * 
 * <p>
 * Le extrait de schéma suivant indique le contenu attendu figurant dans cette
 * classe.
 * 
 * <pre>
 * &lt;complexType name="proofListResponse"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="index" type="{http://www.w3.org/2001/XMLSchema}long" minOccurs="0"/&gt;
 *         &lt;element name="nbElt" type="{http://www.w3.org/2001/XMLSchema}long" minOccurs="0"/&gt;
 *         &lt;element name="nbPage" type="{http://www.w3.org/2001/XMLSchema}long" minOccurs="0"/&gt;
 *         &lt;element name="page" type="{http://www.w3.org/2001/XMLSchema}long" minOccurs="0"/&gt;
 *         &lt;element name="pagelength" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/&gt;
 *         &lt;element name="proofs" type="proofLine" maxOccurs="unbounded" minOccurs="0"/&gt;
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
@XmlType(name = "proofListResponse", propOrder = { "index", "nbElt", "nbPage",
		"page", "pagelength", "proofs", "rtnCode", "rtnText" })
public class ProofListResponse {

	// index, nbElt, nbPage and page are longs, while pagelength is an int. All are primitives, so
	// an absent element reads as 0, indistinguishable from a real 0.
	protected long index;
	protected long nbElt;
	protected long nbPage;
	protected long page;
	// The element is named pagelength, all lower case, after the field. Renaming the field, say to
	// pageLength, would change the element and break the match.
	protected int pagelength;
	// Nothing in this class checks proofs.size() against nbElt or pagelength. The values are
	// stored as sent.
	protected List<ProofLine> proofs;
	protected long rtnCode;
	protected String rtnText;

	/**
	 * Obtient la valeur de la propriété index.
	 * 
	 */
	public long getIndex() {
		return index;
	}

	/**
	 * Définit la valeur de la propriété index.
	 * 
	 */
	public void setIndex(long value) {
		this.index = value;
	}

	/**
	 * Obtient la valeur de la propriété nbElt.
	 * 
	 */
	public long getNbElt() {
		return nbElt;
	}

	/**
	 * Définit la valeur de la propriété nbElt.
	 * 
	 */
	public void setNbElt(long value) {
		this.nbElt = value;
	}

	/**
	 * Obtient la valeur de la propriété nbPage.
	 * 
	 */
	public long getNbPage() {
		return nbPage;
	}

	/**
	 * Définit la valeur de la propriété nbPage.
	 * 
	 */
	public void setNbPage(long value) {
		this.nbPage = value;
	}

	/**
	 * Obtient la valeur de la propriété page.
	 * 
	 */
	public long getPage() {
		return page;
	}

	/**
	 * Définit la valeur de la propriété page.
	 * 
	 */
	public void setPage(long value) {
		this.page = value;
	}

	/**
	 * Obtient la valeur de la propriété pagelength.
	 * 
	 */
	public int getPagelength() {
		return pagelength;
	}

	/**
	 * Définit la valeur de la propriété pagelength.
	 * 
	 */
	public void setPagelength(int value) {
		this.pagelength = value;
	}

	/**
	 * Gets the value of the proofs property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the proofs property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getProofs().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link ProofLine }
	 * 
	 * 
	 */
	public List<ProofLine> getProofs() {
		// The field is left null when no proofs elements arrived. The getter then returns an empty
		// list, and additions go into this object.
		if (proofs == null) {
			proofs = new ArrayList<ProofLine>();
		}
		return this.proofs;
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
