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
    "pAbonnementId",
    "pCusId",
    "pContrat",
    "pFlux",
    "pOperationTypeInternal",
    "pOperationType",
    "pBankCode",
    "pDateDebut",
    "pDateFin",
    "pNumeroCompte",
    "pIsZipped",
    "pbtfContainer"
})
@XmlRootElement(name = "pmfDemandeRlv")
public class PmfDemandeRlv {

    // Access is FIELD, so JAXB reads and writes these fields directly and the getters and setters
    // below play no part in marshalling. Each field name must match a propOrder entry exactly, or
    // creating the JAXBContext fails. Output follows propOrder, not declaration order. As an
    // unannotated primitive, this field is always written as element pAbonnementId. A document
    // without that element leaves it at 0, so 0 and a missing value cannot be told apart.
    protected long pAbonnementId;
    // Same rule as pAbonnementId: always written, and 0 after reading a document that lacks the
    // element.
    protected long pCusId;
    // A null field leaves the element out entirely. A JAXBElement with its nil flag set is written
    // as an empty element carrying xsi:nil. This keeps "not sent" distinct from "sent as nil",
    // which a plain String field could not do. JAXB resolves this reference by element name
    // through an @XmlElementDecl, so the name here must match that declaration.
    @XmlElementRef(name = "pContrat", type = JAXBElement.class, required = false)
    protected JAXBElement<String> pContrat;
    @XmlElementRef(name = "pFlux", type = JAXBElement.class, required = false)
    protected JAXBElement<String> pFlux;
    @XmlElementRef(name = "pOperationTypeInternal", type = JAXBElement.class, required = false)
    protected JAXBElement<String> pOperationTypeInternal;
    @XmlElementRef(name = "pOperationType", type = JAXBElement.class, required = false)
    protected JAXBElement<String> pOperationType;
    @XmlElementRef(name = "pBankCode", type = JAXBElement.class, required = false)
    protected JAXBElement<String> pBankCode;
    @XmlElementRef(name = "pDateDebut", type = JAXBElement.class, required = false)
    protected JAXBElement<String> pDateDebut;
    @XmlElementRef(name = "pDateFin", type = JAXBElement.class, required = false)
    protected JAXBElement<String> pDateFin;
    @XmlElementRef(name = "pNumeroCompte", type = JAXBElement.class, required = false)
    protected JAXBElement<String> pNumeroCompte;
    // Primitive, so it is always written, and it reads back as false when the element is absent.
    protected boolean pIsZipped;
    // Field name and element name differ in case. propOrder must list the field name
    // pbtfContainer, while the element on the wire is pBTFContainer. Renaming only one side breaks
    // the mapping.
    @XmlElementRef(name = "pBTFContainer", type = JAXBElement.class, required = false)
    protected JAXBElement<String> pbtfContainer;

    /**
     * Constructeur par defaut.
     * 
     */
    public PmfDemandeRlv() {
    }

    /**
     * Constructeur initialisant toutes les proprietes.
     * 
     */
    public PmfDemandeRlv(long pAbonnementId, long pCusId, JAXBElement<String> pContrat, JAXBElement<String> pFlux,
            JAXBElement<String> pOperationTypeInternal, JAXBElement<String> pOperationType,
            JAXBElement<String> pBankCode, JAXBElement<String> pDateDebut, JAXBElement<String> pDateFin,
            JAXBElement<String> pNumeroCompte, boolean pIsZipped, JAXBElement<String> pbtfContainer) {
        // References are stored as given, not copied, so a JAXBElement passed here stays shared
        // with the caller and later changes to it show up in this object. Null arguments are
        // accepted and leave the matching element out.
        this.pAbonnementId = pAbonnementId;
        this.pCusId = pCusId;
        this.pContrat = pContrat;
        this.pFlux = pFlux;
        this.pOperationTypeInternal = pOperationTypeInternal;
        this.pOperationType = pOperationType;
        this.pBankCode = pBankCode;
        this.pDateDebut = pDateDebut;
        this.pDateFin = pDateFin;
        this.pNumeroCompte = pNumeroCompte;
        this.pIsZipped = pIsZipped;
        this.pbtfContainer = pbtfContainer;
    }

