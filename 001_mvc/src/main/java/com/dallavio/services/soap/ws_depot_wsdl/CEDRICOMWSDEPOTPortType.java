/*
 * Declares the SOAP operations of the file-deposit service, which
 * CEDRICOMWSDEPOT.getCEDRICOMWSDEPOT turns into a proxy. Three deposit operations each send one
 * file and one proof file along with flags and identifiers. All three share the
 * pmfDepotFicResultat response, so each returns four results through Holders: an Integer result
 * code, a String detail, a Long file id and a String transfer id. testDime is the only operation
 * with a direct return value, a long read from the pResult element. TestBnk returns just a code
 * and a detail for a bank code.
 */
package com.dallavio.services.soap.ws_depot_wsdl;

import cyvevia.depot.ObjectFactory;

import javax.activation.DataHandler;
import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.Holder;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

/**
 * Wrappers are in the cyvevia:depot namespace, and every parameter has an empty targetNamespace,
 * so child elements are unqualified. Parameter names and order define the XML that is sent.
 * pmfDepotFic identifies the depositor by pAbonnementId and pUserId, while pmfDepotFicContrat
 * replaces both with pContrat and pFlux. pmfDepotFicEx takes all four and adds pMsgEbicsId,
 * pFileOperationTypeInternal and pBTFContainer. Only pmfDepotFicEx passes pFichierAttache as a
 * DataHandler, which is read through a stream, instead of a byte array. pFichierPreuve stays a
 * byte array in all three, and pIsSignature is a long.
 */
@WebService(targetNamespace = "http://www.dallavio.com/services/soap/WS_DEPOT.wsdl", name = "DALLAVIO_WS_DEPOTPortType")
@XmlSeeAlso({ObjectFactory.class})
public interface CEDRICOMWSDEPOTPortType {

    /**
     * 
     * @param pFileTransfertId
     * @param pFichierPreuve
     * @param pUserId
     * @param pFileIfNotMine
     * @param pAbonnementId
     * @param pIsSignature
     * @param pProofFileIfNotMine
     * @param pResultCode
     * @param pProofFileType
     * @param pFichierAttache
     * @param pIdentifiantExterne
     * @param pFileId
     * @param pRefExtBanque
     * @param pResultDetail
     * @param pIsSaisie
     * @param pUsrIdent
     * @param pBankCode
     * @param pFileOperationType
     * @param pIsFileZipped
     * @param pIsProofFileZipped
     */
    @WebMethod
    @RequestWrapper(localName = "pmfDepotFic", targetNamespace = "cyvevia:depot", className = "cyvevia.depot.PmfDepotFic")
    @ResponseWrapper(localName = "pmfDepotFicResultat", targetNamespace = "cyvevia:depot", className = "cyvevia.depot.PmfDepotFicResultat")
    public void pmfDepotFic(
        @WebParam(name = "pFileIfNotMine", targetNamespace = "")
        java.lang.String pFileIfNotMine,
        @WebParam(name = "pAbonnementId", targetNamespace = "")
        long pAbonnementId,
        @WebParam(name = "pUserId", targetNamespace = "")
        long pUserId,
        @WebParam(name = "pFileOperationType", targetNamespace = "")
        java.lang.String pFileOperationType,
        @WebParam(name = "pIsFileZipped", targetNamespace = "")
        boolean pIsFileZipped,
        @WebParam(name = "pBankCode", targetNamespace = "")
        java.lang.String pBankCode,
        @WebParam(name = "pIsSaisie", targetNamespace = "")
        boolean pIsSaisie,
        @WebParam(name = "pProofFileIfNotMine", targetNamespace = "")
        java.lang.String pProofFileIfNotMine,
        @WebParam(name = "pProofFileType", targetNamespace = "")
        java.lang.String pProofFileType,
        @WebParam(name = "pIsProofFileZipped", targetNamespace = "")
        boolean pIsProofFileZipped,
        @WebParam(name = "pIsSignature", targetNamespace = "")
        long pIsSignature,
        @WebParam(name = "pFichierAttache", targetNamespace = "")
        byte[] pFichierAttache,
        @WebParam(name = "pFichierPreuve", targetNamespace = "")
        byte[] pFichierPreuve,
        @WebParam(name = "pIdentifiantExterne", targetNamespace = "")
        java.lang.String pIdentifiantExterne,
        @WebParam(name = "pUsrIdent", targetNamespace = "")
        java.lang.String pUsrIdent,
        @WebParam(name = "pRefExtBanque", targetNamespace = "")
        java.lang.String pRefExtBanque,
        @WebParam(name = "pResultCode", targetNamespace = "", mode = WebParam.Mode.OUT)
        javax.xml.ws.Holder<java.lang.Integer> pResultCode,
        @WebParam(name = "pResultDetail", targetNamespace = "", mode = WebParam.Mode.OUT)
        javax.xml.ws.Holder<java.lang.String> pResultDetail,
        @WebParam(name = "pFileId", targetNamespace = "", mode = WebParam.Mode.OUT)
        javax.xml.ws.Holder<java.lang.Long> pFileId,
        @WebParam(name = "pFileTransfertId", targetNamespace = "", mode = WebParam.Mode.OUT)
        javax.xml.ws.Holder<java.lang.String> pFileTransfertId
    );

