package com.dallavio.preuves.soap.ws.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Classe Java pour getExchanges complex type.
 * 
 * <p>Le fragment de schéma suivant indique le contenu attendu figurant dans cette classe.
 * 
 * <pre>
 * &lt;complexType name="getExchanges">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="ref" type="{http://www.w3.org/2001/XMLSchema}long"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getExchanges", propOrder = {
    "ref"
})
public class GetExchanges {

    // ref is a required long. Left unset, it is sent as 0 rather than omitted.
    protected long ref;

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

}
