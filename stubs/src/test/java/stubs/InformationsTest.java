package stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;

import stubs.client.EbicsClient;
import stubs.client.EbicsClient.Reponse;

/**
 * Informations de la banque et de l'abonné : HPD, HTD, HKD, HAA, HAC.
 */
public class InformationsTest {

	@Before
	public void banque() throws Exception {
		Banque.reset();
	}

	/** Valeur d'un XPath (noms locaux) dans les données déchiffrées */
	private static String xpath(Reponse rsp, String path) throws Exception {
		assertTrue(rsp.signatureOk);
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
			.parse(new java.io.ByteArrayInputStream(rsp.orderData));
		return XPathFactory.newInstance().newXPath().evaluate(path, doc);
	}

	@Test
	public void hpdDonneLesParametresDeLaBanque() throws Exception {
		EbicsClient client = Banque.pret("USER1", "H004", false);
		Reponse rsp = client.download("HPD", "<StandardOrderParams/>");
		assertEquals("http://localhost:8080/ebics/EbicsServer", xpath(rsp, "//URL"));
		assertEquals("Banque de test", xpath(rsp, "//Institute"));
		assertEquals("EBIXHOST", xpath(rsp, "//AccessParams/HostID"));
		assertEquals("X002", xpath(rsp, "//Authentication"));
	}

	@Test
	public void htdEtHkdDonnentLAbonnementEtSesUtilisateurs() throws Exception {
		Banque.utilisateur(2, "USER2");
		Banque.sql("UPDATE ced_user SET CUS_ETATEBICS='RDY' WHERE CUS_ID=2");
		EbicsClient client = Banque.pret("USER1", "H005", false);
		Reponse htd = client.download("HTD", "");
		assertEquals("Société Test", xpath(htd, "//PartnerInfo/AddressInfo/Name"));
		assertEquals("FR7630001007941234567890185", xpath(htd, "//AccountInfo/AccountNumber"));
		assertEquals("pain.001", xpath(htd, "//OrderInfo[AdminOrderType='BTU']/Service/MsgName"));
		assertEquals("USER1", xpath(htd, "//UserInfo/UserID"));
		assertEquals("SCT", xpath(htd, "//UserInfo/Permission[AdminOrderType='BTU']/Service/ServiceName"));

		Reponse hkd = client.download("HKD", "");
		assertEquals("2", xpath(hkd, "count(//UserInfo)"));
		assertEquals("USER2", xpath(hkd, "//UserInfo[2]/UserID"));
		// HTD n'existe qu'en H005
		client.version = "H004";
		assertEquals("091006", client.download("HTD", "<StandardOrderParams/>").returnCode);
	}

	@Test
	public void haaDonneLesServicesAvecDesDonneesEnAttente() throws Exception {
		EbicsClient client = Banque.pret("USER1", "H005", false);
		assertEquals("0", xpath(client.download("HAA", ""), "count(//Service)"));
		Banque.sql("INSERT INTO ced_releve (CRE_ID, CBN_CODE, CSE_TYPE) VALUES (1, '99999', 'SRV_RLV')",
			"INSERT INTO ced_ticket (CAB_ID, CRE_ID, CTI_ETAT) VALUES (1, 1, 2)");
		Reponse rsp = client.download("HAA", "");
		assertEquals("EOP", xpath(rsp, "//Service/ServiceName"));
		assertEquals("camt.053", xpath(rsp, "//Service/MsgName"));
	}

	@Test
	public void hacDonneLesEtapesEtLesMarqueEnvoyees() throws Exception {
		EbicsClient client = Banque.pret("USER1", "H005", true);
		String periode = "<StandardOrderParams><DateRange><Start>2000-01-01</Start><End>2100-12-31</End></DateRange></StandardOrderParams>";
		// aucune étape
		assertEquals("090005", client.download("HAC", periode).bankCode);

		assertEquals("000000", client.upload("BTU", "OZHNN", client.btfParams("BTUOrderParams", "SCT", "pain.001", "03", "vir.xml"), "<Document/>".getBytes()).returnCode);
		Reponse rsp = client.download("HAC", periode);
		assertEquals("011000", rsp.returnCode);
		String hac = new String(rsp.orderData, StandardCharsets.UTF_8);
		assertTrue(hac.contains("pain.002"));
		assertTrue(hac.contains("FILE_UPLOAD"));
		assertEquals("0", Banque.value("SELECT COUNT(*) FROM ced_ebics_hac_step WHERE CEHS_ETAT=2 AND CEHS_ETAPE='FILE_UPLOAD'"));
	}
}
