package com.dallavio.preuves.soap.ws.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Classe Java pour getArchListResponse complex type.
 * 
 * <p>Le fragment de schéma suivant indique le contenu attendu figurant dans cette classe.
 * 
 * <pre>
 * &lt;complexType name="getArchListResponse">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="prfListRsp" type="{http://server.preuves.dallavio.com/}proofListResponse" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getArchListResponse", propOrder = {
    "prfListRsp"
})
public class GetArchListResponse {

    // Optional in the schema, so this is null when the response carries no prfListRsp element. The
    // field name is the element name under FIELD access.
    protected ProofListResponse prfListRsp;

    /**
     * Obtient la valeur de la propriété prfListRsp.
     * 
     * @return
     *     possible object is
     *     {@link ProofListResponse }
     *     
     */
    public ProofListResponse getPrfListRsp() {
        return prfListRsp;
    }

    /**
     * Définit la valeur de la propriété prfListRsp.
     * 
     * @param value
     *     allowed object is
     *     {@link ProofListResponse }
     *     
     */
    public void setPrfListRsp(ProofListResponse value) {
        this.prfListRsp = value;
    }

}
