package dallavio.x509;

import java.security.cert.X509Certificate;

/**
 * <p>Titre : Ctrl Certificate </p>
 * <p>Description : Permet de control un certificat </p>
 */

abstract class X509Check {

	/**
	 * Holds whatever the subclass constructor received: CRL file path, service URL or debug
	 * keyword.
	 */
	public String serverAccess;
    public int status;
    
    public X509Check() {};
    public X509Check(String serverAccess) {
    	this.serverAccess = serverAccess;
    };
    
    /**
     * Contract shared by all checks: 0 valid, 1 revoked, 2 other, -1 error. Failures may also be
     * thrown as X509CheckException.
     */
    abstract int check(X509Certificate cert, Object cbnCode) throws X509CheckException;

    
    
}
