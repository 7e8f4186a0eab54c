package mvc.utils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;

import mvc.obj.Ebics_Config;
import mvc.obj.ebics.Ebics_Cert;
import mvc.obj.ebics.Ebics_Exception;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Hex;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;

/**
 * La classe contient des utilitaires pour les certificats
 *
 *
 */
public class Ebics_UtilityCertificat {

    static Logger logger = Ebics_Config.GetLogger();
    public final static String WINDOWS_KEYSTORE = "WINDOWS";

    /**
     * -- Recuperation des infos d'un certificat X509
     *
     * @param Fichier C'est le nom du fichier certificat X509
     * @return <b>certificat</b> - Le certificat X509, ou null en cas d'erreur
     */
    public static X509Certificate RecupereInfoCert(final String Fichier) {

        X509Certificate cert = null;

        try {
            InputStream inStream = new FileInputStream(Fichier);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            cert = (X509Certificate) cf.generateCertificate(inStream);
            inStream.close();

        } catch (FileNotFoundException e) {
            logger.log(Level.FATAL, e);
        } catch (CertificateException e) {
            logger.log(Level.FATAL, e);
        } catch (IOException e) {
            logger.log(Level.FATAL, e);
        }

        return cert;
    }

    /**
     * InfoX509CN - Recuperation des infos CN d'un certificat X509
     *
     * @param cert C'est un objet de type X509Certificate
     * @return String - CN du certificat ou ""
     */
    public static String infoX509CN(X509Certificate cert) {

        X509Name subject = new X509Name(cert.getSubjectDN().getName());

        if (subject.getValues(X509Name.CN).size() > 0) {
            return (String) subject.getValues(X509Name.CN).get(0);
        }

        return "";
    }

    /**
     * InfoX509OU - Recuperation des infos OU d'un certificat X509
     *
     * @param cert C'est un objet de type X509Certificate
     * @return String - OU du certificat ou ""
     */
    public static String infoX509OU(X509Certificate cert) {
        X509Name subject = new X509Name(cert.getSubjectDN().getName());
        // OU
        if (subject.getValues(X509Name.OU).size() >= 1) {
            return (String) subject.getValues(X509Name.OU).get(0);
        }

        return "";
    }

    /**
     * - Recuperation des infos Email d'un certificat X509
     *
     * @param cert C'est un objet de type X509Certificate
     * @return String - Email du certificat ou pas
     */
    public static String infoX509Email(X509Certificate cert) {

        X509Name subject = new X509Name(cert.getSubjectDN().getName());

        if (subject.getValues(X509Name.EmailAddress).size() > 0) {
            return (String) subject.getValues(X509Name.EmailAddress).get(0);
        }

        return "";
    }

    /**
     * Recuperation des infos AC d'un certificat X509
     *
     * @param cert C'est un objet de type X509Certificate
     * @return String - Nom de l'AC tel que CN ou O ou OU de l'emetteur
     */
    public static String infoX509AC(X509Certificate cert) {

        String certificatAC = "";

        X509Name issuerInfo = new X509Name(cert.getIssuerDN().getName());

        if (issuerInfo.getValues(X509Name.CN).size() >= 1) {
            certificatAC = (String) issuerInfo.getValues(X509Name.CN).get(0);
        }
        // O
        else if (issuerInfo.getValues(X509Name.O).size() >= 1) {
            certificatAC = (String) issuerInfo.getValues(X509Name.O).get(0);
        }
        // OU
        else if (issuerInfo.getValues(X509Name.OU).size() >= 1) {
            certificatAC = (String) issuerInfo.getValues(X509Name.OU).get(0);
        }

        return certificatAC;
    }

