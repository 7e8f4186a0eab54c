package com.dallavio.preuves.soap.ws.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Classe Java pour getProofResponse complex type.
 * 
 * <p>Le fragment de schéma suivant indique le contenu attendu figurant dans cette classe.
 * 
 * <pre>
 * &lt;complexType name="getProofResponse">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="prfFiles" type="{http://server.preuves.dallavio.com/}proofFileResponse" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getProofResponse", propOrder = {
    "prfFiles"
})
public class GetProofResponse {

    // Optional in the schema, so this is null when the response carries no prfFiles element. The
    // field name is the element name under FIELD access.
    protected ProofFileResponse prfFiles;

    /**
     * Obtient la valeur de la propriété prfFiles.
     * 
     * @return
     *     possible object is
     *     {@link ProofFileResponse }
     *     
     */
    public ProofFileResponse getPrfFiles() {
        return prfFiles;
    }

    /**
     * Définit la valeur de la propriété prfFiles.
     * 
     * @param value
     *     allowed object is
     *     {@link ProofFileResponse }
     *     
     */
    public void setPrfFiles(ProofFileResponse value) {
        this.prfFiles = value;
    }

}
