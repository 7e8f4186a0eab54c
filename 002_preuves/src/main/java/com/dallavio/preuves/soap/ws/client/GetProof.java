package com.dallavio.preuves.soap.ws.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Classe Java pour getProof complex type.
 * 
 * <p>Le fragment de schéma suivant indique le contenu attendu figurant dans cette classe.
 * 
 * <pre>
 * &lt;complexType name="getProof">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="ref" type="{http://www.w3.org/2001/XMLSchema}long"/>
 *         &lt;element name="files" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getProof", propOrder = {
    "ref",
    "files"
})
public class GetProof {

    // ref is required and always sent, as 0 if never set.
    protected long ref;
    // files is optional; null omits the element.
    protected String files;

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

    /**
     * Obtient la valeur de la propriété files.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getFiles() {
        return files;
    }

    /**
     * Définit la valeur de la propriété files.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setFiles(String value) {
        this.files = value;
    }

}