    /**
     * infoX509 - Recuperation des infos d'un certificat X509
     *
     * @param cert C'est un objet de type X509Certificate
     * @param name sous la forme "CN"
     * @param infoType 1(Issuer), sinon Subject
     * @return String - contenu de la ligne correspondante De plus c'est sensible
     * à la CaSe
     */
    public static String InformationX509(X509Certificate cert, String name, int infoType) {

        String Varinfo = "";
        String[] infos;

        if (infoType == 1) {
            infos = cert.getIssuerDN().getName().split("(=|, )", -1);
        } else {
            infos = cert.getSubjectDN().getName().split("(=|, )", -1);
        }

        // les elements vont par paires cle / valeur
        for (int i = 0; i < infos.length; i += 2) {
            if (infos[i].equals(name)) {
                Varinfo = infos[i + 1];
            }
        }

        return Varinfo;
    }

    /**
     * -- Cette methode permet de recuperer un certificat X509 partant d'un
     * tableau de bytes
     *
     * @param certByte C'est le certificat codé sous forme d'un tableau de bytes
     * @return <b>certificat</b> - Le certificat X509, ou null en cas d'erreur
     */
    public static X509Certificate RecupereInfoCert(byte[] certByte) {

        X509Certificate cert = null;

        try {

            InputStream inStream = new ByteArrayInputStream(certByte);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            cert = (X509Certificate) cf.generateCertificate(inStream);
            inStream.close();

        } catch (FileNotFoundException e) {
            logger.log(Level.FATAL, e);
        } catch (CertificateException e) {
            logger.log(Level.FATAL, e);
        } catch (IOException e) {
            logger.log(Level.FATAL, e);
        }

        return cert;
    }

    /**
     * -- Recuperation de la version PEM (Privacy-enhanced Electronic Mail)
     * d'un certificat X509. Le certificat est encodé puis entouré d'un entête
     * et d'un pied de texte.
     *
     * @param certificat C'est une reference a un certificat de type
     * java.security.cert.X509Certificate
     * @return <b>certificat</b> - Le certificat au format PEM
     * @throws IOException
     * @throws CertificateEncodingException
     *
     */
    public static String PEMFormat(X509Certificate certificat) throws IOException, CertificateEncodingException {

        Writer Writer = new StringWriter();
        PemWriter pemWriter = new PemWriter(Writer);

        pemWriter.writeObject(new PemObject("CERTIFICATE", certificat.getEncoded()));

        pemWriter.close();

        return Writer.toString();
    }

    /**
     * -- Calcul de l'empreinte numerique d'un certificat
     *
     * @param PathCert C'est un String reprenant le chemin & nom du fichier
     * contenant le certificat
     *
     * @return <b>empruntenum</b> - Le resultat du hashage
     *
     */
    @SuppressWarnings("resource")
    public static String empruntenumerique(final String PathCert) {

        logger.info("Empreinte ...");

        try {

            Security.addProvider(new BouncyCastleProvider());

            // On lit tout le fichier pour calculer l'empreinte
            File f = new File(PathCert);
            byte[] buffer = new byte[(int) f.length()];
            DataInputStream in = new DataInputStream(new FileInputStream(f));
            in.readFully(buffer);
            in.close();

            try {
                // On prend sha256 si possible
                logger.info("->-- Digest SHA-256 ...");

                MessageDigest md = MessageDigest.getInstance("SHA-256", "BC");
                byte[] empreinte = Hex.encode(md.digest(buffer));

                return (new String(empreinte)).toUpperCase();

            } catch (Exception e) {
                logger.warn("Empreinte SHA-256: " + e.getMessage());
                // alors on prend SHA1....
                try {
                    logger.info("->-- Digest SHA1 ...");
                    MessageDigest md;

                    md = MessageDigest.getInstance("SHA1", "BC");
                    byte[] empreinte = Hex.encode(md.digest(buffer));

                    return (new String(empreinte)).toUpperCase();
                } catch (Exception e1) {
                    logger.warn("Empreinte SHA-1: " + e1.getMessage());
                    return "";
                }
            }

        } catch (Exception e) {
            logger.log(Level.FATAL, e);
        }

        return "";
    }

