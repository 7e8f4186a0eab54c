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

	/** Base, configuration et clés de la banque remises à l'état de départ */
	public static void reset() throws Exception {
		Process p = new ProcessBuilder("bash", new File(ROOT, "config/setup.sh").getPath()).inheritIO().start();
		if (p.waitFor() != 0)
			throw new IllegalStateException("config/setup.sh a échoué");
	}

	private static Connection connect() throws Exception {
		Class.forName("com.mysql.cj.jdbc.Driver");
		return DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/ebics?sslMode=DISABLED&allowPublicKeyRetrieval=true", "ebics", "ebics");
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
