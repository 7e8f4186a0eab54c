package stubs;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Aide des tests : la banque de test remise à zéro (config/setup.sh) et ses requêtes SQL.
 */
public class Banque {

	/** Racine du dépôt (les tests tournent dans stubs/) */
	public static final File ROOT = new File(System.getProperty("user.dir")).getAbsoluteFile().getParentFile();

	/** Dossier des clients du test en cours (leur AC de test y est commune) */
	static File clients = new File("target/clients/" + System.nanoTime()).getAbsoluteFile();

	/** Base, configuration et clés de la banque remises à l'état de départ */
	public static void reset() throws Exception {
		clients = new File("target/clients/" + System.nanoTime()).getAbsoluteFile();
		Process p = new ProcessBuilder("bash", new File(ROOT, "config/setup.sh").getPath()).inheritIO().start();
		if (p.waitFor() != 0)
			throw new IllegalStateException("config/setup.sh a échoué");
	}

	private static Connection connect() throws Exception {
		Class.forName("com.mysql.cj.jdbc.Driver");
		return DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/ebics?sslMode=DISABLED&allowPublicKeyRetrieval=true", "ebics", "ebics");
	}

	/** Un client de test d'un utilisateur de PARTNER1, par le pilote, avec ses clés dans target/clients/<nom> */
	public static stubs.client.EbicsClient client(String user, String version) throws Exception {
		File dir = new File(clients, user);
		stubs.client.EbicsClient client = new stubs.client.EbicsClient(dir, "EBIXHOST", "PARTNER1", user,
				new stubs.client.EbicsDriver(new File(ROOT, "config").getPath()));
		client.version = version;
		return client;
	}

	/** Un second utilisateur de PARTNER1, à l'état NEW, avec les droits de USER1 */
	public static void utilisateur(int id, String user) throws Exception {
		sql("INSERT INTO ced_user (CUS_ID, CAB_ID, CUS_USERID, CUS_ETATEBICS, CUS_NOM) VALUES (" + id + ", 1, '" + user + "', 'NEW', 'Utilisateur " + id + "')",
			"INSERT INTO ced_usr_abt_droit SELECT " + id + ", CAB_ID, CFU_CODE, CBN_CODE, CSE_TYPE, CUAD_ACTION, CUAD_SIGNOBL, CUAD_POIDS FROM ced_usr_abt_droit WHERE CUS_ID=1");
	}

	/** Un utilisateur prêt (INI, HIA, validation par la banque, HPB) ; signature émise par l'AC de test si ac */
	public static stubs.client.EbicsClient pret(String user, String version, boolean ac) throws Exception {
		stubs.client.EbicsClient client = client(user, version);
		if (ac) {
			accepterAc(client);
			client.signByCa = true;
			client.newKey("sign");
		}
		client.ini();
		client.hia();
		valider(user);
		client.hpb();
		return client;
	}

	/** L'AC de test du client est acceptée par la banque */
	public static void accepterAc(stubs.client.EbicsClient client) throws Exception {
		sql("INSERT INTO ced_autorite_certif (CAC_ID, CAC_CN, CAC_CTLPEM) VALUES (1, 'AC Test EBICS', '" + client.caPem() + "')",
			"INSERT INTO CED_AUT_FLUX (CAC_ID, CBN_CODE, CFU_CODE, CAF_ETAT) VALUES (1, '99999', 'EBICS', 1)");
	}

	/** Remplace une clé de config.ini (section [EBICS_SERVEUR]) ; Banque.reset() rend la configuration de départ */
	public static void config(String key, String value) throws Exception {
		java.nio.file.Path ini = new File(ROOT, "config/config.ini").toPath();
		String text = new String(java.nio.file.Files.readAllBytes(ini), java.nio.charset.StandardCharsets.UTF_8);
		if (text.matches("(?s).*(?m:^)" + java.util.regex.Pattern.quote(key) + "=.*"))
			text = text.replaceFirst("(?m)^" + java.util.regex.Pattern.quote(key) + "=.*$", java.util.regex.Matcher.quoteReplacement(key + "=" + value));
		else
			text = text.replace("[EBICS_SERVEUR]\n", "[EBICS_SERVEUR]\n" + key + "=" + value + "\n");
		java.nio.file.Files.write(ini, text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
	}

	/** Validation des certificats par la banque (ce que fait le back-office) : utilisateur prêt */
	public static void valider(String user) throws Exception {
		sql("UPDATE ced_usr_cert SET CUC_ETATEBICS='OK' WHERE CUS_ID=(SELECT CUS_ID FROM ced_user WHERE CUS_USERID='" + user + "')",
			"UPDATE ced_user SET CUS_ETATEBICS='RDY' WHERE CUS_USERID='" + user + "'");
	}

	public static void sql(String... statements) throws Exception {
		try (Connection cnx = connect(); Statement st = cnx.createStatement()) {
			for (String s : statements)
				st.executeUpdate(s);
		}
	}

	/** Première colonne de la première ligne, null si aucune ligne */
	public static String value(String query) throws Exception {
		try (Connection cnx = connect(); Statement st = cnx.createStatement(); ResultSet rs = st.executeQuery(query)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}
}
