package stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.server.NetworkConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Test;

/**
 * Le démarrage de EbicsServer dans Jetty, les actions ServerInfo et le contrôle de licence.
 */
public class EbicsServerStartTest {

	private static String call(String url, String body) throws Exception {
		HttpURLConnection cnx = (HttpURLConnection) new URL(url).openConnection();
		if (body != null) {
			cnx.setDoOutput(true);
			cnx.setRequestMethod("POST");
			cnx.setRequestProperty("Content-Type", "text/xml");
			try (OutputStream out = cnx.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		try (InputStream in = cnx.getInputStream()) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			in.transferTo(bos);
			return bos.toString("UTF-8");
		}
	}

	@Test
	public void leServeurDemarreRepondAuxActionsEtRefuseSansLicence() throws Exception {
		Banque.reset();
		File[] wars = new File(Banque.ROOT, "001_mvc/target").listFiles((d, n) -> n.endsWith(".war"));
		WebAppContext app = new WebAppContext();
		app.setContextPath("/ebics");
		app.setWar(wars[0].getPath());
		// war déplié à la profondeur où WEB-INF/../../../../../../config est le dossier config du dépôt
		app.setTempDirectory(new File("target/jetty/work").getAbsoluteFile());
		Server server = new Server(0);
		server.setHandler(app);
		server.start();
		try {
			String base = "http://127.0.0.1:" + ((NetworkConnector) server.getConnectors()[0]).getLocalPort() + "/ebics/EbicsServer";

			// init() : empreintes des certificats de la banque en base et fichier de licence vierge
			assertEquals(64, Banque.value("SELECT CBP_VAL FROM ced_bnk_params WHERE CBP_KEY='[EBICS_SRV]HASH_CERT_AUTH'").length());
			assertTrue(new File(Banque.ROOT, "config/_std/licence.key").exists());

			assertTrue(call(base + "?dallavio-version", null).contains("server : v.3.0.0"));
			assertTrue(call(base + "?dallavio-versionxml", null).contains("<Version value=\"3.0.0\""));
			assertTrue(call(base + "?dallavio-config", null).contains("config.ini"));
			String check = call(base + "?dallavio-checkXml", null);
			assertTrue(check, check.contains("<param name=\"database\" value=\"host=127.0.0.1:3306;base=ebics;user=ebics;pass=*****"));
			assertTrue(check.contains("status=\"1\""));
			assertTrue(call(base + "?dallavio-changelog", null).contains("Serveur EBICS v3"));

			// une adresse hors de IP_INFO n'obtient que la version
			Banque.config("IP_INFO", "192.0.2.1");
			assertTrue(call(base + "?dallavio-version", null).contains("server : v.3.0.0"));
			assertTrue(!call(base + "?dallavio-config", null).contains("config.ini"));

			// toute requête EBICS est refusée tant qu'aucune licence n'est valide
			String rsp = call(base, "<ebicsHEVRequest xmlns=\"http://www.ebics.org/H000\"><HostID>EBIXHOST</HostID></ebicsHEVRequest>");
			assertTrue(rsp, rsp.contains("<ReturnCode>061099</ReturnCode>"));

			// en mode debug, la requête tracée reste entière pour le traitement (sinon 091010, XML vide)
			File debug = new File("target/debug").getAbsoluteFile();
			debug.mkdirs();
			Banque.config("DEBUG", "true");
			Banque.config("DEBUG_DIR", debug.getPath());
			rsp = call(base, "<ebicsHEVRequest xmlns=\"http://www.ebics.org/H000\"><HostID>EBIXHOST</HostID></ebicsHEVRequest>");
			assertTrue(rsp, rsp.contains("<ReturnCode>061099</ReturnCode>"));
		} finally {
			server.stop();
			// le fournisseur BC enregistré par le war arrêté ne sert pas aux tests suivants
			java.security.Security.removeProvider("BC");
			Banque.reset();
		}
	}
}
