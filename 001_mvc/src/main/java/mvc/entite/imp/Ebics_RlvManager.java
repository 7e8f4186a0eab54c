/*
 * Drives statement retrieval and acknowledgement for one client. RecupererRlv builds a positional
 * request array and dispatches on the configured mode: FILE returns a configured path directly,
 * while REST and SOAP call the matching service. It then interprets the returned {code, message,
 * ticket list}. "No file" hands the ticket list to the transaction. Success requires a non-empty
 * list, hands it over, and returns the temp file path. Any other code records an event and throws.
 * AcquitteRlv sends the ticket list back through the same mode.
 */
package mvc.entite.imp;

import java.io.IOException;
import java.net.SocketTimeoutException;

import javax.xml.rpc.ServiceException;
import javax.xml.soap.SOAPException;

import mvc.obj.Ebics_Config;
import mvc.obj.ReleveSOAP;
import mvc.obj.ebics.Ebics_Exception;
import mvc.obj.ebics.Ebics_Version;
import mvc.utils.Ebics_UtilityIO;
import mvc.web.EbicsContext;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

public class Ebics_RlvManager extends Ebics_Manager 
{
    /**
     * Replaced by the configuration's own logger in the constructor when a configuration is
     * present.
     */
    private Logger _logger = Ebics_Config.GetLogger();
    private Ebics_ClientManager vcClientManager;
    private EbicsContext vcContextEbics;
    
    /**
     * Status codes shared with Ebics_ReleveREST and compared against slot 0 of every service
     * result.
     */
    public static final int RLV_OK = 0;
    public static final int RLV_NOFILE = 10;
    
    public Ebics_RlvManager(Ebics_ClientManager pClientMgr, EbicsContext pContext) 
    {
        super(pClientMgr._config);
        
        vcContextEbics = pContext;
        vcClientManager = pClientMgr;
        if (pClientMgr._config != null)
            _logger = pClientMgr._config.getLogger();   
    }
        
