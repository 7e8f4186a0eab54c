package stubs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;

import stubs.client.EbicsClient;
import stubs.client.EbicsClient.Reponse;

/**
 * Téléchargements : FDL (H003, H004), BTD (H005), phase de transfert et quittance, relevés en mode FILE.
 */
public class TelechargementTest {

	private static final String STM = "camt.053.001.02.stm";

	@Before
	public void banque() throws Exception {
		Banque.reset();
	}

	private static File releve(byte[] data) throws Exception {
		File file = new File(Banque.ROOT, "var/rlv/releve.xml");
		Files.write(file.toPath(), data);
		return file;
	}

	@Test
	public void fdlRendLeReleveEnUnEtPlusieursSegments() throws Exception {
		for (String version : new String[] { "H003", "H004" }) {
			Banque.reset();
			EbicsClient client = Banque.pret("USER1", version, false);
			byte[] data = "<Document>relevé</Document>".getBytes("UTF-8");
			releve(data);
			Reponse rsp = client.download("FDL", client.fdlParams(STM, false));
			assertEquals(version, "000000", rsp.bankCode);
			assertArrayEquals(data, rsp.orderData);

			// plus grand qu'un segment de téléchargement (700000 octets)
			byte[] big = ChargementTest.fichier(1500000);
			releve(big);
			rsp = client.download("FDL", client.fdlParams(STM, false));
			assertEquals(version, "011000", rsp.returnCode);
			assertArrayEquals(big, rsp.orderData);
		}
	}

	@Test
	public void fdlEnModeTestSansDonneesOuSansDroit() throws Exception {
		EbicsClient client = Banque.pret("USER1", "H004", false);
		// mode test : REP_TST/<FileFormat>.tst
		byte[] test = "<Document>test</Document>".getBytes();
		Files.write(new File(Banque.ROOT, "var/tst/" + STM + ".tst").toPath(), test);
		assertArrayEquals(test, client.download("FDL", client.fdlParams(STM, true)).orderData);
		// mode FILE : le fichier de relevés manque (090005 vient des modes SOAP et REST, cf. PlateformeTest)
		new File(Banque.ROOT, "var/rlv/releve.xml").delete();
		assertEquals("061099", client.download("FDL", client.fdlParams(STM, false)).returnCode);
		// format sans droit de réception
		assertEquals("090003", client.download("FDL", client.fdlParams("pain.001.001.03.sct", false)).bankCode);
	}

	@Test
	public void btdRendLeReleveEtLaQuittanceCloturLaTransaction() throws Exception {
		EbicsClient client = Banque.pret("USER1", "H005", false);
		byte[] data = "<Document>BTD</Document>".getBytes();
		releve(data);
		Reponse rsp = client.download("BTD", client.btfParams("BTDOrderParams", "EOP", "camt.053", "02", null));
		assertEquals("011000", rsp.returnCode);
		assertArrayEquals(data, rsp.orderData);
		assertEquals("OK", Banque.value("SELECT CEBM_ETAT FROM ced_ebics_message WHERE CEBM_TRANSACTIONID='" + rsp.transactionId + "'"));
		assertEquals("1", Banque.value("SELECT COUNT(*) FROM ced_ebics_hac_step s JOIN ced_ebics_message m ON m.CEBM_ID=s.CEBM_ID"
			+ " WHERE m.CEBM_TRANSACTIONID='" + rsp.transactionId + "' AND s.CEHS_ETAPE='FILE_DOWNLOAD'"));
		// une seconde quittance de la même transaction est refusée
		assertEquals("091101", client.receipt(rsp.transactionId).returnCode);
		// mode test : REP_TST/<type de service>.tst
		byte[] test = "<Document>test</Document>".getBytes();
		Files.write(new File(Banque.ROOT, "var/tst/SRV_RLV.tst").toPath(), test);
		String params = client.btfParams("BTDOrderParams", "EOP", "camt.053", "02", null)
			.replace("</BTDOrderParams>", "<Parameter><Name>TEST</Name><Value Type=\"string\">TRUE</Value></Parameter></BTDOrderParams>");
		assertArrayEquals(test, client.download("BTD", params).orderData);
	}
}
