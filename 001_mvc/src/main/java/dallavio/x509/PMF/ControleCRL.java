/*
 * Checks an X.509 certificate against a CRL by calling the pmfControleCRL SOAP operation. The
 * constructor stores the endpoint URL and builds the service from the classpath WSDL. check
 * encodes the certificate, points a fresh port at the stored URL, and maps the returned code to 0,
 * 1, 2 or -1, throwing for any code it does not list. The two holders are reused across calls, so
 * getCode and getDetail report the most recent check.
 */
package dallavio.x509.PMF;

import dallavio.x509.X509CheckException;

import com.dallavio.services.soap.ws_ctrl_crl_wsdl.CEDRICOMWSCTRLCRL;
import com.dallavio.services.soap.ws_ctrl_crl_wsdl.CEDRICOMWSCTRLCRLPortType;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.X509Certificate;

import javax.xml.ws.BindingProvider;
import javax.xml.ws.Holder;

import mvc.obj.Ebics_Config;
import mvc.obj.Ebics_UtilityXML;

public class ControleCRL {
	CEDRICOMWSCTRLCRL _vcService = null;

	String UrlSOAP=null;
	/**
	 * Shared by every check call on this instance; the web service fills it and the next call
	 * overwrites it.
	 */
	private Holder<Integer> _pResultCode = new Holder<Integer>();
	private Holder<String> _pResultDetail = new Holder<String>();

	/**
	 * Reads the value left by the last check, so call it only after check has run.
	 */
	public int getCode(){return _pResultCode.value;};
	public String getDetail(){return _pResultDetail.value;};

	public ControleCRL(String Url) throws MalformedURLException {
		UrlSOAP=Url;
		// Service built from the bundled WSDL; the endpoint address is set per call
		if (Url.substring(0, 7).compareToIgnoreCase("file://") != 0) {
			// Resolved through the class loader, so the resource path has no leading slash.
			String vsURL = this.getClass().getClassLoader().getResource("wsdl/DALLAVIO_WS_CTRL_CRL.wsdl").getPath();
			_vcService = new CEDRICOMWSCTRLCRL(new URL("file:"+vsURL));
		}
	}
    /**
     * Checks the certificate against the CRL through the web service.
     *
     * @param X509
     * @param ebics_Host CBN code sent to the web service
	 * @return 0 : OK
	 *         1 : REVOKED
	 *         2 : UNKNOWN
	 *         -1: web service or certificate format error
     */
    public int check(final X509Certificate X509, final String ebics_Host) throws Exception
    {
    	int rtn=-1;
		byte[] pX509=X509.getEncoded();
    	// The Cert.length() sent below is the length of this encoded text, not of the DER bytes.
    	String Cert=Ebics_UtilityXML.EncoderBase64(pX509);
    	String TypeCert="DER";
		Ebics_Config.GetLogger().info("WSpmf : CTRL_CRL "+ebics_Host+">>>");
		CEDRICOMWSCTRLCRLPortType portWS_CTRLCRL = _vcService.getCEDRICOMWSCTRLCRL();
	    BindingProvider bp = (BindingProvider)portWS_CTRLCRL;
	    // Replaces the WSDL address with the URL given to the constructor, for this proxy only.
	    bp.getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, UrlSOAP);
	    portWS_CTRLCRL.pmfControleCRL
		   (Cert, Cert.length(),TypeCert, ebics_Host, _pResultCode, _pResultDetail);
	    rtn =_pResultCode.value;
	    if(rtn==0)
	    	Ebics_Config.GetLogger().info("<<< WSpmf: rtn=" + rtn);
	    else
	    	Ebics_Config.GetLogger().info("<<< WSpmf: rtn=" + getReturnCode(rtn)+" - "+_pResultDetail.value);
		// For example, code 33 is logged as 33-REVOKED and returns 1, and code 34 returns 2.
		if(rtn==0)return rtn;
	    if(rtn==33) return 1;
	    if(rtn==34) return 2;
	    // Codes 32 and 4 log this error and return -1. Any other code, such as 31, also logs it
	    // and then reaches the throw below.
	    Ebics_Config.GetLogger().error("*** Web Service ERROR rtn=" + rtn);
		if(rtn==32) return -1;
		if(rtn==4) return -1;
    	Ebics_Config.GetLogger().error("WSpmf: erreur non répertoriée: "+rtn);
    	throw new X509CheckException(-1,_pResultDetail.value);
    }	    
	/**
	 * Builds a log label from a web-service code: for example, 31 gives "31-WS: CRL non trouvée"
	 * and 99 gives "99-???".
	 */
	private String getReturnCode(int vlWSCode)
	{
		if(vlWSCode==0) return ""+vlWSCode+"-GOOD";
		if(vlWSCode==33) return ""+vlWSCode+"-REVOKED";
		if(vlWSCode==34) return ""+vlWSCode+"-UNKNOWN";
		if(vlWSCode==31) return ""+vlWSCode+"-WS: CRL non trouvée";
		if(vlWSCode==32) return ""+vlWSCode+"-WebService ERROR";
		if(vlWSCode==4) return ""+vlWSCode+"-CERT_FORMAT";
		return ""+vlWSCode+"-???";
	}
}
