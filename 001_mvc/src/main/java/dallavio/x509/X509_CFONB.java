package dallavio.x509;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.InvalidParameterException;
import java.security.Principal;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import mvc.obj.Ebics_Config;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.X509Extensions;

/**
 * Verifications respectees lors du choix d'un certificat conforme CFONB
 * pour proceder a une signature EBICS
 *
 */
public class X509_CFONB {
	// --------------------------------------------------------------------------------------------------------------------------------------
	// static variables
	// --------------------------------------------------------------------------------------------------------------------------------------
	/**
	 *
	 * Correspondence des OIDs utilises dans EBICS
	 * {OID, name}
	 */
	private static final String[][]
			OIDs = {
		{"1.2.840.113549.1.1.11"	, "sha256WithRSAEncryption"},
	    {"1.3.6.1.5.5.7.3.2"		, "id_kp_clientAuth"},
	    {"1.3.6.1.5.5.7.3.1"		, "id_kp_serverAuth"},
	    {"1.3.6.1.5.5.7.1.1"		, "id-pe-authorityInfoAccess"},		// dans l'extension : AuthorityInfoAccess
	    {"1.3.6.1.5.5.7.48.1"		, "OCSP"},							// OCSP : Online Certificat Status Protocol
	    {"2.5.29.14"				, "SubjectKeyIdentifier"},
	    {"2.5.29.15"				, "KeyUsage"},
	    {"2.5.29.16"				, "PrivateKeyUsage"},
	    {"2.5.29.17"				, "SubjectAlternativeName"},
	    {"2.5.29.18"				, "IssuerAlternativeName"},
	    {"2.5.29.19"				, "BasicConstraints"},
	    {"2.5.29.30"				, "NameConstraints"},				// si le certificat est utilise pour signer d'autres certificats
	    {"2.5.29.33"				, "PolicyMappings"},
	    {"2.5.29.35"				, "AuthorityKeyIdentifier"},
	    {"2.5.29.36"				, "PolicyConstraints"},
	    {"2.5.29.37"				, "Extended key usage"},
		{"1.2.840.113549.1.1.5"		, "SHA1withRSA"}
	};

	// --------------------------------------------------------------------------------------
	// Types de certificats supportes (car les verifications sont differentes suivant le type)
	// --------------------------------------------------------------------------------------
	public final static int NO_GABARIT					= -1;	// Aucun gabarit defini
	/**
	 * Values are passed to check() to choose which family of checks runs.
	 */
	public final static int GABARIT_TS_SIGNATURE		= 0;	// Certificat de cle de sigature
	public final static int GABARIT_TS_AUTHENTIFICATION	= 1;	// Certificat de cle d'authetification
	public final static int GABARIT_TS_ENCRYPTION		= 1;	// Certificat de cle d'encryption


	// ------------------
	// Key Usage possible
	// ------------------
	public final static int  USAGE_DIGITAL_SIGNATURE		= 0;
	/**
	 * Indexes match the bit positions of the X.509 KeyUsage extension, in the order of the array
	 * returned by X509Certificate.getKeyUsage(); for example, nonRepudiation is bit 1.
	 */
	public final static int  USAGE_NON_REPUDIATION			= 1;
	public final static int  USAGE_KEY_ENCIPHERMENT			= 2;
	public final static int  USAGE_DATA_ENCIPHERMENT		= 3;
	public final static int  USAGE_KEY_AGREEMENT			= 4;
	public final static int  USAGE_KEY_CERTSIGN				= 5;
	public final static int  USAGE_CRL_SIGN					= 6;
	public final static int  USAGE_ENCIPHER_ONLY			= 7;
	public final static int  USAGE_DECIPHER_ONLY			= 8;

	/**
	 * Size of _keyUsage, one slot per KeyUsage bit, from 0 to 8.
	 */
	public final static int  LAST_KEY_USAGE					= 9;	// nombre de KeyUsage possibles

