/*
 * Checks the digest and RSA signatures carried by a parsed request document, and collects the
 * signatures it lists. Init must supply the Ebics_XML before any other method runs, because every
 * method except main and GenXMLSignature reads tags or the source file name from _xml.
 * VerifierHash and the boolean VerifierSignature canonicalize parts of the file on disk with C14N,
 * hash the result with SHA-256, and compare it with the base64 DigestValue or the RSA-decrypted
 * SignatureValue. They store their intermediate results in _cano, _hash and _sign for the getters.
 * The byte-array VerifierSignature returns the decrypted transport signature, and
 * VerifySignTransTandTS compares a computed hash with a signed value, by EMSA-PSS decoding for
 * A006 and by plain equality otherwise.
 */
package mvc.obj;

import java.io.File;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;

import mvc.crypto.EMSA_PPS_MAP;
import mvc.entite.imp.Ebics_Signature;
import mvc.obj.ebics.Ebics_PublicKey;
import mvc.utils.Ebics_UtilityCano;
import mvc.utils.Ebics_UtilityHash;
import mvc.utils.Ebics_UtilitySign;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

public class Ebics_SignXML extends Ebics_Object
{	
	/**
	 * Starts as the shared logger and is replaced by a per-class logger when the constructor
	 * receives a non-null config.
	 */
	private Logger _logger = Ebics_Config.GetLogger();

	/**
	 * Set only through Init; the verification methods read tags and the file name from it.
	 */
	protected Ebics_XML 				_xml;
	/**
	 * _cano, _hash and _sign are overwritten by each verification call, so the getters return what
	 * the most recent call stored, or null before any call.
	 */
	protected byte []				 	_cano;
	protected byte []					_hash;
	protected byte []					_sign;
	/**
	 * Assigned only on failure paths and never reset, so after a later success it can still hold
	 * an older message.
	 */
	private String						_lastError = null;
	Ebics_Config						_pConfig = null;
	
	/** Le constructeur
	 */
	public Ebics_SignXML( Ebics_Config conf) 
	{
		super( conf);
		if ( conf != null)
		{
			// A null config keeps the shared logger set by the field initializer.
			_logger = conf.getLogger(Ebics_SignXML.class);
		}
	}
	public Ebics_SignXML() 
	{	
	}
	
	public void Init( Ebics_XML pXML)
	{
		_xml = pXML;
	}

	/** LA méthode qui retourne le hash 
	 * @return byte []
	 */
	public byte [] 	getHash() 	{	return _hash;	}
	
	/** LA méthode qui retourne la signature
	 * @return byte []
	 */
	public byte [] 	getSign() 	{	return _sign;	}

	/** Retourne le message de la dernière exception survenue
	 * @return String
	 */
	public String 	getLastError() 	{	return _lastError;	}
	
	/**
	 * Returns true only if the SHA-256 of the canonicalized authenticated elements equals the
	 * DigestValue bytes byte for byte.
	 */
	public boolean	VerifierHash( Ebics_Config config)
	{
		_logger.info("VerifierHash()...");

		byte [] HashXML = _xml.getBaliseToByte( "ds:DigestValue", Ebics_XML.enumTypeChamp.CHAMP_BASE64);
		// Falls back to the unprefixed tag name when the ds-prefixed lookup returns an empty
		// array, so documents written without the ds prefix still yield a digest.
		if(HashXML.length == 0)
			HashXML = _xml.getBaliseToByte( "DigestValue", Ebics_XML.enumTypeChamp.CHAMP_BASE64);
		
		Ebics_UtilityCano Cano = new Ebics_UtilityCano(config);
		// Canonicalization reads the file named by _xml._nomFichier rather than the parsed tree,
		// and selects every element whose authenticate attribute is 'true'.
		_cano = Cano.Canonizer(_xml._nomFichier, "//*[@authenticate='true']", Ebics_UtilityCano.enumCano.CANO_C14N, config);
		_hash = Ebics_UtilityHash.digest(_cano, Ebics_UtilityHash.enumHash.HASH_SHA256);

		_logger.info( "Hash calculé depuis la canonization de la requete     : " + Ebics_UtilityXML.toHex(_hash));

		_logger.info( "Hash extrait de la balise 'DigestValue' de la requete : " +  Ebics_UtilityXML.toHex( HashXML));
		// An empty or differently sized DigestValue, for example 0 bytes against the 32-byte
		// SHA-256 result, makes this false.
		return Arrays.equals(_hash, HashXML);
	}
		
