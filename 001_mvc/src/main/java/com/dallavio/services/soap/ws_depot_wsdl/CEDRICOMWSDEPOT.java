/*
 * Builds the JAX-WS client service for the file-deposit SOAP endpoint. A static block resolves the
 * bundled WSDL from the classpath once. The constructors hand that location, or one given by the
 * caller, to Service, and the getters return a proxy that implements CEDRICOMWSDEPOTPortType.
 */
package com.dallavio.services.soap.ws_depot_wsdl;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "DALLAVIO_WS_DEPOT", 
                  wsdlLocation = "file:/home/vsts/work/1/s/src/main/resources/wsdl/DALLAVIO_WS_DEPOT.wsdl",
                  targetNamespace = "http://www.dallavio.com/services/soap/WS_DEPOT.wsdl") 
public class CEDRICOMWSDEPOT extends Service {

    /**
     * Stays null if the classpath WSDL cannot be resolved, and the constructors that rely on it
     * then pass null to Service.
     */
    public final static URL WSDL_LOCATION;

    public final static QName SERVICE = new QName("http://www.dallavio.com/services/soap/WS_DEPOT.wsdl", "DALLAVIO_WS_DEPOT");
    /**
     * Has the same value as SERVICE, but it is used as the port name passed to getPort.
     */
    public final static QName CEDRICOMWSDEPOT = new QName("http://www.dallavio.com/services/soap/WS_DEPOT.wsdl", "DALLAVIO_WS_DEPOT");
    static {
        URL url = null;
        try {
            // A missing resource makes getResource return null, and new URL(null, "") then throws
            // MalformedURLException, which is caught and logged below.
            url = new URL(CEDRICOMWSDEPOT.class.getResource("/wsdl/DALLAVIO_WS_DEPOT.wsdl"), "");
        } catch (MalformedURLException e) {
            Logger.getLogger(CEDRICOMWSDEPOT.class.getName())
                .log(Level.INFO, 
                     "Can not initialize the default wsdl from {0}", "classpath:/wsdl/DALLAVIO_WS_DEPOT.wsdl");
        }
        WSDL_LOCATION = url;
    }

    public CEDRICOMWSDEPOT(URL wsdlLocation) {
        super(wsdlLocation, SERVICE);
    }

    public CEDRICOMWSDEPOT(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    /**
     * Uses the classpath WSDL together with the default service name.
     */
    public CEDRICOMWSDEPOT() {
        super(WSDL_LOCATION, SERVICE);
    }
    
    /**
     * Features given here apply to the service and to the ports it creates.
     */
    public CEDRICOMWSDEPOT(WebServiceFeature ... features) {
        super(WSDL_LOCATION, SERVICE, features);
    }

    public CEDRICOMWSDEPOT(URL wsdlLocation, WebServiceFeature ... features) {
        super(wsdlLocation, SERVICE, features);
    }

    public CEDRICOMWSDEPOT(URL wsdlLocation, QName serviceName, WebServiceFeature ... features) {
        super(wsdlLocation, serviceName, features);
    }    




    /**
     *
     * @return
     *     returns CEDRICOMWSDEPOTPortType
     */
    @WebEndpoint(name = "DALLAVIO_WS_DEPOT")
    public CEDRICOMWSDEPOTPortType getCEDRICOMWSDEPOT() {
        // Returns a proxy that targets the WSDL address; callers can change that address through
        // BindingProvider's request context.
        return super.getPort(CEDRICOMWSDEPOT, CEDRICOMWSDEPOTPortType.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns CEDRICOMWSDEPOTPortType
     */
    @WebEndpoint(name = "DALLAVIO_WS_DEPOT")
    public CEDRICOMWSDEPOTPortType getCEDRICOMWSDEPOT(WebServiceFeature... features) {
        // Works like the no-argument getter, with the given features, such as MTOM, configured on
        // this proxy.
        return super.getPort(CEDRICOMWSDEPOT, CEDRICOMWSDEPOTPortType.class, features);
    }

}
