package mvc.obj;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.Security;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Chargement du magasin PKCS#12 des clés du serveur (AuthenServer, EncrypServer).
 * Le magasin BouncyCastle déchiffre les clés au chargement avec le mot de passe du magasin.
 */
public class Ebics_pkcs12 {

	private final Logger _logger;

	public Ebics_pkcs12(Ebics_Config config) {
		_logger = config.getLogger();
	}

	/** Le magasin chargé, null en cas d'erreur */
	public KeyStore loadKeystore(String fileName, String password) {
		try (FileInputStream in = new FileInputStream(fileName)) {
			// BouncyCastle is registered only once, and getInstance below names it explicitly.
			if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null)
				Security.addProvider(new BouncyCastleProvider());
			KeyStore store = KeyStore.getInstance("PKCS12", BouncyCastleProvider.PROVIDER_NAME);
			// A null password is loaded as an empty one.
			store.load(in, (password != null) ? password.toCharArray() : new char[0]);
			return store;
		} catch (Exception e) {
			_logger.log(Level.ERROR, "Chargement du magasin '" + fileName + "' impossible : " + e.getMessage());
			// Any failure, such as a missing file or a wrong password, returns null, so callers
			// must check.
			return null;
		}
	}
}