	/**
	 * Builds an RSA key from pKey.pkStruct, canonicalizes AuthSignature/SignedInfo, hashes it,
	 * then decrypts SignatureValue with PKCS#1 and compares the two byte arrays.
	 */
	public boolean	VerifierSignature( Ebics_PublicKey pKey, Ebics_Config config)
	{
		_logger.info("VerifierSignature()...");

		// Convert keys into JCA public key.
		PublicKey AuthenticationPubKeyInfo = null;
	    try 
	    {
	        // Key creation errors are logged and copied into _lastError, but execution continues
	        // past the catch blocks.
	        KeyFactory keyfact = KeyFactory.getInstance("RSA");
	        // AP pubkey-value' provides some pub-key value and we can generate X509 pub key from this
	            AuthenticationPubKeyInfo = keyfact.generatePublic(pKey.pkStruct);
	            _logger.info("Algo Authentification: "+ AuthenticationPubKeyInfo.getAlgorithm());
		} catch (NoSuchAlgorithmException e) {
			_logger.log(Level.FATAL, e);
			_lastError = e.getMessage();
		} catch (InvalidKeySpecException e) {
			_logger.log(Level.FATAL, e);
			_lastError = e.getMessage();
		}

		//Cano signedInfo
		_logger.info("Canonizer à partir du fichier: "+ _xml._nomFichier);
		File f = new File(_xml._nomFichier);
		// The canonicalizer reads this same path, so a missing file is reported here with its own
		// message instead of reaching it.
		if (!f.exists()) 
		{ 
			_logger.error("!!! File doe NOT exists !!! "); 
			_lastError = "Extract signature file not found";
			return(false);
		}
		// Splits the byte count by 1000 without zero-padding the remainder, so 12345 bytes prints
		// as 12.345 and 12005 bytes as 12.5.
		_logger.info("file size: " + (int)(f.length()/1000) + "." + (int)(f.length()%1000) + " Ko");
		
		Ebics_UtilityCano Cano = new Ebics_UtilityCano(config);
		_cano = Cano.Canonizer(_xml._nomFichier, "//yyy:AuthSignature/ds:SignedInfo", Ebics_UtilityCano.enumCano.CANO_C14N, config);
		// A null result from the canonicalizer means SignedInfo could not be processed, so there
		// is nothing to hash.
		if( _cano == null)
		{
			_logger.error( "CANO is NULL");
			_lastError = "Canonize error of SignedInfo"; 
			return false;
		}
		
	    //On hash puis on signe le hash.
		_logger.info("Signature algorythme: " + AuthenticationPubKeyInfo.getAlgorithm());
		// The value stored in _sign is what the decrypted signature must equal exactly at the end
		// of the method.
		_sign = Ebics_UtilityHash.digestSign(_cano, Ebics_UtilityHash.enumHash.HASH_SHA256);
		_logger.info("Sign calc coté ser: " + Ebics_UtilityXML.toHex(_sign));

		            
		byte [] SignatureXML = _xml.getBaliseToByte( "ds:SignatureValue", Ebics_XML.enumTypeChamp.CHAMP_BASE64);
		// Same prefixed-then-unprefixed lookup as for DigestValue.
		if(SignatureXML.length == 0)
			SignatureXML = _xml.getBaliseToByte( "SignatureValue", Ebics_XML.enumTypeChamp.CHAMP_BASE64);
		_logger.info( "ds:SignatureValue: " + Ebics_UtilityXML.toHex( SignatureXML));
		
		byte [] SignXML = Ebics_UtilitySign.DecryptCypherpkcs1( SignatureXML, (RSAPublicKey)  AuthenticationPubKeyInfo);
		// A null decryption leaves _sign compared with null, which is false whenever _sign is
		// non-null; the utility's message explains why.
		if( SignXML == null)
			_lastError = Ebics_UtilitySign.getLastError();

		_logger.info( "message signature : " + Ebics_UtilityXML.toHex( SignXML));

		return Arrays.equals( _sign, SignXML);
	}

