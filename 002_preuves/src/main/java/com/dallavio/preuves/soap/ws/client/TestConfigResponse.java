package com.dallavio.preuves.soap.ws.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for testConfigResponse complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="testConfigResponse">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="config" type="proofConfigResponse" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "testConfigResponse", propOrder = {
    "config"
})
public class TestConfigResponse {

    // The config element is optional, so callers must expect null when the response carries no
    // config. The field name is the element name, so renaming it breaks mapping.
    protected ProofConfigResponse config;

    /**
     * Gets the value of the config property.
     * 
     * @return
     *     possible object is
     *     {@link ProofConfigResponse }
     *     
     */
    public ProofConfigResponse getConfig() {
        return config;
    }

    /**
     * Sets the value of the config property.
     * 
     * @param value
     *     allowed object is
     *     {@link ProofConfigResponse }
     *     
     */
    public void setConfig(ProofConfigResponse value) {
        this.config = value;
    }

}