    /**
     * Returns the statement file path on success, the configured URL itself in FILE mode, and null
     * when the service reports no statement.
     */
    public String RecupererRlv(Ebics_Version pEbicsVersion,Ebics_TransactionManager pTransaction , 
    		String pOrderType, String csetype, String FileFormat, 
            int cab_id, int cus_id,  String dateDeb, String dateFin, String container ) 
    throws Ebics_Exception, ServiceException, SOAPException, IOException
    {
    	String NameFile = null;
		Object[] resuRecup = null;
		logger.log(Level.INFO, "Mode récupération rlv :" + _config.get_ModeRLV());
		// Positional layout shared with DemandeRlv and ReleveSOAP.invoke: 0 cabinet id, 1 user id,
		// 2 cse type, 3 file format, 4 bank code, 5 and 6 dates, 7 account list (empty), 8 temp
		// file, 9 container, 10 empty.
		Object[] TabResultRlv = new Object[14];
		TabResultRlv[0] = vcClientManager.getCAB_ID(); 
		TabResultRlv[1] = vcClientManager.getUSR_ID();
		
		// The cse type is sent only for BTD orders and the file format only for FDL; other order
		// types get empty strings.
		if (pOrderType.equalsIgnoreCase("BTD")) { 
			TabResultRlv[2] = csetype;
		} else {
			TabResultRlv[2] = "";
		}
		
		if (pOrderType.equalsIgnoreCase("FDL")) {
			TabResultRlv[3] = FileFormat;
		} else {
			TabResultRlv[3] = "";
		}
		
		TabResultRlv[4] = _config.getCbnCode();
		// Dashes are removed from the dates, so YYYY-MM-DD becomes YYYYMMDD.
		TabResultRlv[5] = dateDeb.replaceAll("-", "");
		TabResultRlv[6] = dateFin.replaceAll("-", "");
		TabResultRlv[7] = ""; 
		// The temp file is created before the mode check, even though FILE mode returns without
		// using it; in REST mode the binary part is written there.
		TabResultRlv[8] = Ebics_UtilityIO.FileCreateTemp(_config, ".rlv");
		TabResultRlv[9] = container;
		TabResultRlv[10] = "";
    	// Mode names are matched case-insensitively; FILE skips every call and all result handling
    	// below.
    	if (_config.get_ModeRLV().equalsIgnoreCase("FILE")) {
    		NameFile = _config.getUrlRLV();
        	return NameFile;
    	} else if (_config.get_ModeRLV().equalsIgnoreCase("REST")) {
    		resuRecup = Ebics_ReleveREST.DemandeRlv(_config,pTransaction,TabResultRlv);
    	} else if (_config.get_ModeRLV().equalsIgnoreCase("SOAP")){
    		logger.log(Level.INFO, "Relevé : SOAP sur '" + _config.getUrlRLV() + "'");
    		ReleveSOAP releve = new ReleveSOAP(_config.getUrlRLV(), _config);
    		logger.log(Level.INFO, "SOAP name cab_id:" + TabResultRlv[0]);
    		logger.log(Level.INFO, "SOAP name cse_type:" + TabResultRlv[2]);
    		logger.log(Level.INFO, "SOAP name FileFormat:" + TabResultRlv[3]);
    		logger.log(Level.INFO, "SOAP cbn code:" + TabResultRlv[4]);
    		logger.log(Level.INFO, "SOAP date de debut:" + TabResultRlv[5]);
    		logger.log(Level.INFO, "SOAP date de fin:" + TabResultRlv[6]);
    		logger.log(Level.INFO, "SOAP Liste de compte (non present):" + TabResultRlv[7]);
    		logger.log(Level.INFO, "SOAP Nom du fichier de releve:" + TabResultRlv[8]);
    		try
    		{
    			resuRecup = releve.invoke(TabResultRlv);
    			logger.log(Level.INFO, "Demande RLV : " + resuRecup.length);
    		}
    		catch (SocketTimeoutException ste) {
    			logger.error("RLV Timeout Exception: " + ste.getMessage());
    			throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INTERNAL_ERROR,null,"WS RLV : pas de réponse dans le temps impartit (" + _config.getReleveTimeout() + " sec.)");
    		}
    		catch (SOAPException se) {
    			logger.error("SOAP Exception: " + se.getMessage());
    			throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INTERNAL_ERROR,null,"WS RLV SOAP : " + se.getMessage());
    		}
    		catch (IOException ioe) {
    			logger.error("RLV access Exception: " + ioe.getMessage());
    			throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INTERNAL_ERROR,null,"WS RLV SOAP : " + ioe.getMessage());

    		}
    		catch (Exception e) {
    			logger.error("RLV Exception: " + e);
    			throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INTERNAL_ERROR,null,"WS RLV SOAP : " + e);
    		}
	     } else { 
	    	 logger.log(Level.INFO, "récupération Transaction: Mode Inconnu");
	    	 throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INTERNAL_ERROR,null, "Mode de récupération des relevés inconnu");
    	 }
    	int nbTicket = 0;
    	// Slot 0 must hold an Integer for this cast to unbox, and slot 2 must be a String or null.
    	int retourCode = (int)resuRecup[0];
    	String listTickets = (String)resuRecup[2];

    	// With no statement, slot 2 is null for REST and is still passed on; NameFile stays null,
    	// so null is returned.
    	if (retourCode == Ebics_RlvManager.RLV_NOFILE)
    	{
    		logger.info("Pas de releves disponibles");
    		pTransaction.PassageListTicket(listTickets);
    	} 
            else 
                {
    		if (retourCode != Ebics_RlvManager.RLV_OK) 
    		{
                      // Recording the event is best effort: failures are only logged, and the
                      // exception below is thrown in every case.
                      try {
                        String[] TabResultEvtRlv = new String[13];
                        TabResultEvtRlv[0] = csetype; 
                        TabResultEvtRlv[1] = "" + vcClientManager.getUSR_ID();
                        TabResultEvtRlv[2] = vcClientManager.GetClient().getPartnerID();
                        TabResultEvtRlv[3] = vcClientManager.GetClient().getUserID();
                        TabResultEvtRlv[4] = _config.GetCfu_Code();
                        TabResultEvtRlv[5] = "" + vcClientManager.getCAB_ID();
                        TabResultEvtRlv[6] = "";
                        TabResultEvtRlv[7] = pTransaction.RecupererNomEbics();
                        TabResultEvtRlv[8] = "" + resuRecup[0];  
                        TabResultEvtRlv[9] = ""; 
                        TabResultEvtRlv[10] = pTransaction.GetTransaction().getBtf(); 
                        TabResultEvtRlv[11] = pEbicsVersion.getVersion();
                        TabResultEvtRlv[12] = pOrderType;
                        vcContextEbics.manager.InsererEvenementRLV(TabResultEvtRlv,0, "", pTransaction.GetTransaction().getTransactionTest(),pTransaction.getTRA_ID());
                      } catch (Exception e ) {
                            logger.log(Level.ERROR,"Inserer Evement RLV :" + e.getMessage());
                      }
    			throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INTERNAL_ERROR,null, "Code retour de la demande de relevés auprès de WS_RLV : " + resuRecup[0]);
    		}
    		else
    		{
    			logger.info("list ticket: " + listTickets);
    			// A success code with no tickets is treated as an error.
    			if (listTickets == null || listTickets.trim().length() <= 0)
    				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INTERNAL_ERROR,null, "WS_RLV: la liste des relevés est vide alors qu'un CR = 0");
    			
    			// Tickets are counted as commas plus one, e.g. "12,34,56" gives 3; the count is
    			// only logged.
    			nbTicket = 1;
    	        for (char c : listTickets.toCharArray()) {
    	            if (c == ',') // count commas
    	            	nbTicket++;
    	        }
	        	logger.info("-> NbTickets: " + nbTicket);
    	        pTransaction.PassageListTicket(listTickets);
	        	NameFile = (String) TabResultRlv[8];
	        	logger.info("fichier des relevés récupérés : " + NameFile);
    		}
    	}
    	return NameFile;
    }
    
    
    /**
     * The parameter array is positional: cabinet id, customer id, bank code, ticket list, message
     * id. SOAP failures of any kind become a generic Ebics_Exception. REST delegates to
     * Ebics_ReleveREST. Any other mode, such as FILE, returns the untouched {null, null, null}.
     */
    Object[] AcquitteRlv(int pCabId,int pCusId, String pList_CTI_ID,String pTRA_ID) throws Ebics_Exception
    {
	Object[] TabResultReleve = new Object[3];

	// ACQUITTEMENT DU RELEVE
        Object[] viParams = { pCabId, pCusId, _config.getCbnCode(), pList_CTI_ID, pTRA_ID };
        if (_config.get_ModeRLV().equalsIgnoreCase("SOAP")){
            try {
                ReleveSOAP releve = new ReleveSOAP(_config.getUrlRLV(), _config);
                TabResultReleve = releve.invokeAck(viParams);
            } catch (Exception e ) {
                logger.log(Level.ERROR,"Serveur "+ _config.getUrlRLV() + " injoignable" );
                throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INTERNAL_ERROR);
            }
        } else if (_config.get_ModeRLV().equalsIgnoreCase("REST")){
            TabResultReleve = Ebics_ReleveREST.AcquitteRlv(_config,viParams);
	}
        return TabResultReleve;
    }


}
