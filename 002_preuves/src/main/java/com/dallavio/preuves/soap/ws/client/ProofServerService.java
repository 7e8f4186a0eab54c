/*
 * Provides a JAX-WS client for the ProofServerService service and returns typed ProofServer
 * proxies for its ProofServerPort endpoint. A static initializer parses the fixed WSDL URL once.
 * If parsing fails, the error is stored instead of thrown, so the class still loads. Only the
 * constructors without a URL argument call __getWsdlLocation, which rethrows that stored error.
 * The other constructors use the caller's WSDL location, and two of them also take the caller's
 * service name.
 */
package com.dallavio.preuves.soap.ws.client;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.WebServiceFeature;

/**
 * JAX-WS client for the proof server service.
 * 
 */
@WebServiceClient(name = "ProofServerService", targetNamespace = "http://server.preuves.dallavio.com/", wsdlLocation = "file:/home/vsts/work/1/s/proofclient/../proofserver/target/generated-sources/wsdl/ProofServerService.wsdl")
public class ProofServerService
    extends Service
{

    private final static URL PROOFSERVERSERVICE_WSDL_LOCATION;
    /**
     * Holds the parse failure from the static block, or null on success; exactly one of this field
     * and the URL field is non-null.
     */
    private final static WebServiceException PROOFSERVERSERVICE_EXCEPTION;
    private final static QName PROOFSERVERSERVICE_QNAME = new QName("http://server.preuves.dallavio.com/", "ProofServerService");

    static {
        // Locals let each final static field be assigned exactly once, after the try/catch
        // completes.
        URL url = null;
        WebServiceException e = null;
        try {
            url = new URL("file:/home/vsts/work/1/s/proofclient/../proofserver/target/generated-sources/wsdl/ProofServerService.wsdl");
        } catch (MalformedURLException ex) {
            e = new WebServiceException(ex);
        }
        PROOFSERVERSERVICE_WSDL_LOCATION = url;
        PROOFSERVERSERVICE_EXCEPTION = e;
    }

    public ProofServerService() {
        super(__getWsdlLocation(), PROOFSERVERSERVICE_QNAME);
    }

    public ProofServerService(WebServiceFeature... features) {
        super(__getWsdlLocation(), PROOFSERVERSERVICE_QNAME, features);
    }

    public ProofServerService(URL wsdlLocation) {
        super(wsdlLocation, PROOFSERVERSERVICE_QNAME);
    }

    public ProofServerService(URL wsdlLocation, WebServiceFeature... features) {
        super(wsdlLocation, PROOFSERVERSERVICE_QNAME, features);
    }

    public ProofServerService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public ProofServerService(URL wsdlLocation, QName serviceName, WebServiceFeature... features) {
        super(wsdlLocation, serviceName, features);
    }

    /**
     * 
     * @return
     *     returns ProofServer
     */
    @WebEndpoint(name = "ProofServerPort")
    public ProofServer getProofServerPort() {
        // A new QName is built on each call; getPort throws WebServiceException if the WSDL has no
        // such port.
        return super.getPort(new QName("http://server.preuves.dallavio.com/", "ProofServerPort"), ProofServer.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns ProofServer
     */
    @WebEndpoint(name = "ProofServerPort")
    public ProofServer getProofServerPort(WebServiceFeature... features) {
        return super.getPort(new QName("http://server.preuves.dallavio.com/", "ProofServerPort"), ProofServer.class, features);
    }

    private static URL __getWsdlLocation() {
        // Rethrows the same stored exception instance on every call, so each no-URL constructor
        // fails the same way.
        if (PROOFSERVERSERVICE_EXCEPTION!= null) {
            throw PROOFSERVERSERVICE_EXCEPTION;
        }
        return PROOFSERVERSERVICE_WSDL_LOCATION;
    }

}