	/**
	 * Reads the unprefixed SignatureValue and SignatureVersion tags from _xml and returns the
	 * decrypted bytes from the four-argument VerifierSignature, or null.
	 */
	public byte [] VerifierSignatureTransPort( Ebics_PublicKey pKey, Ebics_Config config, String VersionSign)
	{
		// signature
		byte [] SignatureXML = _xml.getBaliseToByte( "SignatureValue", Ebics_XML.enumTypeChamp.CHAMP_BASE64);
		_logger.info( "   sign data: " +  Ebics_UtilityXML.toHex( SignatureXML));
		
		// Version de la signature
		String SignatureVersion = _xml.getBalise("SignatureVersion");
		
		return VerifierSignature( SignatureXML, pKey, SignatureVersion, config);
	}

	/**
	 * @param signData Signature cryptée
	 * @param signPublicKey cle   signataire
	 * @param signVersion version de l'algorithme
	 * @param config configuration
	 * @return byte[]
	 */
	public byte [] VerifierSignature(  
			byte []			signData, 	//signature cryptée
			Ebics_PublicKey signPublicKey,		//cle signataire
            String 			signVersion,
            Ebics_Config 	config)
	{
		// Decrypts signData with the signer's RSA key and returns the raw result rather than a
		// verdict; the key modulus and two key hashes are logged to help match keys.
		PublicKey signPubKeyInfo = null;
		_logger.info("VerifierSignature()... ");
		_logger.info("   sign data: " +  Ebics_UtilityXML.toHex( signData));
	    try 
	    {
	        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
	        // AP pubkey-value' provides some pub-key value and we can generate X509 pub key from this
	        signPubKeyInfo = keyFactory.generatePublic(signPublicKey.pkStruct);
	        _logger.info("clé Sign Modulo      : "+ Ebics_UtilityXML.toHex(signPublicKey.getModulo().toByteArray()) );
	        _logger.info("cle Sign Modulus      : "   + (Ebics_UtilityXML.toHex(signPublicKey.pkStruct.getModulus().toByteArray()) ));

	        _logger.info("cle Sign       : " +  Ebics_UtilityXML.toHex( signPubKeyInfo.getEncoded()) );
	        _logger.info("cle Sign Hash  : " + Ebics_UtilityXML.toHex( Ebics_UtilityHash.getHash( (RSAPublicKey) signPubKeyInfo)));
	        _logger.info("cle Sign Hash 1: " + Ebics_UtilityXML.toHex( Ebics_UtilityHash.digestSign( signPubKeyInfo.getEncoded(), Ebics_UtilityHash.enumHash.HASH_SHA256) ));
		} catch (NoSuchAlgorithmException e) {
			_logger.log(Level.FATAL, e);
		} catch (InvalidKeySpecException e) {
			_logger.log(Level.FATAL, e);
		}

		_logger.info("   Version Sign: "+ signVersion);
		
		byte[] signDecrypted = null;
		// Chooses the decryption by version, compared ignoring case; signVersion must not be null
		// or this call throws NullPointerException.
		if(signVersion.equalsIgnoreCase("A006") ) 
		{
		    signDecrypted = Ebics_UtilitySign.DecryptCypherpkcs1NoPadding( signData, (RSAPublicKey)  signPubKeyInfo);
		    // The A006 result is normalized to exactly 256 bytes, the size of a 2048-bit modulus:
		    // a 254-byte result gets 2 leading zero bytes, so later decoding sees a fixed width.
		    if( signDecrypted.length < 256 )
		    {
		    	// Complète la signature par des zéros en tête jusqu'à 256 octets
		    	_logger.warn("Taille signature inférieure à 256, padding nécessaire");
		    	int viPaddingSize = 256 - signDecrypted.length;
		    	
		    	byte [] PaddedSignature = new byte[256];
		    	System.arraycopy( new byte[viPaddingSize], 0, PaddedSignature, 0, viPaddingSize);
		    	// The decrypted bytes are placed after the zero prefix, keeping their big-endian
		    	// order.
		    	System.arraycopy( signDecrypted, 0, PaddedSignature, viPaddingSize, signDecrypted.length);
		    	signDecrypted = PaddedSignature;
		    }
		}
		else
		    signDecrypted = Ebics_UtilitySign.DecryptCypherpkcs1( signData, (RSAPublicKey)  signPubKeyInfo);

		// A null result is returned to the caller as is, with the utility's error kept in
		// _lastError.
		if( signDecrypted == null)
			_lastError = Ebics_UtilitySign.getLastError();

		_logger.info( "   sign Transport : " + Ebics_UtilityXML.toHex(  signDecrypted));

		return( signDecrypted);
}
	
