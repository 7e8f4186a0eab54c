package stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Before;
import org.junit.Test;

import stubs.client.EbicsClient;

/**
 * Changements de clés et blocage : PUB, HCA, HCS, SPR.
 */
public class ChangementDeClesTest {

	private static final String FUL = "<FULOrderParams><FileFormat CountryCode=\"FR\">pain.001.001.03.sct</FileFormat></FULOrderParams>";

	@Before
	public void banque() throws Exception {
		Banque.reset();
	}

	private static String certActif(String type) throws Exception {
		return Banque.value("SELECT c.CER_CERTSERIAL FROM ced_usr_cert u JOIN ced_certificat c ON c.CER_ID=u.CER_ID"
			+ " WHERE u.CUS_ID=1 AND u.CUC_TYPECERT='" + type + "' AND u.CUC_BACTIF=1 AND u.CUC_DATEFIN IS NULL");
	}

	@Test
	public void pubRemplaceLeCertificatDeSignature() throws Exception {
		EbicsClient client = Banque.pret("USER1", "H004", false);
		String ancien = certActif("SIGN");
		assertEquals("000000", client.changeKeys("PUB").returnCode);
		assertEquals(client.cert("sign").getSerialNumber().toString(), certActif("SIGN"));
		assertNotNull(Banque.value("SELECT CUC_DATEFIN FROM ced_usr_cert u JOIN ced_certificat c ON c.CER_ID=u.CER_ID WHERE c.CER_CERTSERIAL='" + ancien + "'"));
		// l'ordre suivant est vérifié avec la nouvelle clé
		assertEquals("000000", client.upload("FUL", "DZHNN", FUL, "apres PUB".getBytes()).returnCode);
	}

	@Test
	public void hcaEtHcsRemplacentLesClesDAuthentificationEtDeChiffrement() throws Exception {
		EbicsClient client = Banque.pret("USER1", "H004", false);
		assertEquals("000000", client.changeKeys("HCA").returnCode);
		assertEquals(client.cert("auth").getSerialNumber().toString(), certActif("AUTH"));
		// la requête suivante s'authentifie avec la nouvelle clé X002, HPB chiffre pour la nouvelle clé E002
		assertEquals("000000", client.hpb().returnCode);

		assertEquals("000000", client.changeKeys("HCS").returnCode);
		assertEquals(client.cert("sign").getSerialNumber().toString(), certActif("SIGN"));
		assertEquals(client.cert("enc").getSerialNumber().toString(), certActif("ENCR"));
		assertEquals("000000", client.hpb().returnCode);
		assertEquals("000000", client.upload("FUL", "DZHNN", FUL, "apres HCS".getBytes()).returnCode);
	}

	@Test
	public void sprBloqueLUtilisateur() throws Exception {
		EbicsClient client = Banque.pret("USER1", "H004", false);
		assertEquals("000000", client.upload("SPR", "UZHNN", "<StandardOrderParams/>", " ".getBytes()).returnCode);
		assertEquals("LOCK", Banque.value("SELECT CUS_ETATEBICS FROM ced_user WHERE CUS_ID=1"));
		assertEquals("091002", client.hpb().returnCode);
	}

	@Test
	public void lesErreursDesChangementsDeClesSontRefusees() throws Exception {
		EbicsClient client = Banque.pret("USER1", "H004", false);
		String ancien = certActif("SIGN");
		// signature de transport qui ne vérifie pas : la clé n'est pas changée
		client.signedData = "autre chose".getBytes();
		assertEquals("091301", client.changeKeys("PUB").bankCode);
		assertEquals(ancien, certActif("SIGN"));
		assertEquals("091101", client.transfer("0123456789ABCDEF0123456789ABCDEF", 1, true, "AAAA").returnCode);
	}
}
