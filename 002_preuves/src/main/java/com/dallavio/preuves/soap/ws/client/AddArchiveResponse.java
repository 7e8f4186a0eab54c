package com.dallavio.preuves.soap.ws.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Classe Java pour addArchiveResponse complex type.
 * 
 * <p>Le fragment de schéma suivant indique le contenu attendu figurant dans cette classe.
 * 
 * <pre>
 * &lt;complexType name="addArchiveResponse">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="addRsp" type="{http://server.preuves.dallavio.com/}proofAddResponse" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "addArchiveResponse", propOrder = {
    "addRsp"
})
public class AddArchiveResponse {

    // Optional in the schema, so this is null when the response carries no addRsp element. The
    // field name is the element name under FIELD access.
    protected ProofAddResponse addRsp;

    /**
     * Obtient la valeur de la propriété addRsp.
     * 
     * @return
     *     possible object is
     *     {@link ProofAddResponse }
     *     
     */
    public ProofAddResponse getAddRsp() {
        return addRsp;
    }

    /**
     * Définit la valeur de la propriété addRsp.
     * 
     * @param value
     *     allowed object is
     *     {@link ProofAddResponse }
     *     
     */
    public void setAddRsp(ProofAddResponse value) {
        this.addRsp = value;
    }

}