	byte [] GenXMLSignature()
	{
		return null;
	}

	/**
	 * Returns true only when the chosen check passes; any caught exception leaves the result
	 * false.
	 */
	public boolean VerifySignTransTandTS( Ebics_PublicKey key, Ebics_Config config,  String signatureVersion, byte []	hashCalcul, byte []	hashSigned)
	{
		boolean	tested = false;
		_logger.info( "VerifySignTransTandTS( , ,"+ signatureVersion+ ")...");

		if(  signatureVersion.equalsIgnoreCase("A006")  )
		{
			_logger.info("*** Vérification de la signature A006 ....") ;
			//"EMSA-PSS"
			EMSA_PPS_MAP pss = EMSA_PPS_MAP.getInstance("SHA-256");
			
			try {
				_logger.log(Level.INFO, "VerifySignTransTandTS : Hexa Hash Calculé " +  Ebics_UtilityXML.toHex(hashCalcul));
				_logger.log(Level.INFO, "VerifySignTransTandTS : Hexa Hash Signé "   +  Ebics_UtilityXML.toHex(hashSigned)); 
				// The logged value is the one passed to decode, e.g. 2047 for a 2048-bit modulus.
				_logger.log(Level.INFO, "VerifySignTransTandTS Modulus bitLength : " + (key.pkStruct.getModulus().bitLength()-1));
				
				// hashCalcul is hashed again with SHA-256 before decoding, and is passed with
				// hashSigned, the modulus bit length minus one, 32 and a SHA-256 digest to the
				// EMSA-PSS decoder.
				tested = pss.decode ( Ebics_UtilityHash.digest(hashCalcul, Ebics_UtilityHash.enumHash.HASH_SHA256) , 
									  hashSigned , 
									  key.pkStruct.getModulus().bitLength()-1 , 
									  32, 
									  MessageDigest.getInstance("SHA-256"));
				_logger.log( Level.INFO, "VerifySignTrans comparaison : " + tested);
			} catch (NoSuchAlgorithmException e) {
				_logger.log(Level.FATAL, e);
			}
		}
		else
		{
			// Any version other than A006 takes this branch; the public key is built only for
			// logging, and the verdict is plain byte equality of the two hashes.
			_logger.info("*** Vérification de la signature A005 ....") ;
			// Convert keys into JCA public key.
			PublicKey signPubKeyInfo = null;
		    try 
		    {
		        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		        // AP pubkey-value' provides some pub-key value and we can generate X509 pub key from this
		        signPubKeyInfo = keyFactory.generatePublic(key.pkStruct);
		        _logger.info("  Algo de la clé: "+ signPubKeyInfo.getAlgorithm());
		        // An exception here, such as a missing certificate, is caught below before the
		        // comparison runs, so the result stays false.
		        _logger.info("  Algo certif __: "+ key.X509certificat.getSigAlgName());
		        _logger.info("  hash calculé _: "+ Ebics_UtilityXML.toHex( hashCalcul));
		        _logger.info("  hash recu ____: "+ Ebics_UtilityXML.toHex( hashSigned));
				
		        _logger.info("  Vérification par comparaison de hash ...");
		        if( Arrays.equals(hashSigned, hashCalcul))
		        {
		            _logger.info("     -> equals");
		            tested = true;
		        }
		    
		    } catch (NoSuchAlgorithmException e) {
		    	_logger.error("creation clé publique : " + e.getMessage());
			} catch (InvalidKeySpecException e) {
		    	_logger.error("creation clé publique : " + e.getMessage());
			} catch (Exception e) {
		    	_logger.error("autre exception       : " + e.getMessage());
				System.out.println("exception "+e); 
			}
		}
		
		if( !tested)
			_logger.warn( "Vérification de la signature: FAILED");
		
		return tested;
	}
	/**
	 * Reads PartnerID, UserID, SignatureVersion and SignatureValue at index 0, 1, 2… and stops at
	 * the first index whose SignatureValue is null or empty. With two values, indices 0 and 1 are
	 * added, index 2 ends the loop, and a 2-element array is returned in document order.
	 */
	public Ebics_Signature []	getSignatures()
	{
		ArrayList<Ebics_Signature> arrSign = new ArrayList<>();
		boolean bAdd;
		int iSign = 0;
		do
		{
			bAdd = false;
			String partner 	= _xml.getBalise("PartnerID", iSign);
			String user 	= _xml.getBalise("UserID", iSign);
			String version 	= _xml.getBalise("SignatureVersion", iSign);
			byte []value 	= _xml.getBaliseToByte("SignatureValue", Ebics_XML.enumTypeChamp.CHAMP_BASE64, iSign);
			if( value != null && value.length > 0)
			{
				_logger.info("** Signature[" + iSign + "]: " + partner + "/" + user +": "+ version + " - " + Ebics_UtilityXML.toHex(value) );
				// ArrayList.add returns true, so the loop keeps going exactly as long as a value
				// was found at the current index.
				bAdd = arrSign.add(new Ebics_Signature( partner, user, version, value));
			}
			iSign++;
		} while( bAdd);

		// Copies the list into an array of the same size, keeping the order in which the
		// signatures were read.
		Ebics_Signature []signTab = new Ebics_Signature[ arrSign.size()];
		iSign = 0;
		for( Ebics_Signature sign:arrSign)
		{
			signTab[iSign++] = sign;
		}
		
		return signTab;
	}

