/*
 * Stub checker whose result depends only on the text given as serverAccess, not on the
 * certificate: GOOD, ERROR and REVOKED, in any case, yield 0, -1 and 1, and anything else yields
 * 2.
 */
package dallavio.x509;

import java.security.cert.X509Certificate;

/**
 * <p>Titre : Ctrl Certificate </p>
 * <p>Description : Permet de control un certificat </p>
 */


public class DEBUGCheck extends X509Check{
	private String filename = "";
	private int iStatus = -1;

	public DEBUGCheck() {}
	public DEBUGCheck(String server) {
        super(server);
    }


    @Override
    public int check(X509Certificate cert, Object dummy) throws X509CheckException {
            // A null certificate still fails, with error code -2.
            if (cert==null) throw new X509CheckException(-2,"Cert is null");
            if (serverAccess.compareToIgnoreCase("GOOD")==0) {
            	return 0;
            } else if (serverAccess.compareToIgnoreCase("ERROR")==0) {
            	return -1;
            } else if (serverAccess.compareToIgnoreCase("REVOKED")==0) {
            	return 1;
            }
            return 2;   // AUTRE
    	}

}
