/*
 * Registers the Bouncy Castle provider and the providerS provider when the class loads, and hands
 * callers the name "BC".
 */
package mvc.crypto;

import java.security.Provider;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class ProviderFactory{
	private static final String providerName = "BC";

	static{
		Provider p = new BouncyCastleProvider();
		// Removing by name first replaces an installed provider, because addProvider does nothing
		// if the name is already present.
		Security.removeProvider(p.getName());
		Security.addProvider(p);
		p = new providerS();
		Security.removeProvider(p.getName());
		Security.addProvider(p);
	}
	public static String getProvider(){
		return providerName;
	}

}