	/**
	 * Signature algorithm OIDs are compared as exact strings against getSigAlgOID().
	 */
	public final static String   ALGO_SHA256_OID			= "1.2.840.113549.1.1.11";
	public final static String   ALGO_SHA1_OID				= "1.2.840.113549.1.1.5";

	/**
	 * X509Certificate.getVersion() returns 3 for a v3 certificate, not the encoded value 2.
	 */
	private final static int    VERSION_NUMBER						= 3;	// Obligatoirement en version 3 (CFONB)
	/**
	 * Compared to the bit length of the RSA modulus, so a 2048-bit modulus passes exactly.
	 */
	private final static int    KEY_LENGTH_2048						= 2048;	// taille min de la cle 2048 bits pour la Signature
	/**
	 * Byte counts taken from BigInteger.toByteArray(), which adds a leading zero sign byte when
	 * the top bit is set. A 20-byte serial with its high bit set therefore counts as 21.
	 */
	private final static int    MAX_SERIAL_NUMBER_LENGTH_TS			= 20;
	private final static int    MAX_SERIAL_NUMBER_LENGTH_T			= 35;
	/**
	 * Year counts passed to yearValidity().
	 */
	private final static int    MAX_VALIDITY_T						= 5;
	private final static int    MAX_VALIDITY_TS						= 3;
	private final static int	MAX_VALIDITY_SHA1_TS					= 3;
	// --------------------------------------------------------------------------------------------------------------------------------------
	// Variables
	// --------------------------------------------------------------------------------------------------------------------------------------
	private int 			_version = NO_GABARIT;		// version X509 (pas encore decodee)

	private X509Certificate _cert;
	// -------------------------------
	// Donnees contenues dans le X509
	// -------------------------------
	private byte[]  _serialNumber;
	/**
	 * Stays empty if decoding fails before the OID is read, so the algorithm checks then reject
	 * the certificate.
	 */
	private String	_signAlgoOID	= "";
	private String  _issuerDN	= "";
	private Date	_notBefore;
	private Date	_notAfter;
	/**
	 * Stays null when the subject has no CN; _subjectO likewise when it has no O.
	 */
	private String  _subjectDN;
	private String  _subjectO;
	private boolean[]  _keyUsage;				// les usages de la cle
	private String _OCSP;

	// -------------------------------------
	// Zone d'information et de verification
	// -------------------------------------
	private String strCert 				= "";
	/**
	 * May be null when the single-argument constructor is used.
	 */
	private List<EbicsX509Error> _verificationToSkip;			// Liste des verifications a ignorer

	/**
	 * Stays null for a non-RSA key, which makes the signature key-size checks fail.
	 */
	public RSAPublicKey _publicKey = null;

	// --------------------------------------------------------------------------------------------------------------------------------------
	/**
	 *
	 * @param cert          Certificat a verifier
	 * @param verificationToSkip    les verifications a ignorer (comme le nom le suggere :-)
	 */
	public X509_CFONB(X509Certificate cert, List<EbicsX509Error> verificationToSkip) {
		// Allocated before decoding, all false. A certificate without a KeyUsage extension keeps
		// every usage false, so the usage checks fail on the specific bit.
		_keyUsage = new boolean[LAST_KEY_USAGE];	// initialisation
		_verificationToSkip = verificationToSkip;
		_cert = cert;
		try {
			// Any decoding exception is only logged. The object then holds whatever fields were
			// filled before the failure.
			decodeCert(_cert);
		}catch(Exception e) {
			Ebics_Config.GetLogger().warn("CERT: d\u00e9codage erron\u00e9");
		}
	}

	// --------------------------------------------------------------------------------------------------------------------------------------
	public X509_CFONB(X509Certificate cert) {
		this(cert, null);
	}

    /** Display le certificat dans une chaine
     *
     * @return Retourne une chaine decrivant le certificat
     */
    public String toString() {
    	// Built by decodeCert(). It is empty or partial if decoding stopped early.
    	return strCert;
    }

