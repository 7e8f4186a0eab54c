/*
 * Offers a typed client for the RLV SOAP service. This JAX-WS Service subclass joins a WSDL
 * document and a service QName, and its getters produce proxies of CEDRICOMWSRLVPortType. The
 * static initializer reads the default WSDL location from the classpath a single time.
 * Constructors given no URL fall back on it, while the rest let the caller supply the WSDL and, if
 * wanted, the service name.
 */
package com.dallavio.services.soap.ws_rlv_wsdl;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "DALLAVIO_WS_RLV", 
                  wsdlLocation = "file:/home/vsts/work/1/s/src/main/resources/wsdl/DALLAVIO_WS_RLV.wsdl",
                  targetNamespace = "http://www.dallavio.com/services/soap/WS_RLV.wsdl") 
public class CEDRICOMWSRLV extends Service {

    /**
     * Stays null when the classpath resource could not be turned into a URL; Service then receives
     * null from the constructors that rely on it.
     */
    public final static URL WSDL_LOCATION;

    public final static QName SERVICE = new QName("http://www.dallavio.com/services/soap/WS_RLV.wsdl", "DALLAVIO_WS_RLV");
    /**
     * Carries the same namespace and local part as SERVICE, but getPort uses it as the port name.
     */
    public final static QName CEDRICOMWSRLV = new QName("http://www.dallavio.com/services/soap/WS_RLV.wsdl", "DALLAVIO_WS_RLV");
    static {
        // The local variable lets the final field be set once, after the try/catch, instead of in
        // both branches.
        URL url = null;
        try {
            url = new URL(CEDRICOMWSRLV.class.getResource("/wsdl/DALLAVIO_WS_RLV.wsdl"), "");
        } catch (MalformedURLException e) {
            // The exception is not rethrown; only an INFO message records it, and the class goes
            // on loading.
            java.util.logging.Logger.getLogger(CEDRICOMWSRLV.class.getName())
                .log(java.util.logging.Level.INFO, 
                     "Can not initialize the default wsdl from {0}", "classpath:/wsdl/DALLAVIO_WS_RLV.wsdl");
        }
        WSDL_LOCATION = url;
    }

    public CEDRICOMWSRLV(URL wsdlLocation) {
        super(wsdlLocation, SERVICE);
    }

    public CEDRICOMWSRLV(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    /**
     * Uses the classpath WSDL and SERVICE; callers needing a different WSDL should use a
     * constructor with a URL parameter.
     */
    public CEDRICOMWSRLV() {
        super(WSDL_LOCATION, SERVICE);
    }
    

    public CEDRICOMWSRLV(WebServiceFeature ... features) {
        super(WSDL_LOCATION, SERVICE, features);
    }

    public CEDRICOMWSRLV(URL wsdlLocation, WebServiceFeature ... features) {
        super(wsdlLocation, SERVICE, features);
    }

    public CEDRICOMWSRLV(URL wsdlLocation, QName serviceName, WebServiceFeature ... features) {
        super(wsdlLocation, serviceName, features);
    }




    /**
     *
     * @return
     *     returns CEDRICOMWSRLVPortType
     */
    @WebEndpoint(name = "DALLAVIO_WS_RLV")
    public CEDRICOMWSRLVPortType getCEDRICOMWSRLV() {
        // Gets a proxy from the JAX-WS runtime for the port named CEDRICOMWSRLV, leaving every
        // feature at its default.
        return super.getPort(CEDRICOMWSRLV, CEDRICOMWSRLVPortType.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns CEDRICOMWSRLVPortType
     */
    @WebEndpoint(name = "DALLAVIO_WS_RLV")
    public CEDRICOMWSRLVPortType getCEDRICOMWSRLV(WebServiceFeature... features) {
        // Same port as the getter above; only the features passed in are set on this proxy.
        return super.getPort(CEDRICOMWSRLV, CEDRICOMWSRLVPortType.class, features);
    }

}
