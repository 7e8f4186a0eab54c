/*
 * Declares the SOAP operations of the CRL-check service as a Java interface, which JAX-WS turns
 * into a proxy through CEDRICOMWSCTRLCRL.getCEDRICOMWSCTRLCRL. Each operation sends its IN
 * parameters inside a request wrapper element and returns nothing directly. Results come back in
 * the Holder arguments, whose value fields the runtime sets from the response. Callers must pass
 * non-null Holder objects and read them after the call, as ControleCRL does with pmfControleCRL.
 */
package com.dallavio.services.soap.ws_ctrl_crl_wsdl;

import cyvevia.ctrlcrl.ObjectFactory;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.Holder;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

/**
 * Wrapper elements are in the cyvevia:ctrlcrl namespace while every parameter has an empty
 * targetNamespace, so the child elements go out unqualified. XmlSeeAlso registers the
 * ObjectFactory so JAXB knows the wrapper classes. TestBnk takes only a bank code. pmfControleCRL
 * and pmfControleChaineConfiance both take the certificate text, its length, its type and a CBN
 * code, and the second adds an int pControleCrl. Both reuse the pmfControleCRL-Res response, so
 * they return the same code and detail pair. Renaming or reordering parameters changes the XML
 * that is sent.
 */
@WebService(targetNamespace = "http://www.dallavio.com/services/soap/WS_CTRL_CRL.wsdl", name = "DALLAVIO_WS_CTRL_CRLPortType")
@XmlSeeAlso({ObjectFactory.class})
public interface CEDRICOMWSCTRLCRLPortType {

    /**
     * 
     * @param pResultDetail
     * @param pBankCode
     * @param pResultCode
     */
    @WebMethod(operationName = "TestBnk")
    @RequestWrapper(localName = "TestBnk", targetNamespace = "cyvevia:ctrlcrl", className = "cyvevia.ctrlcrl.TestBnk")
    @ResponseWrapper(localName = "TestResultat", targetNamespace = "cyvevia:ctrlcrl", className = "cyvevia.ctrlcrl.TestResultat")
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
     * @param pCertificat
     * @param pTypeCert
     * @param pTailleCert
     * @param pResultDetail
     * @param pCBNCode
     * @param pResultCode
     */
    @WebMethod
    @RequestWrapper(localName = "pmfControleCRL", targetNamespace = "cyvevia:ctrlcrl", className = "cyvevia.ctrlcrl.PmfControleCRL")
    @ResponseWrapper(localName = "pmfControleCRL-Res", targetNamespace = "cyvevia:ctrlcrl", className = "cyvevia.ctrlcrl.PmfControleCRLRes")
    public void pmfControleCRL(
        @WebParam(name = "pCertificat", targetNamespace = "")
        java.lang.String pCertificat,
        @WebParam(name = "pTailleCert", targetNamespace = "")
        int pTailleCert,
        @WebParam(name = "pTypeCert", targetNamespace = "")
        java.lang.String pTypeCert,
        @WebParam(name = "pCBNCode", targetNamespace = "")
        java.lang.String pCBNCode,
        @WebParam(name = "pResultCode", targetNamespace = "", mode = WebParam.Mode.OUT)
        javax.xml.ws.Holder<java.lang.Integer> pResultCode,
        @WebParam(name = "pResultDetail", targetNamespace = "", mode = WebParam.Mode.OUT)
        javax.xml.ws.Holder<java.lang.String> pResultDetail
    );

    /**
     * 
     * @param pCertificat
     * @param pTypeCert
     * @param pCBNCode
     * @param pTailleCert
     * @param pControleCrl
     * @param pResultDetail
     * @param pResultCode
     */
    @WebMethod
    @RequestWrapper(localName = "pmfControleChaineConfiance", targetNamespace = "cyvevia:ctrlcrl", className = "cyvevia.ctrlcrl.PmfControleChaineConfiance")
    @ResponseWrapper(localName = "pmfControleCRL-Res", targetNamespace = "cyvevia:ctrlcrl", className = "cyvevia.ctrlcrl.PmfControleCRLRes")
    public void pmfControleChaineConfiance(
        @WebParam(name = "pCertificat", targetNamespace = "")
        java.lang.String pCertificat,
        @WebParam(name = "pTailleCert", targetNamespace = "")
        int pTailleCert,
        @WebParam(name = "pTypeCert", targetNamespace = "")
        java.lang.String pTypeCert,
        @WebParam(name = "pControleCrl", targetNamespace = "")
        int pControleCrl,
        @WebParam(name = "pCBNCode", targetNamespace = "")
        java.lang.String pCBNCode,
        @WebParam(name = "pResultCode", targetNamespace = "", mode = WebParam.Mode.OUT)
        javax.xml.ws.Holder<java.lang.Integer> pResultCode,
        @WebParam(name = "pResultDetail", targetNamespace = "", mode = WebParam.Mode.OUT)
        javax.xml.ws.Holder<java.lang.String> pResultDetail
    );
}
