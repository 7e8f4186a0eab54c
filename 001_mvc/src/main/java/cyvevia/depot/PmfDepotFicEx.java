/*
 * Carries the parameters of one file deposit as a JAXB-bound XML element named pmfDepotFicEx.
 * Access is by field, so JAXB reads and writes the protected fields directly, in the propOrder
 * sequence, while the getters and setters serve Java callers only. The main file travels as a
 * DataHandler marked as binary MIME content and the proof file as a byte array, alongside ids,
 * codes and flags. A caller either fills everything through the full constructor or starts from
 * the empty one and uses setters.
 */
package cyvevia.depot;

import javax.activation.DataHandler;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlMimeType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder fixes the order of child elements on output and in a generated schema, and must list
 * every bound field by its field name (pbtfContainer, not the wire name pBTFContainer), or
 * building the JAXB context fails. The empty type name makes the type anonymous, nested in the
 * root element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "pFileIfNotMime",
    "pAbonnementId",
    "pUserId",
    "pContrat",
    "pFlux",
    "pMsgEbicsId",
    "pFileOperationTypeInternal",
    "pFileOperationType",
    "pIsFileZipped",
    "pbtfContainer",
    "pBankCode",
    "pIsSaisie",
    "pProofFileIfNotMime",
    "pProofFileType",
    "pIsProofFileZipped",
    "pIsSignature",
    "pFichierAttache",
    "pFichierPreuve",
    "pIdentifiantExterne",
    "pUsrIdent",
    "pRefExtBanque"
})
@XmlRootElement(name = "pmfDepotFicEx")
public class PmfDepotFicEx {

    // A null String field is left out when marshalled, and an absent element leaves the field null
    // after unmarshalling.
    protected String pFileIfNotMime;
    // Primitive fields can never be null, so they are always written, and a missing element leaves
    // 0 here or false for the boolean fields.
    protected long pAbonnementId;
    protected long pUserId;
    protected String pContrat;
    protected String pFlux;
    protected String pMsgEbicsId;
    protected String pFileOperationTypeInternal;
    protected String pFileOperationType;
    protected boolean pIsFileZipped;
    // The field name differs in case from the wire name, so the element is renamed to
    // pBTFContainer here.
    @XmlElement(name = "pBTFContainer")
    protected String pbtfContainer;
    protected String pBankCode;
    protected boolean pIsSaisie;
    protected String pProofFileIfNotMime;
    protected String pProofFileType;
    protected boolean pIsProofFileZipped;
    // Held as a long, so it is exchanged as a numeric xs:long element, not as true or false like
    // the boolean fields.
    protected long pIsSignature;
    // The MIME type marks the content as binary, which lets a web service stack with MTOM enabled
    // send it as an attachment instead of inline base64. required=true shapes a generated schema
    // but is not checked on unmarshalling.
    @XmlElement(required = true)
    @XmlMimeType("application/octet-stream")
    protected DataHandler pFichierAttache;
    // A byte array maps to xs:base64Binary, so the whole proof file is held in memory at once.
    @XmlElement(required = true)
    protected byte[] pFichierPreuve;
    protected String pIdentifiantExterne;
    protected String pUsrIdent;
    protected String pRefExtBanque;
    // JAXB creates instances through this no-argument constructor before it fills the fields.
    public PmfDepotFicEx() {

    }

    // Takes the values in propOrder sequence and stores them as given, with no checks and no
    // copies, so the DataHandler and the byte array stay shared with the caller.
    public PmfDepotFicEx(
    		final String pFileIfNotMime,             
    		final long pAbonnementId,  
    		final long pUserId,
    		final String pContrat,
    		final String pFlux,
    		final String pMsgEbicsId,
    		final String pFileOperationTypeInternal,
    		final String pFileOperationType,
    		final boolean pIsFileZipped,
    		final String pbtfContainer,
    		final String pBankCode,
    		final boolean pIsSaisie,
    		final String pProofFileIfNotMime,
    		final String pProofFileType,
    		final boolean pIsProofFileZipped,
    		final long pIsSignature, 
    		final DataHandler pFichierAttache,
    		final byte[] pFichierPreuve,
    		final String pIdentifiantExterne,
    		final String pUsrIdent,
    		final String pRefExtBanque) {
    	super();
    	this.pFileIfNotMime=pFileIfNotMime;               
    	this.pAbonnementId=pAbonnementId;      
    	this.pUserId=pUserId;      
    	this.pContrat=pContrat     ;           
    	this.pFlux=pFlux            ;          
    	this.pMsgEbicsId=pMsgEbicsId ;         
    	this.pFileOperationTypeInternal=pFileOperationTypeInternal;
    	this.pFileOperationType=pFileOperationType;       
    	this.pIsFileZipped=pIsFileZipped;            
    	this.pbtfContainer=pbtfContainer;                  
    	this.pBankCode=pBankCode;                
    	this.pIsSaisie=pIsSaisie;               
    	this.pProofFileIfNotMime=pProofFileIfNotMime;          
    	this.pProofFileType=pProofFileType;               
    	this.pIsProofFileZipped=pIsProofFileZipped;         
    	this.pIsSignature=pIsSignature;               
    	this.pFichierAttache=pFichierAttache;               
    	this.pFichierPreuve=pFichierPreuve;               
    	this.pIdentifiantExterne=pIdentifiantExterne;          
    	this.pUsrIdent=pUsrIdent;               
    	this.pRefExtBanque=pRefExtBanque;             
    }
    
