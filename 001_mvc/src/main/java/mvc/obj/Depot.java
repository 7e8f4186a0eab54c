/*
 * Sends a file to a remote deposit web service over SOAP and returns the service's result fields.
 * The constructor loads the service description from a WSDL on the classpath. Each invoke call
 * then takes a port, points it at the stored URL, applies the configured timeout and calls the
 * deposit operation. When the configuration names a shared deposit directory only the file path is
 * sent; otherwise the file travels as an MTOM attachment.
 */
package mvc.obj;

import com.dallavio.services.soap.ws_depot_wsdl.CEDRICOMWSDEPOT;
import com.dallavio.services.soap.ws_depot_wsdl.CEDRICOMWSDEPOTPortType;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.xml.rpc.ServiceException;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Holder;
import javax.xml.ws.soap.SOAPBinding;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

public class Depot {

	Logger logger = Ebics_Config.GetLogger();

	Ebics_Config _config = null;
	private String _url = "";

	CEDRICOMWSDEPOT vcService=null;


	//--------------------------------------------------------------------------
	public Depot (String Url, Ebics_Config conf) throws ServiceException,MalformedURLException {

		_config = conf;
		// conf may be null: the default logger is kept, and invoke then skips the timeout and
		// never uses shared mode.
		if (conf != null)
			logger = conf.getLogger();

		_url      = Url;

		// getResource returns null when the WSDL is not on the classpath, which makes this line
		// throw NullPointerException.
		String absolutePath = getClass().getClassLoader().getResource("wsdl/DALLAVIO_WS_DEPOT.wsdl").getPath();
		vcService = new CEDRICOMWSDEPOT(new URL("file:"+absolutePath));

	}

	//--------------------------------------------------------------------------
	public Object[] invoke (Object[] obj) throws Exception
	{
		CEDRICOMWSDEPOTPortType port = vcService.getCEDRICOMWSDEPOT();
		BindingProvider bindingProvider = (BindingProvider) port;
		// Overrides the endpoint address from the WSDL, so one description serves any server URL.
		bindingProvider.getRequestContext().put("javax.xml.ws.service.endpoint.address", _url);

		if (_config != null) {
			Map<String, Object> requestCtx = bindingProvider.getRequestContext();
			requestCtx.put("javax.xml.ws.client.receiveTimeout", _config.getDepotTimeout());
		}

		SOAPBinding soapBinding = (SOAPBinding) bindingProvider.getBinding();
		// With MTOM the attachment goes as binary data rather than Base64 text inside the XML.
		soapBinding.setMTOMEnabled(true);

		// Filled in this sequence: result code, result detail, file id, transfer id.
		Object[] TabResultDepot=new Object[4];
		String filename = (String) obj[0];
		boolean bShared = _config != null && _config.getSharedDepot() != null;

		logger.info("getClassLoader");
    	// Sets the calling thread's context class loader to this class's loader before the web
    	// service call.
    	Thread.currentThread().setContextClassLoader(getClass().getClassLoader());

    	logger.info("WS_DEPOT: url   : '"+_url+"'");
    	logger.info("          file  : "+filename);
    	logger.info("          shared: "+bShared);
    	if (bShared) logger.info("          dir: "+_config.getSharedDepot());
    	if ((filename == null) || (filename.length() <= 0))  {
        	logger.info("          sz    : "+0);
    	}
    	else
    	{
    		File f = new File(filename);
    		if (f.exists())
            	logger.info("          sz    : "+f.length());
    		else
            	logger.error("          sz    : file doesn't exist !");
    	}

    	Holder<Integer>  pResultCode 		= new Holder<Integer>();
    	Holder<String>   pResultDetail 		= new Holder<String>();
    	Holder<Long>     pFileId 			= new Holder<Long>();
    	Holder<String>   pFileTransfertId 	= new Holder<String>();

    	if (!bShared)
		{
	    	logger.info("DEPOT: Attachement: "+filename);
	    	File f = new File(filename);
	    	if (!f.exists())
	    		logger.error("Attached File doesn't exists");
	    	else
	    		logger.info("Attached File : lg="+f.length());
		}
		else
			logger.info("DEPOT: Repertoire partagé: "+_config.getSharedDepot());
		// Values are parsed from their string form, so any object that prints a number is
		// accepted; a non-numeric value throws NumberFormatException to the caller, since this is
		// outside the try.
		long aboId	= Long.parseLong(""+obj[5]);
		
		long userId  = Long.parseLong(""+obj[6]);
		
		long sign	= Long.parseLong(""+obj[8]);
    	logger.info("WS.dataFile        : '"+filename+"'");

    	try
		{
    		// Layout the caller must follow: obj[0] is the file path, obj[1] to obj[4] are
    		// strings, obj[7] is a Boolean, and obj[5], obj[6] and obj[8] are numbers. In shared
    		// mode the path goes in the first argument and no attachment is built; otherwise the
    		// first argument is empty and the file is attached.
    		port.pmfDepotFicEx(bShared ? filename : "",
    		// Abonnement/produit/type fichier
			aboId,userId,"","EBICS",(String)obj[1],(String)obj[2],(String)obj[3],(Boolean)obj[7],"",(String)obj[4],false,"","",false,sign,
    		bShared ? null : new DataHandler(new FileDataSource(new File(filename))),
    							   (byte[])null,"","","",
								   pResultCode,pResultDetail,pFileId,pFileTransfertId);
    	    TabResultDepot[0]=pResultCode.value;
    		TabResultDepot[1]=pResultDetail.value;
    		TabResultDepot[2]=pFileId.value;
    		TabResultDepot[3]=pFileTransfertId.value;

    		logger.log(Level.INFO, "Depot : result pResultCode     :" + TabResultDepot[0]);
    		logger.log(Level.INFO, "Depot : result pResultDetail   :" + TabResultDepot[1]);
    		logger.log(Level.INFO, "Depot : result pFileId         :" + TabResultDepot[2]);
    		logger.log(Level.INFO, "Depot : result pFileTransfertId:" + TabResultDepot[3]);

    		return TabResultDepot;

		} catch(Exception e) {
	    	// Any failure in the call is logged and reported as null rather than thrown.
	    	logger.error ("WS_Depot.invoke: "+e.getMessage());
	    	return null;
		}
	}

}
