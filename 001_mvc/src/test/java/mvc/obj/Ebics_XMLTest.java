/*
 * Exercises Ebics_XML on a hand-built unsecured H004 request whose order data is zipped and then
 * base64 encoded. It also exercises Ebics_IniFile on a small configuration file with three
 * sections.
 */
package mvc.obj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import mvc.obj.ebics.Ebics_BTFOrderParams;

import org.junit.Test;

public class Ebics_XMLTest {

	@Test
	public void lesDonneesDOrdreZippeesSontLuesCommeUnDocument() throws Exception {
		File tmp = Files.createTempDirectory("xml").toFile();
		Ebics_Config config = new Ebics_Config("EBIXHOST", null, null, null, tmp.getPath() + "/", null, null, null, null, null);
		String orderData = "<HIARequestOrderData xmlns=\"urn:org:ebics:H004\"><PartnerID>PARTNER1</PartnerID><UserID>USER1</UserID></HIARequestOrderData>";
		// The order data goes in zipped and MIME base64 encoded, the form that getBaliseXML undoes
		// under CHAMP_ZIP_BASE64 further down.
		String request = "<ebicsUnsecuredRequest xmlns=\"urn:org:ebics:H004\" xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" Version=\"H004\">"
			+ "<header><static><HostID>EBIXHOST</HostID></static></header>"
			+ "<ds:SignatureValue>AQID</ds:SignatureValue>"
			+ "<body><DataTransfer><OrderData>"
			+ Base64.getMimeEncoder().encodeToString(Ebics_UtilityXML.Zipper(orderData.getBytes(StandardCharsets.UTF_8)))
			+ "</OrderData></DataTransfer></body>"
			+ "<BTUOrderParams fileName=\"a.xml\"><Service><ServiceName>SCT</ServiceName><MsgName version=\"03\">pain.001</MsgName></Service></BTUOrderParams>"
			+ "</ebicsUnsecuredRequest>";
		File file = new File(tmp, "req.xml");
		Files.write(file.toPath(), request.getBytes(StandardCharsets.UTF_8));

		Ebics_XML xml = new Ebics_XML(config);
		xml.ParserXML(file.getPath(), "ebics_request.xsd");
		assertEquals("EBIXHOST", xml.getBalise("HostID"));
		// An element absent from the request reads as an empty string, not null.
		assertEquals("", xml.getBalise("OrderID"));
		assertArrayEquals(new byte[] { 1, 2, 3 }, xml.getBaliseToByte("ds:SignatureValue", Ebics_XML.enumTypeChamp.CHAMP_BASE64));
		// With the extra 0 argument, an absent element gives null instead.
		assertNull(xml.getBaliseToByte("TransactionKey", Ebics_XML.enumTypeChamp.CHAMP_BASE64, 0));

		Ebics_XML order = xml.getBaliseXML("OrderData", Ebics_XML.enumTypeChamp.CHAMP_ZIP_BASE64, null);
		assertEquals("USER1", order.getBalise("UserID"));
		// The unpacked order data is written to its own file, _nomFichier, byte for byte as it was
		// before zipping.
		assertEquals(orderData, new String(Files.readAllBytes(new File(order._nomFichier).toPath()), StandardCharsets.UTF_8));

		// la partie extraite est relue par Ebics_BTFOrderParams
		Ebics_BTFOrderParams params = Ebics_BTFOrderParams.getInstance(xml.getXmlPartToString("BTUOrderParams"));
		assertEquals("SCT", params.getServiceName());
		assertEquals("pain.001", params.getMsgName());
		assertEquals("03", params.getMsgNameVersion());
		assertEquals("a.xml", params.getFileName());
	}

	@Test
	public void leFichierIniSeLitParSectionEtCle() throws Exception {
		File tmp = Files.createTempDirectory("ini").toFile();
		Files.write(new File(tmp, "config.ini").toPath(), ("; commentaire\n[EBICS_SERVEUR]\nREP_TMP=/tmp\n"
			+ "[EBSrv_99999]\nHOST_ID=EBIXHOST\n[BASE_DATA]\n99999=host=127.0.0.1:3306;base=ebics;user=u;pass=p=q\n").getBytes(StandardCharsets.UTF_8));
		Ebics_IniFile ini = new Ebics_IniFile(tmp.getPath(), "config.ini");
		assertEquals("EBSrv_99999", ini.findSection("HOST_ID", "EBIXHOST"));
		assertNull(ini.findSection("HOST_ID", "AUTRE"));
		ini.setSection("BASE_DATA");
		// getPropList yields each entry as a key and value pair. The value is split at the first
		// '=' only, so "pass=p=q" survives whole.
		String[] entry = (String[]) ini.getPropList("BASE_DATA").nextElement();
		assertEquals("99999", entry[0]);
		assertEquals("host=127.0.0.1:3306;base=ebics;user=u;pass=p=q", entry[1]);
		ini.setSection("EBICS_SERVEUR");
		// Properties are looked up only in the current section, and HOST_ID belongs to
		// EBSrv_99999.
		assertNull(ini.getProperty("HOST_ID"));
		assertEquals(false, ini.setSection("ABSENTE"));
		// A failed setSection leaves no current section rather than keeping EBICS_SERVEUR, so even
		// REP_TMP from that section is not found.
		assertNull(ini.getProperty("REP_TMP"));
	}
}