	// --------------------------------------------------------------------------------------------------------------------------------------
	/**
	 *
	 * @param gabarit Type du certificat TS_SIGNATURE ou TS_AUTHENTIFICATION
	 * @return toujours NO_GABARIT (le resultat des verifications n'est pas retourne)
	 */
	public int check(int gabarit) {
	    // A null certificate skips every check.
	    if(_cert == null)
	    	return NO_GABARIT;

	    if(gabarit == GABARIT_TS_SIGNATURE) 			// verification des certificats de SIGNATURE CFONB
	    	checkSignatureTS();
	    if(gabarit == GABARIT_TS_AUTHENTIFICATION)	// verification des certificats d'AUTHENTIFICATION CFONB
	    	checkAuthentificationTS();
	    if(gabarit == GABARIT_TS_ENCRYPTION) 			// verification des certificats d'ENCRYPTION CFONB
	    	checkEncryptionTS();

		return NO_GABARIT;
	}

	// --------------------------------------------------------------------------------------------------------------------------------------
	public String get_issuerDN() {
		return _issuerDN;
	}

	// --------------------------------------------------------------------------------------------------------------------------------------
	public String get_subjectDN() {
		return _subjectDN;
	}

	/** Retourne le nom de l'organisation (champ O du Subject DN) */
	public String get_subjectO() {
		return _subjectO;
	}
	// --------------------------------------------------------------------------------------------------------------------------------------
	public String get_OCSP() {
		return _OCSP;
	}

	// --------------------------------------------------------------------------------------------------------------------------------------
	public EbicsX509Error checkSignatureTS() {

		// Checks run in order and return the first failure, so only one error is ever reported per
		// call.
		if(! EbicsX509Error.find(_verificationToSkip,EbicsX509Error.VERSION_NUMBER_ERROR)) 		// on doit verifier le version de N° de version
			if(_version != VERSION_NUMBER) 														// si le numero de version n'est pas corect
				return EbicsX509Error.VERSION_NUMBER_ERROR;

		// verifie la taille de la cle publique
		if(! EbicsX509Error.find(_verificationToSkip,EbicsX509Error.KEY_SIZE_ERROR))
			if(_publicKey == null || _publicKey.getModulus().bitLength() < KEY_LENGTH_2048)
				return EbicsX509Error.KEY_SIZE_ERROR;

		// verifie la validite du certificat
		if(! EbicsX509Error.find(_verificationToSkip,EbicsX509Error.VALIDITY_ERROR_TS))
			if(yearValidity(MAX_VALIDITY_TS) == false)
				return  EbicsX509Error.VALIDITY_ERROR_TS;

		// doit etre signe par un algo RSA + SHA-256 ou RSA + SHA-1
		if(! EbicsX509Error.find(_verificationToSkip,EbicsX509Error.ALGORITHM_ERROR))
		{
			// Accepts either SHA-256 or SHA-1 with RSA. Any other OID fails.
			if(	(_signAlgoOID.compareTo(ALGO_SHA256_OID) != 0) &&
				(_signAlgoOID.compareTo(ALGO_SHA1_OID) != 0) )
				return EbicsX509Error.ALGORITHM_ERROR;
		}

		// verifie a nouveau la validite du certificat
		if(! EbicsX509Error.find(_verificationToSkip,EbicsX509Error.VALIDITY_ERROR_TS))
			if(yearValidity(MAX_VALIDITY_SHA1_TS) == false)
				return  EbicsX509Error.VALIDITY_ERROR_TS;

		// Key Usage Verifications
		if(! EbicsX509Error.find(_verificationToSkip,EbicsX509Error.KEY_USAGE_ERROR)) {
			if(_keyUsage == null)
				return EbicsX509Error.KEY_USAGE_ERROR;
			if(! EbicsX509Error.find(_verificationToSkip,EbicsX509Error.KEY_USAGE_NON_REPUDIATION_ERROR))
				if(_keyUsage[USAGE_NON_REPUDIATION] == false)
					return	EbicsX509Error.KEY_USAGE_NON_REPUDIATION_ERROR;
		}
		
		// Returned only when every check that was not skipped has passed.
		return EbicsX509Error.CERTIFICAT_VALID;
	}

