package cyvevia.ctrlcrl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Classe Java pour anonymous complex type.
 * 
 * <p>Le fragment de schéma suivant indique le contenu attendu figurant dans cette classe.
 * 
 * <pre>{@code
 * <complexType>
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="pCertificat" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="pTailleCert" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         <element name="pTypeCert" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="pCBNCode" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * }</pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "pCertificat",
    "pTailleCert",
    "pTypeCert",
    "pcbnCode"
})
@XmlRootElement(name = "pmfControleCRL")
public class PmfControleCRL {

    // With field access, JAXB reads and writes these fields directly, and the accessors below play
    // no part in the XML. Each field name is its element name unless an XmlElement overrides it.
    // propOrder lists field names, not element names, so it must change with any field rename.
    protected String pCertificat;
    // This is a primitive, so a missing pTailleCert element unmarshals to 0 and marshalling always
    // writes it.
    protected int pTailleCert;
    protected String pTypeCert;
    // The XML element is pCBNCode, while the Java field and its propOrder entry stay pcbnCode.
    @XmlElement(name = "pCBNCode")
    protected String pcbnCode;

    // JAXB needs this no-argument constructor to unmarshal.
    public PmfControleCRL() {
    	
    }
    
    // Arguments follow propOrder. pTypeCert and pcbnCode are adjacent Strings, so swapping them
    // still compiles.
    public PmfControleCRL(String pCertificat, int pTailleCert, String pTypeCert, String pcbnCode) {
    	this.pCertificat = pCertificat;
    	this.pTailleCert = pTailleCert;
    	this.pTypeCert = pTypeCert;
    	this.pcbnCode = pcbnCode;
    }
    
    /**
     * Obtient la valeur de la propriété pCertificat.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPCertificat() {
        return pCertificat;
    }

    /**
     * Définit la valeur de la propriété pCertificat.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPCertificat(String value) {
        this.pCertificat = value;
    }

    /**
     * Obtient la valeur de la propriété pTailleCert.
     * 
     */
    public int getPTailleCert() {
        return pTailleCert;
    }

    /**
     * Définit la valeur de la propriété pTailleCert.
     * 
     */
    public void setPTailleCert(int value) {
        this.pTailleCert = value;
    }

    /**
     * Obtient la valeur de la propriété pTypeCert.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPTypeCert() {
        return pTypeCert;
    }

    /**
     * Définit la valeur de la propriété pTypeCert.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPTypeCert(String value) {
        this.pTypeCert = value;
    }

    /**
     * Obtient la valeur de la propriété pcbnCode.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPCBNCode() {
        return pcbnCode;
    }

    /**
     * Définit la valeur de la propriété pcbnCode.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPCBNCode(String value) {
        this.pcbnCode = value;
    }

}
