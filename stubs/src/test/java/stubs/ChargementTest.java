package stubs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;

import stubs.client.EbicsClient;
import stubs.client.EbicsClient.Reponse;

/**
 * Chargements : FUL (H003, H004), BTU (H005), phase de transfert, dépôt en mode FILE.
 */
public class ChargementTest {

	private static final String SCT = "pain.001.001.03.sct";
	private static final String FUL = "<FULOrderParams><FileFormat CountryCode=\"FR\">" + SCT + "</FileFormat></FULOrderParams>";

	@Before
	public void banque() throws Exception {
		Banque.reset();
	}

	/** Le dernier fichier déposé dans REP_OUT */
	static byte[] depose() throws Exception {
		File[] files = new File(Banque.ROOT, "var/out").listFiles();
		File last = files[0];
		for (File f : files)
			if (f.lastModified() >= last.lastModified())
				last = f;
		return Files.readAllBytes(last.toPath());
	}

	static byte[] fichier(int size) {
		byte[] data = new byte[size];
		new Random(size).nextBytes(data);
		return data;
	}

	@Test
	public void fulEnUnEtPlusieursSegmentsDeposeLeFichierDansRepOut() throws Exception {
		for (String version : new String[] { "H003", "H004" }) {
			Banque.reset();
			EbicsClient client = Banque.pret("USER1", version, false);
			byte[] data = "<Document>virement</Document>".getBytes();
			Reponse rsp = client.upload("FUL", "DZHNN", FUL, data);
			assertEquals(version, "000000", rsp.returnCode);
			assertArrayEquals(data, depose());

			byte[] big = fichier(40000);
			client.segmentSize = 12000;
			assertEquals(version, "000000", client.upload("FUL", "DZHNN", FUL, big).returnCode);
			assertArrayEquals(big, depose());
		}
	}

	@Test
	public void fulEnProfilTsVerifieLaSignatureDuSignataire() throws Exception {
		EbicsClient client = Banque.pret("USER1", "H004", false);
		// signature autosignée : refusée en TS, acceptée en T
		assertEquals("091304", client.upload("FUL", "OZHNN", FUL, "TS".getBytes()).returnCode);

		Banque.utilisateur(2, "USER2");
		EbicsClient signataire = Banque.pret("USER2", "H004", true);
		byte[] data = "<Document>signé</Document>".getBytes();
		assertEquals("000000", signataire.upload("FUL", "OZHNN", FUL, data).returnCode);
		assertArrayEquals(data, depose());
		assertEquals("A006", Banque.value("SELECT CEBS_VERSION FROM ced_ebics_signature ORDER BY CEBS_ID DESC LIMIT 1"));
	}

	@Test
	public void lesErreursDuChargementSontRefusees() throws Exception {
		EbicsClient client = Banque.pret("USER1", "H004", false);
		// format de fichier sans droit d'émission
		assertEquals("090003", client.upload("FUL", "DZHNN", FUL.replace(SCT, "camt.053.001.02.stm"), "x".getBytes()).bankCode);
		// signature qui ne correspond pas aux données
		client.signedData = "y".getBytes();
		assertEquals("091301", client.upload("FUL", "DZHNN", FUL, "x".getBytes()).returnCode);
		client.signedData = null;
		// rejeu de l'initialisation : l'OrderID est déjà connu
		client.initOnly = true;
		Reponse init = client.upload("FUL", "DZHNN", FUL, "z".getBytes());
		assertEquals("000000", init.returnCode);
		assertEquals("091115", client.resend().bankCode);
		// numéro de segment au-delà du nombre annoncé
		assertEquals("091104", client.transfer(init.transactionId, 2, true, client.segments.get(0)).returnCode);
	}

	@Test
	public void btuDeposeLeFichierEtTraceLesEtapesHac() throws Exception {
		EbicsClient client = Banque.pret("USER1", "H005", true);
		byte[] data = "<Document>BTU</Document>".getBytes();
		Reponse rsp = client.upload("BTU", "OZHNN", client.btfParams("BTUOrderParams", "SCT", "pain.001", "03", "vir.xml"), data);
		assertEquals("000000", rsp.returnCode);
		assertArrayEquals(data, depose());
		assertTrue(Integer.parseInt(Banque.value("SELECT COUNT(*) FROM ced_ebics_hac_step s JOIN ced_ebics_message m ON m.CEBM_ID=s.CEBM_ID"
			+ " WHERE m.CEBM_TRANSACTIONID='" + rsp.transactionId + "'")) > 0);
		assertEquals("A001", Banque.value("SELECT CEBM_ORDERID FROM ced_ebics_message WHERE CEBM_TRANSACTIONID='" + rsp.transactionId + "'"));
		// rejeu de l'initialisation : Nonce et Timestamp déjà vus
		assertEquals("091103", client.resend().returnCode);
		// profil S (TS seul) : un BTU sans SignatureFlag est refusé
		Banque.config("PROFIL", "S");
		String sansSignature = client.btfParams("BTUOrderParams", "SCT", "pain.001", "03", "vir.xml").replace("<SignatureFlag>true</SignatureFlag>", "");
		assertEquals("090006", client.upload("BTU", "OZHNN", sansSignature, data).bankCode);
	}
}
