package stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import javax.xml.ws.Endpoint;

import org.junit.Test;

import stubs.client.EbicsClient;
import stubs.client.EbicsClient.Reponse;
import stubs.preuves.ProofServerStub;

/**
 * Preuve d'une remise signée : archive créée (ced_tmp_preuves) puis remise au serveur de preuves.
 */
public class PreuveTest {

	@Test
	public void uneRemiseSigneeEstArchiveeEtRemiseAuServeurDePreuves() throws Exception {
		Banque.reset();
		Banque.config("PROOF", "Y");
		File store = new File("target/preuves/" + System.nanoTime()).getAbsoluteFile();
		Endpoint endpoint = ProofServerStub.publish(8091, new File(Banque.ROOT, "var/preuves/echange"), store);
		try {
			Banque.utilisateur(2, "USER2");
			EbicsClient client = Banque.pret("USER2", "H004", true);
			byte[] data = "<Document>remise signée</Document>".getBytes(StandardCharsets.UTF_8);
			Reponse rsp = client.upload("FUL", "OZHNN", "<FULOrderParams><FileFormat CountryCode=\"FR\">pain.001.001.03.sct</FileFormat></FULOrderParams>", data);
			assertEquals("000000", rsp.returnCode);

			// remise immédiate (ProofAsync=false) : la preuve a quitté ced_tmp_preuves
			assertEquals("0", Banque.value("SELECT COUNT(*) FROM ced_tmp_preuves"));
			String line = new String(Files.readAllBytes(new File(store, "preuves.txt").toPath()), StandardCharsets.UTF_8);
			assertTrue(line, line.startsWith("1;"));
			assertTrue(line, line.contains(";PARTNER1;USER2;Ebics-2.4.2;" + rsp.transactionId + ";PARTNER1/USER2"));
			String descr = new String(Files.readAllBytes(new File(store, "1/descr.xml").toPath()), StandardCharsets.UTF_8);
			assertTrue(descr.contains("fileformat=\"pain.001.001.03.sct\""));
			try (ZipFile zip = new ZipFile(new File(store, "1/data.zip"))) {
				// requêtes et réponses de la transaction, certificats, magasin de la banque et fichier de données
				assertTrue(zip.stream().anyMatch(e -> e.getName().startsWith("req_")));
				String cert = "-sign-" + Banque.value("SELECT MAX(CER_ID) FROM ced_usr_cert WHERE CUC_TYPECERT='SIGN'") + ".cer";
				assertTrue(zip.stream().anyMatch(e -> e.getName().endsWith(cert)));
				assertTrue(zip.getEntry("server.p12") != null);
			}
		} finally {
			endpoint.stop();
			Banque.reset();
		}
	}
}
