package com.dallavio.preuves.soap.ws.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for versionResponse complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="versionResponse">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="version" type="proofVersionResponse" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "versionResponse", propOrder = {
    "version"
})
public class VersionResponse {

    // The version element is optional, so this can be null even on a successful call. The field
    // name is the element name and must match propOrder.
    protected ProofVersionResponse version;

    /**
     * Gets the value of the version property.
     * 
     * @return
     *     possible object is
     *     {@link ProofVersionResponse }
     *     
     */
    public ProofVersionResponse getVersion() {
        return version;
    }

    /**
     * Sets the value of the version property.
     * 
     * @param value
     *     allowed object is
     *     {@link ProofVersionResponse }
     *     
     */
    public void setVersion(ProofVersionResponse value) {
        this.version = value;
    }

}
