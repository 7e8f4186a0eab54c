package cyvevia.ctrlcrl;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the cyvevia.ctrlcrl package.
 * <p>An ObjectFactory allows you to programatically construct new instances of the Java representation for XML content. The Java representation of XML content can consist of schema derived interfaces and classes representing the binding of schema type definitions, element declarations and model groups.  Factory methods for each of these are provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Each QName must equal the namespace and name in the XmlElementDecl of the method that uses
     * it. The JAXBElement marshals under its own QName, so a mismatch writes an element other than
     * the declared one.
     */
    private final static QName _PmfControleCRLRes_QNAME = new QName("cyvevia:ctrlcrl", "pmfControleCRL-Res");
    private final static QName _TestResultat_QNAME = new QName("cyvevia:ctrlcrl", "TestResultat");

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: cyvevia.ctrlcrl
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link PmfControleCRL }
     * 
     */
    public PmfControleCRL createPmfControleCRL() {
        // The no-argument create methods return empty beans, with primitive fields at 0 and the
        // other fields null.
        return new PmfControleCRL();
    }

    /**
     * Create an instance of {@link PmfControleCRLRes }
     * 
     */
    public PmfControleCRLRes createPmfControleCRLRes() {
        return new PmfControleCRLRes();
    }

    /**
     * Create an instance of {@link PmfControleChaineConfiance }
     * 
     */
    public PmfControleChaineConfiance createPmfControleChaineConfiance() {
        return new PmfControleChaineConfiance();
    }

    /**
     * Create an instance of {@link TestBnk }
     * 
     */
    public TestBnk createTestBnk() {
        return new TestBnk();
    }

    /**
     * Create an instance of {@link TestResultat }
     * 
     */
    public TestResultat createTestResultat() {
        return new TestResultat();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link PmfControleCRLRes }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "cyvevia:ctrlcrl", name = "pmfControleCRL-Res")
    public JAXBElement<PmfControleCRLRes> createPmfControleCRLRes(PmfControleCRLRes value) {
        // PmfControleCRLRes has no XmlRootElement, so this wrapper is how it is marshalled as a
        // document root. The null scope marks a global element.
        return new JAXBElement<PmfControleCRLRes>(_PmfControleCRLRes_QNAME, PmfControleCRLRes.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link TestResultat }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "cyvevia:ctrlcrl", name = "TestResultat")
    public JAXBElement<TestResultat> createTestResultat(TestResultat value) {
        // The same holds for TestResultat: without this wrapper it cannot be a document root.
        return new JAXBElement<TestResultat>(_TestResultat_QNAME, TestResultat.class, null, value);
    }

}