	// --------------------------------------------------------------------------------------------------------------------------------------
	public EbicsX509Error checkSignatureT() {

		if(! EbicsX509Error.find(_verificationToSkip,EbicsX509Error.VERSION_NUMBER_ERROR)) 		// on doit verifier le version de N° de version
			if(_version != VERSION_NUMBER) 														// si le numero de version n'est pas corect
				return EbicsX509Error.VERSION_NUMBER_ERROR;

		// verifie la taille max du serial number du certificat (certificat T)
		if(! EbicsX509Error.find(_verificationToSkip,EbicsX509Error.SERIAL_NUMBER_LENGTH_T_ERROR))
			if(_serialNumber.length > MAX_SERIAL_NUMBER_LENGTH_T)
				return EbicsX509Error.SERIAL_NUMBER_LENGTH_T_ERROR;

		// verifie la taille de la cle publique
		if(! EbicsX509Error.find(_verificationToSkip,EbicsX509Error.KEY_SIZE_ERROR))
			if(_publicKey == null || _publicKey.getModulus().bitLength() < KEY_LENGTH_2048)
				return EbicsX509Error.KEY_SIZE_ERROR;

		// doit etre signe par un algo RSA + SHA-256
		if(! EbicsX509Error.find(_verificationToSkip,EbicsX509Error.ALGORITHM_ERROR))
			if(_signAlgoOID.compareTo(ALGO_SHA256_OID) != 0)
				return EbicsX509Error.ALGORITHM_ERROR;

		// verifie la validite du certificat
		if(! EbicsX509Error.find(_verificationToSkip,EbicsX509Error.VALIDITY_ERROR_T))
			if(yearValidity(MAX_VALIDITY_T) == false)
				return  EbicsX509Error.VALIDITY_ERROR_T;

		// verifications des Usages
		if(! EbicsX509Error.find(_verificationToSkip,EbicsX509Error.KEY_USAGE_ERROR)) {
			if(_keyUsage == null)
				return EbicsX509Error.KEY_USAGE_ERROR;
			if(! EbicsX509Error.find(_verificationToSkip,EbicsX509Error.KEY_USAGE_NON_REPUDIATION_ERROR))
				if(_keyUsage[USAGE_NON_REPUDIATION] == false)
					return	EbicsX509Error.KEY_USAGE_NON_REPUDIATION_ERROR;
		}

		return EbicsX509Error.CERTIFICAT_VALID;
	}

	// --------------------------------------------------------------------------------------------------------------------------------------
	public EbicsX509Error checkAuthentificationTS() {


		/* 2) controle du numero de version X509 */
		if(_version != VERSION_NUMBER)
			return EbicsX509Error.VERSION_NUMBER_ERROR;

		/* 4) controle du numero de serie */
		if(_serialNumber.length > MAX_SERIAL_NUMBER_LENGTH_TS)
			return EbicsX509Error.SERIAL_NUMBER_LENGTH_TS_ERROR;

		// 5) l'algorithme de signature doit etre SHA-256 ou SHA-1
		if(	(_signAlgoOID.compareTo(ALGO_SHA256_OID) != 0) &&
				(_signAlgoOID.compareTo(ALGO_SHA1_OID) != 0) )
				return EbicsX509Error.ALGORITHM_ERROR;

		// 6) verification du champ validity
		if(yearValidity(MAX_VALIDITY_T) == false)
			return  EbicsX509Error.VALIDITY_ERROR_TS;

		// 7) verification du keyUsage
		if(_keyUsage == null)
			return EbicsX509Error.KEY_USAGE_ERROR;
		// authentication certificates require only digitalSignature; other bits are ignored.
		if(_keyUsage[USAGE_DIGITAL_SIGNATURE] == false)
			return	EbicsX509Error.KEY_USAGE_DIGITAL_SIGNATURE_ERROR;

		return EbicsX509Error.CERTIFICAT_VALID;
	}

