package stubs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import org.junit.Before;
import org.junit.Test;

import mvc.utils.Ebics_UtilityCertificat;
import stubs.client.EbicsClient;
import stubs.client.EbicsClient.Reponse;

/**
 * Initialisation d'un abonné : HEV, INI, HIA, H3K et HPB, par le client de test et le pilote.
 */
public class InitialisationTest {

	@Before
	public void banque() throws Exception {
		Banque.reset();
	}

	@Test
	public void hevDonneLesVersionsDuProfilEtRefuseUnHostIdInconnu() throws Exception {
		Reponse rsp = Banque.client("USER1", "H004").hev();
		assertEquals("000000", rsp.returnCode);
		assertTrue(rsp.xml.contains("<VersionNumber ProtocolVersion=\"H003\">02.42</VersionNumber>"));
		assertTrue(rsp.xml.contains("<VersionNumber ProtocolVersion=\"H005\">03.00</VersionNumber>"));

		EbicsClient other = new EbicsClient(new File("target/clients/nohost").getAbsoluteFile(), "NOHOST", "PARTNER1", "USER1",
				new stubs.client.EbicsDriver(new File(Banque.ROOT, "config").getPath()));
		assertEquals("091011", other.hev().returnCode);
	}

	@Test
	public void iniEtHiaAvecLesPreCertificatsRendentLUtilisateurPret() throws Exception {
		EbicsClient client = Banque.client("USER1", "H004");
		Banque.sql("INSERT INTO ced_bnk_params VALUES ('99999','[EBICS_SRV]CERT_CHAMPS','CN')",
			"INSERT INTO ced_ebics_precert (CEBP_PARTNERID, CEBP_USERID, CEBP_TYPECERT, CEBP_CN) VALUES ('PARTNER1','USER1','SIGN','USER1 sign'),"
				+ " ('PARTNER1','USER1','AUTH','USER1 auth'), ('PARTNER1','USER1','ENCR','USER1 enc')");
		assertEquals("000000", client.ini().returnCode);
		assertEquals("PINI", Banque.value("SELECT CUS_ETATEBICS FROM ced_user WHERE CUS_ID=1"));
		assertEquals("000000", client.hia().returnCode);
		assertEquals("RDY", Banque.value("SELECT CUS_ETATEBICS FROM ced_user WHERE CUS_ID=1"));
		assertEquals("3", Banque.value("SELECT COUNT(*) FROM ced_usr_cert WHERE CUS_ID=1 AND CUC_ETATEBICS='OK'"));
		// le certificat de signature enregistré est celui du client
		assertEquals(client.cert("sign").getSerialNumber().toString(), Banque.value(
			"SELECT CER_CERTSERIAL FROM ced_certificat c JOIN ced_usr_cert u ON u.CER_ID=c.CER_ID WHERE u.CUC_TYPECERT='SIGN'"));

		// l'initialisation est faite : un second INI est refusé
		assertEquals("091002", client.ini().returnCode);
	}

	@Test
	public void hpbChiffreLesClesDeLaBanquePourLUtilisateurPret() throws Exception {
		EbicsClient client = Banque.client("USER1", "H003");
		assertEquals("000000", client.ini().returnCode);
		assertEquals("000000", client.hia().returnCode);
		// certificats pas encore validés par la banque
		assertEquals("091002", client.hpb().returnCode);
		assertEquals(null, client.bankCert("auth"));

		Banque.valider("USER1");
		Reponse rsp = client.hpb();
		assertEquals("000000", rsp.returnCode);
		assertTrue(new String(rsp.orderData, StandardCharsets.UTF_8).contains("<HostID>"));
		KeyStore bank = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(new File(Banque.ROOT, "var/keys/server.p12"))) {
			bank.load(in, "ebics-srv".toCharArray());
		}
		assertArrayEquals(bank.getCertificate("AuthenServer").getEncoded(), client.bankCert("auth").getEncoded());
		assertArrayEquals(bank.getCertificate("EncrypServer").getEncoded(), client.bankCert("enc").getEncoded());
	}

	@Test
	public void h3kEnregistreLesTroisCertificatsDontLaSignatureEmiseParUneAcAcceptee() throws Exception {
		Banque.sql("INSERT INTO ced_user (CUS_ID, CAB_ID, CUS_USERID, CUS_ETATEBICS) VALUES (2, 1, 'USER2', 'NEW')");
		EbicsClient client = Banque.client("USER2", "H005");
		// certificat de signature autosigné : refusé
		assertEquals("091214", client.h3k().returnCode);

		client.signByCa = true;
		client.newKey("sign");
		Banque.sql("INSERT INTO ced_autorite_certif (CAC_ID, CAC_CN, CAC_CTLPEM) VALUES (1, 'AC Test EBICS', '" + client.caPem() + "')",
			"INSERT INTO CED_AUT_FLUX (CAC_ID, CBN_CODE, CFU_CODE, CAF_ETAT) VALUES (1, '99999', 'EBICS', 1)",
			"INSERT INTO ced_bnk_params VALUES ('99999','[EBICS_SRV]CERT_CHAMPS','CN')",
			"INSERT INTO ced_ebics_precert (CEBP_PARTNERID, CEBP_USERID, CEBP_TYPECERT, CEBP_CN) VALUES ('PARTNER1','USER2','SIGN','USER2 sign')");
		assertEquals("000000", client.h3k().returnCode);
		assertEquals("RDY", Banque.value("SELECT CUS_ETATEBICS FROM ced_user WHERE CUS_ID=2"));
		assertEquals("3", Banque.value("SELECT COUNT(*) FROM ced_usr_cert WHERE CUS_ID=2 AND CUC_ETATEBICS='OK'"));
		assertEquals("000000", client.hpb().returnCode);
		// l'AC donnée par son keystore, sous la forme fichier[alias-password]
		assertTrue(Ebics_UtilityCertificat.checkAC(client.cert("sign"), new File(Banque.clients, "ac-test.p12") + "[ac-client]"));
	}

	@Test
	public void unUtilisateurInconnuEstRefuse() throws Exception {
		assertEquals("091002", Banque.client("INCONNU", "H004").ini().returnCode);
	}
}
