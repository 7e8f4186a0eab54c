/*
 * Describes the PSRDEPOT SOAP port as an RPC-style Java interface that the proxy from
 * CEDRICOMWSPSRDEPOT implements. Both operations take only strings and return a long, so no JAXB
 * bean classes or Holder out-parameters are involved.
 */
package com.dallavio.services.soap.ws_psrdepot_wsdl;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

@WebService(targetNamespace = "http://www.dallavio.com/services/soap/WS_PSRDEPOT.wsdl", name = "DALLAVIO_WS_PSRDEPOTPortType")
@SOAPBinding(style = SOAPBinding.Style.RPC)
public interface CEDRICOMWSPSRDEPOTPortType {

    /**
     * Unlike the GESTEVT TestBnk, this operation returns its result code directly as a long, read
     * from the pResultCode part, instead of filling Holders.
     */
    @WebResult(name = "pResultCode", targetNamespace = "http://www.dallavio.com/services/soap/WS_PSRDEPOT.wsdl", partName = "pResultCode")
    @WebMethod(operationName = "TestBnk")
    public long testBnk(
        @WebParam(partName = "pBankCode", name = "pBankCode")
        java.lang.String pBankCode
    );

    /**
     * Sends ten string parts, each under its partName, so a partName must keep matching the WSDL
     * part it feeds; the long comes back in the pResult part.
     */
    @WebResult(name = "pResult", targetNamespace = "http://www.dallavio.com/services/soap/WS_PSRDEPOT.wsdl", partName = "pResult")
    @WebMethod
    public long deposePsrProto(

        @WebParam(partName = "pCodeBank", name = "pCodeBank")
        java.lang.String pCodeBank,
        @WebParam(partName = "pFlux", name = "pFlux")
        java.lang.String pFlux,
        @WebParam(partName = "pContrat", name = "pContrat")
        java.lang.String pContrat,
        @WebParam(partName = "pIdTrns", name = "pIdTrns")
        java.lang.String pIdTrns,
        @WebParam(partName = "pInitgPty", name = "pInitgPty")
        java.lang.String pInitgPty,
        @WebParam(partName = "pOrgnlMsgId", name = "pOrgnlMsgId")
        java.lang.String pOrgnlMsgId,
        @WebParam(partName = "pOrgnlMsgNmId", name = "pOrgnlMsgNmId")
        java.lang.String pOrgnlMsgNmId,
        @WebParam(partName = "pGrpSts", name = "pGrpSts")
        java.lang.String pGrpSts,
        @WebParam(partName = "pStsRnsInf", name = "pStsRnsInf")
        java.lang.String pStsRnsInf,
        @WebParam(partName = "pAddtlStsRnsInf", name = "pAddtlStsRnsInf")
        java.lang.String pAddtlStsRnsInf
    );
}
