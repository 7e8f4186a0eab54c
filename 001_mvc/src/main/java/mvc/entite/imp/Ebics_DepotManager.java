/*
 * Sends a prepared EBICS file to a deposit service and records the deposit as an event. DepotFic
 * picks the route from the configured deposit mode: FILE copies the file into the shared area
 * through DepotFileMode and returns an empty id, SOAP calls the Depot web service, REST delegates
 * to Ebics_DepotREST.Depot, and any other mode throws. For SOAP and REST it fills one nine-slot
 * parameter array and receives a result array whose slot 3 becomes the returned deposit id. It
 * then builds an event row for the context manager's InsererEvenementDepot and only afterwards
 * rejects a result whose slot 2 is "0".
 */
package mvc.entite.imp;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;

import javax.xml.soap.SOAPException;

import mvc.entite.Ebics_Client;
import mvc.entite.Ebics_Transaction;
import mvc.obj.Depot;
import mvc.obj.Ebics_Config;
import mvc.obj.Ebics_Date;
import mvc.obj.Ebics_UtilityXML;
import mvc.obj.ebics.Ebics_Exception;
import mvc.obj.ebics.Ebics_Version;
import mvc.utils.Ebics_UtilityIO;
import mvc.web.EbicsContext;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

public class Ebics_DepotManager extends Ebics_Manager {
	/**
	 * Starts as the logger from the static configuration; the constructor replaces it with the
	 * client manager's configured logger when that configuration exists.
	 */
	private Logger  		_logger			= Ebics_Config.GetLogger();

	private Ebics_ClientManager   	vcClientManager;
	private EbicsContext 			vcContextEbics 		= null;	
	
	/**
	 * Shares the client manager's configuration with the base class; the client manager later
	 * supplies the CAB and USR ids and the signature rule, and the context supplies the manager
	 * that stores deposit events.
	 */
	public Ebics_DepotManager (Ebics_ClientManager pClientMgr, EbicsContext pContext) {
		super(pClientMgr._config);
		vcContextEbics 		= pContext;
		vcClientManager		= pClientMgr;
		if (pClientMgr._config!=null)
			_logger=pClientMgr._config.getLogger();
	}
	