    public String getPFileIfNotMime() {
        return pFileIfNotMime;
    }

    public void setPFileIfNotMime(String value) {
        this.pFileIfNotMime = value;
    }

    public long getPAbonnementId() {
        return pAbonnementId;
    }

    public void setPAbonnementId(long value) {
        this.pAbonnementId = value;
    }

    public long getPUserId() {
        return pUserId;
    }

    public void setPUserId(long value) {
        this.pUserId = value;
    }

    public String getPContrat() {
        return pContrat;
    }

    public void setPContrat(String value) {
        this.pContrat = value;
    }

    public String getPFlux() {
        return pFlux;
    }

    public void setPFlux(String value) {
        this.pFlux = value;
    }

    public String getPMsgEbicsId() {
        return pMsgEbicsId;
    }

    public void setPMsgEbicsId(String value) {
        this.pMsgEbicsId = value;
    }

    public String getPFileOperationTypeInternal() {
        return pFileOperationTypeInternal;
    }

    public void setPFileOperationTypeInternal(String value) {
        this.pFileOperationTypeInternal = value;
    }

    public String getPFileOperationType() {
        return pFileOperationType;
    }

    public void setPFileOperationType(String value) {
        this.pFileOperationType = value;
    }

    public boolean isPIsFileZipped() {
        return pIsFileZipped;
    }

    public void setPIsFileZipped(boolean value) {
        this.pIsFileZipped = value;
    }

    public String getPBTFContainer() {
        return pbtfContainer;
    }

    public void setPBTFContainer(String value) {
        this.pbtfContainer = value;
    }

    public String getPBankCode() {
        return pBankCode;
    }

    public void setPBankCode(String value) {
        this.pBankCode = value;
    }

    public boolean isPIsSaisie() {
        return pIsSaisie;
    }

    public void setPIsSaisie(boolean value) {
        this.pIsSaisie = value;
    }

    public String getPProofFileIfNotMime() {
        return pProofFileIfNotMime;
    }

    public void setPProofFileIfNotMime(String value) {
        this.pProofFileIfNotMime = value;
    }

    public String getPProofFileType() {
        return pProofFileType;
    }

    public void setPProofFileType(String value) {
        this.pProofFileType = value;
    }

    public boolean isPIsProofFileZipped() {
        return pIsProofFileZipped;
    }

    public void setPIsProofFileZipped(boolean value) {
        this.pIsProofFileZipped = value;
    }

    public long getPIsSignature() {
        return pIsSignature;
    }

    public void setPIsSignature(long value) {
        this.pIsSignature = value;
    }

    public DataHandler getPFichierAttache() {
        return pFichierAttache;
    }

    public void setPFichierAttache(DataHandler value) {
        this.pFichierAttache = value;
    }

    // Returns the stored array itself, so a caller writing into it changes what will be
    // marshalled.
    public byte[] getPFichierPreuve() {
        return pFichierPreuve;
    }

    public void setPFichierPreuve(byte[] value) {
        this.pFichierPreuve = value;
    }

    public String getPIdentifiantExterne() {
        return pIdentifiantExterne;
    }

    public void setPIdentifiantExterne(String value) {
        this.pIdentifiantExterne = value;
    }

    public String getPUsrIdent() {
        return pUsrIdent;
    }

    public void setPUsrIdent(String value) {
        this.pUsrIdent = value;
    }

    public String getPRefExtBanque() {
        return pRefExtBanque;
    }

    public void setPRefExtBanque(String value) {
        this.pRefExtBanque = value;
    }

}
