package com.dallavio.preuves.soap.ws.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Classe Java pour getArchiveResponse complex type.
 * 
 * <p>Le fragment de schéma suivant indique le contenu attendu figurant dans cette classe.
 * 
 * <pre>
 * &lt;complexType name="getArchiveResponse">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="prfArchive" type="{http://server.preuves.dallavio.com/}proofDetail" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getArchiveResponse", propOrder = {
    "prfArchive"
})
public class GetArchiveResponse {

    // Optional in the schema, so this is null when the response carries no prfArchive element. The
    // field name is the element name under FIELD access.
    protected ProofDetail prfArchive;

    /**
     * Obtient la valeur de la propriété prfArchive.
     * 
     * @return
     *     possible object is
     *     {@link ProofDetail }
     *     
     */
    public ProofDetail getPrfArchive() {
        return prfArchive;
    }

    /**
     * Définit la valeur de la propriété prfArchive.
     * 
     * @param value
     *     allowed object is
     *     {@link ProofDetail }
     *     
     */
    public void setPrfArchive(ProofDetail value) {
        this.prfArchive = value;
    }

}