	// --------------------------------------------------------------------------------------------------------------------------------------
	public EbicsX509Error checkAuthentificationT() {

		/* 2) controle du numero de version X509 */
		if(_version != VERSION_NUMBER)
			return EbicsX509Error.VERSION_NUMBER_ERROR;

		/* 4) controle du numero de serie */
		if(_serialNumber.length > MAX_SERIAL_NUMBER_LENGTH_T)
			return EbicsX509Error.SERIAL_NUMBER_LENGTH_T_ERROR;

		// 5) l'algorithme de signature doit etre SHA-256
		if(_signAlgoOID.compareTo(ALGO_SHA256_OID) != 0)
			return EbicsX509Error.ALGORITHM_ERROR;

		// 6) verification du champ validity
		if(yearValidity(MAX_VALIDITY_T) == false)
			return  EbicsX509Error.VALIDITY_ERROR_T;

		// 7) verification du keyUsage
		if(_keyUsage == null)
			return EbicsX509Error.KEY_USAGE_ERROR;
		if(_keyUsage[USAGE_DIGITAL_SIGNATURE] == false)
			return	EbicsX509Error.KEY_USAGE_DIGITAL_SIGNATURE_ERROR;

		return EbicsX509Error.CERTIFICAT_VALID;
	}

	// --------------------------------------------------------------------------------------------------------------------------------------
	public EbicsX509Error checkEncryptionTS() {

		/* 2) controle du numero de version X509 */
		if(_version != VERSION_NUMBER)
			return EbicsX509Error.VERSION_NUMBER_ERROR;

		/* 4) controle du numero de serie */
		if(_serialNumber.length > MAX_SERIAL_NUMBER_LENGTH_TS)
			return EbicsX509Error.SERIAL_NUMBER_LENGTH_TS_ERROR;

		// 5) l'algorithme de signature doit etre SHA-256 ou SHA-1
		if(	(_signAlgoOID.compareTo(ALGO_SHA256_OID) != 0) &&
			(_signAlgoOID.compareTo(ALGO_SHA1_OID) != 0) ) 
			return EbicsX509Error.ALGORITHM_ERROR;

		// 6) verification du champ validity
		if(yearValidity(MAX_VALIDITY_T) == false)
			return  EbicsX509Error.VALIDITY_ERROR_TS;

		// 7) verification du keyUsage
		if(_keyUsage == null)
			return EbicsX509Error.KEY_USAGE_ERROR;
		// encryption TS certificates require keyEncipherment.
		if(_keyUsage[USAGE_KEY_ENCIPHERMENT] == false)
			return	EbicsX509Error.KEY_USAGE_ENCIPHERMENT_ERROR;

		return EbicsX509Error.CERTIFICAT_VALID;
	}

	// --------------------------------------------------------------------------------------------------------------------------------------
	public EbicsX509Error checkEncryptionT() {

		/* 2) controle du numero de version X509 */
		if(_version != VERSION_NUMBER)
			return EbicsX509Error.VERSION_NUMBER_ERROR;

		// verifie la taille max du serial number du certificat (certificat T)
		if(_serialNumber.length > MAX_SERIAL_NUMBER_LENGTH_T)
			return EbicsX509Error.SERIAL_NUMBER_LENGTH_T_ERROR;

		// l'algorithme de signature doit etre RSA avec SHA-256
		if(_signAlgoOID.compareTo(ALGO_SHA256_OID) != 0)
			return EbicsX509Error.ALGORITHM_ERROR;

		// 6) verification du champ validity
		if(yearValidity(MAX_VALIDITY_T) == false)
			return  EbicsX509Error.VALIDITY_ERROR_T;

		// verification des Usages
		if(_keyUsage == null)
			return EbicsX509Error.KEY_USAGE_ERROR;
		// Either keyEncipherment or keyAgreement is enough for a T encryption certificate.
		if(	(_keyUsage[USAGE_KEY_ENCIPHERMENT] == false) &&
			(_keyUsage[USAGE_KEY_AGREEMENT] == false) )
			return	EbicsX509Error.KEY_USAGE_KEY_ENCIPHERMENT_OR_USAGE_KEY_AGREEMENT_ERROR;

		return EbicsX509Error.CERTIFICAT_VALID;
	}

