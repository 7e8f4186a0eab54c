/*
 * Checks certificates for revocation against a revocation list loaded once from a local file. The
 * file-path constructor stores the path through the base class as serverAccess, parses the file
 * with the X.509 CertificateFactory and keeps the resulting X509CRL; check then answers from that
 * list alone. Parse or I/O failures are only printed and leave the list null, so check reports -1.
 * The private display and trace helpers print the list's header fields and revoked serials to
 * standard output.
 */
package dallavio.x509;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.Set;

/**
 * <p>Titre : Ctrl Certificate </p>
 * <p>Description : Permet de control un certificat </p>
 */


public class CRLCheck extends X509Check{

    /** Liste de révocation chargée depuis le fichier */
    private X509CRL crl=null;



    /**
     * The no-argument form leaves both the list and serverAccess unset, so check always returns
     * -1.
     */
    public CRLCheck() {
        crl=null;
    }
    /**
     * ouvre le fichier et charge la structure de données X509CRL
     *
     * @param crlFilename nom du fichier à ouvrir (préfixe "file://" accepté)
     */
    public CRLCheck(String crlFilename) {
        super(crlFilename);
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");


            
            if (serverAccess!=null) {
                InputStream  input;
                if (crlFilename.startsWith("file://"))
                    input = new FileInputStream (serverAccess.substring(7));
                else
                    input = new FileInputStream (serverAccess);
                crl = (X509CRL)cf.generateCRL(input);
            }
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (CRLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int check(X509Certificate cert, Object dummy) {
        // A null list, from the no-argument constructor or a failed load, yields -1 instead of a
        // verdict.
        if (crl!=null) {
            // 0:ok, 1:rejete
        	return (crl.isRevoked(cert) ? 1 : 0); 
        }
        return -1;
    }
     

      
      private void display() {
          if (serverAccess==null) {
              trace("no file, no access");
          } else {
              trace("\n\n");
              trace("CRL file : "+serverAccess);
              trace("----------");
              trace("  Version: "+crl.getVersion());
              trace("  Algo   : "+crl.getSigAlgName());
              trace("  Issuer : "+crl.getIssuerX500Principal());
              trace("  Date   : "+crl.getThisUpdate());
              trace("  Update : "+crl.getNextUpdate());
              trace("Revoked...");
              // getRevokedCertificates gives null for a list with no entries, hence the guard;
              // index only numbers the printed lines.
              Set revokedCerts = crl.getRevokedCertificates();
              if (revokedCerts != null) {
                  Iterator itr = revokedCerts.iterator();
                  for(int index = 0; itr.hasNext(); index++)
                  {
                      X509CRLEntry entry = (X509CRLEntry)itr.next();
                      trace("  ["+index+"] num: "+entry.getSerialNumber()+
                    		  "  -> Date:"+entry.getRevocationDate());
                  }
              }
              trace("\n");             
          }
      }
      /**
       * Trace
       * @param txt String
       */
      private void trace(String txt) {
          System.out.println("["+getClass().getName()+"] "+txt);
      }

  }