    /**
     * 
     * @return
     *     returns long
     */
    @WebMethod
    @WebResult(name = "pResult", targetNamespace = "")
    @RequestWrapper(localName = "testDime", targetNamespace = "cyvevia:depot", className = "cyvevia.depot.TestDime")
    @ResponseWrapper(localName = "testDimeResponse", targetNamespace = "cyvevia:depot", className = "cyvevia.depot.TestDimeResponse")
    public long testDime();

    /**
     * 
     * @param pResultCode
     * @param pBankCode
     * @param pResultDetail
     */
    @WebMethod(operationName = "TestBnk")
    @RequestWrapper(localName = "TestBnk", targetNamespace = "cyvevia:depot", className = "cyvevia.depot.TestBnk")
    @ResponseWrapper(localName = "TestResultat", targetNamespace = "cyvevia:depot", className = "cyvevia.depot.TestResultat")
    public void testBnk(
        @WebParam(name = "pBankCode", targetNamespace = "")
        java.lang.String pBankCode,
        @WebParam(name = "pResultCode", targetNamespace = "", mode = WebParam.Mode.OUT)
        javax.xml.ws.Holder<java.lang.Integer> pResultCode,
        @WebParam(name = "pResultDetail", targetNamespace = "", mode = WebParam.Mode.OUT)
        javax.xml.ws.Holder<java.lang.String> pResultDetail
    );

    /**
     * 
     * @param pFileTransfertId
     * @param pFichierPreuve
     * @param pUserId
     * @param pFileIfNotMime
     * @param pBTFContainer
     * @param pFlux
     * @param pAbonnementId
     * @param pIsSignature
     * @param pProofFileIfNotMime
     * @param pResultCode
     * @param pMsgEbicsId
     * @param pProofFileType
     * @param pFichierAttache
     * @param pIdentifiantExterne
     * @param pFileId
     * @param pRefExtBanque
     * @param pResultDetail
     * @param pIsSaisie
     * @param pUsrIdent
     * @param pBankCode
     * @param pFileOperationType
     * @param pFileOperationTypeInternal
     * @param pIsFileZipped
     * @param pContrat
     * @param pIsProofFileZipped
     */
    @WebMethod
    @RequestWrapper(localName = "pmfDepotFicEx", targetNamespace = "cyvevia:depot", className = "cyvevia.depot.PmfDepotFicEx")
    @ResponseWrapper(localName = "pmfDepotFicResultat", targetNamespace = "cyvevia:depot", className = "cyvevia.depot.PmfDepotFicResultat")
    public void pmfDepotFicEx(
        @WebParam(name = "pFileIfNotMime", targetNamespace = "")
        java.lang.String pFileIfNotMime,
        @WebParam(name = "pAbonnementId", targetNamespace = "")
        long pAbonnementId,
        @WebParam(name = "pUserId", targetNamespace = "")
        long pUserId,
        @WebParam(name = "pContrat", targetNamespace = "")
        java.lang.String pContrat,
        @WebParam(name = "pFlux", targetNamespace = "")
        java.lang.String pFlux,
        @WebParam(name = "pMsgEbicsId", targetNamespace = "")
        java.lang.String pMsgEbicsId,
        @WebParam(name = "pFileOperationTypeInternal", targetNamespace = "")
        java.lang.String pFileOperationTypeInternal,
        @WebParam(name = "pFileOperationType", targetNamespace = "")
        java.lang.String pFileOperationType,
        @WebParam(name = "pIsFileZipped", targetNamespace = "")
        boolean pIsFileZipped,
        @WebParam(name = "pBTFContainer", targetNamespace = "")
        java.lang.String pBTFContainer,
        @WebParam(name = "pBankCode", targetNamespace = "")
        java.lang.String pBankCode,
        @WebParam(name = "pIsSaisie", targetNamespace = "")
        boolean pIsSaisie,
        @WebParam(name = "pProofFileIfNotMime", targetNamespace = "")
        java.lang.String pProofFileIfNotMime,
        @WebParam(name = "pProofFileType", targetNamespace = "")
        java.lang.String pProofFileType,
        @WebParam(name = "pIsProofFileZipped", targetNamespace = "")
        boolean pIsProofFileZipped,
        @WebParam(name = "pIsSignature", targetNamespace = "")
        long pIsSignature,
        @WebParam(name = "pFichierAttache", targetNamespace = "")
        javax.activation.DataHandler pFichierAttache,
        @WebParam(name = "pFichierPreuve", targetNamespace = "")
        byte[] pFichierPreuve,
        @WebParam(name = "pIdentifiantExterne", targetNamespace = "")
        java.lang.String pIdentifiantExterne,
        @WebParam(name = "pUsrIdent", targetNamespace = "")
        java.lang.String pUsrIdent,
        @WebParam(name = "pRefExtBanque", targetNamespace = "")
        java.lang.String pRefExtBanque,
        @WebParam(name = "pResultCode", targetNamespace = "", mode = WebParam.Mode.OUT)
        javax.xml.ws.Holder<java.lang.Integer> pResultCode,
        @WebParam(name = "pResultDetail", targetNamespace = "", mode = WebParam.Mode.OUT)
        javax.xml.ws.Holder<java.lang.String> pResultDetail,
        @WebParam(name = "pFileId", targetNamespace = "", mode = WebParam.Mode.OUT)
        javax.xml.ws.Holder<java.lang.Long> pFileId,
        @WebParam(name = "pFileTransfertId", targetNamespace = "", mode = WebParam.Mode.OUT)
        javax.xml.ws.Holder<java.lang.String> pFileTransfertId
    );

