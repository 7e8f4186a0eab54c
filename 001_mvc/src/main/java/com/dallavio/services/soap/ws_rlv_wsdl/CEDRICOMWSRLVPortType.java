/*
 * Declares the RLV SOAP port in document/literal wrapped style, the JAX-WS default when no
 * @SOAPBinding is given. Each method's arguments are packed into a request wrapper bean from
 * cyvevia.rlv, and its results are unpacked from a response wrapper bean. Inputs are plain
 * parameters, outputs arrive only through Holder out-parameters, and every method returns void.
 * Two pairs of operations differ only in the extra long pAbonnementId and pCusId inputs and in
 * their request wrappers.
 */
package com.dallavio.services.soap.ws_rlv_wsdl;

import cyvevia.rlv.ObjectFactory;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

@WebService(targetNamespace = "http://www.dallavio.com/services/soap/WS_RLV.wsdl", name = "DALLAVIO_WS_RLVPortType")
@XmlSeeAlso({ObjectFactory.class})
public interface CEDRICOMWSRLVPortType {

    // Each argument becomes a child element of the pmfDemandeRlvContrat wrapper, in no namespace
    // because every targetNamespace is empty. pDateDebut and pDateFin are plain strings, so the
    // binding does no date conversion or checking. The response wrapper pmfDemandeRlvResultat is
    // shared with pmfDemandeRlv, so both operations read the same three out values: pResultCode,
    // pResultDetail and pTicketIdList.
    @RequestWrapper(localName = "pmfDemandeRlvContrat", targetNamespace = "cyvevia:rlv", className = "cyvevia.rlv.PmfDemandeRlvContrat")
    @ResponseWrapper(localName = "pmfDemandeRlvResultat", targetNamespace = "cyvevia:rlv", className = "cyvevia.rlv.PmfDemandeRlvResultat")
    @WebMethod
    public void pmfDemandeRlvContrat(
        @WebParam(name = "pContrat", targetNamespace = "")
        java.lang.String pContrat,
        @WebParam(name = "pFlux", targetNamespace = "")
        java.lang.String pFlux,
        @WebParam(name = "pOperationTypeInternal", targetNamespace = "")
        java.lang.String pOperationTypeInternal,
        @WebParam(name = "pOperationType", targetNamespace = "")
        java.lang.String pOperationType,
        @WebParam(name = "pBankCode", targetNamespace = "")
        java.lang.String pBankCode,
        @WebParam(name = "pDateDebut", targetNamespace = "")
        java.lang.String pDateDebut,
        @WebParam(name = "pDateFin", targetNamespace = "")
        java.lang.String pDateFin,
        @WebParam(name = "pNumeroCompte", targetNamespace = "")
        java.lang.String pNumeroCompte,
        @WebParam(name = "pIsZipped", targetNamespace = "")
        boolean pIsZipped,
        @WebParam(name = "pBTFContainer", targetNamespace = "")
        java.lang.String pBTFContainer,
        @WebParam(name = "pResultCode", targetNamespace = "", mode = javax.jws.WebParam.Mode.OUT)
        javax.xml.ws.Holder<java.lang.Integer> pResultCode,
        @WebParam(name = "pResultDetail", targetNamespace = "", mode = javax.jws.WebParam.Mode.OUT)
        javax.xml.ws.Holder<java.lang.String> pResultDetail,
        @WebParam(name = "pTicketIdList", targetNamespace = "", mode = javax.jws.WebParam.Mode.OUT)
        javax.xml.ws.Holder<java.lang.String> pTicketIdList
    );

    // Takes the inputs of pmfAcquitRlvContrat plus the leading longs pAbonnementId and pCusId. The
    // response wrapper pmfAquitRlvResultat, spelled as written, is shared by both operations.
    // pTicketIdList is an input here, while the two pmfDemande operations return a value of that
    // name through a Holder.
    @RequestWrapper(localName = "pmfAcquitRlv", targetNamespace = "cyvevia:rlv", className = "cyvevia.rlv.PmfAcquitRlv")
    @ResponseWrapper(localName = "pmfAquitRlvResultat", targetNamespace = "cyvevia:rlv", className = "cyvevia.rlv.PmfAquitRlvResultat")
    @WebMethod
    public void pmfAcquitRlv(
        @WebParam(name = "pAbonnementId", targetNamespace = "")
        long pAbonnementId,
        @WebParam(name = "pCusId", targetNamespace = "")
        long pCusId,
        @WebParam(name = "pContrat", targetNamespace = "")
        java.lang.String pContrat,
        @WebParam(name = "pFlux", targetNamespace = "")
        java.lang.String pFlux,
        @WebParam(name = "pBankCode", targetNamespace = "")
        java.lang.String pBankCode,
        @WebParam(name = "pTicketIdList", targetNamespace = "")
        java.lang.String pTicketIdList,
        @WebParam(name = "pMsgEbicsId", targetNamespace = "")
        java.lang.String pMsgEbicsId,
        @WebParam(name = "pResultCode", targetNamespace = "", mode = javax.jws.WebParam.Mode.OUT)
        javax.xml.ws.Holder<java.lang.Integer> pResultCode,
        @WebParam(name = "pResultDetail", targetNamespace = "", mode = javax.jws.WebParam.Mode.OUT)
        javax.xml.ws.Holder<java.lang.String> pResultDetail,
        @WebParam(name = "pRlvHistoId", targetNamespace = "", mode = javax.jws.WebParam.Mode.OUT)
        javax.xml.ws.Holder<java.lang.Long> pRlvHistoId
    );

