/*
 * Builds the JAX-WS client service for the CRL-check SOAP endpoint. A static block resolves the
 * bundled WSDL from the classpath once. The constructors pass either that location or one given by
 * the caller to Service, and the two getters return a proxy that implements
 * CEDRICOMWSCTRLCRLPortType. ControleCRL creates one instance, asks it for a port on each check,
 * and then overrides that port's endpoint address.
 */
package com.dallavio.services.soap.ws_ctrl_crl_wsdl;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "DALLAVIO_WS_CTRL_CRL", 
                  wsdlLocation = "file:/home/vsts/work/1/s/src/main/resources/wsdl/DALLAVIO_WS_CTRL_CRL.wsdl",
                  targetNamespace = "http://www.dallavio.com/services/soap/WS_CTRL_CRL.wsdl") 
public class CEDRICOMWSCTRLCRL extends Service {

    /**
     * Stays null when the classpath resource cannot be turned into a URL, and the constructors
     * that use it then pass null on to Service.
     */
    public final static URL WSDL_LOCATION;

    public final static QName SERVICE = new QName("http://www.dallavio.com/services/soap/WS_CTRL_CRL.wsdl", "DALLAVIO_WS_CTRL_CRL");
    /**
     * Has the same namespace and local part as SERVICE, but it is the port name handed to getPort
     * below.
     */
    public final static QName CEDRICOMWSCTRLCRL = new QName("http://www.dallavio.com/services/soap/WS_CTRL_CRL.wsdl", "DALLAVIO_WS_CTRL_CRL");
    static {
        URL url = null;
        try {
            // getResource returns null if the WSDL is not on the classpath; new URL(null, "") then
            // throws MalformedURLException, which lands in the catch below.
            url = new URL(CEDRICOMWSCTRLCRL.class.getResource("/wsdl/DALLAVIO_WS_CTRL_CRL.wsdl"), "");
        } catch (MalformedURLException e) {
            Logger.getLogger(CEDRICOMWSCTRLCRL.class.getName())
                .log(Level.INFO, 
                     "Can not initialize the default wsdl from {0}", "classpath:/wsdl/DALLAVIO_WS_CTRL_CRL.wsdl");
        }
        WSDL_LOCATION = url;
    }

    public CEDRICOMWSCTRLCRL(URL wsdlLocation) {
        super(wsdlLocation, SERVICE);
    }

    public CEDRICOMWSCTRLCRL(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    /**
     * Uses the classpath WSDL and the default service name.
     */
    public CEDRICOMWSCTRLCRL() {
        super(WSDL_LOCATION, SERVICE);
    }
    
    public CEDRICOMWSCTRLCRL(WebServiceFeature ... features) {
        super(WSDL_LOCATION, SERVICE, features);
    }

    public CEDRICOMWSCTRLCRL(URL wsdlLocation, WebServiceFeature ... features) {
        super(wsdlLocation, SERVICE, features);
    }

    public CEDRICOMWSCTRLCRL(URL wsdlLocation, QName serviceName, WebServiceFeature ... features) {
        super(wsdlLocation, serviceName, features);
    }    




    /**
     *
     * @return
     *     returns CEDRICOMWSCTRLCRLPortType
     */
    @WebEndpoint(name = "DALLAVIO_WS_CTRL_CRL")
    public CEDRICOMWSCTRLCRLPortType getCEDRICOMWSCTRLCRL() {
        // The proxy calls the address declared in the WSDL unless the caller overrides it through
        // BindingProvider, as ControleCRL does.
        return super.getPort(CEDRICOMWSCTRLCRL, CEDRICOMWSCTRLCRLPortType.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns CEDRICOMWSCTRLCRLPortType
     */
    @WebEndpoint(name = "DALLAVIO_WS_CTRL_CRL")
    public CEDRICOMWSCTRLCRLPortType getCEDRICOMWSCTRLCRL(WebServiceFeature... features) {
        // Works like the no-argument getter, except that the given features are applied to the
        // proxy it returns.
        return super.getPort(CEDRICOMWSCTRLCRL, CEDRICOMWSCTRLCRLPortType.class, features);
    }

}
