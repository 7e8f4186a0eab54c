package mvc.crypto;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.Security;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPublicKeySpec;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class providerS extends Provider {

	public providerS() {
		// This registers the digest under provider name "S", version 1.0.
		super("S", 1.0, "cryptographic functions");

		//the Hashing engine for signatures
		put("MessageDigest.SHA256S", SHA256S.class.getName());
	}


	/**
	 * Reconstruct the RSA public key from its modulus and exponent.
	 *
	 * @param mod Modulus binary representation
	 * @param exp Exponent binary representation
	 * @return the reconstructed key, or null if modulus or exponent is missing
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchProviderException
	 * @throws InvalidKeySpecException
	 */
	public static RSAPublicKey buildKey(byte[] mod, byte[] exp)
			throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException {
		// if there is no modulus we abort
		if((null==mod)||(null==exp)) return null;
		// we use our provider
		KeyFactory f = KeyFactory.getInstance("RSA", ProviderFactory.getProvider());
		// we regenerate the key
		return (RSAPublicKey)f.generatePublic(new RSAPublicKeySpec(new BigInteger(1,mod),new BigInteger(1,exp)));
	}

	public static byte[] getModulus(RSAPublicKey pubKey){
		// toByteArray may add a leading sign byte, so a 1024-bit modulus gives 129 bytes and scale
		// trims it to 128. A modulus above 1024 bits makes scale throw.
		return scale(pubKey.getModulus().toByteArray(),128);
	}

	public static byte[] getExponent(RSAPublicKey pubKey){
		// An exponent of 65537 gives 3 bytes, left-padded with zeros to 128.
		return scale(pubKey.getPublicExponent().toByteArray(),128);
	}

	public static void addProvider(){
		Security.addProvider(new providerS());
	}
	
	/**
	 * getRipeMdHash(RSAPublicKey) computes the RIPEMD160 hash value
	 * for the provided public key: the exponent followed by the modulus,
	 * each padded to 128 bytes.
	 * @param pubKey the public key to hash
	 * @return the resulting hash
	 */
	public static byte[] getRipeMdHash(RSAPublicKey pubKey){
		try {
			MessageDigest md = MessageDigest.getInstance("RIPEMD160"); 
			md.update(scale(pubKey.getPublicExponent().toByteArray(),128));
			md.update(scale(pubKey.getModulus().toByteArray(),128));
			return md.digest();
		} catch (NoSuchAlgorithmException nae) {
			throw new RuntimeException("Weired setup");
		}
	}
	
	/**
	 * getHash(byte[], byte[]) returns the DFP hash of the exponent
	 * followed by the modulus.
	 * @return the resulting Hash 
	 */
	public static byte[] getHash(byte []exp,byte []mod) throws GeneralSecurityException{
		// exp and mod are hashed exactly as given, not scaled to 128 bytes. This matches
		// getHash(RSAPublicKey) only if the caller has already padded them.
		MessageDigest dfp = MessageDigest.getInstance("DFP");
		dfp.update(exp);
		dfp.update(mod);
		return dfp.digest();
	}
	
	public static byte[] getHash(RSAPublicKey pubKey){
		// we check the size of the modulus and use RIPEMD for anything larger than 768
		if(pubKey.getModulus().bitLength()>768){
			return getRipeMdHash(pubKey);
		}
		// if the key length is small enough we can use DFP
		try {
			MessageDigest md = MessageDigest.getInstance("DFP");
			md.update(scale(pubKey.getPublicExponent().toByteArray(),128));
			md.update(scale(pubKey.getModulus().toByteArray(),128));
			return md.digest();
		} catch (NoSuchAlgorithmException nae) {
			throw new RuntimeException("Weired setup");
		}
	}

	/**
	 * Builds a 512-byte record. Type is at 0-7, order type at 8-10, signature at 11-138, user id
	 * at 139-146 and file name at 147-274. File time is at 275-290, signing time at 291-306, and
	 * zeros fill the rest. signature must hold at least 32 bytes and at most 128.
	 */
	public static byte[] buildSignatureFile(byte[] signature, String orderType,	String userId, String filename,
			Date fileCreation, Date signatureCreation) {

		byte[] toReturn = new byte[512];
		// set type
		boolean nonZero=false;
		for(int i=0;i<32;i++){
			if(signature[i]!=0) nonZero=true;
		}
		// If the signature is left-padded to 128 bytes, a 768-bit one has its first 32 bytes zero
		// (128 - 96). That case gets type A0030768, any other gets A0041024.
		if(nonZero){
			toReturn[0]=(byte)'A';
			toReturn[1]=(byte)'0';
			toReturn[2]=(byte)'0';
			toReturn[3]=(byte)'4';
			toReturn[4]=(byte)'1';
			toReturn[5]=(byte)'0';
			toReturn[6]=(byte)'2';
			toReturn[7]=(byte)'4';
		} else {
			toReturn[0]=(byte)'A';
			toReturn[1]=(byte)'0';
			toReturn[2]=(byte)'0';
			toReturn[3]=(byte)'3';
			toReturn[4]=(byte)'0';
			toReturn[5]=(byte)'7';
			toReturn[6]=(byte)'6';
			toReturn[7]=(byte)'8';
		}
		// set Order type
		byte[] order = orderType.getBytes();
		Arrays.fill(toReturn,8,11,(byte)' ');
		System.arraycopy(order, 0, toReturn, 8, Math.min(3, order.length));
		// set signature
		Arrays.fill(toReturn,11,139,(byte)0);
		// The signature is right-aligned so it ends at offset 138. Shorter ones keep leading
		// zeros.
		System.arraycopy(signature, 0, toReturn, 139-signature.length,signature.length);
		// set signer
		byte[] user = userId.getBytes();
		Arrays.fill(toReturn,139,147,(byte)' ');
		System.arraycopy(user, 0, toReturn, 139, Math.min(8, user.length));
		// set user file
		byte[] file = filename.getBytes();
		Arrays.fill(toReturn,147,275,(byte)' ');
		System.arraycopy(file, 0, toReturn, 147, Math.min(128, file.length));
		// set file creation time
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd HHmmss ");
		byte[] ftime = df.format(fileCreation).getBytes();
		System.arraycopy(ftime, 0, toReturn, 275, 16);
		// set file signature time
		byte[] stime = df.format(signatureCreation).getBytes();
		System.arraycopy(stime, 0, toReturn, 291, 16);
		// zero the rest of the 512 Bytes
		Arrays.fill(toReturn,307,toReturn.length,(byte)0);

		return toReturn;
	}

	/**
	 * scale(byte[], int) brings the array to the given length, padding with
	 * leading zeros or dropping leading zero bytes.
	 * @param in the input bytes
	 * @param len the wanted length
	 * @return the scaled array
	 */

	public static byte[] scale(byte[] in, int len) {
		// if the output has the correct length already, we are done
		if (in.length == len) return in;
		// if the input is too short, we add 0 at its front
		if (in.length < len) {
			byte[] out = new byte[len];
			Arrays.fill(out, 0, len - in.length, (byte) 0);
			System.arraycopy(in, 0, out, len - in.length, in.length);
			return out;
		}
		/// the input is too long, we cut it, but only on 0 entries
		byte[] out = new byte[len];
		// Keeps the last len bytes. Any dropped leading byte that is not zero makes it throw.
		System.arraycopy(in, in.length - len, out, 0, len);
		for (int i = 0; i < in.length - len; i++) {
			if (in[i] != 0) throw new RuntimeException("found a non zero byte");
		}
		return out;
	}

	/**
	 * Compares the arrays as unsigned big-endian numbers, ignoring leading zero bytes. For
	 * example, {0,1,2} equals {1,2}.
	 */
	public static boolean equals(byte[] first, byte[] second) {
		int shift = first.length - second.length;
		if (shift < 0) {
			// make sure first is the longer array
			byte[] tmp = first;
			first = second;
			second = tmp;
			shift = -shift;
		}
		// check if we have 0 entries at the start of first
		for (int i = shift; --i>=0;) {
			if (first[i] != 0) {
				return false;
			}
		}
		// we have filtered the 0 entries now we compare the rest
		for (int i = 0; i < second.length;i++) {
			if (first[shift++] != second[i]) return false;
		}
		return true;
	}
	
	public static final RSAKeyGenParameterSpec A003_KEYGEN_PARAMETER = new RSAKeyGenParameterSpec(768, 
   		new BigInteger("010001", 16));
	public static final RSAKeyGenParameterSpec A004_KEYGEN_PARAMETER = new RSAKeyGenParameterSpec(1024, 
   		new BigInteger("010001", 16));
	public static final RSAKeyGenParameterSpec V001_KEYGEN_PARAMETER = new RSAKeyGenParameterSpec(768, 
   		new BigInteger("010000000F", 16));

	// For serialization
	private static final long serialVersionUID = -93837045264446106L;
}
