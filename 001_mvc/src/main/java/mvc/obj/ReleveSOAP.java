/*
 * Wraps two calls of the RLV SOAP service: invoke calls pmfDemandeRlv and invokeAck calls
 * pmfAcquitRlv. Both take a port from the client built in the constructor, set the endpoint to the
 * stored URL and collect the output values through Holder objects. Each returns those values as a
 * three-element array. invoke also applies the configured receive timeout and writes one inbound
 * attachment to the file whose path the caller gives in obj[8].
 */
package mvc.obj;

import com.dallavio.services.soap.ws_rlv_wsdl.CEDRICOMWSRLVPortType;

import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.Map;

import javax.activation.DataHandler;
import javax.xml.rpc.ServiceException;
import javax.xml.soap.SOAPException;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Holder;

import org.apache.logging.log4j.Logger;

// Appels du WebService de dépot SOAP

public class ReleveSOAP {
	/**
	 * Default logger, swapped for the configuration's logger when one is passed.
	 */
	private Logger _logger=Ebics_Config.GetLogger();
	com.dallavio.services.soap.ws_rlv_wsdl.CEDRICOMWSRLV vcService= null;
	private Ebics_Config _config;
	
	private String _url="";
	public ReleveSOAP (String Url,Ebics_Config config) throws ServiceException, MalformedURLException{
		this._url=Url;
		_config=config;
		if (config!=null)
			_logger=config.getLogger();
		if (Url.substring(0,7).compareToIgnoreCase("file://")!=0)
		{
			String absolutePath = this.getClass().getClassLoader().getResource("wsdl/DALLAVIO_WS_RLV.wsdl").getPath();
			// initialisation
			vcService=new com.dallavio.services.soap.ws_rlv_wsdl.CEDRICOMWSRLV(new java.net.URL("file:"+absolutePath));
		}
	}
	/**
	 * obj needs ten elements: [0] and [1] as Integers sent as longs, [2] to [7] and [9] as
	 * Strings, and [8] as the path of the file that receives the attachment. [8] itself is not
	 * sent to the service.
	 */
	public Object[] invoke(Object[] obj) throws SocketTimeoutException, SOAPException, RemoteException{
		Holder<Integer> 	pResultCode= new Holder<Integer>(); 
		Holder<String> 		pResultDetail= new Holder<String>();
		Holder<String> 		pTicketIdList= new Holder<String>();
		
		// Returned layout: [0] result code, [1] result detail, [2] ticket id list.
		Object[] TabResultReleve=new Object[3];
		
		CEDRICOMWSRLVPortType port = vcService.getCEDRICOMWSRLV();
		
		
		BindingProvider bindingProvider = (BindingProvider) port;
		bindingProvider.getRequestContext().put(
		        BindingProvider.ENDPOINT_ADDRESS_PROPERTY, this.get_url());

		// Ajout du Timeout
		if (_config!=null){
			
			Map<String, Object> requestCtx = bindingProvider.getRequestContext();
			requestCtx.put("javax.xml.ws.client.receiveTimeout",_config.getDepotTimeout());
		}		
		
		
		// The third and fourth arguments are always an empty string and EBICS, and the eleventh is
		// always false; the call fills the three holders.
		port.pmfDemandeRlv(
				new Integer((Integer)obj[0]).longValue(),
				new Integer((Integer)obj[1]).longValue(),
				"",
				"EBICS",
				(String)obj[2],
				(String)obj[3],
				(String)obj[4],
				(String)obj[5],
				(String)obj[6],
				(String)obj[7],
				false,
				(String)obj[9],
				pResultCode,
				pResultDetail,
				pTicketIdList);
		
		TabResultReleve[0]=pResultCode.value;
		TabResultReleve[1]=pResultDetail.value;
		TabResultReleve[2]=pTicketIdList.value;
		
		_logger.info("Demande RLV : result pResultCode:"+TabResultReleve[0]);
		_logger.info("Demande RLV : result pResultDetail:"+TabResultReleve[1]);		
		_logger.info("Demande RLV : result pTicketIdList:"+TabResultReleve[2]);	
		
		// Attachment errors, including a bad or unwritable file path, are logged and swallowed, so
		// the web service result is still returned.
		try
		{
			
			
			@SuppressWarnings("unchecked")
			java.util.HashMap<String,javax.activation.DataHandler> attachments =
			  (java.util.HashMap<String,javax.activation.DataHandler> )bindingProvider.getResponseContext().get("javax.xml.ws.binding.attachments.inbound");
			
			if (attachments != null) 
			{
				java.io.File myFile1=null;
				// seule la première pièce jointe est écrite dans le fichier
				myFile1 = new java.io.File((String)obj[8]);
				Iterator<Map.Entry<String, DataHandler>> iterator = attachments.entrySet().iterator();
				// Which attachment counts as the first depends on HashMap iteration order, not on
				// the order in the response; an existing file is overwritten.
				if (iterator.hasNext()) 
				 {
						Map.Entry<String, DataHandler> att = (Map.Entry<String, DataHandler>) iterator.next();
			 		try (java.io.FileOutputStream out = new java.io.FileOutputStream(myFile1)) {
			 			att.getValue().writeTo(out);
			 		}
				}
			  
			}
		}
		catch (Exception e)
		{
			_logger.error("Demande RLV : result Attachement Impossible:"+e.getMessage());	
		}

		return TabResultReleve;
	
	}
	private String get_url() {return _url;}
	
	/**
	 * pobj needs [0] and [1] as Integers and [2] to [4] as Strings; only the endpoint is put on
	 * the request context here.
	 */
	public Object[] invokeAck(Object[] pobj) throws Exception {
        Holder<Integer> 		pResultCode= new Holder<Integer>(); 
		Holder<String> 			pResultDetail= new Holder<String>();
		Holder<Long> 			pRlvHistoId= new Holder<Long>();
		
		
        Object[] 				TabResultReleve=new Object[3];
        com.dallavio.services.soap.ws_rlv_wsdl.CEDRICOMWSRLVPortType port = vcService.getCEDRICOMWSRLV();

	    BindingProvider bindingProvider = (BindingProvider) port;
	    bindingProvider.getRequestContext().put(
	            BindingProvider.ENDPOINT_ADDRESS_PROPERTY, this.get_url());
	    port.pmfAcquitRlv(
	    		new Integer((Integer)pobj[0]).longValue(),
	    		new Integer((Integer)pobj[1]).longValue(),
	    		"",
	    		"EBICS",
	    		(String)pobj[2],
	    		(String)pobj[3],
	    		(String)pobj[4],
	    		pResultCode,
				pResultDetail,
				pRlvHistoId);
	    
	    // The third holder carries a Long history id, so [2] is a Long here rather than the ticket
	    // String that invoke returns.
	    TabResultReleve[0]=pResultCode.value;
	    TabResultReleve[1]=pResultDetail.value;		
	    TabResultReleve[2]=pRlvHistoId.value;
	    
	    
	    _logger.info("Depot : result pResultCode:"+TabResultReleve[0]);
	    _logger.info("Depot : result pResultDetail:"+TabResultReleve[1]);		
	    _logger.info("Depot : result pRlvHistoId:"+TabResultReleve[2]);		
	    // le détail n'est pas renvoyé à l'appelant
	    TabResultReleve[1]="";
	    return TabResultReleve;
	}

}
