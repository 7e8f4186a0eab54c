/*
 * Declares the client side of a SOAP service as a JAX-WS interface: a port proxy for it turns each
 * call into a request element in the server namespace and unmarshals the reply into this package's
 * data classes. Each method fixes its request and response wrapper elements and classes, its
 * action URIs and its result element. Because @WebParam names fix the element names, renaming a
 * Java parameter leaves the wire format unchanged. Parameters and results use an empty namespace,
 * so their elements are unqualified inside the wrappers. @XmlSeeAlso points JAXB at ObjectFactory
 * so the package's types are known when the context is built.
 */
package com.dallavio.preuves.soap.ws.client;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.Action;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

/**
 * Binds the interface to the port type ProofServer in the server namespace; wrapper and action
 * names below repeat the same namespace.
 */
@WebService(targetNamespace = "http://server.preuves.dallavio.com/", name = "ProofServer")
@XmlSeeAlso({ ObjectFactory.class })
public interface ProofServer {

	// Takes no arguments; the reply element "version" is unmarshalled into ProofVersionResponse.
	@WebMethod
	@RequestWrapper(localName = "version", targetNamespace = "http://server.preuves.dallavio.com/", className = "com.dallavio.preuves.soap.ws.client.Version")
	@ResponseWrapper(localName = "versionResponse", targetNamespace = "http://server.preuves.dallavio.com/", className = "com.dallavio.preuves.soap.ws.client.VersionResponse")
	@WebResult(name = "version", targetNamespace = "")
	@Action(input = "http://server.preuves.dallavio.com/ProofServer/versionRequest", output = "http://server.preuves.dallavio.com/ProofServer/versionResponse")
	public ProofVersionResponse version();

	// Sends both strings as elements named descr and zippped, with the triple p kept as spelled so
	// the element matches the server. The reply is a ProofAddResponse holding a long ref plus
	// rtnCode and rtnText.
	@WebMethod
	@RequestWrapper(localName = "addArchive", targetNamespace = "http://server.preuves.dallavio.com/", className = "com.dallavio.preuves.soap.ws.client.AddArchive")
	@ResponseWrapper(localName = "addArchiveResponse", targetNamespace = "http://server.preuves.dallavio.com/", className = "com.dallavio.preuves.soap.ws.client.AddArchiveResponse")
	@WebResult(name = "addRsp", targetNamespace = "")
	@Action(input = "http://server.preuves.dallavio.com/ProofServer/addArchiveRequest", output = "http://server.preuves.dallavio.com/ProofServer/addArchiveResponse")
	public ProofAddResponse addArchive(
			@WebParam(name = "descr", targetNamespace = "") java.lang.String descr,
			@WebParam(name = "zippped", targetNamespace = "") java.lang.String zippped);

	// The params and fields lists go out as repeated elements, and sort and order go out as plain
	// strings. pgIndex and nLines are primitives, so they are always sent and cannot be null. The
	// reply is a ProofListResponse with paging counters and a list of ProofLine rows.
	@WebMethod
	@RequestWrapper(localName = "getArchList", targetNamespace = "http://server.preuves.dallavio.com/", className = "com.dallavio.preuves.soap.ws.client.GetArchList")
	@ResponseWrapper(localName = "getArchListResponse", targetNamespace = "http://server.preuves.dallavio.com/", className = "com.dallavio.preuves.soap.ws.client.GetArchListResponse")
	@WebResult(name = "prfListRsp", targetNamespace = "")
	@Action(input = "http://server.preuves.dallavio.com/ProofServer/getArchListRequest", output = "http://server.preuves.dallavio.com/ProofServer/getArchListResponse")
	public ProofListResponse getArchList(
			@WebParam(name = "params", targetNamespace = "") java.util.List<com.dallavio.preuves.soap.ws.client.ProofParam> params,
			@WebParam(name = "fields", targetNamespace = "") java.util.List<java.lang.String> fields,
			@WebParam(name = "sort", targetNamespace = "") java.lang.String sort,
			@WebParam(name = "order", targetNamespace = "") java.lang.String order,
			@WebParam(name = "pgIndex", targetNamespace = "") int pgIndex,
			@WebParam(name = "nLines", targetNamespace = "") int nLines);

