/*
 * Sends a PSR deposit to a SOAP web service through a client built once from a WSDL bundled on the
 * classpath. The constructor stores the endpoint URL and the optional configuration. Each invoke
 * call takes a fresh port, points it at that URL, applies the configured receive timeout and
 * passes ten string arguments. It returns the numeric result code, or -1 when no URL is set.
 */
package mvc.obj;

import com.dallavio.services.soap.ws_psrdepot_wsdl.CEDRICOMWSPSRDEPOT;
import com.dallavio.services.soap.ws_psrdepot_wsdl.CEDRICOMWSPSRDEPOTPortType;

import java.util.Map;

import javax.xml.ws.BindingProvider;

import org.apache.logging.log4j.Logger;

// Appels du WebService de dépot SOAP pour les PSR

public class PsrSOAP {
	/**
	 * Default logger, replaced by the configuration's own logger when a configuration is given.
	 */
	private Logger _logger=Ebics_Config.GetLogger();
	
	CEDRICOMWSPSRDEPOT vcService = null;
	private Ebics_Config _config=null;
	private String _url="";
	public PsrSOAP(String Url, Ebics_Config config) throws Exception{
		this._url=Url;
		this._config=config;
		if (this._config!=null)
			this._logger=config.getLogger();
		// The WSDL must be present on the classpath; only this local copy is read here, and the
		// real endpoint is set on each call in invoke.
		String absolutePath = this.getClass().getClassLoader().getResource("wsdl/DALLAVIO_WS_PSRDEPOT.wsdl").getPath();
		// initialisation
		vcService=new CEDRICOMWSPSRDEPOT(new java.net.URL("file:"+absolutePath));
	}
	
	
	public Object invoke(Object[] Obj ) throws Exception {
		// Stays -1 when the URL is null or empty, which is how a caller can tell that no deposit
		// was attempted.
		Long pResultCode=-1L;
		_logger.warn("Emission du PSR via la WebService...");
		
		CEDRICOMWSPSRDEPOTPortType port = vcService.getCEDRICOMWSPSRDEPOT();
		BindingProvider bindingProvider = (BindingProvider) port;
		bindingProvider.getRequestContext().put(
		        BindingProvider.ENDPOINT_ADDRESS_PROPERTY, this.get_url());
		// Ajout du Timeout
		if (this._config!=null){
			
			Map<String, Object> requestCtx = bindingProvider.getRequestContext();
			requestCtx.put("javax.xml.ws.client.receiveTimeout",_config.getDepotTimeout());
		}
		_logger.info("WS_PSRDEPOT : url     : '"+this.get_url()+"'");
		_logger.info("              timeout :  "+(_config!=null ? _config.getPsrTimeout() : ""));
		if ((this.get_url()!=null)&&(!this.get_url().isEmpty()))
		{
			long startTimeWsPsr = System.nanoTime();
			// Obj must hold at least ten elements, each a String or null; the result comes back
			// boxed as a Long.
			pResultCode=port.deposePsrProto(
					(String)Obj[0], 
					(String)Obj[1], 
					(String)Obj[2], 
					(String)Obj[3], 
					(String)Obj[4], 
					(String)Obj[5], 
					(String)Obj[6], 
					(String)Obj[7], 
					(String)Obj[8], 
					(String)Obj[9]);
			long endTimeWsPsr = System.nanoTime();
			
			
				_logger.warn("Psr émis avec succès");
			// Nanoseconds are turned into milliseconds by integer division, so a 2,500,000,000 ns
			// call logs as 2500.
			_logger.error("[STAT] TimePsrTotal : ["+((endTimeWsPsr-startTimeWsPsr)/1000000)+"] Millisecondes");			
		}
		else
		{
			_logger.error("La clé de configuration du WebService de dépôt de PSR n'est pas renseignée dans le fichier de configuration. 'URLPSR' section 'EBICS_SERVEUR'");
			_logger.error("Aucun PSR protocolaire ne pourra être émis par le serveur EBICS");
		}
		
		return pResultCode;
	}
	public String get_url() {
		return _url;
	}

	public void set_url(String _url) {
		this._url = _url;
	}

}