	/**
	 * Returns the deposit id from slot 3 of the service result, or an empty string in FILE mode.
	 * Throws Ebics_Exception when the FILE copy, the SOAP call or the REST call fails, and a plain
	 * Exception when the service returns file id "0" or the mode is unknown. pSizeFile is used
	 * only for the SOAP timing statistics.
	 */
	public String DepotFic(Ebics_Version pEbicsVersion , 
						   Ebics_TransactionManager pTransactionMgr, 
						   Ebics_Transaction pTransaction, 
						   Ebics_Client pClient, 
						   Ebics_Signature[] pSignataires, 
						   String pMsgType, 
						   String pFicToDep,
						   long   pSizeFile) 
	throws Exception, Ebics_Exception {
       
		String viIdDepot="";

		Object[] resuDepot	= null;

		logger.log(Level.INFO, "Mode Production");
		logger.log(Level.INFO, "Mode de depot : " + _config.get_ModeDEPOT());
		logger.log(Level.INFO, "shared dir    : " + _config.getSharedDepot());
        
		// Mode comparisons ignore case, so "file" or "Soap" also match.
		if (_config.get_ModeDEPOT().equalsIgnoreCase("FILE")) {
			if (!DepotFileMode(vcClientManager, pTransactionMgr, pTransaction, pClient, pFicToDep)) {
				logger.error("Le fichier n'a pu être déposé en mode FILE");
				throw new Ebics_Exception (Ebics_Exception.enumErrCode.EBICS_INTERNAL_ERROR,null,"FILE DEPOT : le fichier n'a pu être déposé");
			}
		}
		else if (_config.get_ModeDEPOT().equalsIgnoreCase("SOAP") 
			 ||  _config.get_ModeDEPOT().equalsIgnoreCase("REST")){
			
			// Préparation du dépot
			logger.log(Level.INFO, "Dépôt : Url du Ws : '"+ _config.getUrlDepot()+ "'");

			// Slot layout read by both services: 0 file path, 1 transaction id, 2 internal type, 3
			// EBICS format name, 4 CBN code, 5 CAB id, 6 USR id, 7 compression flag, 8 signature
			// demand.
			Object DepotParameters[] = new Object[9];
			
			// With compression on, the path is replaced by the path of the gzip output, so the
			// parameters and the logs name the compressed file.
			if(_config.get_DepotCompression()){
				// Compression du fichier
				pFicToDep=Ebics_UtilityXML.compressGzip(new File(pFicToDep));
			}
			DepotParameters[0] = pFicToDep;
			DepotParameters[1] = Integer.toString(pTransactionMgr.getTRA_ID());
			// FUL messages send an empty internal type; every other type sends the transaction's
			// CSE type.
			if (pMsgType.equalsIgnoreCase("FUL")){
				DepotParameters[2]="";
			}else{
				DepotParameters[2]=pTransactionMgr.getCSETYPE();
			}
			DepotParameters[3] = pTransactionMgr.RecupererNomEbics(); 		//Format
			DepotParameters[4] = _config.getCbnCode();						//Valeur fixe
			DepotParameters[5] = vcClientManager.getCAB_ID();
			DepotParameters[6] = vcClientManager.getUSR_ID();
			DepotParameters[7] = _config.get_DepotCompression();			// Le fichier est-il compressé ?
			
			logger.log(Level.INFO, "DEPOT : Nom du fichier   \t:" + pFicToDep);
			logger.log(Level.INFO, "DEPOT : FileFormat       \t:" + DepotParameters[3]);
			logger.log(Level.INFO, "DEPOT : CbnCode          \t:" + _config.getCbnCode());
			logger.log(Level.INFO, "DEPOT : Cab Id           \t:" + vcClientManager.getCAB_ID());
			logger.log(Level.INFO, "DEPOT : Cus_Id           \t:" + vcClientManager.getUSR_ID());
			logger.log(Level.INFO, "DEPOT : Compression Activée :" + _config.get_DepotCompression());			

		    // Signature demand is 1 when signing is mandatory for the CSE type, else 0; it becomes
		    // 2 for a FUL order with attribute OZHNN, or for a non-FUL order whose signature flag
		    // is 2. E.g. a non-FUL order with mandatory signing and flag 2 sends 2.
		    int signdem=(vcClientManager.isSignObl(pTransactionMgr.getCSETYPE())?1:0);
			if (pMsgType.equalsIgnoreCase("FUL")){
			    if(pTransaction.getOrderAttribute().compareTo("OZHNN")==0)
			    	signdem=2;
			}else{			
			    if(pTransaction.get_SignatureFlag()==2)
			    	signdem=2;
			}		
			DepotParameters[8] = signdem;				
			logger.log(Level.INFO, "DEPOT : Signature démandée : " + DepotParameters[8]);			
			
			if (_config.get_ModeDEPOT().equalsIgnoreCase("SOAP")){
				// Première mode d'appel
				@SuppressWarnings("static-access")
				// Création d'une instance du Ws de dépôt 
				Depot dept = new Depot(_config.getUrlDepot(),_config);
				
				// A socket timeout is only logged: resuDepot stays null, so the null check below
				// still throws. A SOAPException is rethrown at once as Ebics_Exception.
				try {
					long startTimeWsDept=System.nanoTime();
					// Appel du Ws
					resuDepot=(Object[]) dept.invoke(DepotParameters);
					long endTimeWsDept=System.nanoTime();
					// Statistics are logged only when the returned file id in slot 2 is not "0",
					// and any error while computing them is swallowed.
					if (resuDepot!= null && !(resuDepot[2]+"").equalsIgnoreCase("0"))
					try{
						logger.error("[STAT] SizeDepotFile : ["+ pSizeFile+ "] octets");
						logger.error("[STAT] TimeDepotTotal : ["+((endTimeWsDept-startTimeWsDept) / 1000000) + "] Millisecondes");
						// Gives bytes per millisecond, then multiplies by 1000 and divides by
						// 1024; the +1 prevents a division by zero. E.g. 1,048,576 bytes in
						// 1,000,000,000 ns gives 1048, then 1,048,000, then 1023 Ko/s.
						logger.error("[STAT] TimeDepotAvrgSpeed : ["+(pSizeFile* 1000000) / ((endTimeWsDept-startTimeWsDept)+1)*1000/1024 + "] Ko/s");
				    }catch(Exception e){
				    	
				    }
					logger.log(Level.INFO, "Depot : SOAP CFH_ID : " + ((resuDepot!= null)?resuDepot[2]:""));
				} catch (SocketTimeoutException ste) {
					logger.warn("DEPOT Timeout Exception: " + ste.getMessage());
				}catch (SOAPException se){
					logger.error("SOAP Exception: " +se.getMessage());
					throw new Ebics_Exception (Ebics_Exception.enumErrCode.EBICS_INTERNAL_ERROR,null,"SOAP WS_DEPOT : "+ se.getMessage());
				}
				// SOAP success requires slot 0 to be the Integer 0; slot 1 carries the error label
				// used in the message.
				if (resuDepot==null || !((Integer)resuDepot[0]==0)){
					if (resuDepot!=null){
						logger.error("SOAP WS_DEPOT: Erreur lors de l'appel de WS_DEPOT, ReturnCode :"+ resuDepot[0]);
						logger.error("Libellé erreur : "+resuDepot[1]);
						}else{
						logger.error("SOAP WS_DEPOT: Erreur lors de l'appel de WS_DEPOT");
						}
					throw new Ebics_Exception (Ebics_Exception.enumErrCode.EBICS_INTERNAL_ERROR,null,"SOAP WS_DEPOT : "+ (resuDepot==null? "aucune valeur retournée" : resuDepot[1]));
				}
				viIdDepot=resuDepot[3].toString();
			}else{
				// Nouvelle mode d'appel
				resuDepot = Ebics_DepotREST.Depot(_config, pTransactionMgr, DepotParameters);
				viIdDepot=resuDepot[3].toString();
			}
			// Event recording is best effort: any exception here is logged and swallowed, so the
			// check on the deposit result below still decides the outcome.
			try {	
				// Préparation des informations à logger
				Ebics_Transaction transac=pTransactionMgr.GetTransaction();
				if (transac!=null)
					logger.info("Evt depot: transac="+pTransactionMgr.getTRA_ID());
				else
					logger.info("Evt depot: transac="+("(null)"));
				logger.info("pSignataires: "+(pSignataires!=null?pSignataires.length:"(null)"));
						
				// 18 fixed slots plus one per signer for that signer's id; slot 17 holds the
				// signer count, "0" when pSignataires is null. E.g. two signers give a 20-slot
				// array with their ids in slots 18 and 19.
				String TabResultEvtDepot[] = new String[18+(pSignataires!=null?pSignataires.length:0)];
				logger.info("Set TabEvt["+TabResultEvtDepot.length+"]...");
				TabResultEvtDepot[0]=pTransactionMgr.getCSETYPE();
				TabResultEvtDepot[1]=(""+resuDepot[3]);	// ref dossier
				
				TabResultEvtDepot[2]=(pClient.getPartnerID());
				TabResultEvtDepot[3]=pClient.getNom();
				TabResultEvtDepot[4]=_config.GetCfu_Code();
				TabResultEvtDepot[5]=(""+vcClientManager.getCAB_ID());
				TabResultEvtDepot[6]=(""+resuDepot[2]);
				TabResultEvtDepot[7]=pTransactionMgr.RecupererNomEbics();			// Format
				TabResultEvtDepot[8]=pTransactionMgr.GetTransaction().getOrderID();		// VAC_ID			
				TabResultEvtDepot[9]=Ebics_Date.DateGMTFic2();				// dateheure fichier
				TabResultEvtDepot[10]=_config.gethostID();
				TabResultEvtDepot[11]=""+pTransactionMgr.getTRA_ID();				
				TabResultEvtDepot[12]=pTransactionMgr.GetTransaction().getBtf();	// bankproduct

				TabResultEvtDepot[13]=pEbicsVersion.getVersion();
				TabResultEvtDepot[14]=pMsgType.toUpperCase();			// FUL or OTHER

				TabResultEvtDepot[15]=""+resuDepot[0];				// Err code
				TabResultEvtDepot[16]=""+resuDepot[1];				// ErrLibelle
				TabResultEvtDepot[17]="0";
				if (pSignataires!=null){
					// Nombre de signataires
					TabResultEvtDepot[17]=""+pSignataires.length;
					for (int i=0; i<pSignataires.length;i++){
						TabResultEvtDepot[18+i]=""+pSignataires[i].getID();
					}
				}
				logger.info("additionnal infos...");
				String details="Transport    : "+pClient.getPartnerID()+" / "+pClient.getNom()+"\n";
				// The file format line is added only for version H003.
				if (pEbicsVersion==Ebics_Version.ebicsVersion_H003){
					details+="fileFormat: "+pTransaction.getFileFormat()+"\n";
				}
				if (pSignataires!=null){
					for (int i=0; i<pSignataires.length;i++){
						details+="Signataire "+(i+1)+" : "+pSignataires[i]._partnerID+"/"+pSignataires[i]._userID+"\n";
					}
				}
				logger.info("call InsererEvenementDepot()...");
				// The status argument is 0 when the service returned file id "0" and 1 otherwise.
				if ((""+resuDepot[2]).equalsIgnoreCase("0")){//fail
					vcContextEbics.manager.InsererEvenementDepot(TabResultEvtDepot,0,details);
				}else{
					vcContextEbics.manager.InsererEvenementDepot(TabResultEvtDepot,1,details);					
				}
			} catch (Exception e) {
				logger.error("### ERROR ## EVENT is not sent !!!!!");
				logger.error("msg = " + e.getCause() + " / "+ e.getMessage());
				e.printStackTrace();
			}
		
			// A file id of "0" counts as a failed deposit even though its event was already
			// recorded; the message carries the return code and label.
			if ((""+resuDepot[2]).equalsIgnoreCase("0")){
				logger.error("Le fichier n'a pu être déposé: wsDepot returns '"+resuDepot[2] +"'");
				throw new Exception("Erreur de dépôt du fichier. \r\nCode retour WS : "+resuDepot[0] +" \r\nLibellé de l'erreur : "+resuDepot[1]);
			}
		}
		else
		{
			logger.log(Level.INFO,"récupération Transaction: Mode Inconnu");
			throw new Exception("Mode de dépôt des fichiers inconnu");
		}
       	return viIdDepot;        
        
	}
	