	// Looks up one entry by its long ref and returns a ProofDetail, whose signers list and user
	// are ProofActor objects.
	@WebMethod
	@RequestWrapper(localName = "getArchive", targetNamespace = "http://server.preuves.dallavio.com/", className = "com.dallavio.preuves.soap.ws.client.GetArchive")
	@ResponseWrapper(localName = "getArchiveResponse", targetNamespace = "http://server.preuves.dallavio.com/", className = "com.dallavio.preuves.soap.ws.client.GetArchiveResponse")
	@WebResult(name = "prfArchive", targetNamespace = "")
	@Action(input = "http://server.preuves.dallavio.com/ProofServer/getArchiveRequest", output = "http://server.preuves.dallavio.com/ProofServer/getArchiveResponse")
	public ProofDetail getArchive(
			@WebParam(name = "ref", targetNamespace = "") long ref);

	// Returns a ProofExchangeResponse carrying a msgList of ProofFileDescr entries alongside the
	// nbMsg count.
	@WebMethod
	@RequestWrapper(localName = "getExchanges", targetNamespace = "http://server.preuves.dallavio.com/", className = "com.dallavio.preuves.soap.ws.client.GetExchanges")
	@ResponseWrapper(localName = "getExchangesResponse", targetNamespace = "http://server.preuves.dallavio.com/", className = "com.dallavio.preuves.soap.ws.client.GetExchangesResponse")
	@WebResult(name = "prfExchanges", targetNamespace = "")
	@Action(input = "http://server.preuves.dallavio.com/ProofServer/getExchangesRequest", output = "http://server.preuves.dallavio.com/ProofServer/getExchangesResponse")
	public ProofExchangeResponse getExchanges(
			@WebParam(name = "ref", targetNamespace = "") long ref);

	// Returns a bare list rather than a response object, so no rtnCode or rtnText comes back. The
	// list may be empty, and each ProofFileDescr can nest further entries through its group list.
	@WebMethod
	@RequestWrapper(localName = "getFiles", targetNamespace = "http://server.preuves.dallavio.com/", className = "com.dallavio.preuves.soap.ws.client.GetFiles")
	@ResponseWrapper(localName = "getFilesResponse", targetNamespace = "http://server.preuves.dallavio.com/", className = "com.dallavio.preuves.soap.ws.client.GetFilesResponse")
	@WebResult(name = "prfFiles", targetNamespace = "")
	@Action(input = "http://server.preuves.dallavio.com/ProofServer/getFilesRequest", output = "http://server.preuves.dallavio.com/ProofServer/getFilesResponse")
	public java.util.List<com.dallavio.preuves.soap.ws.client.ProofFileDescr> getFiles(
			@WebParam(name = "ref", targetNamespace = "") long ref);

	// Uses the same result element name, prfFiles, as getFiles, but unmarshals into a single
	// ProofFileResponse. That response holds a filename with rtnCode and rtnText, and files is
	// sent as one string.
	@WebMethod
	@RequestWrapper(localName = "getProof", targetNamespace = "http://server.preuves.dallavio.com/", className = "com.dallavio.preuves.soap.ws.client.GetProof")
	@ResponseWrapper(localName = "getProofResponse", targetNamespace = "http://server.preuves.dallavio.com/", className = "com.dallavio.preuves.soap.ws.client.GetProofResponse")
	@WebResult(name = "prfFiles", targetNamespace = "")
	@Action(input = "http://server.preuves.dallavio.com/ProofServer/getProofRequest", output = "http://server.preuves.dallavio.com/ProofServer/getProofResponse")
	public ProofFileResponse getProof(
			@WebParam(name = "ref", targetNamespace = "") long ref,
			@WebParam(name = "files", targetNamespace = "") java.lang.String files);

	// Sends only the token string and returns a ProofConfigResponse with path strings and int
	// status fields for database, directories, exchange and ini file.
	@WebMethod
	@RequestWrapper(localName = "testConfig", targetNamespace = "http://server.preuves.dallavio.com/", className = "com.dallavio.preuves.soap.ws.client.TestConfig")
	@ResponseWrapper(localName = "testConfigResponse", targetNamespace = "http://server.preuves.dallavio.com/", className = "com.dallavio.preuves.soap.ws.client.TestConfigResponse")
	@WebResult(name = "config", targetNamespace = "")
	@Action(input = "http://server.preuves.dallavio.com/ProofServer/testConfigRequest", output = "http://server.preuves.dallavio.com/ProofServer/testConfigResponse")
	public ProofConfigResponse testConfig(
			@WebParam(name = "token", targetNamespace = "") java.lang.String token);
}
