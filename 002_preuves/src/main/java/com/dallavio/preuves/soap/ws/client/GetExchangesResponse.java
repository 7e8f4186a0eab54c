package com.dallavio.preuves.soap.ws.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Classe Java pour getExchangesResponse complex type.
 * 
 * <p>Le fragment de schéma suivant indique le contenu attendu figurant dans cette classe.
 * 
 * <pre>
 * &lt;complexType name="getExchangesResponse">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="prfExchanges" type="{http://server.preuves.dallavio.com/}proofExchangeResponse" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getExchangesResponse", propOrder = {
    "prfExchanges"
})
public class GetExchangesResponse {

    // Optional in the schema, so this is null when the response carries no prfExchanges element.
    // The field name is the element name under FIELD access.
    protected ProofExchangeResponse prfExchanges;

    /**
     * Obtient la valeur de la propriété prfExchanges.
     * 
     * @return
     *     possible object is
     *     {@link ProofExchangeResponse }
     *     
     */
    public ProofExchangeResponse getPrfExchanges() {
        return prfExchanges;
    }

    /**
     * Définit la valeur de la propriété prfExchanges.
     * 
     * @param value
     *     allowed object is
     *     {@link ProofExchangeResponse }
     *     
     */
    public void setPrfExchanges(ProofExchangeResponse value) {
        this.prfExchanges = value;
    }

}
