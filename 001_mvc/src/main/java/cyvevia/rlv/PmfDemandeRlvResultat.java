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
    "pResultDetail",
    "pTicketIdList"
})
@XmlRootElement(name = "pmfDemandeRlvResultat")
public class PmfDemandeRlvResultat {

    // Primitive, so the element is always written, and it reads as 0 when missing. A response
    // without pResultCode therefore looks the same as one carrying 0. Fields are bound directly in
    // propOrder sequence under root pmfDemandeRlvResultat.
    protected int pResultCode;
    @XmlElementRef(name = "pResultDetail", type = JAXBElement.class, required = false)
    protected JAXBElement<String> pResultDetail;
    // Typed as one String, not a collection, so it maps to a single element. Null omits it, and a
    // nil JAXBElement writes it with xsi:nil.
    @XmlElementRef(name = "pTicketIdList", type = JAXBElement.class, required = false)
    protected JAXBElement<String> pTicketIdList;

    /**
     * Constructeur par defaut.
     * 
     */
    public PmfDemandeRlvResultat() {
    }

    /**
     * Constructeur initialisant toutes les proprietes.
     * 
     */
    public PmfDemandeRlvResultat(int pResultCode, JAXBElement<String> pResultDetail, JAXBElement<String> pTicketIdList) {
        // Stored by reference as given, not copied.
        this.pResultCode = pResultCode;
        this.pResultDetail = pResultDetail;
        this.pTicketIdList = pTicketIdList;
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

    /**
     * Obtient la valeur de la propriai(c)tai; pTicketIdList.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public JAXBElement<String> getPTicketIdList() {
        return pTicketIdList;
    }

    /**
     * Dafinit la valeur de la propriai(c)tai; pTicketIdList.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public void setPTicketIdList(JAXBElement<String> value) {
        this.pTicketIdList = value;
    }

}