    /**
     * 
     * @param pFileTransfertId
     * @param pFichierPreuve
     * @param pUserId
     * @param pFileIfNotMine
     * @param pFlux
     * @param pAbonnementId
     * @param pIsSignature
     * @param pProofFileIfNotMine
     * @param pResultCode
     * @param pContrat
     * @param pProofFileType
     * @param pFichierAttache
     * @param pIdentifiantExterne
     * @param pFileId
     * @param pRefExtBanque
     * @param pResultDetail
     * @param pIsSaisie
     * @param pUsrIdent
     * @param pBankCode
     * @param pFileOperationType
     * @param pIsFileZipped
     * @param pIsProofFileZipped
     */
    @WebMethod
    @RequestWrapper(localName = "pmfDepotFicContrat", targetNamespace = "cyvevia:depot", className = "cyvevia.depot.PmfDepotFicContrat")
    @ResponseWrapper(localName = "pmfDepotFicResultat", targetNamespace = "cyvevia:depot", className = "cyvevia.depot.PmfDepotFicResultat")
    public void pmfDepotFicContrat(
        @WebParam(name = "pFileIfNotMine", targetNamespace = "")
        java.lang.String pFileIfNotMine,
        @WebParam(name = "pContrat", targetNamespace = "")
        java.lang.String pContrat,
        @WebParam(name = "pFlux", targetNamespace = "")
        java.lang.String pFlux,
        @WebParam(name = "pFileOperationType", targetNamespace = "")
        java.lang.String pFileOperationType,
        @WebParam(name = "pIsFileZipped", targetNamespace = "")
        boolean pIsFileZipped,
        @WebParam(name = "pBankCode", targetNamespace = "")
        java.lang.String pBankCode,
        @WebParam(name = "pIsSaisie", targetNamespace = "")
        boolean pIsSaisie,
        @WebParam(name = "pProofFileIfNotMine", targetNamespace = "")
        java.lang.String pProofFileIfNotMine,
        @WebParam(name = "pProofFileType", targetNamespace = "")
        java.lang.String pProofFileType,
        @WebParam(name = "pIsProofFileZipped", targetNamespace = "")
        boolean pIsProofFileZipped,
        @WebParam(name = "pIsSignature", targetNamespace = "")
        long pIsSignature,
        @WebParam(name = "pFichierAttache", targetNamespace = "")
        byte[] pFichierAttache,
        @WebParam(name = "pFichierPreuve", targetNamespace = "")
        byte[] pFichierPreuve,
        @WebParam(name = "pIdentifiantExterne", targetNamespace = "")
        java.lang.String pIdentifiantExterne,
        @WebParam(name = "pUsrIdent", targetNamespace = "")
        java.lang.String pUsrIdent,
        @WebParam(name = "pRefExtBanque", targetNamespace = "")
        java.lang.String pRefExtBanque,
        @WebParam(name = "pResultCode", targetNamespace = "", mode = WebParam.Mode.OUT)
        javax.xml.ws.Holder<java.lang.Integer> pResultCode,
        @WebParam(name = "pResultDetail", targetNamespace = "", mode = WebParam.Mode.OUT)
        javax.xml.ws.Holder<java.lang.String> pResultDetail,
        @WebParam(name = "pFileId", targetNamespace = "", mode = WebParam.Mode.OUT)
        javax.xml.ws.Holder<java.lang.Long> pFileId,
        @WebParam(name = "pFileTransfertId", targetNamespace = "", mode = WebParam.Mode.OUT)
        javax.xml.ws.Holder<java.lang.String> pFileTransfertId
    );
}
