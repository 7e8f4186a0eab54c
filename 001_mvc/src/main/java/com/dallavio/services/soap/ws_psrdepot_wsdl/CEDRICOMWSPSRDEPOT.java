/*
 * Supplies a typed client for the PSRDEPOT SOAP service. This JAX-WS Service subclass couples a
 * WSDL document with a service QName, and its getters hand out proxies of
 * CEDRICOMWSPSRDEPOTPortType. The static initializer looks up the default WSDL on the classpath
 * once. Constructors without a URL argument reuse that result, while the others accept a WSDL from
 * the caller and, optionally, a service name.
 */
package com.dallavio.services.soap.ws_psrdepot_wsdl;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "DALLAVIO_WS_PSRDEPOT", 
                  wsdlLocation = "file:/home/vsts/work/1/s/src/main/resources/wsdl/DALLAVIO_WS_PSRDEPOT.wsdl",
                  targetNamespace = "http://www.dallavio.com/services/soap/WS_PSRDEPOT.wsdl") 
public class CEDRICOMWSPSRDEPOT extends Service {

    /**
     * Null if the classpath lookup in the static initializer failed; the constructors without a
     * URL then pass that null to Service.
     */
    public final static URL WSDL_LOCATION;

    public final static QName SERVICE = new QName("http://www.dallavio.com/services/soap/WS_PSRDEPOT.wsdl", "DALLAVIO_WS_PSRDEPOT");
    /**
     * Equal in value to SERVICE; this QName is the port name passed to getPort, while SERVICE
     * names the service itself.
     */
    public final static QName CEDRICOMWSPSRDEPOT = new QName("http://www.dallavio.com/services/soap/WS_PSRDEPOT.wsdl", "DALLAVIO_WS_PSRDEPOT");
    static {
        // Assigning through a local keeps the static final field to a single assignment after the
        // try/catch, which the compiler demands.
        URL url = null;
        try {
            url = new URL(CEDRICOMWSPSRDEPOT.class.getResource("/wsdl/DALLAVIO_WS_PSRDEPOT.wsdl"), "");
        } catch (MalformedURLException e) {
            // The error is logged at INFO rather than rethrown, so class loading goes on with a
            // null WSDL_LOCATION.
            java.util.logging.Logger.getLogger(CEDRICOMWSPSRDEPOT.class.getName())
                .log(java.util.logging.Level.INFO, 
                     "Can not initialize the default wsdl from {0}", "classpath:/wsdl/DALLAVIO_WS_PSRDEPOT.wsdl");
        }
        WSDL_LOCATION = url;
    }

    public CEDRICOMWSPSRDEPOT(URL wsdlLocation) {
        super(wsdlLocation, SERVICE);
    }

    public CEDRICOMWSPSRDEPOT(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public CEDRICOMWSPSRDEPOT() {
        super(WSDL_LOCATION, SERVICE);
    }
    

    public CEDRICOMWSPSRDEPOT(WebServiceFeature ... features) {
        super(WSDL_LOCATION, SERVICE, features);
    }

    public CEDRICOMWSPSRDEPOT(URL wsdlLocation, WebServiceFeature ... features) {
        super(wsdlLocation, SERVICE, features);
    }

    /**
     * The most general constructor; each of the others calls a Service constructor with
     * WSDL_LOCATION or SERVICE filled in where its own argument is absent.
     */
    public CEDRICOMWSPSRDEPOT(URL wsdlLocation, QName serviceName, WebServiceFeature ... features) {
        super(wsdlLocation, serviceName, features);
    }




    /**
     *
     * @return
     *     returns CEDRICOMWSPSRDEPOTPortType
     */
    @WebEndpoint(name = "DALLAVIO_WS_PSRDEPOT")
    public CEDRICOMWSPSRDEPOTPortType getCEDRICOMWSPSRDEPOT() {
        // Obtains from the JAX-WS runtime a proxy for the port named CEDRICOMWSPSRDEPOT, with
        // default feature values.
        return super.getPort(CEDRICOMWSPSRDEPOT, CEDRICOMWSPSRDEPOTPortType.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns CEDRICOMWSPSRDEPOTPortType
     */
    @WebEndpoint(name = "DALLAVIO_WS_PSRDEPOT")
    public CEDRICOMWSPSRDEPOTPortType getCEDRICOMWSPSRDEPOT(WebServiceFeature... features) {
        return super.getPort(CEDRICOMWSPSRDEPOT, CEDRICOMWSPSRDEPOTPortType.class, features);
    }

}
