/*
 * Gives callers a typed client for a SOAP service. This JAX-WS Service subclass pairs a WSDL
 * document with a service QName, and its getters return runtime proxies of
 * CEDRICOMWSGESTEVTPortType that send each method call as a SOAP request. The static initializer
 * resolves the default WSDL URL once from the classpath, and the two constructors that take no URL
 * reuse it.
 */
package com.dallavio.services.soap.ws_gestevt_wsdl;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "DALLAVIO_WS_GESTEVT", 
                  wsdlLocation = "file:/home/vsts/work/1/s/src/main/resources/wsdl/DALLAVIO_WS_GESTEVT.wsdl",
                  targetNamespace = "http://www.dallavio.com/services/soap/WS_GESTEVT.wsdl") 
public class CEDRICOMWSGESTEVT extends Service {

    /**
     * Classpath URL of the bundled WSDL, or null when the static initializer could not resolve it.
     */
    public final static URL WSDL_LOCATION;

    public final static QName SERVICE = new QName("http://www.dallavio.com/services/soap/WS_GESTEVT.wsdl", "DALLAVIO_WS_GESTEVT");
    /**
     * Same namespace and local name as SERVICE, but this one is the port name handed to getPort by
     * both getters.
     */
    public final static QName CEDRICOMWSGESTEVT = new QName("http://www.dallavio.com/services/soap/WS_GESTEVT.wsdl", "DALLAVIO_WS_GESTEVT");
    static {
        // A local is used so the final WSDL_LOCATION is assigned exactly once, after the
        // try/catch, as Java's definite-assignment rule requires.
        URL url = null;
        try {
            url = new URL(CEDRICOMWSGESTEVT.class.getResource("/wsdl/DALLAVIO_WS_GESTEVT.wsdl"), "");
        } catch (MalformedURLException e) {
            // The failure is only logged at INFO level, so the class still loads and WSDL_LOCATION
            // is left null.
            java.util.logging.Logger.getLogger(CEDRICOMWSGESTEVT.class.getName())
                .log(java.util.logging.Level.INFO, 
                     "Can not initialize the default wsdl from {0}", "classpath:/wsdl/DALLAVIO_WS_GESTEVT.wsdl");
        }
        WSDL_LOCATION = url;
    }

    public CEDRICOMWSGESTEVT(URL wsdlLocation) {
        super(wsdlLocation, SERVICE);
    }

    public CEDRICOMWSGESTEVT(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    /**
     * Relies on WSDL_LOCATION and SERVICE; the constructors that take a URL are the way to use a
     * WSDL other than the classpath copy.
     */
    public CEDRICOMWSGESTEVT() {
        super(WSDL_LOCATION, SERVICE);
    }
    

    public CEDRICOMWSGESTEVT(WebServiceFeature ... features) {
        super(WSDL_LOCATION, SERVICE, features);
    }

    public CEDRICOMWSGESTEVT(URL wsdlLocation, WebServiceFeature ... features) {
        super(wsdlLocation, SERVICE, features);
    }

    public CEDRICOMWSGESTEVT(URL wsdlLocation, QName serviceName, WebServiceFeature ... features) {
        super(wsdlLocation, serviceName, features);
    }




    /**
     *
     * @return
     *     returns CEDRICOMWSGESTEVTPortType
     */
    @WebEndpoint(name = "DALLAVIO_WS_GESTEVT")
    public CEDRICOMWSGESTEVTPortType getCEDRICOMWSGESTEVT() {
        // Asks the JAX-WS runtime for a proxy bound to the port named CEDRICOMWSGESTEVT, with
        // every feature at its default.
        return super.getPort(CEDRICOMWSGESTEVT, CEDRICOMWSGESTEVTPortType.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns CEDRICOMWSGESTEVTPortType
     */
    @WebEndpoint(name = "DALLAVIO_WS_GESTEVT")
    public CEDRICOMWSGESTEVTPortType getCEDRICOMWSGESTEVT(WebServiceFeature... features) {
        return super.getPort(CEDRICOMWSGESTEVT, CEDRICOMWSGESTEVTPortType.class, features);
    }

}
