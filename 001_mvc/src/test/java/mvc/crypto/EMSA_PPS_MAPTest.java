/*
 * Checks EMSA_PPS_MAP.decode against a PSS signature made by the JDK. The encoded message is
 * recovered with the public key, must verify for the right hash, and must fail once that hash is
 * altered.
 */
package mvc.crypto;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;

import org.junit.Test;

public class EMSA_PPS_MAPTest {

	@Test
	public void uneSignatureA006SeVerifieEtUneAlteréeEstRefusee() throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		KeyPair pair = gen.generateKeyPair();
		RSAPublicKey pub = (RSAPublicKey) pair.getPublic();

		// A006 : PSS (SHA-256, MGF1 SHA-256, sel de 32 octets) sur l'empreinte SHA-256 des données
		byte[] hash = MessageDigest.getInstance("SHA-256").digest("données d'ordre".getBytes("UTF-8"));
		Signature signer = Signature.getInstance("RSASSA-PSS");
		signer.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
		signer.initSign(pair.getPrivate());
		signer.update(hash);
		byte[] signature = signer.sign();
		// The raw RSA public operation s^e mod n recovers the encoded message. toByteArray gives
		// the minimal form, so the array can be shorter than the modulus when leading bytes are
		// zero.
		byte[] em = new BigInteger(1, signature).modPow(pub.getPublicExponent(), pub.getModulus()).toByteArray();

		// RSASSA-PSS hashes its input itself, so the value it encoded is the SHA-256 of the
		// already hashed data.
		byte[] mHash = MessageDigest.getInstance("SHA-256").digest(hash);
		// For this 2048-bit key, emBits is 2047, one less than the modulus bit length, as PSS
		// encoding requires.
		int emBits = pub.getModulus().bitLength() - 1;
		EMSA_PPS_MAP pss = EMSA_PPS_MAP.getInstance("SHA-256");
		assertTrue(pss.decode(mHash, em, emBits, 32, MessageDigest.getInstance("SHA-256")));

		mHash[0] ^= 1;
		assertFalse(pss.decode(mHash, em, emBits, 32, MessageDigest.getInstance("SHA-256")));
	}
}
