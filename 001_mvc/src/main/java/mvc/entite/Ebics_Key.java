/*
 * Wraps one public key reference, exposed read-only through getPublicKey.
 */
package mvc.entite;

import mvc.obj.ebics.Ebics_PublicKey;

public class Ebics_Key {
    private Ebics_PublicKey _publicKey;
	public Ebics_PublicKey getPublicKey() {
		return _publicKey;
	}
}
