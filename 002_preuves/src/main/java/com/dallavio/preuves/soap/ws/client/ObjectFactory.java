package com.dallavio.preuves.soap.ws.client;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each 
 * Java content interface and Java element interface 
 * in the com.dallavio.preuves.soap.ws.client package. 
 * <p>An ObjectFactory allows you to programatically 
 * construct new instances of the Java representation 
 * for XML content. The Java representation of XML 
 * content can consist of schema derived interfaces 
 * and classes representing the binding of schema 
 * type definitions, element declarations and model 
 * groups.  Factory methods for each of these are 
 * provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    private final static QName _AddArchive_QNAME = new QName("http://server.preuves.dallavio.com/", "addArchive");
    private final static QName _AddArchiveResponse_QNAME = new QName("http://server.preuves.dallavio.com/", "addArchiveResponse");
    private final static QName _GetArchList_QNAME = new QName("http://server.preuves.dallavio.com/", "getArchList");
    private final static QName _GetArchListResponse_QNAME = new QName("http://server.preuves.dallavio.com/", "getArchListResponse");
    private final static QName _GetArchive_QNAME = new QName("http://server.preuves.dallavio.com/", "getArchive");
    private final static QName _GetArchiveResponse_QNAME = new QName("http://server.preuves.dallavio.com/", "getArchiveResponse");
    private final static QName _GetExchanges_QNAME = new QName("http://server.preuves.dallavio.com/", "getExchanges");
    private final static QName _GetExchangesResponse_QNAME = new QName("http://server.preuves.dallavio.com/", "getExchangesResponse");
    private final static QName _GetFiles_QNAME = new QName("http://server.preuves.dallavio.com/", "getFiles");
    private final static QName _GetFilesResponse_QNAME = new QName("http://server.preuves.dallavio.com/", "getFilesResponse");
    private final static QName _GetProof_QNAME = new QName("http://server.preuves.dallavio.com/", "getProof");
    private final static QName _GetProofResponse_QNAME = new QName("http://server.preuves.dallavio.com/", "getProofResponse");
    private final static QName _TestConfig_QNAME = new QName("http://server.preuves.dallavio.com/", "testConfig");
    private final static QName _TestConfigResponse_QNAME = new QName("http://server.preuves.dallavio.com/", "testConfigResponse");
    private final static QName _Version_QNAME = new QName("http://server.preuves.dallavio.com/", "version");
    private final static QName _VersionResponse_QNAME = new QName("http://server.preuves.dallavio.com/", "versionResponse");

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.dallavio.preuves.soap.ws.client
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link AddArchive }
     * 
     */
    public AddArchive createAddArchive() {
        // The no-argument creators return empty beans in which optional fields are null, required
        // numbers are 0, and list fields are created on first access. JAXB can also use these
        // creators to instantiate types while unmarshalling, so removing one can break reading
        // that type.
        return new AddArchive();
    }

    /**
     * Create an instance of {@link AddArchiveResponse }
     * 
     */
    public AddArchiveResponse createAddArchiveResponse() {
        return new AddArchiveResponse();
    }

    /**
     * Create an instance of {@link GetArchList }
     * 
     */
    public GetArchList createGetArchList() {
        return new GetArchList();
    }

    /**
     * Create an instance of {@link GetArchListResponse }
     * 
     */
    public GetArchListResponse createGetArchListResponse() {
        return new GetArchListResponse();
    }

    /**
     * Create an instance of {@link GetArchive }
     * 
     */
    public GetArchive createGetArchive() {
        return new GetArchive();
    }

    /**
     * Create an instance of {@link GetArchiveResponse }
     * 
     */
    public GetArchiveResponse createGetArchiveResponse() {
        return new GetArchiveResponse();
    }

    /**
     * Create an instance of {@link GetExchanges }
     * 
     */
    public GetExchanges createGetExchanges() {
        return new GetExchanges();
    }

    /**
     * Create an instance of {@link GetExchangesResponse }
     * 
     */
    public GetExchangesResponse createGetExchangesResponse() {
        return new GetExchangesResponse();
    }

    /**
     * Create an instance of {@link GetFiles }
     * 
     */
    public GetFiles createGetFiles() {
        return new GetFiles();
    }

    /**
     * Create an instance of {@link GetFilesResponse }
     * 
     */
    public GetFilesResponse createGetFilesResponse() {
        return new GetFilesResponse();
    }

    /**
     * Create an instance of {@link GetProof }
     * 
     */
    public GetProof createGetProof() {
        return new GetProof();
    }

    /**
     * Create an instance of {@link GetProofResponse }
     * 
     */
    public GetProofResponse createGetProofResponse() {
        return new GetProofResponse();
    }

    /**
     * Create an instance of {@link TestConfig }
     * 
     */
    public TestConfig createTestConfig() {
        // TestConfig, Version and their responses are created here the same way as the archive and
        // proof messages.
        return new TestConfig();
    }

    /**
     * Create an instance of {@link TestConfigResponse }
     * 
     */
    public TestConfigResponse createTestConfigResponse() {
        return new TestConfigResponse();
    }

    /**
     * Create an instance of {@link Version }
     * 
     */
    public Version createVersion() {
        return new Version();
    }

    /**
     * Create an instance of {@link VersionResponse }
     * 
     */
    public VersionResponse createVersionResponse() {
        return new VersionResponse();
    }

    /**
     * Create an instance of {@link ProofParam }
     * 
     */
    public ProofParam createProofParam() {
        // This returns the generated client ProofParam, not the server subclass of the same name.
        // The server subclass has no no-argument constructor, so it could not be built here
        // anyway.
        return new ProofParam();
    }

    /**
     * Create an instance of {@link ProofListResponse }
     * 
     */
    public ProofListResponse createProofListResponse() {
        return new ProofListResponse();
    }

    /**
     * Create an instance of {@link ProofLine }
     * 
     */
    public ProofLine createProofLine() {
        // Returns the generated client ProofLine. The server subclass with the full constructor
        // lives in another package and is never produced by this factory.
        return new ProofLine();
    }

    /**
     * Create an instance of {@link ProofDetail }
     * 
     */
    public ProofDetail createProofDetail() {
        return new ProofDetail();
    }

    /**
     * Create an instance of {@link ProofActor }
     * 
     */
    public ProofActor createProofActor() {
        return new ProofActor();
    }

    /**
     * Create an instance of {@link ProofCert }
     * 
     */
    public ProofCert createProofCert() {
        // Returns the generated client ProofCert. Server code that needs the filled-in subclass
        // has to construct it directly.
        return new ProofCert();
    }

    /**
     * Create an instance of {@link ProofFileDescr }
     * 
     */
    public ProofFileDescr createProofFileDescr() {
        // Returns the generated client ProofFileDescr, whose group list is set field by field
        // rather than through the server constructor.
        return new ProofFileDescr();
    }

    /**
     * Create an instance of {@link ProofExchangeResponse }
     * 
     */
    public ProofExchangeResponse createProofExchangeResponse() {
        return new ProofExchangeResponse();
    }

    /**
     * Create an instance of {@link ProofVersionResponse }
     * 
     */
    public ProofVersionResponse createProofVersionResponse() {
        return new ProofVersionResponse();
    }

    /**
     * Create an instance of {@link ProofConfigResponse }
     * 
     */
    public ProofConfigResponse createProofConfigResponse() {
        return new ProofConfigResponse();
    }

    /**
     * Create an instance of {@link ProofFileResponse }
     * 
     */
    public ProofFileResponse createProofFileResponse() {
        return new ProofFileResponse();
    }

    /**
     * Create an instance of {@link ProofAddResponse }
     * 
     */
    public ProofAddResponse createProofAddResponse() {
        return new ProofAddResponse();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link AddArchive }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://server.preuves.dallavio.com/", name = "addArchive")
    public JAXBElement<AddArchive> createAddArchive(AddArchive value) {
        // Wraps the bean as the global addArchive element. The null scope makes it a top-level
        // declaration rather than one local to another type. Use these wrappers when a bean has to
        // be marshalled as a root element.
        return new JAXBElement<AddArchive>(_AddArchive_QNAME, AddArchive.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link AddArchiveResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://server.preuves.dallavio.com/", name = "addArchiveResponse")
    public JAXBElement<AddArchiveResponse> createAddArchiveResponse(AddArchiveResponse value) {
        // Root element wrapper for addArchiveResponse, built from the matching QName constant
        // above.
        return new JAXBElement<AddArchiveResponse>(_AddArchiveResponse_QNAME, AddArchiveResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetArchList }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://server.preuves.dallavio.com/", name = "getArchList")
    public JAXBElement<GetArchList> createGetArchList(GetArchList value) {
        // Root element wrapper for getArchList. The wrapped bean's lists are marshalled as they
        // stand at the moment of the call.
        return new JAXBElement<GetArchList>(_GetArchList_QNAME, GetArchList.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetArchListResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://server.preuves.dallavio.com/", name = "getArchListResponse")
    public JAXBElement<GetArchListResponse> createGetArchListResponse(GetArchListResponse value) {
        // Root element wrapper for getArchListResponse.
        return new JAXBElement<GetArchListResponse>(_GetArchListResponse_QNAME, GetArchListResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetArchive }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://server.preuves.dallavio.com/", name = "getArchive")
    public JAXBElement<GetArchive> createGetArchive(GetArchive value) {
        // Root element wrapper for getArchive, whose ref is always present in the output.
        return new JAXBElement<GetArchive>(_GetArchive_QNAME, GetArchive.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetArchiveResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://server.preuves.dallavio.com/", name = "getArchiveResponse")
    public JAXBElement<GetArchiveResponse> createGetArchiveResponse(GetArchiveResponse value) {
        // Root element wrapper for getArchiveResponse.
        return new JAXBElement<GetArchiveResponse>(_GetArchiveResponse_QNAME, GetArchiveResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetExchanges }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://server.preuves.dallavio.com/", name = "getExchanges")
    public JAXBElement<GetExchanges> createGetExchanges(GetExchanges value) {
        // Root element wrapper for getExchanges, whose ref is always present in the output.
        return new JAXBElement<GetExchanges>(_GetExchanges_QNAME, GetExchanges.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetExchangesResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://server.preuves.dallavio.com/", name = "getExchangesResponse")
    public JAXBElement<GetExchangesResponse> createGetExchangesResponse(GetExchangesResponse value) {
        // Root element wrapper for getExchangesResponse.
        return new JAXBElement<GetExchangesResponse>(_GetExchangesResponse_QNAME, GetExchangesResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetFiles }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://server.preuves.dallavio.com/", name = "getFiles")
    public JAXBElement<GetFiles> createGetFiles(GetFiles value) {
        // Root element wrapper for getFiles, whose ref is always present in the output.
        return new JAXBElement<GetFiles>(_GetFiles_QNAME, GetFiles.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetFilesResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://server.preuves.dallavio.com/", name = "getFilesResponse")
    public JAXBElement<GetFilesResponse> createGetFilesResponse(GetFilesResponse value) {
        // Root element wrapper for getFilesResponse.
        return new JAXBElement<GetFilesResponse>(_GetFilesResponse_QNAME, GetFilesResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetProof }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://server.preuves.dallavio.com/", name = "getProof")
    public JAXBElement<GetProof> createGetProof(GetProof value) {
        // Root element wrapper for getProof. A null files value omits that child element.
        return new JAXBElement<GetProof>(_GetProof_QNAME, GetProof.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetProofResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://server.preuves.dallavio.com/", name = "getProofResponse")
    public JAXBElement<GetProofResponse> createGetProofResponse(GetProofResponse value) {
        // Root element wrapper for getProofResponse.
        return new JAXBElement<GetProofResponse>(_GetProofResponse_QNAME, GetProofResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link TestConfig }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://server.preuves.dallavio.com/", name = "testConfig")
    public JAXBElement<TestConfig> createTestConfig(TestConfig value) {
        // Root element wrapper for testConfig.
        return new JAXBElement<TestConfig>(_TestConfig_QNAME, TestConfig.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link TestConfigResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://server.preuves.dallavio.com/", name = "testConfigResponse")
    public JAXBElement<TestConfigResponse> createTestConfigResponse(TestConfigResponse value) {
        // Root element wrapper for testConfigResponse.
        return new JAXBElement<TestConfigResponse>(_TestConfigResponse_QNAME, TestConfigResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link Version }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://server.preuves.dallavio.com/", name = "version")
    public JAXBElement<Version> createVersion(Version value) {
        // Root element wrapper for version.
        return new JAXBElement<Version>(_Version_QNAME, Version.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link VersionResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://server.preuves.dallavio.com/", name = "versionResponse")
    public JAXBElement<VersionResponse> createVersionResponse(VersionResponse value) {
        // Root element wrapper for versionResponse. The declared type must match the class
        // argument, or marshalling fails.
        return new JAXBElement<VersionResponse>(_VersionResponse_QNAME, VersionResponse.class, null, value);
    }

}
