package cyvevia.depot;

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
 *         <element name="pFileIfNotMine" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="pAbonnementId" type="{http://www.w3.org/2001/XMLSchema}long"/>
 *         <element name="pUserId" type="{http://www.w3.org/2001/XMLSchema}long"/>
 *         <element name="pFileOperationType" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="pIsFileZipped" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         <element name="pBankCode" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="pIsSaisie" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         <element name="pProofFileIfNotMine" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="pProofFileType" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="pIsProofFileZipped" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         <element name="pIsSignature" type="{http://www.w3.org/2001/XMLSchema}long"/>
 *         <element name="pFichierAttache" type="{http://www.w3.org/2001/XMLSchema}base64Binary"/>
 *         <element name="pFichierPreuve" type="{http://www.w3.org/2001/XMLSchema}base64Binary"/>
 *         <element name="pIdentifiantExterne" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="pUsrIdent" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="pRefExtBanque" type="{http://www.w3.org/2001/XMLSchema}string"/>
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
    "pFileIfNotMine",
    "pAbonnementId",
    "pUserId",
    "pFileOperationType",
    "pIsFileZipped",
    "pBankCode",
    "pIsSaisie",
    "pProofFileIfNotMine",
    "pProofFileType",
    "pIsProofFileZipped",
    "pIsSignature",
    "pFichierAttache",
    "pFichierPreuve",
    "pIdentifiantExterne",
    "pUsrIdent",
    "pRefExtBanque"
})
@XmlRootElement(name = "pmfDepotFic")
public class PmfDepotFic {

    // With field access, JAXB maps these fields directly, in propOrder, and each field name is its
    // element name. The get, is and set methods do not affect the XML. A field renamed without the
    // same change in propOrder makes JAXBContext creation fail.
    protected String pFileIfNotMine;
    // pAbonnementId and pUserId are primitive longs. A missing element unmarshals to 0 and
    // marshalling always writes them, so 0 cannot mean "not sent".
    protected long pAbonnementId;
    protected long pUserId;
    // Any String field left null is omitted when marshalled.
    protected String pFileOperationType;
    // The three booleans are primitives, so absent elements read as false and the booleans are
    // always written.
    protected boolean pIsFileZipped;
    protected String pBankCode;
    protected boolean pIsSaisie;
    protected String pProofFileIfNotMine;
    protected String pProofFileType;
    protected boolean pIsProofFileZipped;
    // Although named like a flag, pIsSignature is a long, which is why its getter is
    // getPIsSignature and not an is-accessor. An absent element reads as 0.
    protected long pIsSignature;
    // required=true only shapes a schema generated from this class. JAXB does not check it at run
    // time, so a null array is still left out. Non-null arrays are written as base64 text.
    @XmlElement(required = true)
    protected byte[] pFichierAttache;
    // The same rule applies to pFichierPreuve. An empty array, unlike null, marshals as an empty
    // element.
    @XmlElement(required = true)
    protected byte[] pFichierPreuve;
    protected String pIdentifiantExterne;
    protected String pUsrIdent;
    // pRefExtBanque is last in propOrder, so it is the final child element written.
    protected String pRefExtBanque;

    // JAXB needs this no-argument constructor to unmarshal. All fields start as null, 0 or false.
    public PmfDepotFic() {
    	
    }
    
    // Arguments follow propOrder exactly. Same-typed parameters recur throughout: two adjacent
    // longs, two adjacent byte arrays and many Strings. A swapped pair therefore still compiles,
    // so check each call against propOrder.
    public PmfDepotFic(String pFileIfNotMine,
		    		  long pAbonnementId,
		    		  long pUserId,
		    		  String pFileOperationType,
		    		  boolean pIsFileZipped,
		    		  String pBankCode,
		    		  boolean pIsSaisie,
		    		  String pProofFileIfNotMine,
		    		  String pProofFileType,
		    		  boolean pIsProofFileZipped,
		    		  long pIsSignature,
		    		  byte[] pFichierAttache,
		    		  byte[] pFichierPreuve,
		    		  String pIdentifiantExterne,
		    		  String pUsrIdent,
		    		  String pRefExtBanque) {
    	this.pFileIfNotMine = pFileIfNotMine;
    	this.pAbonnementId = pAbonnementId;
    	this.pUserId = pUserId;
    	this.pFileOperationType = pFileOperationType;
    	this.pIsFileZipped = pIsFileZipped;
    	this.pBankCode = pBankCode;
    	this.pIsSaisie = pIsSaisie;
    	this.pProofFileIfNotMine = pProofFileIfNotMine;
    	this.pProofFileType = pProofFileType;
    	this.pIsProofFileZipped = pIsProofFileZipped;
    	this.pIsSignature = pIsSignature;
    	// The arrays are stored as passed, not copied. Changes the caller makes to them afterwards
    	// show up in this object and in any later marshalling.
    	this.pFichierAttache = pFichierAttache;
    	this.pFichierPreuve = pFichierPreuve;
    	this.pIdentifiantExterne = pIdentifiantExterne;
    	this.pUsrIdent = pUsrIdent;
    	this.pRefExtBanque = pRefExtBanque;
    }
    
