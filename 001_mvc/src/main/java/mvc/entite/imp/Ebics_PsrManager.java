/*
 * Deposits a PSR for a client's order through either a REST or a SOAP service, chosen by the
 * config's PSR mode. The two public entry points read the client held by the Ebics_ClientManager
 * given to the constructor. KO deposits need a PSR config level of at least 1 and OK deposits at
 * least 2; both then call depotPsr with the client's partner ID. depotPsr rejects modes other than
 * REST or SOAP (case-insensitive) and calls either Ebics_PsrREST.DeposePsr or a PsrSOAP invoke.
 * Any failure is logged and swallowed, so callers never get an exception from a deposit.
 */
package mvc.entite.imp;

import mvc.obj.Ebics_Config;
import mvc.obj.PsrSOAP;
import mvc.obj.ebics.Ebics_Exception;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

/**
 * Gestionnaire Psr en fonction du mode d'émission
 *
 */
public class Ebics_PsrManager extends Ebics_Manager {
	
	/**
	 * This logger is replaced by the client manager's config logger when that config is non-null.
	 */
	private  Logger _logger = Ebics_Config.GetLogger();
	private Ebics_ClientManager vcClientManager; 
	
	public Ebics_PsrManager(Ebics_ClientManager pClientMgr) {
		// The superclass receives the client manager's config, so _config here and in the client
		// manager refer to the same object.
		super(pClientMgr._config);
		vcClientManager = pClientMgr;
		if (pClientMgr._config!=null) {
			_logger = pClientMgr._config.getLogger();
		}
	}
	
	// Depot du PSR
	protected void depotPsr(String pParnerId,String pTrnsId,String pOrderID,String pFileFormat,String pGrpSts,String pStsRnsInf,String pAddtlStsRnsInf) {
		PsrSOAP viWsPsr = null;
		Object ResultDepot = null;
		// Appel WS
		String PsrMode = _config.get_ModePSR();
		_logger.log(Level.INFO, "Psr mode :"+_config.get_ModePSR());	
		try {
			// The mode check is case-insensitive. An unknown mode throws, and the catch below
			// turns that into a logged error.
			if (!(PsrMode.equalsIgnoreCase("REST")) && !(PsrMode.equalsIgnoreCase("SOAP"))) {
				_logger.log(Level.INFO, "Mode emission Psr : Inconnu");	
				throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INTERNAL_ERROR, "Mode d'emission de PSR inconnu");
			}
			if (PsrMode.equalsIgnoreCase("REST")) {
				_logger.log(Level.INFO, "Configuration mode distribution : REST");	
				long viResult = Ebics_PsrREST.DeposePsr(_config,pParnerId,pTrnsId,pOrderID,pFileFormat,pGrpSts,pStsRnsInf,pAddtlStsRnsInf);
				_logger.log(Level.INFO, "Psr depot Result : "+viResult);
				
				
			}
			else {
				viWsPsr = new PsrSOAP(_config.getUrlPsr(),_config);
				// The SOAP arguments are positional: CbnCode, the literal "EBICS", the partner and
				// transaction IDs, the host ID, then the order, format and status arguments in
				// this method's parameter order.
				ResultDepot = viWsPsr.invoke(new Object[] { 
						_config.getCbnCode(),"EBICS",pParnerId,pTrnsId,_config.gethostID(),pOrderID,pFileFormat,pGrpSts,pStsRnsInf,pAddtlStsRnsInf
				});
				// The SOAP result is cast to Long, so any other return type fails into the catch.
				_logger.log(Level.INFO, "Psr déposé avec succès : "+ ((Long)ResultDepot).longValue());
			}
		}
		catch(Exception e) {
			// Failures are logged and not rethrown, so a failed deposit never interrupts the
			// caller.
			e.printStackTrace();
			_logger.log(Level.ERROR, "Impossible de déposer le PSR sur la plateforme, seul le code erreur EBICS sera donc renvoyé");
		}
	}
	
	/**
	 * Gestion du depot du Psr lors d'enregistrement de commandes KO/OK
	 */
	public void depotPsrKo(String pOrderID,String pFileFormat,String pGrpSts,String pStsRnsInf,String pAddtlStsRnsInf) {
		// KO deposits require level 1 or higher and send an empty transaction ID.
		if (vcClientManager.GetClient()!=null && (vcClientManager.GetClient().getPsrProtocolaireCfg()>=1)) {
			depotPsr(vcClientManager.GetClient().getPartnerID(),"",pOrderID, pFileFormat, pGrpSts, pStsRnsInf, pAddtlStsRnsInf);
		}
	}
	
	public void depotPsrOk(String pTrnsId,String pOrderID,String pFileFormat,String pGrpSts,String pStsRnsInf,String pAddtlStsRnsInf){
		// OK deposits require level 2 or higher. For example, a level 1 client gets only KO
		// deposits, and a level 0 client gets neither.
		if (vcClientManager.GetClient()!=null && (vcClientManager.GetClient().getPsrProtocolaireCfg()>=2)) {
			depotPsr(vcClientManager.GetClient().getPartnerID(),pTrnsId,pOrderID, pFileFormat, pGrpSts, pStsRnsInf, pAddtlStsRnsInf);
		}

}}
