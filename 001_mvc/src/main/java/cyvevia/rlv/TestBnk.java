package cyvevia.rlv;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Classe Java pour anonymous complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "pBankCode"
})
@XmlRootElement(name = "TestBnk")
public class TestBnk {

    // Only field of root element TestBnk. A null reference writes TestBnk with no child. A
    // JAXBElement with its nil flag set writes pBankCode with xsi:nil instead.
    @XmlElementRef(name = "pBankCode", type = JAXBElement.class, required = false)
    protected JAXBElement<String> pBankCode;

    /**
     * Constructeur par defaut.
     * 
     */
    public TestBnk() {
    }

    /**
     * Constructeur initialisant la propriete pBankCode.
     * 
     */
    public TestBnk(JAXBElement<String> pBankCode) {
        // Stored by reference, not copied.
        this.pBankCode = pBankCode;
    }

    /**
     * Obtient la valeur de la propriai(c)tai; pBankCode.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public JAXBElement<String> getPBankCode() {
        return pBankCode;
    }

    /**
     * Dafinit la valeur de la propriai(c)tai; pBankCode.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public void setPBankCode(JAXBElement<String> value) {
        this.pBankCode = value;
    }

}
