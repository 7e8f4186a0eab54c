package mvc.obj;

import com.dallavio.services.soap.ws_gestevt_wsdl.CEDRICOMWSGESTEVT;
import com.dallavio.services.soap.ws_gestevt_wsdl.CEDRICOMWSGESTEVTPortType;

import cyvevia.evenement.TableParametreEvenement;

import java.util.Map;

import javax.xml.ws.BindingProvider;

import org.apache.logging.log4j.Logger;

// Appels du WebService de gestion des événements SOAP

public class Evenement {
	private Logger _logger=Ebics_Config.GetLogger();

	CEDRICOMWSGESTEVT vcService = null;
	private Ebics_Config _config=null;
	private String _url="";

	public Evenement(String Url, Ebics_Config config) throws Exception{
		this._url=Url;
		this._config=config;
		if (this._config!=null)
			this._logger=config.getLogger();
		// The service is built from the WSDL found on the classpath. The endpoint is set for each
		// call.
		String absolutePath = this.getClass().getClassLoader().getResource("wsdl/DALLAVIO_WS_GESTEVT.wsdl").getPath();
		// initialisation
		vcService=new CEDRICOMWSGESTEVT(new java.net.URL("file:"+absolutePath));
	}

	/**
	 * Dépose un événement : Obj = { code banque, type, gravité, source, origine, résumé, message,
	 * TableParametreEvenement, nombre de mises à jour du compteur }
	 * @return l'identifiant de l'événement créé
	 */
	public Object invoke(Object[] Obj ) throws Exception {
		// A new port for each call, so request contexts are not shared between calls.
		CEDRICOMWSGESTEVTPortType port = vcService.getCEDRICOMWSGESTEVT();
		BindingProvider bindingProvider = (BindingProvider) port;
		// The constructor URL replaces the address given in the WSDL.
		bindingProvider.getRequestContext().put(
		        BindingProvider.ENDPOINT_ADDRESS_PROPERTY, this._url);
		// Ajout du Timeout
		if (this._config!=null){
			Map<String, Object> requestCtx = bindingProvider.getRequestContext();
			// A receive timeout is set only when a config is given.
			requestCtx.put("javax.xml.ws.client.receiveTimeout",_config.getEventTimeout());
		}
		_logger.info("WS_GESTEVT : url     : '"+this._url+"'");
		// Obj needs nine entries in the documented order. A wrong type throws ClassCastException.
		Long pResult=port.deposeEvenement(
				(String)Obj[0],
				(String)Obj[1],
				(String)Obj[2],
				(String)Obj[3],
				(String)Obj[4],
				(String)Obj[5],
				(String)Obj[6],
				(TableParametreEvenement)Obj[7],
				(Integer)Obj[8]);
		return pResult;
	}
}
