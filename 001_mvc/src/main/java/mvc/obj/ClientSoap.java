/*
 * Abstract base for SOAP clients that keeps the endpoint URL given to its constructor, while
 * subclasses supply parameter setup in Parameter and the call itself in invoke.
 */
package mvc.obj;

import java.net.MalformedURLException;

import javax.xml.rpc.ServiceException;

public abstract class ClientSoap {

    protected String 					UrlSOAP				= "";

	//--------------------------------------------------------------------------
	public ClientSoap (String Url) throws ServiceException,MalformedURLException {
		UrlSOAP = Url;
	}
	
	public abstract void Parameter () throws Exception;
	
	public abstract Object invoke (Object[] obj) throws Exception;
	
	public String getUrl ()
	{
	    return UrlSOAP;
	}
	

}
