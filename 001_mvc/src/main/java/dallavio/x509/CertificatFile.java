/*
 * Loads one X.509 certificate from a file, trying PEM text first and falling back to the raw DER
 * bytes, then prints its details. The constructor fills data through pemFile or derFile, parses
 * those bytes with the X.509 CertificateFactory into cert, and calls display, which also
 * fingerprints the same data bytes through fingerPrint. getCert and getSerial expose the parsed
 * result and give null when parsing failed. Failures are printed rather than thrown, so callers
 * learn of them only through a null certificate.
 */
package dallavio.x509;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import mvc.utils.Base64;

import org.bouncycastle.util.encoders.Hex;

/**
 * <p>Titre : Ctrl Certificate </p>
 * <p>Description : Permet de control un certificat </p>
 */


public class CertificatFile {
	/** nom du fichier X509 */
    private String filename;
    /** Contenu binaire (DER) du certificat */
    private byte[] data;
    /** structure de données X509Certificate */
    private X509Certificate cert = null;


    public X509Certificate getCert() {
        return(cert);
    }

    /**
     * Gives the serial number in lowercase hexadecimal without leading zeros, so 255 gives "ff";
     * null when the file did not parse.
     */
    public String getSerial() {
        if (cert!=null) {
            return cert.getSerialNumber().toString(16);
        }
        return null;
    }

