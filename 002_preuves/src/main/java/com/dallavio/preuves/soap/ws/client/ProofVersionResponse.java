package com.dallavio.preuves.soap.ws.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for proofVersionResponse complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="proofVersionResponse">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="date" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="rtnCode" type="{http://www.w3.org/2001/XMLSchema}long"/>
 *         &lt;element name="rtnText" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="version" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "proofVersionResponse", propOrder = {
    "date",
    "rtnCode",
    "rtnText",
    "version"
})
public class ProofVersionResponse {

    // Access is by field, so JAXB reads these fields directly and skips the accessors. The XML
    // element order comes from propOrder (date, rtnCode, rtnText, version), not from the field
    // order.
    protected String date;
    // rtnCode is a primitive and a required element, so it reads 0 until set. A missing element
    // looks the same as a real 0. The String fields are optional and stay null when their element
    // is absent.
    protected long rtnCode;
    protected String rtnText;
    protected String version;

    /**
     * Gets the value of the date property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDate() {
        return date;
    }

    /**
     * Sets the value of the date property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDate(String value) {
        this.date = value;
    }

    /**
     * Gets the value of the rtnCode property.
     * 
     */
    public long getRtnCode() {
        return rtnCode;
    }

    /**
     * Sets the value of the rtnCode property.
     * 
     */
    public void setRtnCode(long value) {
        this.rtnCode = value;
    }

    /**
     * Gets the value of the rtnText property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getRtnText() {
        return rtnText;
    }

    /**
     * Sets the value of the rtnText property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setRtnText(String value) {
        this.rtnText = value;
    }

    /**
     * Gets the value of the version property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getVersion() {
        return version;
    }

    /**
     * Sets the value of the version property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setVersion(String value) {
        this.version = value;
    }

}