	/**
	 *
	 * Controle que la fin de validite du certificat ne depasse pas sa date de debut augmentee du nombre d'annees
	 *
	 * @param year
	 * @return TRUE si dans la validite autorisee
	 */
	public boolean yearValidity(int year) {
		// Both dates are handled in UTC so that day boundaries do not depend on the server time
		// zone.
		Calendar cal1 = Calendar.getInstance( TimeZone.getTimeZone("UTC") );	// date de debut de la validite
		Calendar cal2 = Calendar.getInstance( TimeZone.getTimeZone("UTC") );	// date de fin de la validite

		cal1.setTime( _notBefore );
			// Calendar.MONTH is zero-based, hence the +1 in the log.
			Ebics_Config.GetLogger().info("Date d\u00e9but Certificat : " + cal1.get(Calendar.DAY_OF_MONTH) + "/" + (cal1.get(Calendar.MONTH)+1) +"/" + cal1.get(Calendar.YEAR));
			// Calendar.add keeps the date in range: 29 February plus one year gives 28 February.
			cal1.add(Calendar.YEAR, year);
			// One extra day of tolerance. For example, notBefore 10/03/2020 with year 3 gives a
			// limit of 11/03/2023 00:00.
			cal1.add(Calendar.DAY_OF_MONTH,1);
			// elimine les heures car la notion d'heure n'a pas d'incidence
			cal1.set(Calendar.HOUR, 0);
			cal1.set(Calendar.MINUTE, 0);
			cal1.set(Calendar.SECOND, 0);
			cal1.set(Calendar.MILLISECOND, 0);
			// HOUR is the 12-hour field. Without AM_PM set to 0, a PM time would become noon
			// instead of midnight.
			cal1.set(Calendar.AM_PM, 0);

		// notAfter is truncated to its day in the same way. For example, 11/03/2023 15:00 becomes
		// 11/03/2023 00:00 and passes, while 12/03/2023 fails.
		cal2.setTime( _notAfter );
			// elimine les heures car la notion d'heure n'a pas d'incidence
			cal2.set(Calendar.HOUR, 0);
			cal2.set(Calendar.MINUTE, 0);
			cal2.set(Calendar.SECOND, 0);
			cal2.set(Calendar.MILLISECOND, 0);
			cal2.set(Calendar.AM_PM, 0);

		Ebics_Config.GetLogger().info("Date fin Certificat : " + cal2.get(Calendar.DAY_OF_MONTH) + "/" + (cal2.get(Calendar.MONTH)+1) +"/" + cal2.get(Calendar.YEAR) );
		Ebics_Config.GetLogger().info("Date maximale autoris\u00e9e  : " + cal1.get(Calendar.DAY_OF_MONTH) + "/" + (cal1.get(Calendar.MONTH)+1) +"/" + cal1.get(Calendar.YEAR) );
		System.out.println( "cal1: " + cal1);
		System.out.println( "cal2: " + cal2);

		// Inclusive comparison: an end date equal to the limit is accepted.
		return (cal2.compareTo(cal1) <= 0);
	}

	/**
	 *
	 * Compare la fin de validite du certificat a sa date de debut augmentee du nombre d'annees
	 *
	 * @param year
	 * @return TRUE si la fin de validite depasse ce nombre d'annees
	 */
	public boolean yearValidity_0(int year) {
		// Uses the default time zone and keeps the time of day, unlike yearValidity().
		Calendar cal1 = Calendar.getInstance();
		Calendar cal2 = Calendar.getInstance();

		Ebics_Config.GetLogger().info("date deb: " + cal1.toString());
		cal1.setTime( _notBefore );
		cal1.add( Calendar.YEAR, year);		// decale la date du nb voulu
		cal2.setTime( _notAfter );			// date limite de validite

		Ebics_Config.GetLogger().info("* date deb: " + cal1.toString());
		Ebics_Config.GetLogger().info("date deb: " + cal2.toString());

		// The sense is the reverse of yearValidity(): true means the end date goes beyond the
		// allowed span.
		return (cal2.compareTo(cal1) > 0);
	}

