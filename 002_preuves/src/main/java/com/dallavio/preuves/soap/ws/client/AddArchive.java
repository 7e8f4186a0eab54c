package com.dallavio.preuves.soap.ws.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Classe Java pour addArchive complex type.
 * 
 * <p>Le fragment de schéma suivant indique le contenu attendu figurant dans cette classe.
 * 
 * <pre>
 * &lt;complexType name="addArchive">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="descr" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="zippped" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "addArchive", propOrder = {
    "descr",
    "zippped"
})
public class AddArchive {

    // Both elements are optional in the schema, so either may be null after unmarshalling. With
    // FIELD access the field names are the XML element names, so renaming zippped changes the wire
    // format.
    protected String descr;
    protected String zippped;

    /**
     * Obtient la valeur de la propriété descr.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDescr() {
        return descr;
    }

    /**
     * Définit la valeur de la propriété descr.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDescr(String value) {
        this.descr = value;
    }

    /**
     * Obtient la valeur de la propriété zippped.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getZippped() {
        return zippped;
    }

    /**
     * Définit la valeur de la propriété zippped.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setZippped(String value) {
        this.zippped = value;
    }

}