	/**
	 * Copies the file into the shared deposit area under a name built from partner, user, format,
	 * order id, signature demand and GMT date, e.g. #EBX_P1-U1_FMT_A001-2_ followed by the date.
	 * Returns false when the share helper throws Ebics_Exception or creating the final file throws
	 * IOException, and true otherwise.
	 */
	private boolean DepotFileMode (Ebics_ClientManager clientMgr, 
								   Ebics_TransactionManager pTransactionMgr, 
								   Ebics_Transaction pTransaction, 
								   Ebics_Client client, 
								   String filename){
		try {
            // Here both the OZHNN attribute and signature flag 2 raise the demand to 2, whatever
            // the message type.
            int signdem=(clientMgr.isSignObl(pTransactionMgr.getCSETYPE())?1:0);
		    if (pTransaction.getOrderAttribute().compareTo("OZHNN")==0 
		    	|| pTransaction.get_SignatureFlag()==2 ){
		    	signdem=2;
		    }
			logger.log(Level.INFO, "Depot : FILE");	
			String NameFinal = Ebics_UtilityIO.FileCreateShare(_config,"#EBX_"+client.getPartnerID()+"-"+client.getUserID()+"_"+pTransactionMgr.RecupererNomEbics()+"_"+pTransactionMgr.GetTransaction().getOrderID()+"-"+signdem+"_"+Ebics_Date.DateGMTFic2());
			Ebics_UtilityIO.copier(filename, NameFinal);
			String nameLog =NameFinal;
			File viTmpFile = new File(nameLog);
			try {
				viTmpFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}       						            
		} catch (Ebics_Exception e1) {
			e1.printStackTrace();
			return false;
		}
		return true;
	}
	
}