    /**
     * Obtient la valeur de la propriété pFileIfNotMine.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPFileIfNotMine() {
        return pFileIfNotMine;
    }

    /**
     * Définit la valeur de la propriété pFileIfNotMine.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPFileIfNotMine(String value) {
        this.pFileIfNotMine = value;
    }

    /**
     * Obtient la valeur de la propriété pAbonnementId.
     * 
     */
    public long getPAbonnementId() {
        return pAbonnementId;
    }

    /**
     * Définit la valeur de la propriété pAbonnementId.
     * 
     */
    public void setPAbonnementId(long value) {
        this.pAbonnementId = value;
    }

    /**
     * Obtient la valeur de la propriété pUserId.
     * 
     */
    public long getPUserId() {
        return pUserId;
    }

    /**
     * Définit la valeur de la propriété pUserId.
     * 
     */
    public void setPUserId(long value) {
        this.pUserId = value;
    }

    /**
     * Obtient la valeur de la propriété pFileOperationType.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPFileOperationType() {
        return pFileOperationType;
    }

    /**
     * Définit la valeur de la propriété pFileOperationType.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPFileOperationType(String value) {
        this.pFileOperationType = value;
    }

    /**
     * Obtient la valeur de la propriété pIsFileZipped.
     * 
     */
    public boolean isPIsFileZipped() {
        // The is-prefix of this getter plays no part in binding, because access is by field.
        return pIsFileZipped;
    }

    /**
     * Définit la valeur de la propriété pIsFileZipped.
     * 
     */
    public void setPIsFileZipped(boolean value) {
        this.pIsFileZipped = value;
    }

    /**
     * Obtient la valeur de la propriété pBankCode.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPBankCode() {
        return pBankCode;
    }

    /**
     * Définit la valeur de la propriété pBankCode.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPBankCode(String value) {
        this.pBankCode = value;
    }

    /**
     * Obtient la valeur de la propriété pIsSaisie.
     * 
     */
    public boolean isPIsSaisie() {
        return pIsSaisie;
    }

    /**
     * Définit la valeur de la propriété pIsSaisie.
     * 
     */
    public void setPIsSaisie(boolean value) {
        this.pIsSaisie = value;
    }

    /**
     * Obtient la valeur de la propriété pProofFileIfNotMine.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPProofFileIfNotMine() {
        return pProofFileIfNotMine;
    }

    /**
     * Définit la valeur de la propriété pProofFileIfNotMine.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPProofFileIfNotMine(String value) {
        this.pProofFileIfNotMine = value;
    }

    /**
     * Obtient la valeur de la propriété pProofFileType.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPProofFileType() {
        return pProofFileType;
    }

    /**
     * Définit la valeur de la propriété pProofFileType.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPProofFileType(String value) {
        this.pProofFileType = value;
    }

    /**
     * Obtient la valeur de la propriété pIsProofFileZipped.
     * 
     */
    public boolean isPIsProofFileZipped() {
        return pIsProofFileZipped;
    }

    /**
     * Définit la valeur de la propriété pIsProofFileZipped.
     * 
     */
    public void setPIsProofFileZipped(boolean value) {
        this.pIsProofFileZipped = value;
    }

    /**
     * Obtient la valeur de la propriété pIsSignature.
     * 
     */
    public long getPIsSignature() {
        return pIsSignature;
    }

    /**
     * Définit la valeur de la propriété pIsSignature.
     * 
     */
    public void setPIsSignature(long value) {
        this.pIsSignature = value;
    }

    /**
     * Obtient la valeur de la propriété pFichierAttache.
     * 
     * @return
     *     possible object is
     *     byte[]
     */
    public byte[] getPFichierAttache() {
        // This returns the stored array itself, so a caller that modifies it modifies this object.
        return pFichierAttache;
    }

    /**
     * Définit la valeur de la propriété pFichierAttache.
     * 
     * @param value
     *     allowed object is
     *     byte[]
     */
    public void setPFichierAttache(byte[] value) {
        // This keeps a reference to the given array rather than a copy.
        this.pFichierAttache = value;
    }

    /**
     * Obtient la valeur de la propriété pFichierPreuve.
     * 
     * @return
     *     possible object is
     *     byte[]
     */
    public byte[] getPFichierPreuve() {
        // The array is shared in the same way as getPFichierAttache.
        return pFichierPreuve;
    }

    /**
     * Définit la valeur de la propriété pFichierPreuve.
     * 
     * @param value
     *     allowed object is
     *     byte[]
     */
    public void setPFichierPreuve(byte[] value) {
        // As with setPFichierAttache, this stores the caller's array itself.
        this.pFichierPreuve = value;
    }

    /**
     * Obtient la valeur de la propriété pIdentifiantExterne.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPIdentifiantExterne() {
        return pIdentifiantExterne;
    }

    /**
     * Définit la valeur de la propriété pIdentifiantExterne.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPIdentifiantExterne(String value) {
        this.pIdentifiantExterne = value;
    }

    /**
     * Obtient la valeur de la propriété pUsrIdent.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPUsrIdent() {
        return pUsrIdent;
    }

    /**
     * Définit la valeur de la propriété pUsrIdent.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPUsrIdent(String value) {
        this.pUsrIdent = value;
    }

    /**
     * Obtient la valeur de la propriété pRefExtBanque.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPRefExtBanque() {
        return pRefExtBanque;
    }

    /**
     * Définit la valeur de la propriété pRefExtBanque.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPRefExtBanque(String value) {
        this.pRefExtBanque = value;
    }

}
