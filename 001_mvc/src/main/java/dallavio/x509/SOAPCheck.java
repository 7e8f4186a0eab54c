package dallavio.x509;

import dallavio.x509.PMF.ControleCRL;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

/**
 * <p>Titre : Ctrl Certificate </p>
 * <p>Description : Permet de control un certificat </p>
 */


public class SOAPCheck extends X509Check {
    /** Liste de révocation */
	private X509CRL crl=null;
	/** URL du webservice WS Dialogue PMF*/
	private String _wsURL = null;
	/** Instance d'accès aux service Ctrl des CRL via un WebService PMF*/
	private ControleCRL _pmfCtrlCtrl;



	/**
	 * Without a URL no service client exists, and check returns -1.
	 */
	public SOAPCheck() {
        crl=null;
    }




    public SOAPCheck(String wsURL) throws Exception{
        super(wsURL);

		_wsURL = wsURL;
		_pmfCtrlCtrl = new ControleCRL(_wsURL);
    }

    @Override
    public int check(X509Certificate cert, Object cbnCode) throws X509CheckException {
    	int rtn=-1;
        // No URL configured gives -1 before the service is contacted.
        if (_wsURL==null)  return(rtn);
    	if (_pmfCtrlCtrl!=null) {
            try {

                // A cbnCode that is not a String fails this cast inside the try and is reported as
                // code -1.
                rtn = _pmfCtrlCtrl.check(cert, (String)cbnCode);
			} catch (Exception e) {
				throw new X509CheckException(-1, e.getMessage());
			}
            // Negative service results are not passed on; they fall through to 2.
            if (rtn>=0) return rtn;
        }
        return 2;   // AUTRE
            
    }

    private void display() {
    	if (serverAccess==null) {
    		trace("no file, no access");
    	} else {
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
