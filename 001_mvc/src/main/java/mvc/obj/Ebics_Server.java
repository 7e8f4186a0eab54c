/*
 * Holds the server's authentication and encryption key pairs, loaded once at construction from the
 * keystore configured in Ebics_Config. It also checks whether a digest sent by a client matches
 * one of the server's certificates. The two public Ctrl methods fetch the AuthenServer or
 * EncrypServer certificate from the kept keystore and pass it to CtrlCertificatHash. That method
 * compares the digest differently by EBICS version: for H005 it takes a SHA-256 of the whole
 * encoded certificate, and for other versions it uses a hash of the RSA public key.
 */
package mvc.obj;

import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import mvc.obj.ebics.Ebics_Version;
import mvc.utils.Ebics_UtilityHash;

import org.apache.logging.log4j.Logger;

public class Ebics_Server extends Ebics_Object
{
	Logger logger = Ebics_Config.GetLogger();
	public KeyPair _encryptionKey;
	public KeyPair _authenticationKey;
	/**
	 * Kept after construction so the Ctrl methods can read certificates later; it stays null if
	 * loading failed.
	 */
	private KeyStore _ServeurKeyStore;
	
	public Ebics_Server(Ebics_Config viConfig)
	{
		loadCertificateServer(viConfig);
	}
	
	/**
	 * Any failure is logged as fatal and swallowed. A failure on the encryption entry still leaves
	 * the authentication pair set.
	 */
	private void loadCertificateServer(Ebics_Config viConfig)
	{
		
		try
		{
			PrivateKey privloadA ;
			PublicKey publoadA ;
			PrivateKey privloadE ;
			PublicKey publoadE ;
			
			// Chargement du Serveur Keystore
			Ebics_pkcs12 pkcs12 = new Ebics_pkcs12(viConfig);
			_ServeurKeyStore = pkcs12.loadKeystore(viConfig.getKeystore(), viConfig.getMdpStore());
			
			// Each pair joins the entry's private key with the public key taken from the
			// certificate under the same alias.
			privloadA = (PrivateKey)_ServeurKeyStore.getKey("AuthenServer","".toCharArray());
			publoadA= _ServeurKeyStore.getCertificate("AuthenServer").getPublicKey();
			// AuthentificationKey.ServerAuthentication
			_authenticationKey = new KeyPair(publoadA,privloadA);
			
			privloadE = (PrivateKey)_ServeurKeyStore.getKey("EncrypServer","".toCharArray());
			publoadE= _ServeurKeyStore.getCertificate("EncrypServer").getPublicKey();
			
			// EncryptionKey.ServerEncryption
			_encryptionKey = new KeyPair(publoadE,privloadE);
		}
		catch (Exception ex)
		{
			Logger log = Ebics_Config.GetLogger();
			log.fatal(ex);
		}
				
		
	}
	
	/**
	 * Returns true when pData matches the AuthenServer certificate's digest for the given version.
	 * It returns false on a mismatch or on a KeyStoreException.
	 */
	public boolean CtrlAuthentificationHash(byte[] pData,Ebics_Version pVersion)
	{
		// Initialisation du retour.
		boolean viReturn = false;
		try
		{
			// Chargement du certificat d'authentification
			X509Certificate viAuthenCert;
			viAuthenCert = (X509Certificate)_ServeurKeyStore.getCertificate("AuthenServer");
			return CtrlCertificatHash(viAuthenCert,pData,pVersion);
		}
		catch (KeyStoreException e)
		{
			Logger log = Ebics_Config.GetLogger();
			log.fatal("Erreur de chargement du certificat d'authentification du serveur");
			log.fatal(e);
			return false;
		}
	}

	/**
	 * Same check as CtrlAuthentificationHash, but against the EncrypServer certificate.
	 */
	public boolean CtrlEncryptionHash(byte[] pData,Ebics_Version pVersion)
	{
		
		try
		{
			// Chargement du certificat de chiffrement
			X509Certificate viCert;
			viCert = (X509Certificate)_ServeurKeyStore.getCertificate("EncrypServer");
			return CtrlCertificatHash(viCert,pData,pVersion);
			
		}
		catch (KeyStoreException e)
		{
			Logger log = Ebics_Config.GetLogger();
			log.fatal("Erreur de chargement du certificat d'authentification du serveur");
			log.fatal(e);
			return false;
		}
	}
	
	private boolean CtrlCertificatHash(X509Certificate pCertificat,byte[] pData,Ebics_Version pVersion)
	{
		MessageDigest md ;
		byte[] empreinte ;
		try
		{
			// Only H005 uses the full-certificate digest; every other version, H003 included,
			// takes the public-key hash path.
			if (pVersion==Ebics_Version.ebicsVersion_H005)
			{
				// Empreinte SHA-256 du certificat encodé
				byte[] viHashCert = pCertificat.getEncoded();
				// Needs the BouncyCastle provider "BC" to be registered; otherwise
				// NoSuchProviderException makes the check return false.
				md = MessageDigest.getInstance("SHA-256","BC");  
			    	empreinte = md.digest(viHashCert);
			    	
			    	 // Arrays.equals needs the same length and the same bytes, so pData must be
			    	 // exactly the 32-byte SHA-256 value.
			    	 if (Arrays.equals(empreinte,pData))
			    	 {	
			    		 return true;
				}
			    	 else
			    	 {
			    		 // Echec de la comparaison d'empreinte
			    		 return false;
			    	 }
			}
			else
			{
				// Get Digest Value of Authen certificat
				byte[] viAuthServer = Ebics_UtilityHash.getHash((RSAPublicKey)pCertificat.getPublicKey());
				
				// Comparaison du reqDigest
				if (!Arrays.equals(pData,viAuthServer))
				{
					// Le certificat du serveur
					// N'est pas le même que celui utilisé dans le fichier Order
					return false;
				}	
			}
		}
		catch (CertificateEncodingException e)
		{
			Logger log = Ebics_Config.GetLogger();
			log.fatal("Erreur de décodage du certificat");
			log.fatal(e);
			return false;
		}
		catch (NoSuchProviderException e) 
		{
			e.printStackTrace();
			return false;
		} 
		catch (NoSuchAlgorithmException e) 
		{
			e.printStackTrace();
			return false;
		}
		// Reached only from the non-H005 branch, after the digests matched.
		return true;
	}
}
