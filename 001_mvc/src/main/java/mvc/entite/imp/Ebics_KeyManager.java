/*
 * Declares a key manager whose public-key generation and client-key loading methods return null
 * and whose save method does nothing.
 */
package mvc.entite.imp;

import java.math.BigInteger;

import mvc.obj.ebics.Ebics_PublicKey;

public class Ebics_KeyManager {

	public Ebics_KeyManager() {
		
	}
	public Ebics_PublicKey GenPublicKey(BigInteger pModulo,BigInteger pExponent) {
		return null;
	}
	
	public Ebics_PublicKey ChargerClientPublicKey(String pID, int pTypeKey)
	{
		return null;
	}
	public void SauverClientPublicKey(String pID, int pTypeKey)
	{
		
	} 
	
}
