/*
 * Checks Ebics_Response templates by parsing their getText output: each version and template name
 * must give the expected root namespace and element, with the named fields in place. The second
 * test writes a response to disk and canonicalises it with Ebics_UtilityCano, to check what the
 * server signature covers.
 */
package mvc.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import mvc.obj.Ebics_Config;
import mvc.obj.ebics.Ebics_Return;
import mvc.obj.ebics.Ebics_Version;
import mvc.utils.Ebics_UtilityCano;

import org.junit.Test;
import org.w3c.dom.Element;

public class Ebics_ResponseTest {

	private static Element parse(String text) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
	}

	private static String text(Element root, String name) {
		// Returns the first element with that local name in document order, whatever its
		// namespace. A missing name makes item(0) null, and the call then throws.
		return root.getElementsByTagNameNS("*", name).item(0).getTextContent();
	}

	@Test
	public void chaqueModeleDonneLElementEbicsDeSaVersion() throws Exception {
		Ebics_Response hev = new Ebics_Response(false, Ebics_Version.ebicsVersion_H000, "HEV");
		hev.set("RETURN_CODE", Ebics_Return.EBICS_OK);
		hev.set("REPORT_TEXT", Ebics_Return.OK.ReportText);
		// This value is markup, not text: the assertion below finds its ProtocolVersion attribute,
		// so the field is inserted into the template unescaped.
		hev.set("VERSION_NUMBER", "<VersionNumber ProtocolVersion=\"H005\">03.00</VersionNumber>");
		Element root = parse(hev.getText());
		assertEquals("http://www.ebics.org/H000", root.getNamespaceURI());
		assertEquals("ebicsHEVResponse", root.getLocalName());
		assertEquals("H005", ((Element) root.getElementsByTagNameNS("*", "VersionNumber").item(0)).getAttribute("ProtocolVersion"));

		Ebics_Response hpb = new Ebics_Response(true, Ebics_Version.ebicsVersion_H004, "KeyMgntData");
		hpb.set("RETURN_CODE", Ebics_Return.EBICS_OK);
		// A null report text is accepted for this template and still yields parseable XML.
		hpb.set("REPORT_TEXT", null);
		hpb.set("DIGEST", "ZGln");
		hpb.set("TRANSACTION_KEY", "a2V5");
		hpb.set("ORDER_DATA", "ZGF0YQ==");
		// The key management response must contain no line break, so its XML is emitted on a
		// single line.
		assertTrue("linéarisé", !hpb.getText().contains("\n"));
		root = parse(hpb.getText());
		assertEquals("urn:org:ebics:H004", root.getNamespaceURI());
		assertEquals("ebicsKeyManagementResponse", root.getLocalName());
		assertEquals("ZGF0YQ==", text(root, "OrderData"));

		Ebics_Response bank = new Ebics_Response(false, Ebics_Version.ebicsVersion_H003, "ERROR_BANK");
		bank.set("RETURN_CODE", Ebics_Return.EBICS_OK);
		bank.set("BANK_CODE", "090005");
		root = parse(bank.getText());
		assertEquals("http://www.ebics.org/H003", root.getNamespaceURI());
		// The first ReturnCode in document order is the header one, set through RETURN_CODE.
		// BANK_CODE fills the ReturnCode under body, which the next line checks.
		assertEquals("000000", text(root, "ReturnCode"));
		assertEquals("090005", ((Element) root.getElementsByTagNameNS("*", "body").item(0)).getElementsByTagNameNS("*", "ReturnCode").item(0).getTextContent());

		// erreur générique : une version inconnue donne une réponse H003 lisible
		Ebics_Response error = new Ebics_Response(false, Ebics_Version.ebicsVersion_HXXX, "Error");
		error.set("RETURN_CODE", Ebics_Return.INTERNAL_ERROR.ReturnCode);
		error.set("REPORT_TEXT", Ebics_Return.INTERNAL_ERROR.ReportText);
		root = parse(error.getText());
		// The unknown version HXXX falls back to the H003 namespace, so the client still gets an
		// error it can read.
		assertEquals("http://www.ebics.org/H003", root.getNamespaceURI());
		assertEquals("061099", text(root, "ReturnCode"));
	}

	@Test
	public void laSignatureDuServeurCouvreEnTeteEtCodeRetour() throws Exception {
		File tmp = Files.createTempDirectory("rsp").toFile();
		Ebics_Config config = new Ebics_Config("EBIXHOST", null, null, null, tmp.getPath() + "/", null, null, null, null, null);
		Ebics_Response response = new Ebics_Response(false, Ebics_Version.ebicsVersion_H005, "ERROR_2");
		response.set("TRANSACTION_ID", "0123456789ABCDEF0123456789ABCDEF");
		response.set("RETURN_CODE", "091002");
		response.set("REPORT_TEXT", Ebics_Return.INVALID_USER_OR_USER_STATE.ReportText);
		File file = new File(tmp, "rsp.xml");
		Files.write(file.toPath(), response.getText().getBytes(StandardCharsets.UTF_8));

		Ebics_UtilityCano cano = new Ebics_UtilityCano(config);
		// Every element with authenticate="true" is selected and their C14N forms are
		// concatenated. The header comes first and the ReturnCode last, each carrying the
		// namespace declarations in scope, as inclusive C14N does for a standalone subtree.
		String digested = new String(cano.Canonizer(file.getPath(), "//*[@authenticate='true']", Ebics_UtilityCano.enumCano.CANO_C14N, config), StandardCharsets.UTF_8);
		assertTrue(digested.startsWith("<header xmlns=\"urn:org:ebics:H005\""));
		assertTrue(digested.contains("<TransactionID>0123456789ABCDEF0123456789ABCDEF</TransactionID>"));
		assertTrue(digested.endsWith("<ReturnCode xmlns=\"urn:org:ebics:H005\" xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" authenticate=\"true\">091002</ReturnCode>"));
		String signedInfo = new String(cano.Canonizer(file.getPath(), "//yyy:AuthSignature/ds:SignedInfo", Ebics_UtilityCano.enumCano.CANO_C14N, config), StandardCharsets.UTF_8);
		assertTrue(signedInfo.startsWith("<ds:SignedInfo"));
	}
}
