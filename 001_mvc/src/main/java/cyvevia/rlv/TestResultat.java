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
    "pResultCode",
    "pResultDetail"
})
@XmlRootElement(name = "TestResultat")
public class TestResultat {

    // Always written as a primitive, and first per propOrder. It is 0 when the element is missing
    // on read, so a missing code and 0 cannot be told apart.
    protected int pResultCode;
    // Null leaves the element out, and a nil JAXBElement writes it with xsi:nil.
    @XmlElementRef(name = "pResultDetail", type = JAXBElement.class, required = false)
    protected JAXBElement<String> pResultDetail;

    /**
     * Constructeur par defaut.
     * 
     */
    public TestResultat() {
    }

    /**
     * Constructeur initialisant toutes les proprietes.
     * 
     */
    public TestResultat(int pResultCode, JAXBElement<String> pResultDetail) {
        // Both values are stored as given, without copying.
        this.pResultCode = pResultCode;
        this.pResultDetail = pResultDetail;
    }

    /**
     * Obtient la valeur de la propriai(c)tai; pResultCode.
     * 
     */
    public int getPResultCode() {
        return pResultCode;
    }

    /**
     * Dafinit la valeur de la propriai(c)tai; pResultCode.
     * 
     */
    public void setPResultCode(int value) {
        this.pResultCode = value;
    }

    /**
     * Obtient la valeur de la propriai(c)tai; pResultDetail.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public JAXBElement<String> getPResultDetail() {
        return pResultDetail;
    }

    /**
     * Dafinit la valeur de la propriai(c)tai; pResultDetail.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public void setPResultDetail(JAXBElement<String> value) {
        this.pResultDetail = value;
    }

}