    /**
     * Obtient la valeur de la propria(c)tai; pAbonnementId.
     * 
     */
    public long getPAbonnementId() {
        return pAbonnementId;
    }

    /**
     * Dafinit la valeur de la propriai(c)tai; pAbonnementId.
     * 
     */
    public void setPAbonnementId(long value) {
        this.pAbonnementId = value;
    }

    /**
     * Obtient la valeur de la propriai(c)tai; pCusId.
     * 
     */
    public long getPCusId() {
        return pCusId;
    }

    /**
     * Dafinit la valeur de la propriai(c)tai; pCusId.
     * 
     */
    public void setPCusId(long value) {
        this.pCusId = value;
    }

    /**
     * Obtient la valeur de la propriai(c)tai; pContrat.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public JAXBElement<String> getPContrat() {
        return pContrat;
    }

    /**
     * Dafinit la valeur de la propriai(c)tai; pContrat.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public void setPContrat(JAXBElement<String> value) {
        this.pContrat = value;
    }

    /**
     * Obtient la valeur de la propriai(c)tai; pFlux.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public JAXBElement<String> getPFlux() {
        return pFlux;
    }

    /**
     * Dafinit la valeur de la propriai(c)tai; pFlux.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public void setPFlux(JAXBElement<String> value) {
        this.pFlux = value;
    }

    /**
     * Obtient la valeur de la propriai(c)tai; pOperationTypeInternal.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public JAXBElement<String> getPOperationTypeInternal() {
        return pOperationTypeInternal;
    }

    /**
     * Dafinit la valeur de la propriai(c)tai; pOperationTypeInternal.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public void setPOperationTypeInternal(JAXBElement<String> value) {
        this.pOperationTypeInternal = value;
    }

    /**
     * Obtient la valeur de la propriai(c)tai; pOperationType.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public JAXBElement<String> getPOperationType() {
        return pOperationType;
    }

    /**
     * Dafinit la valeur de la propriai(c)tai; pOperationType.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public void setPOperationType(JAXBElement<String> value) {
        this.pOperationType = value;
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

    /**
     * Obtient la valeur de la propriai(c)tai; pDateDebut.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public JAXBElement<String> getPDateDebut() {
        return pDateDebut;
    }

    /**
     * Dafinit la valeur de la propriai(c)tai; pDateDebut.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public void setPDateDebut(JAXBElement<String> value) {
        this.pDateDebut = value;
    }

    /**
     * Obtient la valeur de la propriai(c)tai; pDateFin.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public JAXBElement<String> getPDateFin() {
        return pDateFin;
    }

    /**
     * Dafinit la valeur de la propriai(c)tai; pDateFin.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public void setPDateFin(JAXBElement<String> value) {
        this.pDateFin = value;
    }

    /**
     * Obtient la valeur de la propriai(c)tai; pNumeroCompte.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public JAXBElement<String> getPNumeroCompte() {
        return pNumeroCompte;
    }

    /**
     * Dafinit la valeur de la propriai(c)tai; pNumeroCompte.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public void setPNumeroCompte(JAXBElement<String> value) {
        this.pNumeroCompte = value;
    }

    /**
     * Obtient la valeur de la propriai(c)tai; pIsZipped.
     * 
     */
    public boolean isPIsZipped() {
        return pIsZipped;
    }

    /**
     * Dafinit la valeur de la propriai(c)tai; pIsZipped.
     * 
     */
    public void setPIsZipped(boolean value) {
        this.pIsZipped = value;
    }

    /**
     * Obtient la valeur de la propriai(c)tai; pbtfContainer.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public JAXBElement<String> getPBTFContainer() {
        // The accessor pair follows the element's casing, PBTFContainer, rather than the field's.
        return pbtfContainer;
    }

    /**
     * Dafinit la valeur de la propriai(c)tai; pbtfContainer.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link String }{@code >}
     *     
     */
    public void setPBTFContainer(JAXBElement<String> value) {
        this.pbtfContainer = value;
    }

}