	// --------------------------------------------------------------------------------------------------------------------------------------
	/**
	 *
	 * decode le X509: remplit les variables _ et construit un recapitulatif dans strCert
	 * @param cert Certifice a analyser (decoder)
	 */
	private void decodeCert(X509Certificate cert) {
		int i;
		String str;
		String[] strParam;
		String[] prm;
		Principal prin;

			_version			= cert.getVersion();
			// doit etre converti pour se homogeneiser (si blank au depart, au retour sera un zero)
			_serialNumber	= cert.getSerialNumber().toByteArray();
			_signAlgoOID		= cert.getSigAlgOID();
			// Only an RSA key is kept. For other algorithms, _publicKey keeps its previous value.
			if(cert.getPublicKey() instanceof RSAPublicKey)
				_publicKey			= (RSAPublicKey)cert.getPublicKey();
			prin = cert.getIssuerDN();
			str = prin.getName();
			strParam = str.split(",");
			// When the DN holds several CN entries, the last one wins. Only the text before the
			// second "=" of each entry is kept.
			for(String strPrm : strParam) {		// boucle sur les parametres
				prm = strPrm.trim().split("=");
				if(prm[0].trim().compareTo("CN") == 0)
				  _issuerDN = prm[1];
			}


		_notAfter			= cert.getNotAfter();
		_notBefore			= cert.getNotBefore();
		double diff 	= _notAfter.getTime() - _notBefore.getTime();

			prin = cert.getSubjectDN();
			str = prin.getName();
			strParam = str.split(",");
			for(String strPrm : strParam) {		// boucle sur les parametres
				prm = strPrm.trim().split("=");
				if(prm[0].trim().compareTo("CN") == 0)
				    _subjectDN = prm[1];
				if(prm[0].trim().compareTo("O") == 0)
				    _subjectO = prm[1];
			}

		// pubKey.keyLg is the length of the encoded key in bytes, not the key size in bits.
		strCert += "pubKey.Algo  : " + cert.getPublicKey().getAlgorithm()   + "\n";
		strCert += "pubKey.format: " + cert.getPublicKey().getFormat() + "\n";
		strCert += "pubKey.keyLg : " + cert.getPublicKey().getEncoded().length  + "\n";

		try {

			// Returns null when the certificate has no SubjectAlternativeName extension.
			Collection<List<?>> alternNames = cert.getSubjectAlternativeNames();

			if(alternNames != null ) { 		// il peut EVENTUELLEMENT y avoir un Subject Alternative Name
				for (List lst : alternNames)
				{
					// Each entry is a two-item list: the GeneralName tag as an Integer, then the
					// value. The value is a String for tags 1, 2, 4, 6 and 7 and a DER byte array
					// for the others.
					Integer type = (Integer) lst.get(0);
					Object value = lst.get(1);
					String result = null;

					switch(type)
					{
						case 0: // "otherName"
							strCert += "OtherName     = " + value;
							break;

						case 1: // "rfc822Name"
							strCert += "rfc822Name    = " + (String)value;
							break;

						case 2: // "dNSName"
							strCert += "dNSName       = " + (String)value;
							break;

						case 3: // x400Address
							strCert += "x400Address   = " + value;
							break;

						case 4: // directoryName
							strCert +=  "directoryName = " + (String)value;
							break;

						case 5: // "ediPartyName"
							strCert += "ediPartyName  = " + value;
							break;

						case 6: // "uri"
							strCert += "uri           = " + (String)value;
							break;

						case 7: // "ipaddress"
							strCert += "ipaddress     = " + (String)value;
							break;

						default: // unkown type
							strCert += "!!! unknown type !!!";
							break;
					}
				}
			}
		} catch (CertificateParsingException e1) { 		// sinon erreur. On continue (mais on est tout de meme curieux de savoir...)
			e1.printStackTrace();
		}

		// ----------------------
		//  Key Usage Permissions
		// ----------------------
		strCert += "\n";	// derniere CR pour les SAN
		strCert += "   KeyUsage       : ";
		// La cle
		boolean[] usages = cert.getKeyUsage();
		// getKeyUsage() returns null when the extension is absent. _keyUsage then stays all false.
		if(usages == null)
			strCert += "NO Key Usage";
		else  {
			// RAZ
			for(i=0; i<LAST_KEY_USAGE; i++) {
				_keyUsage[i] = false;
			}

			// Copies by position so that the USAGE_* constants index the same bits.
			for(i=0; i<usages.length; i++)
				_keyUsage[i] = usages[i];
		}

		// --------------------------
		// Extended Key Usage = Role
		// --------------------------
		String oid = "2.5.29.37";

		// getExtensionValue returns the DER OCTET STRING that wraps the extension, or null when it
		// is absent.
		byte[] ext = cert.getExtensionValue(X509Extensions.ExtendedKeyUsage.getId());

		if (ext != null) {
				if (!cert.getCriticalExtensionOIDs().contains(X509Extensions.ExtendedKeyUsage.getId())) {
				}

		ASN1InputStream aIn = new ASN1InputStream(new ByteArrayInputStream(ext));
		try {
			// Unwraps the outer OCTET STRING before parsing the ExtendedKeyUsage sequence inside
			// it.
			aIn = new ASN1InputStream(new ByteArrayInputStream(((ASN1OctetString) aIn.readObject()).getOctets()));
			ExtendedKeyUsage extKey = ExtendedKeyUsage.getInstance(aIn.readObject());

		strCert += "   ExtendKeyUsage : ";
		KeyPurposeId[] us = extKey.getUsages();
		if(us == null)
			strCert += "NO Key Usage";
		else  {
			str = "";
			for(i=0; i<us.length; i++) {
				// Known purposes are shown by name, unknown ones as their raw OID, each followed
				// by ", ".
				strCert += getAppliFromOID(us[i].getId()) + ", ";
			}
		}
		strCert += "\n";

		if(extKey.hasKeyPurposeId(KeyPurposeId.id_kp_timeStamping) && extKey.size() != 1) {
		}

		} catch (IOException e) {
	    }
		}
			// Runs whether or not the certificate has an ExtendedKeyUsage extension.
			strCert += "- - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -\n";
			str = cert.getSigAlgOID();
			strCert += "SignAlgOID:" + getAppliFromOID(str) + "\n";
			prin = cert.getSubjectDN();
			str = prin.getName();
			strCert += "SubjectDN :" + str + "\n";
	}

