/*
 * Computes SHA-1 and SHA-256 digests in one shot, incrementally through an instance, or while
 * copying a stream into a file. Several methods prepend the matching DigestInfo header from
 * getSigPrefix to the digest, producing the block an RSA PKCS#1 signature is made over. enumHash
 * maps EBICS algorithm names to the two algorithms, and getDigest turns that choice into a fresh
 * MessageDigest. The instance API needs InitHash before Add and Digest. getHash fingerprints an
 * RSA public key from its hex exponent and modulus, and the two main methods are manual checks
 * that print or build such values.
 */
package mvc.utils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestException;
import java.security.DigestOutputStream;
import java.security.KeyPair;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.interfaces.RSAPublicKey;

import mvc.obj.Ebics_Config;
import mvc.obj.Ebics_Object;
import mvc.obj.Ebics_UtilityXML;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

public class Ebics_UtilityHash extends Ebics_Object {

    static Logger logger = Ebics_Config.GetLogger();

    /** DER DigestInfo header for a SHA-256 digest. */
    static final byte[] SIGPREFIX = new byte[] { 0x30, 0x31, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte) 0x86, 0x48,
	0x01, 0x65, 0x03, 0x04, 0x02, 0x01, 0x05, 0x00, 0x04, 0x20 };
    /** DER DigestInfo header for a SHA-1 digest. */
    static final byte[] SIGPREFIX_SHA1 = new byte[] { 0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03,
	0x02, 0x1a, 0x05, 0x00, 0x04, 0x14 };
    /**
     * Separator written between exponent and modulus in getHash.
     */
    static final byte[] SPACE = new byte[] { 0x20 };

    /**
     * Any value other than HASH_SHA1, null included, gets the SHA-256 header.
     */
    private static byte[] getSigPrefix(enumHash pAlgo) {
	return pAlgo == enumHash.HASH_SHA1 ? SIGPREFIX_SHA1 : SIGPREFIX;
    }

    /**
     * getEnumHash matches names by exact equals, so case or spacing differences, and null, all
     * give null.
     */
    public enum enumHash {
	HASH_SHA1(""), HASH_SHA256("http://www.w3.org/2001/04/xmlenc#sha256");

	private String _nameEbics;

	enumHash(String pNameEbics) {
	    _nameEbics = pNameEbics;
	}

	public String getNameEbics() {
	    return _nameEbics;
	}

	/**
	 * True only when getEnumHash finds an exact match.
	 */
	public static boolean IsSupported(String pNameEbics) {
	    if (getEnumHash(pNameEbics) == null) {
		return false;
	    }
	    return true;
	}

	public static enumHash getEnumHash(String pNameEbics) {
	    enumHash viTypeHash = HASH_SHA1;
	    if (viTypeHash.getNameEbics().equals(pNameEbics)) {
		return HASH_SHA1;
	    }
	    viTypeHash = HASH_SHA256;
	    if (viTypeHash.getNameEbics().equals(pNameEbics)) {
		return HASH_SHA256;
	    }
	    return null;
	}
    }

    /**
     * Set by InitHash; null until then, so Add or Digest before InitHash throws. It also stays
     * null if the algorithm is unavailable.
     */
    private MessageDigest _digest;

    /**
     * Each call returns a new MessageDigest, so no caller shares hashing state with another.
     */
    private static MessageDigest getDigest(enumHash pAlgo) throws NoSuchAlgorithmException {
	switch (pAlgo) {
	case HASH_SHA1:
	    return MessageDigest.getInstance("SHA1");
	case HASH_SHA256:
	    return MessageDigest.getInstance("SHA-256");
	}
	return null;
    }

    public void InitHash(enumHash pAlgo) {
	try {
	    _digest = getDigest(pAlgo);
	} catch (NoSuchAlgorithmException e) {
	    logger.log(Level.FATAL, e);

	}
    }

    public void Add(byte[] pValue) {
	_digest.update(pValue);
    }

    /**
     * digest() also resets the instance, so further Add calls start a new hash without another
     * InitHash.
     */
    public byte[] Digest() {
	return _digest.digest();
    }

    /**
     * The result is taken from a clone, which gives the same bytes as digesting md directly. Any
     * failure is logged and gives null.
     */
    public static byte[] digest(byte[] enter, enumHash pAlgo) {
	MessageDigest md = null;
	byte[] toChapter1 = enter;
	try {
	    md = getDigest(pAlgo);
	    md.update(toChapter1);
	    MessageDigest tc1 = (MessageDigest) md.clone();
	    byte[] toChapter1Digest = tc1.digest();
	    return toChapter1Digest;
	} catch (CloneNotSupportedException cnse) {
	    logger.log(Level.FATAL, cnse);

	} catch (NoSuchAlgorithmException e) {

	    logger.log(Level.FATAL, e);
	}
	return null;
    }

    /**
     * Copies the input to the given file while hashing it, and returns the DigestInfo prefix followed by the
     * digest.
     */
    public static byte[] digestSignInput(InputStream os1, String PathName, enumHash pAlgo) {
	MessageDigest md = null;
	DigestOutputStream os = null;
	OutputStream ous = null;
	try {

	    ous = new FileOutputStream(PathName);
	} catch (FileNotFoundException e1) {
	    e1.printStackTrace();
	}
	try {
	    md = getDigest(pAlgo);
	    os = new DigestOutputStream(ous, md);
	    // copy closes both streams, but md still holds the running hash of every byte written.
	    copy(os1, os);
	} catch (NoSuchAlgorithmException e) {
	    logger.log(Level.FATAL, e);
	} catch (IOException e) {
	    e.printStackTrace();
	}
	logger.log(Level.INFO, "digestSignInput");
	byte[] viPrefix = getSigPrefix(pAlgo);
	// SHA-256 gives 19 header bytes plus 32 digest bytes, 51 in all; SHA-1 gives 15 plus 20, 35 in
	// all.
	byte[] signature = new byte[viPrefix.length + md.getDigestLength()];
	System.arraycopy(viPrefix, 0, signature, 0, viPrefix.length);
	try {
	    // Writes the digest right after the header and resets md.
	    md.digest(signature, viPrefix.length, signature.length - viPrefix.length);
	} catch (DigestException e) {
	    logger.log(Level.FATAL, e);
	}
	try {
	    os.close();
	} catch (IOException e) {
	    e.printStackTrace();
	}

	return signature;
    }

    /**
     * Same steps and result as digestSignInput, without the INFO log line.
     */
    public static byte[] digestSignInputA005(InputStream os1, String PathName, enumHash pAlgo) {
	MessageDigest md = null;
	DigestOutputStream os = null;
	OutputStream ous = null;
	try {

	    ous = new FileOutputStream(PathName);
	} catch (FileNotFoundException e1) {
	    e1.printStackTrace();
	}
	try {
	    md = getDigest(pAlgo);
	    os = new DigestOutputStream(ous, md);
	    copy(os1, os);
	} catch (NoSuchAlgorithmException e) {
	    logger.log(Level.FATAL, e);
	} catch (IOException e) {
	    e.printStackTrace();
	}

	byte[] viPrefix = getSigPrefix(pAlgo);
	byte[] signature = new byte[viPrefix.length + md.getDigestLength()];
	System.arraycopy(viPrefix, 0, signature, 0, viPrefix.length);
	try {
	    md.digest(signature, viPrefix.length, signature.length - viPrefix.length);
	} catch (DigestException e) {
	    logger.log(Level.FATAL, e);
	}
	try {
	    os.close();
	} catch (IOException e) {
	    e.printStackTrace();
	}

	return signature;
    }

    /**
     * Builds the same header-plus-digest block from an in-memory array; for example, SHA-1 returns
     * 35 bytes.
     */
    public static byte[] digestSign(byte[] cano, enumHash pAlgo) {
	new String(cano);

	MessageDigest md = null;
	try {
	    md = getDigest(pAlgo);
	} catch (NoSuchAlgorithmException e) {
	    logger.log(Level.FATAL, e);
	}
	md.update(cano);
	byte[] viPrefix = getSigPrefix(pAlgo);

	byte[] signature = new byte[viPrefix.length + md.getDigestLength()];
	System.arraycopy(viPrefix, 0, signature, 0, viPrefix.length);
	try {
	    md.digest(signature, viPrefix.length, signature.length - viPrefix.length);
	} catch (DigestException e) {
	    logger.log(Level.FATAL, e);
	}
	return signature;
    }

    /**
     * Copies the input stream to the output stream, then closes both.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
	byte[] buffer = new byte[4096];
	int read;
	long written = 0;

	while ((read = in.read(buffer)) > 0) {
	    out.write(buffer, 0, read);
	    written += read;
	}
	out.close();
	in.close();
    }

    /**
     * SHA-256 of the hex exponent and hex modulus of the key, separated by a space.
     */
    public static byte[] getHash(RSAPublicKey rsapublickey) {

	try {
	    MessageDigest messagedigest = MessageDigest.getInstance("SHA-256");
	    messagedigest.update(rsapublickey.getPublicExponent().toString(16).getBytes("US-ASCII"));
	    messagedigest.update(SPACE);
	    messagedigest.update(rsapublickey.getModulus().toString(16).getBytes("US-ASCII"));
	    return messagedigest.digest();

	} catch (Exception e) {
	    logger.log(Level.FATAL, e);
	}

	return null;
    }

    /**
     * Any exception, including a null input, yields null without logging.
     */
    public static byte[] Hasher(byte[] pValue, enumHash pAlgo) {
	MessageDigest messagedigest = null;
	try {
	    messagedigest = getDigest(pAlgo);
	    messagedigest.update(pValue);
	    return messagedigest.digest();

	} catch (Exception e) {
	    return null;
	}

    }

    /**
     * Registers Bouncy Castle and mvc.crypto.providerS, then looks up "SHA256S" by name. The
     * source is copied into os while it is hashed, and the digest is read into a 32-byte array.
     */
    static public byte[] getMessageDigest(InputStream src, OutputStream os)
	    throws java.io.IOException, java.security.DigestException, java.security.NoSuchAlgorithmException {

	logger.info("--- digest(SHA256S)...");
	Provider p = new org.bouncycastle.jce.provider.BouncyCastleProvider();
	java.security.Security.addProvider(p);

	Provider p1 = new mvc.crypto.providerS();
	java.security.Security.addProvider(p1);

	MessageDigest digest5 = null;
	byte[] sha256 = new byte[32];

	digest5 = MessageDigest.getInstance("SHA256S");

	// The parameter now points to the hashing wrapper, and copy closes it together with the
	// caller's stream.
	os = new DigestOutputStream(os, digest5);
	copy(src, os);
	digest5.digest(sha256, 0, 32);

	return sha256;
    }

    /**
     * Same flow with Bouncy Castle's SHA-1 and a 20-byte result; a missing provider is logged and
     * printed.
     */
    static public byte[] getMessageDigest_SHA1(InputStream src, OutputStream os)
	    throws java.io.IOException, java.security.DigestException, java.security.NoSuchAlgorithmException {

	logger.info("--- digest(SHA1)...");
	Provider p = new org.bouncycastle.jce.provider.BouncyCastleProvider();
	java.security.Security.addProvider(p);

	MessageDigest digest5 = null;
	byte[] sha1 = new byte[20];

	try {
	    digest5 = MessageDigest.getInstance("SHA-1", "BC");
	} catch (java.security.NoSuchProviderException e) {
	    logger.error("Provider: " + e.getMessage());
	    e.printStackTrace();
	}
	os = new DigestOutputStream(os, digest5);
	copy(src, os);
	digest5.digest(sha1, 0, 20);

	return sha1;
    }

    /**
     * Prints the SHA-256 of a fixed ASCII string, then the getHash value of the certificate key
     * under alias "AuthenServer" from a PKCS12 keystore loaded through Bouncy Castle, so the two
     * printed hashes can be compared.
     */
    public static void main(String[] arg) throws NoSuchAlgorithmException, KeyStoreException,
	    NoSuchProviderException, CertificateException, IOException, UnrecoverableKeyException {

	MessageDigest messagedigest = MessageDigest.getInstance("SHA-256");

	String test =
		"10001 e189f9a957174f0a26ce7319207ff1a219f0ac71a2749166892822a67755c21f12a888d7d2afd7c5f370b0b07d800afff51982dc74376bd14d8c1260427847d5303fc4d0c23401a457bbd2496cc83e40ee34edd992072f3f3a2720a75bce8c951371e7c760639e31840715c43d43bc98891d6fe647f8be1915380f7e2ec9919307a2c6f833731ef6da4a865feea40bb933d8bc6f5d7cded0f141706335ebc65c664c481e3db6fd48243c270eccc592275e83d4cad178794c0236c0d2a7d326d27c529e2d25118d2ff401989bef9af5fcb2b8306e53bd501df35162fa717f009e873ae1b405b35f32aa84bd2b272ef5604558b455ca5e9ae0b6ae41913d05274dcce6e6f4dab59c6691e6c67a6b62a9a7a34c8194aa3b1e67e969abf9e26eb9db8cadd8af4c5c3c7cf5c145675ca30a7ccfa43573b3795b43e690845e1269eb6e2c6098ce35f6d81df00692053c8b0dac442c9879b5b39fe000856c34508461bb3b908cd66b8b2fd15f0b51c5d5af40c40aa547098c97aa4686b7236bcf80720f599d1842e9af1392cb1fb4268706579d6f849738410edaf3b6b5c8bb374e767b996f88e67e578a8194feb4baa3b6209e278ae9a423da937f6c811c969d38ddef705a3ec512bad370b77d7606ea303428134acdded0cc231633afb1b69c94e49da89ffe397a29755294ad759f6fb00e11ea5e2005572a4e6f57d687409480cf77";
	messagedigest.update(test.getBytes("US-ASCII"));
	byte[] test3 = messagedigest.digest();
	System.out.println("Auth Hash : " + Ebics_UtilityXML.toHex(test3));
	java.security.Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());

	java.security.KeyStore store = null;
	store = java.security.KeyStore.getInstance("PKCS12", "BC");
	java.io.InputStream keys = new java.io.FileInputStream("d:/ebicsserverv1.p12");
	store.load(keys, "<KEYSTORE_PASSWORD>".toCharArray());
	java.security.PrivateKey privloadA = (java.security.PrivateKey) store.getKey("AuthenServer",
		"".toCharArray());
	java.security.PublicKey publoadA = store.getCertificate("AuthenServer").getPublicKey();
	KeyPair _authenticationKey = new KeyPair(publoadA, privloadA);

	byte[] viAuthServer = getHash((RSAPublicKey) _authenticationKey.getPublic());
	System.out.println("AuthServer Hash : " + Ebics_UtilityXML.toHex(viAuthServer));
    }

    /**
     * Builds a 51-byte block from the 19-byte SIGPREFIX and the 32-byte getMessageDigest result,
     * the same layout digestSignInput produces for SHA-256.
     */
    public static void main2(String[] arg) {
	byte[] viDigest = null;
	byte[] viSignature = new byte[51];
	try {
	    viDigest = getMessageDigest(
		    new FileInputStream("C:/Documents and Settings/user/Bureau/prolog/8lwq7ou17yyq56r.dat"),
		    new FileOutputStream("c:/temp/test1.txt"));
	    System.arraycopy(SIGPREFIX, 0, viSignature, 0, SIGPREFIX.length);
	    System.arraycopy(viDigest, 0, viSignature, SIGPREFIX.length, viDigest.length);
	} catch (DigestException e) {
	    e.printStackTrace();
	} catch (NoSuchAlgorithmException e) {
	    e.printStackTrace();
	} catch (IOException e) {
	    e.printStackTrace();
	}
    }

}
