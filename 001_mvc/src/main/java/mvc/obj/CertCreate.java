/*
 * Static helpers for key and certificate work: generating a 2048-bit RSA pair with the Bouncy
 * Castle provider, issuing a self-signed X.509 v3 certificate for it, loading a certificate from a
 * file, hashing and fingerprinting, and Base64, hex and file output. The methods share no state
 * except the logger and the single certificate generator, which generatecertificatV2 resets before
 * each use. Failures in file and certificate work are logged at FATAL level. They are then
 * reported as null, an empty string or a plain return rather than thrown.
 */
package mvc.obj;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Hex;
import org.bouncycastle.x509.X509V3CertificateGenerator;

public class CertCreate {
	
	static Logger logger = Ebics_Config.GetLogger();
	
    /**
     * One generator is kept for the whole class and reused by every call to generatecertificatV2,
     * so settings from a previous certificate stay in it until reset() is called.
     */
    static X509V3CertificateGenerator v3CertGen =  new X509V3CertificateGenerator();

	public static boolean file_exists(String fichier)
	{
	      File f =new File(fichier);
	     return f.exists();
	}

	public static String EncoderBase64(byte[] pData)
	{
		// The MIME encoder breaks its output into lines of at most 76 characters separated by
		// CRLF, so long input yields a multi-line string.
		Base64.Encoder Myencoder=Base64.getMimeEncoder();
 	    String hash=new String(Myencoder.encode((byte[])pData));
	    return(hash);
	}
	
		
  public static void ecrire(String Nomf, byte[] Liste) {

		// Any failure, such as a missing directory or no write permission, is only logged, and the
		// caller gets no sign that the file was not written.
		try {		
    	  OutputStream output = new FileOutputStream(Nomf);
    	  output.write(Liste);
	      output.flush();
	      output.close();
      } catch(Exception e) {
			logger.log(org.apache.logging.log4j.Level.FATAL, e);
      }
  }

  
  /**
   * Used to build output as Hex
   */
  private static final char[] DIGITS = {
    '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
  };

  /**
   * Dump a byte array to an ascii string dump in hex format
   */
  public static String toHex(byte[] data){
    if (data == null){
      return "null";
    }
    return toHex(data, 0, data.length);
  }

  /**
   * Dump a byte array to an ascii string dump in hex format
   */
  public static String toHex(byte[] data, int offset, int length){
    if (data == null) return "null";
    // Clamps length so reading stops at the end of the array: with 10 bytes, offset 8 and length
    // 5, only 2 bytes are dumped.
    if ((offset+length) > data.length) length = data.length-offset;
    char out[] = new char[length*2];
    int pos = 0;
    for (int index = 0; index < length; index++) {
      // Masking with 0xFF turns a negative byte into 0..255; for example (byte)0xAB gives 171,
      // whose high nibble 10 maps to 'A' and low nibble 11 to 'B', producing "AB".
      int bite = data[offset+index] & 0xFF;
      out[pos++] = DIGITS[(bite & 0xF0)>>4 ];
      out[pos++] = DIGITS[(bite & 0x0F)];
    }
    return new String(out);
  }
	