	/**
	 * Stand-alone check that builds an RSA key from a hard-coded modulus and exponent, decrypts a
	 * hard-coded signature with PKCS#1 and prints the result in hex; key errors propagate instead
	 * of being caught.
	 */
	public static void main(String[] arg) throws NoSuchAlgorithmException, InvalidKeySpecException {
		PublicKey signPubKeyInfo = null;
		Ebics_Config.GetLogger();
			// Convert keys into JCA public key.
	        RSAPublicKeySpec pkStruct = new RSAPublicKeySpec(
	        		new BigInteger(1, Ebics_UtilityXML.fromHex("00BF6C6C01BBCA277447D0403C90CC0E2B690A4F7246107773561E4AD2745F570178DB85A0F104DEFE03B9E529AF4ECF22BEC6267608673EB4EEB08887126B7CAE282161825525C91FB98B3FD02A30A0B2B45DB7DC8B6854C16E00B2F82241B37A7C2E1EE6D217B92CE5132695B56876C23CE09631BACB88E89C9EAF1ADC1E7398F55049B50C3C18BF75A9BBD48683548AB3E457DC927927BC02BC59303EB2A3417D8F050000346A6F284A1E45E5ABFBE32398EB81D1EC0788D980158CFE92A8B1C2165C192CDD5F28AC26AB455AF995355CDAD309CB87407185F03D470A16DA8CE364563D8CF09B59750450AB0868BD3950D1929A1498900E56B7E4C72CE3D713")), 
	        		new BigInteger( 1, Ebics_UtilityXML.fromHex("010001")));
	        
	        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
	        // AP pubkey-value' provides some pub-key value and we can generate X509 pub key from this
	        signPubKeyInfo = keyFactory.generatePublic(pkStruct);
	        
	        byte[] signDecrypted = null;
	        signDecrypted = Ebics_UtilitySign.DecryptCypherpkcs1(
	        		Ebics_UtilityXML.fromHex("464E07EC8B9BB1D126A153C5366E71573C2511F80E405F47CDE94FFCE238F7DDB8669E8969F18020C47D3F974BBE8E4F2269E7E0090DE5B292758F0AEBE7CC3FF17C602F532D7BB41A3F1C4188EA4B88522A8AAD5C952CEDBF9F714A6CE2BFC62637BFD261D0113424661D7677A73FAE573CB92BC822D8F9683737645DD0CBD799D4C5DA1063A582B26D75EA2C31FF65B766D5E5315C38E311589D8B9A295DD1AD23B94B48DDA0063153999D388D0E4CE4B12ED98F131D3E62C1E0EBC3116830A2DA7D3BDD3D49CAD52C0ACC01BEBEAFDD65EE53C91E5E09EB388DB0C11BB6C34E033AF5D1D09DB93BFBDA6A6CF50FDBDD8ACE57A17735046BE71B073E99CA84")
	        		, (RSAPublicKey)  signPubKeyInfo);
	        System.out.println("Sign Transport : " + Ebics_UtilityXML.toHex( signDecrypted));

	}
}
