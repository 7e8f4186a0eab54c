/*
 * Handles the PTK order type with no processing: TraiterRequest and GenererResponse return false
 * without reading the request or writing any output, and RecupererOrderData returns an empty file
 * name.
 */
package mvc.message;

import java.io.PrintWriter;

import mvc.obj.Ebics_Config;
import mvc.obj.ebics.Ebics_Exception;
import mvc.obj.ebics.Ebics_Return;
import mvc.web.EbicsContext;

import org.apache.logging.log4j.Logger;

/**
 * Cette classe traite les messages PTK.
 */
public class Ebics_MessagePTK extends Ebics_Message {
	Logger logger = Ebics_Config.GetLogger();

	public Ebics_MessagePTK(EbicsContext pContext) {
		super(pContext);
		// Replaces the static logger with one that the configuration provides for this instance.
		logger = _pConfig.getLogger(this);
	}

	@Override
	public boolean TraiterRequest(String NameFile) throws Ebics_Exception {
		return false;
	}

	@Override
	protected String RecupererOrderData() {
		return  "";
	}
	
	@Override
	public boolean GenererResponse(PrintWriter PW, Ebics_Return Code) {
		return false;
	}

}