  public static KeyPair generatekey() throws NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException  { 
		// Registering on every call does no harm because Security.addProvider ignores a provider
		// that is already installed, and it must happen before getInstance asks for "BC".
		Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
		KeyPairGenerator keypairgenerator;		
		KeyPair keypair;
		keypairgenerator = KeyPairGenerator.getInstance("RSA", "BC");
		// Fixes the key size at 2048 bits and the public exponent to the hex value given, instead
		// of leaving them to the provider's defaults.
		keypairgenerator.initialize(new RSAKeyGenParameterSpec(2048, new BigInteger("010001", 16)));
		keypair = keypairgenerator.generateKeyPair();
	return keypair;
	}
	
	
  /**
   * Builds and self-signs a v3 certificate: the issuer DN is a fixed string, the subject DN comes
   * from attrs in the sequence held by order with CNCert as common name, and the pair's own
   * private key signs it. Validity runs from now for An years, so An of 1 gives one year. Returns
   * null if generation, the validity check or the signature check fails.
   */
  public static X509Certificate generatecertificatV2(KeyPair Server, String CNCert, int An, BigInteger serialNumber)  { 
		
	    String issuer = "C=FR, O=Examplecorp, OU=Examplecorp Certificate";
	    Hashtable attrs = new Hashtable();
	    Vector order = new Vector();

		attrs.put(X509Principal.C,  "FR");
	    attrs.put(X509Principal.O, "Examplecorp");
	    attrs.put(X509Principal.L,  "Examplecorp");
	    attrs.put(X509Principal.CN,  CNCert);
	    attrs.put(X509Principal.EmailAddress,  "production@examplecorp.example");
	    
	    order.addElement(X509Principal.C);
	    order.addElement(X509Principal.O);
	    order.addElement(X509Principal.L);
	    order.addElement(X509Principal.CN);
	    order.addElement(X509Principal.EmailAddress);

		//Initialisation de la date de debut et de la duree de validite du certificat.
        Calendar cal = Calendar.getInstance();
        Date startDate = cal.getTime();
		cal.add(Calendar.YEAR, An);
		Date expiryDate = cal.getTime();
		
		// Clears fields and extensions left by the previous call; without it, extensions from
		// earlier certificates would pile up on this one.
		v3CertGen.reset();
		v3CertGen.setSerialNumber(serialNumber);
		v3CertGen.setIssuerDN(new X509Principal(issuer));		
		v3CertGen.setNotBefore(startDate);
		v3CertGen.setNotAfter(expiryDate);
		v3CertGen.setSubjectDN(new X509Principal(order, attrs));
		v3CertGen.setPublicKey(Server.getPublic());
		v3CertGen.setSignatureAlgorithm("SHA256WithRSAEncryption");
		
		// Marked critical, which limits the key to digital signatures and key encipherment.
		v3CertGen.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
		
        X509Certificate cert = null;
		try {
			cert = v3CertGen.generate(Server.getPrivate(), BouncyCastleProvider.PROVIDER_NAME);
	        // Checks the new signature against the pair's public key, so a mismatched pair makes
	        // the method return null.
	        cert.checkValidity(new Date()); 
	        cert.verify(Server.getPublic());
		} catch (Exception e) {
			logger.log(org.apache.logging.log4j.Level.FATAL, e);
			cert = null;
		}
	return cert;
	}
	
	/***Recupere les info du certificat (CA)****/		
	public static X509Certificate RecupereInfoCert(String Fichier) {
		
		X509Certificate cert = null;
		try
	    { 	    
			  InputStream inStream = new FileInputStream(Fichier);

			  // CertificateFactory reads DER or PEM input and returns the first certificate in the
			  // stream; any error leaves cert null for the caller.
			  CertificateFactory cf = CertificateFactory.getInstance("X.509");

			  //create the certificate
			   cert=	(X509Certificate) cf.generateCertificate(inStream);
				
			  inStream.close();
	    }		
		
		catch (FileNotFoundException e) {
			logger.log(org.apache.logging.log4j.Level.FATAL, e);
		} catch (CertificateException e) {
			logger.log(org.apache.logging.log4j.Level.FATAL, e);
		} catch (IOException e) {
			logger.log(org.apache.logging.log4j.Level.FATAL, e);
		}
				  
	return (cert);
	}
	
	
	public static byte[] getHash(byte[] enter) throws NoSuchAlgorithmException, UnsupportedEncodingException{
	    // SHA-1 always yields a 20-byte digest, whatever the input length.
	    MessageDigest messagedigest =MessageDigest.getInstance("SHA-1");
	    messagedigest.update(enter);
	    return messagedigest.digest();
	    
	}
	
	public static String empruntenumerique(String PathCert)
	{	
		try {
			Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
			File f = new File(PathCert); 
			// The whole file goes into one buffer sized by its length, so the hash covers the
			// exact file bytes, and a PEM file and a DER file of the same certificate give
			// different fingerprints.
			byte [] buffer = new byte [(int)f.length()]; 
			DataInputStream in = new DataInputStream(new FileInputStream(f)); 
			in.readFully(buffer); 
			in.close();
			MessageDigest md = MessageDigest.getInstance("SHA-256","BC");
	    	// The 32-byte SHA-256 digest becomes 64 hex characters; on any failure the method
	    	// returns an empty string instead.
	    	byte[] empreinte = Hex.encode(md.digest(buffer));
	    	return (new String(empreinte));
			}
			catch (Exception e) {
				logger.log(org.apache.logging.log4j.Level.FATAL, e);
				return("");
			}
	}
	
}