    /**
     * _____________________________________________________________________________________
     * Controle_X509_T_XXX
     *
     * Controlle de la validite d'un certificat de type X509
     *
     * @param certificat C'est une reference a un certificat de type
     * java.security.cert.X509Certificate
     * @throws Ebics_Exception si le certificat n'est pas valide
     *
     */
    public static void verifyCert_T_XXX(
            X509Certificate certificat,
            int usage,
            long offsetBefore, long offsetAfter) throws Ebics_Exception {

        PublicKey keyPublic;

        logger.info("verifCert-min() ...");

        try {
            certificat.checkValidity();
        } catch (java.security.cert.CertificateExpiredException e) {
            throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_X509_CERTIFICATE_EXPIRED, "X509 expire ");
        } catch (java.security.cert.CertificateNotYetValidException e) {
            if (offsetBefore > 0) {
                Date DtDebCert = certificat.getNotBefore();
            }
            throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_X509_CERTIFICATE_NOT_VALID_YET, "Not valid Yet ");
        } catch (Exception e) {
            throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_X509_INVALID_BASIC_CONSTRAINTS);
        }

        // Verify Key Usages
        if (usage != -1) {
            if (!verifyKeyUsages(certificat, usage)) {
                throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_X509_WRONG_KEY_USAGE,
                        null, "Key Usage non accepté");
            }
        }

        if (!certificat.getSigAlgName().equalsIgnoreCase("SHA256withRSA")) {

            logger.error("Wrong Algo: " + certificat.getSigAlgName());
            throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_X509_WRONG_ALGORITHM, "Alg de Signature false ");

        }

        boolean bAutoSign = false;
        try {
            // check record
            keyPublic = certificat.getPublicKey();
            certificat.verify(keyPublic);
            bAutoSign = true;

        } catch (InvalidKeyException | CertificateException | NoSuchAlgorithmException | NoSuchProviderException | SignatureException e) {
        }

    }

    /**
     * Controle_X509
     *
     * Controlle de la validite d'un certificat de type X509
     *
     * @param certificat C'est une reference a un certificat de type
     * java.security.cert.X509Certificate
     * @param bFromAC si vrai, un certificat autosigné est refusé
     * @param ACdir explique le chemin des AC
     * @throws Ebics_Exception si le certificat n'est pas valide
     *
     */
    public static void verifyCert(
            X509Certificate certificat,
            int usage,
            boolean bFromAC,
            String ACdir,
            long offsetBefore,
            long offsetAfter,
            int maxValidity) throws Ebics_Exception {

        // BouncyCastle
        BouncyCastleProvider provider = new BouncyCastleProvider();
        java.security.Security.addProvider(provider);

        logger.info("verifyCert( , , " + bFromAC + "," + ACdir + "," + offsetBefore / 3600000 + "," + offsetAfter / 3600000 + ") ...");

        // determine si autoSigni ou d'une AC.Confiance
        boolean bAutoSigned = true;
        try {
            // check record
            PublicKey keyPublic = certificat.getPublicKey();
            certificat.verify(keyPublic);

            if (bFromAC) {
                logger.error("Ce certificat est autoSigné et donc non accepté");
                throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_X509_UNKNOWN_CERTIFICATE_AUTHORITY,
                        null, "Ce certificat est autosigné et donc non acceptable");
            }
            logger.info("Certificat autogénéré");
        } catch (InvalidKeyException ike) {
            logger.info("(c-ike) invalid key: " + ike.getMessage());
            throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_X509_INVALID_BASIC_CONSTRAINTS);
        } catch (CertificateException ce) {
            logger.info("(c-ce) invalid cert: " + ce.getMessage());
            throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_X509_INVALID_BASIC_CONSTRAINTS);
        } catch (NoSuchAlgorithmException nsae) {
            logger.info("(c-nsae) bad algo: " + nsae.getMessage());
            throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_X509_WRONG_ALGORITHM, null,
                    "Algorithme erreur");
        } catch (NoSuchProviderException nspe) {
            logger.info("(c-nspe) Provider unknown: " + nspe.getMessage());
            throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_X509_INVALID_BASIC_CONSTRAINTS,
                    null, "Provider inconnu");
        } catch (SignatureException se) {
            logger.info("c-se: Signature failed: " + se.getMessage() + "\n  -> AC de Confiance");
            bAutoSigned = false;
        } catch (Exception e) {
            logger.info("(c-e) Exception: " + e.getMessage());
            throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_X509_INVALID_BASIC_CONSTRAINTS,
                    null, "Problème sur l'integrité du certificat");
        }

        logger.info("*** Type de certificat: " + (bAutoSigned ? "Auto Signé" : "de Confiance"));
        if (!bAutoSigned) {
            if (!checkAC(certificat, ACdir)) {
                String strAC = "xxxxx";
                try {
                    strAC = (new Ebics_Cert(certificat.getEncoded()).getAC());
                } catch (CertificateEncodingException ex) {
                }
                throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_X509_UNKNOWN_CERTIFICATE_AUTHORITY,
                        null, "Le certificat racine de l'AC " + strAC + " n'a pas été trouvé\ndans le répertoire: " + ACdir);
            }
        }

        if (!checkDate(certificat, offsetBefore, offsetAfter, maxValidity)) {
            throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_X509_INVALID_BASIC_CONSTRAINTS,
                    null, "Certificat non valide: date de validité");
        }

        // Verify Key Usages
        if (usage != -1) {
            if (!verifyKeyUsages(certificat, usage)) {
                throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_X509_WRONG_KEY_USAGE,
                        null, "Key Usage non accepté");
            }
        }

    }

    /**
     * Controle des dates de validités de certificats
     *
     * @param certificat : le certificat à contrôler
     * @param offsetBefore
     * @param offsetAfter
     * @return
     */
    public static boolean checkDate(X509Certificate certificat,
            long offsetBefore,
            long offsetAfter,
            int maxValidity) throws Ebics_Exception {

        Date DtFinCert;
        Date DtDebCert;
        try {
            // Controle de la date de validite
            certificat.checkValidity();
            if (maxValidity > 0) {
                // Tester si la duree de validite ne depasse pas maxValidity ans
                logger.info("Contrôle de la durée de validité du certificat, Max : " + maxValidity + "an(s)");
                DtFinCert = certificat.getNotAfter();
                DtDebCert = certificat.getNotBefore();
                if (DtFinCert.getYear() - DtDebCert.getYear() > maxValidity) {
                    logger.error("La durée de validité du certificat est suppérieure à celle autorisée par la norme EBICS : "
                            + maxValidity + " an(s)");
                    throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_X509_INVALID_BASIC_CONSTRAINTS);
                }
            }
            return true;
        } catch (java.security.cert.CertificateExpiredException e) {
            logger.warn("* Certificat expiré ... mais +/- "
                    + offsetAfter / 3600000 + " heure(s) autorisées");
            if (offsetAfter != 0) {
                DtFinCert = certificat.getNotAfter();
                logger.info("Date d'expiration : " + DtFinCert.toString());
                Date current = new Date();
                logger.info("Date courante  : " + current.toString());
                long tps = DtFinCert.getTime() + offsetAfter;
                DtFinCert = new Date(tps);
                logger.info("Date maximale autorisée : " + DtFinCert.toString());
                if (current.after(DtFinCert)) {
                    logger.error("Certificat Expiré");
                    throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_X509_CERTIFICATE_EXPIRED, "X509 expired");
                }
                return true;
            } else {
                logger.error("Certificat Expiré");
                throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_X509_CERTIFICATE_EXPIRED, "X509 expired");
            }
        } catch (java.security.cert.CertificateNotYetValidException e) {
            if (offsetBefore != 0) {
                logger.warn("* Certificat pas encore valide ... mais +/- "
                        + offsetBefore / 3600000 + " heure(s)");
                DtDebCert = certificat.getNotBefore();
                logger.info("Date début de validité : " + DtDebCert.toString());
                Date current = new Date();
                logger.info("Date courante  : " + current.toString());
                long tps = DtDebCert.getTime() - offsetBefore;
                current = new Date(tps);
                logger.info("Date de début autorisée : " + current.toString());
                if (current.after(new Date())) {
                    logger.error("Certificat pas encore valide");
                    throw new Ebics_Exception(
                            Ebics_Exception.enumErrCode.EBICS_X509_CERTIFICATE_NOT_VALID_YET,
                            "Not valid Yet ");
                }
                return true;
            } else {
                logger.error("Certificat pas encore valide");
                throw new Ebics_Exception(
                        Ebics_Exception.enumErrCode.EBICS_X509_CERTIFICATE_NOT_VALID_YET,
                        "Not valid Yet ");
            }
        } catch (Exception e) {
            logger.error("Erreur lors du controle du certificat : " + e.getMessage());
            throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_X509_INVALID_BASIC_CONSTRAINTS);

        }
    }

    /**
     * verify on certificat chain
     *
     * @param certificat
     * @param ACdir dir where to find certificat or
     * filename[alias-password\password]
     * @return
     */
    public static boolean checkAC(X509Certificate certificat, String ACdir) {

        logger.info("\n\n***** VERIFY with certs in dir : " + ACdir);

        if (ACdir == null) {
            return false;
        }
        logger.info(" ++ CERT(" + getAC(certificat) + "): " + certificat.getIssuerX500Principal().toString());
        logger.info("    serial: " + certificat.getSerialNumber());

        ArrayList<VerifyCert> certList = new ArrayList<VerifyCert>();

        // peut etre contient un '[' si c'est un keystore
        int pos = ACdir.indexOf('[');
        String certDir = (pos > 0) ? ACdir.substring(0, pos) : ACdir;
        File f = new File(certDir);
        if (!f.exists()) {
            // chemin inexistant : on passe par le keystore par defaut
            certList = getCertsFromDefaultKeystore(certDir);
        } else {
            X509Certificate cert;
            if (f.isFile()) {

                if ((cert = loadX509(f.getAbsolutePath())) != null) {
                    certList.add(new VerifyCert(cert));
                } else if (pos > 0) {
                    // keystore : fichier[alias-password] ou fichier[password]
                    String param = ACdir.substring(pos + 1, ACdir.indexOf(']', pos));
                    certList = getCertsFromKeystore(f.getAbsolutePath(), param.substring(param.indexOf('-') + 1));
                }
            }
            
            if (f.isDirectory()) {
                File[] fList = f.listFiles();

                for (File fCert : fList) {
                    if ((cert = loadX509(fCert.getAbsolutePath())) != null) {
                        certList.add(new VerifyCert(cert));
                    } else {
                        ArrayList<VerifyCert> certs;
                        if ((certs = getCertsFromKeystore(fCert.getAbsolutePath(), "toto")) != null) {
                            for (VerifyCert c : certs) {
                                certList.add(c);
                            }
                        }
                    }
                }
            }
        }

        
        if (certList == null || certList.size() <= 0) {
            logger.error("Pas de certificat racine trouvé dans " + ACdir);
        } else {
            // check certList with DNs;
            // root must be in both lists ...
            VerifyCert cert2Check = new VerifyCert(certificat);

            String AC = cert2Check.getAC();
            certList = cert2Check.setChain(certList);

            logger.info("\n\n\nVérification\n\n");
            logger.info("CERT2verif: " + cert2Check.getAC());
            logger.info("    serial: " + certificat.getSerialNumber());

            for (VerifyCert verif : certList) {
                logger.info("vérifie : " + AC + " vs " + verif.getAC());
                try { //on essaye de vérifier à partir de toutes les AC de la liste
                    PublicKey key = verif.getPublicKey();
                    logger.info(" -> verif CERT(" + verif.getAC() + "): " + verif.getIssuer());
                    certificat.verify(key);
                    logger.info("\n==============> Certificat is valid <============= \n");
                    return true;
                } catch (InvalidKeyException e) {
                    logger.warn("  e: " + e.getMessage());
                } catch (CertificateException e) {
                    logger.warn("  e: " + e.getMessage());
                } catch (NoSuchAlgorithmException e) {
                    logger.warn("  e: " + e.getMessage());
                } catch (NoSuchProviderException e) {
                    logger.warn("  e: " + e.getMessage());
                } catch (SignatureException e) {
                    logger.warn("  e: " + e.getMessage());
                } catch (Exception e) {
                    logger.warn("  e: " + e.getMessage());
                }

            }
            logger.error("ROOT Cert NOT found !!!");
        }
        return false;
    }

    /**
     * verify KeyUsages for Ebics user
     *
     * quick and dirty .....
     *
     * @param cert
     * @param usage
     * @return
     */
    public static boolean verifyKeyUsages(X509Certificate cert, int usage) {

        boolean HasOnUsage = false;
        try {
            boolean[] keyUsages = cert.getKeyUsage();
            logger.info("keyUsages: " + showKeyUsages(keyUsages));
             /*   0: DigitalSignature
             1: nonRepudation
             2: keyEncypherment
             3: dataEncypherment
             4: Key Aggrement
             5: keyCert Sign
             6: cRLSign
             7: EncypherOnly
             8: decipherOnly            */
            int mask = 1;
            for (int i = 0; i < keyUsages.length; i++) {
                if (((usage & mask) > 0) && cert.getKeyUsage()[i]) {
                    HasOnUsage = true;
                }
                mask *= 2;
            }

            return HasOnUsage;

        } catch (Exception e) {
            logger.error("wrong key Usage");
            return false;
        }

    }

    /**
     * verify certificat chain from the Windows trusted ACs (not supported)
     *
     * @param cert
     * @return false
     */
    public static boolean verifyFromACWindows(X509Certificate cert) {
        return false;
    }

    /**
     * verify against a certificat from Directory :
     *
     * @param cert
     * @param dir
     * @return
     */
    public static boolean verifyFromDir(X509Certificate cert, String dir) {
        return false;
    }

    /* function for cryptographic.X509KeyUsage */
    private static final String[] KEY_USAGES = {
        "Digital Signature",
        "Non Repudiation",
        "Key Encipherment",
        "Data Encipherment",
        "key Agreement",
        "key Cert Sign",
        "crl sign",
        "encipher only",
        "decipher only"
    };

    public static String showKeyUsages(boolean[] kus) {
        String str = "";

        for (int i = 0; i < kus.length; i++) {
            if (kus[i]) {
                if (i < KEY_USAGES.length) {
                    str += KEY_USAGES[i] + ", ";
                } else {
                    str += "keyUsage[" + i + "], ";
                }
            }
        }
        return str;
    }

    /* load a standard x509 certificat */
    private final static X509Certificate loadX509(String filename) {
        X509Certificate x509Cert = null;
        try {
            File file = new File(filename);
            if (!file.exists()) {
                logger.warn("file " + filename + " does not exists !");
                return null;
            }
            InputStream inStream = (InputStream) new FileInputStream(filename);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            x509Cert = (X509Certificate) cf.generateCertificate(inStream);
            inStream.close();
            return x509Cert;

        } catch (FileNotFoundException e) {
            logger.warn(e.getMessage());
        } catch (CertificateException e) {
            logger.warn(e.getMessage());
        } catch (IOException e) {
            logger.warn(e.getMessage());
        }
        return null;
    }

    /* determine Alias for x509Cert */
    // TODO: il faut encore rechercher dans le Subject ? 
    private static String getAC(X509Certificate cert) {
        X509Name issuerInfo = new X509Name(cert.getIssuerDN().getName());
        if (issuerInfo.getValues(X509Name.CN).size() > 0) {
            return (String) issuerInfo.getValues(X509Name.CN).get(0);
        } else if (issuerInfo.getValues(X509Name.O).size() > 0) {
            return (String) issuerInfo.getValues(X509Name.O).get(0);
        } else if (issuerInfo.getValues(X509Name.OU).size() > 0) {
            return (String) issuerInfo.getValues(X509Name.OU).get(0);
        } else {
            return null;
        }
    }

    // Reads all certificates from the keystore of type 'keystoreName', loaded without file nor password.
    private static ArrayList<VerifyCert> getCertsFromDefaultKeystore(String keystoreName) {
        return getCertsFromKeystore(keystoreName, null, null, null);
    }

    // Reads all certificates from a pkcs12 keystore file.
    // - reads all entries from multiple chains
    // does not return keys in order: returns all certs of first key, then all for second ....
    private static ArrayList<VerifyCert> getCertsFromKeystore(String keyStore, String password) {
        try {
            // Add BC security provider
            java.security.Security.addProvider(new BouncyCastleProvider());
            return getCertsFromKeystore("PKCS12", "BC", keyStore, password);
        } catch (Exception e) {
            logger.error("cert verify from keystore: " + e.getMessage());
            return null;
        }

    }

    private static ArrayList<VerifyCert> getCertsFromKeystore(
            String type,
            String provider,
            String filename,
            String password) {

        try {

            InputStream is = null;
            KeyStore ks = null;
            char[] pwdArray = null;

            // Load keystore
            if (provider != null) {
                ks = KeyStore.getInstance(type, provider);
            } else {
                ks = KeyStore.getInstance(type);
            }
            if (filename != null) {
                is = new FileInputStream(filename);
            }
            if (password != null) {
                pwdArray = password.toCharArray();
            }
            ks.load(is, pwdArray);

            return getCerts(ks);

        } catch (KeyStoreException e) {
            logger.info(e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            logger.info(e.getMessage());
        } catch (CertificateException e) {
            logger.info(e.getMessage());
        } catch (EOFException e) {
            logger.info(e.getMessage());
        } catch (IOException e) {
            logger.info(e.getMessage());
        } catch (NoSuchProviderException e) {
            logger.info(e.getMessage());
        }
        return null;
    }

    /* get certs from password protected keystore
     * !!!! the last certificat if there are Multiple Entries_ should not be a KeyPair (we are only searching for certs !)
     */
    private static ArrayList<VerifyCert> getCerts(KeyStore keyStore) throws KeyStoreException {
        ArrayList<VerifyCert> certList = new ArrayList<VerifyCert>();
        Enumeration<String> aliases = keyStore.aliases();
        String strAlias;
        X509Certificate certAC = null;
        do {
            String strACName;
            strAlias = aliases.nextElement().toString();
            certAC = (X509Certificate) keyStore.getCertificate(strAlias);
            X509Name MyValues = new X509Name(certAC.getSubjectDN().getName());

            if ((strACName = getAC(certAC)) != null) {

                certList.add(new VerifyCert(certAC));

                // also add the rest of the chain
                Certificate[] CertChain = keyStore.getCertificateChain(strAlias);
                if (CertChain != null && CertChain.length > 0) {
                    for (int i = 1; i < CertChain.length; i++) {
                        String certificatAC_AC;
                        if ((certificatAC_AC = getAC((X509Certificate) CertChain[i])) != null) {
                            certList.add(new VerifyCert((X509Certificate) CertChain[i]));
                        }
                    }
                }
            }
        } while (aliases.hasMoreElements() && certAC != null);

        return certList;
    }

}
