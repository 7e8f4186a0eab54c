package stubs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.client.EbicsClient;
import stubs.client.EbicsClient.Reponse;
import stubs.plateforme.PlateformeStub;

/**
 * Échanges avec la plateforme centrale (stand-in) : dépôt, relevés, événements, PSR et contrôle CRL.
 */
public class PlateformeTest {

	private static final String FUL = "<FULOrderParams><FileFormat CountryCode=\"FR\">pain.001.001.03.sct</FileFormat></FULOrderParams>";
	private static final String URL = "http://localhost:8092";

	private File _dir;
	private PlateformeStub _plateforme;

	@Before
	public void plateforme() throws Exception {
		Banque.reset();
		_dir = new File("target/plateforme/" + System.nanoTime()).getAbsoluteFile();
		_plateforme = new PlateformeStub(_dir).start(8092);
	}

	@After
	public void arret() throws Exception {
		_plateforme.stop();
		Banque.reset();
	}

	private String log(String name) throws Exception {
		File f = new File(_dir, name);
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
	}

	@Test
	public void unChargementEstDeposeSurLaPlateformeEnRest() throws Exception {
		Banque.config("MODEDEPOT", "REST");
		EbicsClient client = Banque.pret("USER1", "H004", false);
		byte[] data = "<Document>déposé</Document>".getBytes(StandardCharsets.UTF_8);
		assertEquals("000000", client.upload("FUL", "DZHNN", FUL, data).returnCode);
		File[] depots = new File(_dir, "depots").listFiles();
		assertEquals(1, depots.length);
		assertArrayEquals(data, Files.readAllBytes(depots[0].toPath()));
	}

	@Test
	public void unReleveDeLaPlateformeEstTelechargeEtAcquitteEnSoap() throws Exception {
		Banque.config("MODERLV", "SOAP");
		Banque.config("URLRLV", URL + "/soap/WS_RLV");
		EbicsClient client = Banque.pret("USER1", "H004", false);
		String fdl = client.fdlParams("camt.053.001.02.stm", false);
		assertEquals("090005", client.download("FDL", fdl).bankCode);

		byte[] releve = "<Document>relevé de la plateforme</Document>".getBytes(StandardCharsets.UTF_8);
		Files.write(new File(_dir, "releves/7.rlv").toPath(), releve);
		Reponse rsp = client.download("FDL", fdl);
		assertEquals("011000", rsp.returnCode);
		assertArrayEquals(releve, rsp.orderData);
		// la quittance acquitte le ticket auprès de la plateforme
		assertTrue(new File(_dir, "releves/acquittes/7.rlv").exists());
	}

	@Test
	public void uneErreurEstDeclareeALaPlateformeEnSoap() throws Exception {
		Banque.config("MODEEVT", "SOAP");
		Banque.config("URLEVT", URL + "/soap/WS_GESTEVT");
		EbicsClient client = Banque.client("USER1", "H004");
		assertEquals("000000", client.ini().returnCode);
		assertEquals("000000", client.hia().returnCode);
		assertEquals("091002", client.hpb().returnCode);
		String evenements = log("evenements.log");
		assertTrue(evenements, evenements.contains("\"RETURN_CODE\":\"091002\""));
		assertTrue(evenements, evenements.contains("\"PARTNERID\":\"PARTNER1\""));
	}

	@Test
	public void unPsrSuitLeChargementEnRest() throws Exception {
		Banque.sql("INSERT INTO ced_abonnement_params (CAB_ID, CBT_KEY, CBT_VAL) VALUES (1, '[EBICS_SRV]PSRPROTO_GEN', '2')");
		EbicsClient client = Banque.pret("USER1", "H004", false);
		Reponse rsp = client.upload("FUL", "DZHNN", FUL, "<Document/>".getBytes());
		assertEquals("000000", rsp.returnCode);
		String psr = log("psr.log");
		assertTrue(psr, psr.contains("\"contrat\":\"PARTNER1\""));
		assertTrue(psr, psr.contains("pain.001.001.03.sct"));
	}

	@Test
	public void unCertificatRevoqueEstRefuseEnRest() throws Exception {
		Banque.config("MODECRL", "REST");
		Banque.config("URLCRL", URL + "/rest");
		Banque.utilisateur(2, "USER2");
		EbicsClient revoque = Banque.client("USER2", "H004");
		Banque.accepterAc(revoque);
		revoque.signByCa = true;
		revoque.newKey("sign");
		Files.write(new File(_dir, "revoques.txt").toPath(), (revoque.cert("sign").getSerialNumber() + "\n").getBytes());
		assertEquals("091213", revoque.ini().returnCode);

		EbicsClient valide = Banque.client("USER1", "H004");
		valide.signByCa = true;
		valide.newKey("sign");
		assertEquals("000000", valide.ini().returnCode);
	}
}