    // The call fills the caller's Holders from the pmfAquitRlvResultat wrapper: pResultCode as
    // Integer, pResultDetail as String and pRlvHistoId as Long.
    @RequestWrapper(localName = "pmfAcquitRlvContrat", targetNamespace = "cyvevia:rlv", className = "cyvevia.rlv.PmfAcquitRlvContrat")
    @ResponseWrapper(localName = "pmfAquitRlvResultat", targetNamespace = "cyvevia:rlv", className = "cyvevia.rlv.PmfAquitRlvResultat")
    @WebMethod
    public void pmfAcquitRlvContrat(
        @WebParam(name = "pContrat", targetNamespace = "")
        java.lang.String pContrat,
        @WebParam(name = "pFlux", targetNamespace = "")
        java.lang.String pFlux,
        @WebParam(name = "pBankCode", targetNamespace = "")
        java.lang.String pBankCode,
        @WebParam(name = "pTicketIdList", targetNamespace = "")
        java.lang.String pTicketIdList,
        @WebParam(name = "pMsgEbicsId", targetNamespace = "")
        java.lang.String pMsgEbicsId,
        @WebParam(name = "pResultCode", targetNamespace = "", mode = javax.jws.WebParam.Mode.OUT)
        javax.xml.ws.Holder<java.lang.Integer> pResultCode,
        @WebParam(name = "pResultDetail", targetNamespace = "", mode = javax.jws.WebParam.Mode.OUT)
        javax.xml.ws.Holder<java.lang.String> pResultDetail,
        @WebParam(name = "pRlvHistoId", targetNamespace = "", mode = javax.jws.WebParam.Mode.OUT)
        javax.xml.ws.Holder<java.lang.Long> pRlvHistoId
    );

    // The operation keeps the capitalised name TestBnk while the Java method is testBnk; the reply
    // wrapper TestResultat fills only the two Holders, and the different annotation order has no
    // effect.
    @RequestWrapper(localName = "TestBnk", targetNamespace = "cyvevia:rlv", className = "cyvevia.rlv.TestBnk")
    @WebMethod(operationName = "TestBnk")
    @ResponseWrapper(localName = "TestResultat", targetNamespace = "cyvevia:rlv", className = "cyvevia.rlv.TestResultat")
    public void testBnk(
        @WebParam(name = "pBankCode", targetNamespace = "")
        java.lang.String pBankCode,
        @WebParam(name = "pResultCode", targetNamespace = "", mode = javax.jws.WebParam.Mode.OUT)
        javax.xml.ws.Holder<java.lang.Integer> pResultCode,
        @WebParam(name = "pResultDetail", targetNamespace = "", mode = javax.jws.WebParam.Mode.OUT)
        javax.xml.ws.Holder<java.lang.String> pResultDetail
    );

    // Matches pmfDemandeRlvContrat except for the two leading long inputs and its own
    // PmfDemandeRlv request wrapper; pIsZipped and those two longs are the only non-string inputs.
    @RequestWrapper(localName = "pmfDemandeRlv", targetNamespace = "cyvevia:rlv", className = "cyvevia.rlv.PmfDemandeRlv")
    @ResponseWrapper(localName = "pmfDemandeRlvResultat", targetNamespace = "cyvevia:rlv", className = "cyvevia.rlv.PmfDemandeRlvResultat")
    @WebMethod
    public void pmfDemandeRlv(
        @WebParam(name = "pAbonnementId", targetNamespace = "")
        long pAbonnementId,
        @WebParam(name = "pCusId", targetNamespace = "")
        long pCusId,
        @WebParam(name = "pContrat", targetNamespace = "")
        java.lang.String pContrat,
        @WebParam(name = "pFlux", targetNamespace = "")
        java.lang.String pFlux,
        @WebParam(name = "pOperationTypeInternal", targetNamespace = "")
        java.lang.String pOperationTypeInternal,
        @WebParam(name = "pOperationType", targetNamespace = "")
        java.lang.String pOperationType,
        @WebParam(name = "pBankCode", targetNamespace = "")
        java.lang.String pBankCode,
        @WebParam(name = "pDateDebut", targetNamespace = "")
        java.lang.String pDateDebut,
        @WebParam(name = "pDateFin", targetNamespace = "")
        java.lang.String pDateFin,
        @WebParam(name = "pNumeroCompte", targetNamespace = "")
        java.lang.String pNumeroCompte,
        @WebParam(name = "pIsZipped", targetNamespace = "")
        boolean pIsZipped,
        @WebParam(name = "pBTFContainer", targetNamespace = "")
        java.lang.String pBTFContainer,
        @WebParam(name = "pResultCode", targetNamespace = "", mode = javax.jws.WebParam.Mode.OUT)
        javax.xml.ws.Holder<java.lang.Integer> pResultCode,
        @WebParam(name = "pResultDetail", targetNamespace = "", mode = javax.jws.WebParam.Mode.OUT)
        javax.xml.ws.Holder<java.lang.String> pResultDetail,
        @WebParam(name = "pTicketIdList", targetNamespace = "", mode = javax.jws.WebParam.Mode.OUT)
        javax.xml.ws.Holder<java.lang.String> pTicketIdList
    );
}
