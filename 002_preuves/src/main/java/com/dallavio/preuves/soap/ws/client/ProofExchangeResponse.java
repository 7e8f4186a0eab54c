package com.dallavio.preuves.soap.ws.client;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Classe Java pour proofExchangeResponse complex type.
 * 
 * <p>
 * Le extrait de schéma suivant indique le contenu attendu figurant dans cette
 * classe.
 * 
 * <pre>
 * &lt;complexType name="proofExchangeResponse"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="msgList" type="proofFileDescr" maxOccurs="unbounded" minOccurs="0"/&gt;
 *         &lt;element name="nbMsg" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/&gt;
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
@XmlType(name = "proofExchangeResponse", propOrder = { "msgList", "nbMsg",
		"rtnCode", "rtnText" })
public class ProofExchangeResponse {

	// Unlike certs, signers and group, msgList has no nillable setting. A null entry in it is
	// therefore not written as an xsi:nil element.
	protected List<ProofFileDescr> msgList;
	// nbMsg is a separate count sent by the server, and nothing here ties it to msgList.size(). An
	// absent element reads as 0.
	protected int nbMsg;
	protected long rtnCode;
	protected String rtnText;

	/**
	 * Gets the value of the msgList property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the msgList property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getMsgList().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link ProofFileDescr }
	 * 
	 * 
	 */
	public List<ProofFileDescr> getMsgList() {
		// JAXB leaves the field null when the response has no msgList elements. This makes the
		// getter return an empty list in that case instead of null.
		if (msgList == null) {
			msgList = new ArrayList<ProofFileDescr>();
		}
		return this.msgList;
	}

	/**
	 * Obtient la valeur de la propriété nbMsg.
	 * 
	 */
	public int getNbMsg() {
		return nbMsg;
	}

	/**
	 * Définit la valeur de la propriété nbMsg.
	 * 
	 */
	public void setNbMsg(int value) {
		this.nbMsg = value;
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
