package cyvevia.depot;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the cyvevia.depot package.
 * <p>An ObjectFactory allows you to programatically construct new instances of the Java representation for XML content. The Java representation of XML content can consist of schema derived interfaces and classes representing the binding of schema type definitions, element declarations and model groups.  Factory methods for each of these are provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * This has the same local name TestResultat as in cyvevia.ctrlcrl but a different namespace,
     * so the two elements do not clash.
     */
    private final static QName _TestResultat_QNAME = new QName("cyvevia:depot", "TestResultat");
    private final static QName _PmfDepotFicResultat_QNAME = new QName("cyvevia:depot", "pmfDepotFicResultat");

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: cyvevia.depot
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link TestBnk }
     * 
     */
    public TestBnk createTestBnk() {
        // TestBnk and TestResultat here resolve to cyvevia.depot classes, not the cyvevia.ctrlcrl
        // classes of the same name, because nothing is imported.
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
     * Create an instance of {@link PmfDepotFicEx }
     * 
     */
    public PmfDepotFicEx createPmfDepotFicEx() {
        return new PmfDepotFicEx();
    }

    /**
     * Create an instance of {@link PmfDepotFicResultat }
     * 
     */
    public PmfDepotFicResultat createPmfDepotFicResultat() {
        return new PmfDepotFicResultat();
    }

    /**
     * Create an instance of {@link PmfDepotFic }
     * 
     */
    public PmfDepotFic createPmfDepotFic() {
        return new PmfDepotFic();
    }

    /**
     * Create an instance of {@link PmfDepotFicContrat }
     * 
     */
    public PmfDepotFicContrat createPmfDepotFicContrat() {
        return new PmfDepotFicContrat();
    }

    /**
     * Create an instance of {@link TestDime }
     * 
     */
    public TestDime createTestDime() {
        return new TestDime();
    }

    /**
     * Create an instance of {@link TestDimeResponse }
     * 
     */
    public TestDimeResponse createTestDimeResponse() {
        return new TestDimeResponse();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link TestResultat }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "cyvevia:depot", name = "TestResultat")
    public JAXBElement<TestResultat> createTestResultat(TestResultat value) {
        // The null scope declares a global element. This QName must stay equal to the namespace
        // and name in the XmlElementDecl above.
        return new JAXBElement<TestResultat>(_TestResultat_QNAME, TestResultat.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link PmfDepotFicResultat }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "cyvevia:depot", name = "pmfDepotFicResultat")
    public JAXBElement<PmfDepotFicResultat> createPmfDepotFicResultat(PmfDepotFicResultat value) {
        // The wrapper gives PmfDepotFicResultat the element name pmfDepotFicResultat when it is
        // marshalled.
        return new JAXBElement<PmfDepotFicResultat>(_PmfDepotFicResultat_QNAME, PmfDepotFicResultat.class, null, value);
    }

}