    /**
     * ouvre le fichier et charge la structure de données X509Certificate
     *
     * @param filename nom du fichier à ouvrir
     */
    public CertificatFile(String filename) {
        cert = null;
        this.filename = filename;
        try {
        	// pemFile answers null when no BEGIN CERTIFICATE line exists, which is the cue to read
        	// the file as binary DER instead.
        	if( (data=pemFile(filename)) == null)
                data = derFile(filename);
        	 // Opening the file here is the only step in this block that can raise
        	 // FileNotFoundException, since pemFile and derFile catch their own.
        	 new FileInputStream (filename);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            // An empty or non-certificate data array makes generateCertificate throw
            // CertificateException, leaving cert null and skipping display.
            cert = (X509Certificate)cf.generateCertificate(bais);
            display();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Lit un certificat au format PEM
     * @return contenu décodé, ou null si aucun bloc PEM n'est trouvé
     */
    private byte[] pemFile(String filename) {

        String line;
        try {
            BufferedReader in = new BufferedReader(new FileReader(filename));
            String base64 = new String();
            boolean trucking=true;
            while( ((line=in.readLine())!=null) && (line.equals("-----BEGIN CERTIFICATE-----") == false));
            if (line == null) {
                return null;
            }
            // Joins the base64 lines with no separator until the next line starting with five
            // dashes, normally the END marker, or until end of file.
            while( ((line=in.readLine())!=null) && (line.startsWith("-----") == false)) {
                base64 += line;
            }
            in.close();
            return Base64.decode(base64);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Lit un certificat au format DER et trace son empreinte SHA-256
     */
    private byte[] derFile(String filename) {
    	byte[] content = null;
        try {
            File file = new File(filename);
            // The file length sizes the buffer, and readFully throws EOFException, caught below,
            // if fewer bytes arrive.
            int length = (int) file.length();
            content = new byte[length];
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            in.readFully(content);
            in.close();
            // Asks for the BC provider by name, so without BouncyCastle registered this throws
            // NoSuchProviderException; the bytes were already read, so content is still returned
            // and only the trace is lost.
            MessageDigest md = MessageDigest.getInstance("SHA-256", "BC");
            byte[] empreinte = Hex.encode(md.digest(content));
            trace("empreinte: " + new String(empreinte).toUpperCase());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return content;
    }

    public void display() {
        trace("Certificat : "+filename);
        trace("------------");
        if (cert!=null) {
            trace("Subject: "+cert.getSubjectDN().getName());
            trace("Issuer");

            // Splitting on "=" or ", " turns a name like "CN=Test, O=Org, C=FR" into CN, Test, O,
            // Org, C, FR, so keys sit at even indices with their values right after them.
            String[] infos_emetteur=cert.getIssuerDN().getName().split("(=|, )",-1);
            String[] infos_titulaire=cert.getSubjectDN().getName().split("(=|, )",-1);

            // Stops before an unpaired last token; EMAILADDRESS is matched without regard to case.
            for(int i=0; i+1<infos_titulaire.length; i+=2){
                if(infos_titulaire[i].equals("CN")) trace("   name   : " + infos_titulaire[i+1]);
                if(infos_titulaire[i].equalsIgnoreCase("EMAILADDRESS")) trace("   email  : " + infos_titulaire[i+1]);
            }

            for(int i=0; i<infos_emetteur.length; i+=2){
                if(infos_emetteur[i].equals("C")) trace("   country: " + infos_emetteur[i+1]);
                if(infos_emetteur[i].equals("O")) trace("   org    : " + infos_emetteur[i+1]);
                if(infos_emetteur[i].equals("CN")) trace("   common : " + infos_emetteur[i+1]);
            }

            trace("Serial : "+cert.getSerialNumber().toString(16));
            trace("valid  : "+cert.getNotBefore()+" - "+cert.getNotAfter());
            trace("Version: "+cert.getVersion());
            trace("Algo   : "+cert.getSigAlgName());
            trace("OID    : "+cert.getSigAlgOID());
            trace("Fingerprints:");
            trace("     MD5 : "+fingerPrint(data,"MD5"));
            trace("     SHA : "+fingerPrint(data,"SHA"));

            // Lists the OIDs of extensions marked critical, in the set's iteration order.
            Set critSet = cert.getCriticalExtensionOIDs();

            if (critSet != null && !critSet.isEmpty())
               {
                trace("Set of critical extensions:");
                   Iterator i = critSet.iterator();

                   while (i.hasNext())
                   {
                       String oid = (String)i.next();
                       trace("   "+oid);
                   }
               }
               try {
            	   // Extended key usage values come back as OID strings, or null when the
            	   // extension is absent.
            	   List<String> keyUsage = cert.getExtendedKeyUsage();
            	   if (keyUsage != null && keyUsage.size()>0) {
            		   trace("key usage:");
            		   for (int i=0;i<keyUsage.size();i++) {
            			   trace("   "+keyUsage.get(i));
            		   }
            	   }
               } catch (CertificateParsingException e1) {
            	   e1.printStackTrace();
               }
               byte[] ext = cert.getExtensionValue(cert.getSigAlgOID());
               
               try {
        	    // Only reports that subject alternative names exist; their entries are not
        	    // printed.
        	    Collection<List<?>> collect = cert.getSubjectAlternativeNames();
        	    
        	    if (collect != null && collect.size() > 0) {
            	   trace("alternSuject ; ..." );
        	    }
        } catch (CertificateParsingException e) {
            e.printStackTrace();
        }

               int i=0; i++;

        } else {
        	trace("   NON Valide !");
        }
    }

    /**
     *
     * @param data byte[]       données servant à calculer l'empreinte
     * @param algoritm  String  algorithme : MD5, SHA
     * @return String
     */
    private String fingerPrint(byte[] data, String algoritm) {
      String prt = "";

      try {
        // "SHA" is the standard alias for SHA-1; an unknown name is printed and yields an empty
        // string.
        MessageDigest md = MessageDigest.getInstance(algoritm); //$NON-NLS-1$
        md.update(data);

        byte[] digest = md.digest();

        for (int i = 0; i < digest.length; i++) {
          if (i != 0)
            prt = prt + ":"; //$NON-NLS-1$

          // Masking with 0xff turns the signed byte into 0..255, and single hex digits get a
          // leading zero, so bytes 0x0A and 0xFF give "0a:ff".
          int b = digest[i] & 0xff;
          String hex = Integer.toHexString(b);

          if (hex.length() == 1)
            prt = prt + "0" + hex; //$NON-NLS-1$
          else {
            prt = prt + hex;
          }
        }
      } catch (NoSuchAlgorithmException e) {
          e.printStackTrace();
      }
      return prt;
    }

    /**
     * Trace
     * @param txt String
     */
    private void trace(String txt) {
      // Prefixes each line with the runtime class name.
      System.out.println("["+getClass().getName()+"] "+txt); //$NON-NLS-1$ //$NON-NLS-2$
    }

  }
