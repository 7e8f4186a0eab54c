/*
 * Declares the operations of the GESTEVT SOAP port as a Java interface. The proxy from
 * CEDRICOMWSGESTEVT implements it and sends each call as an RPC-style message whose parts carry
 * the @WebParam names. Results come back either as a return value or through Holder out-parameters
 * that the call fills in.
 */
package com.dallavio.services.soap.ws_gestevt_wsdl;

import cyvevia.evenement.ObjectFactory;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlSeeAlso;

@WebService(targetNamespace = "http://www.dallavio.com/services/soap/WS_GESTEVT.wsdl", name = "DALLAVIO_WS_GESTEVTPortType")
@XmlSeeAlso({ObjectFactory.class})
@SOAPBinding(style = SOAPBinding.Style.RPC)
public interface CEDRICOMWSGESTEVTPortType {

    // Returns void; the caller passes Holder objects and reads pResultCode and pResultDetail from
    // them once the call completes.
    @WebMethod(operationName = "TestBnk")
    public void testBnk(
        @WebParam(partName = "pBankCode", name = "pBankCode")
        java.lang.String pBankCode,
        @WebParam(partName = "pResultCode", name = "pResultCode", mode = javax.jws.WebParam.Mode.OUT)
        javax.xml.ws.Holder<java.lang.Integer> pResultCode,
        @WebParam(partName = "pResultDetail", name = "pResultDetail", mode = javax.jws.WebParam.Mode.OUT)
        javax.xml.ws.Holder<java.lang.String> pResultDetail
    );

    // Of the nine inputs, only the JAXB-bound pParametres and the int pNbMajCompteur are not
    // strings; the long result is read from the pResult part.
    @WebResult(name = "pResult", targetNamespace = "http://www.dallavio.com/services/soap/WS_GESTEVT.wsdl", partName = "pResult")
    @WebMethod
    public long deposeEvenement(

        @WebParam(partName = "pCodeBank", name = "pCodeBank")
        java.lang.String pCodeBank,
        @WebParam(partName = "pTypeEvenement", name = "pTypeEvenement")
        java.lang.String pTypeEvenement,
        @WebParam(partName = "pGravite", name = "pGravite")
        java.lang.String pGravite,
        @WebParam(partName = "pSource", name = "pSource")
        java.lang.String pSource,
        @WebParam(partName = "pOrigine", name = "pOrigine")
        java.lang.String pOrigine,
        @WebParam(partName = "pResume", name = "pResume")
        java.lang.String pResume,
        @WebParam(partName = "pMessage", name = "pMessage")
        java.lang.String pMessage,
        @WebParam(partName = "pParametres", name = "pParametres")
        cyvevia.evenement.TableParametreEvenement pParametres,
        @WebParam(partName = "pNbMajCompteur", name = "pNbMajCompteur")
        int pNbMajCompteur
    );

    // Takes pCodeBank and the long pIdEvenement, and yields the boolean carried in the pIsOk
    // response part.
    @WebResult(name = "pIsOk", targetNamespace = "http://www.dallavio.com/services/soap/WS_GESTEVT.wsdl", partName = "pIsOk")
    @WebMethod
    public boolean marqueEvenemement(

        @WebParam(partName = "pCodeBank", name = "pCodeBank")
        java.lang.String pCodeBank,
        @WebParam(partName = "pIdEvenement", name = "pIdEvenement")
        long pIdEvenement
    );
}