	/**
	 * Retourne l'OID correspondant a un nom comprehensible
	 *
	 * @param appli le nom a convertir
	 * @return Retourne l'OID, ou le nom lui-meme s'il est inconnu
	 */
	private String getOIDForAppli(String appli) {
		// The first match wins, so names in OIDs must stay unique for this lookup.
		for(String[] oids : OIDs) {
			if(oids[1].compareTo(appli) == 0)
				return oids[0];
		}
		// An unknown name is returned unchanged.
		return appli;
	}

	/**
	 * Retourne un OID facilement reconnaissable
	 *
	 * @param oid L'OID a traduire
	 * @return Retourne une chaine qui decrit l'OID
	 */
	private String getAppliFromOID(String oid) {
		// An OID missing from the table is returned as is, so the summary still shows it.
		for(String[] oids : OIDs) {
			if(oids[0].compareTo(oid) == 0)
				return oids[1];
		}
		return oid;
	}

	// --------------------------------------------------------------------------------------------------------------------------------------
	/** Convertit une chaine en une URI (syntaxe URI)
	 *
	 * @param str Chaine a transformer en URI
	 * @return Retourne une URI ou erreur (exception)
	 */
	private URI toURI(String str) {
		try {
			URI uri = new URI(str);

			return uri;
		} catch (URISyntaxException e) {
			// Wraps the checked URISyntaxException in an unchecked exception, so callers need not
			// declare it.
			throw new InvalidParameterException("URI syntax error: " + e.getMessage());
		}
	}

}
