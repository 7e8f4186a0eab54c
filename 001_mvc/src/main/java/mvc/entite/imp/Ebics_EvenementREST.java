/*
 * Posts events to a REST event service and returns the identifier that the service assigns. Both
 * static methods build the same URL from the configured event base URL and the config's CbnCode.
 * Each sends a JSON body with typeEvenement, gravite, source, origine, resume, message,
 * nbMajCompteur and a parametres array of cle/valeur pairs, then parses the response and returns
 * its CBE_ID as a long. InsertEvenementErrortREST derives every field from an Ebics_Evenement as
 * an ERREUR event, while InsertEvenement copies them from a positional Object array. Any failure
 * is logged and rethrown as an Ebics_Exception with code EBICS_INTERNAL_ERROR.
 */
package mvc.entite.imp;

import cyvevia.evenement.ParametreEvenement;
import cyvevia.evenement.TableParametreEvenement;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import mvc.entite.Ebics_Evenement;
import mvc.obj.Ebics_Config;
import mvc.obj.Ebics_Date;
import mvc.obj.ebics.Ebics_Exception;
import mvc.obj.ebics.Ebics_Return;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Insertion d'un évenement via WS REST
 *
 */
public class Ebics_EvenementREST {
	/**
	 * Shared static logger, taken once from the global configuration when the class loads rather
	 * than from the config passed to each call.
	 */
	private  static Logger _logger = Ebics_Config.GetLogger();

	/**
	 * Maps an EBICS error event to the service's JSON schema: gravite is fixed to ERREUR, and
	 * typeEvenement falls back to APPLICATION when the config's default event type is empty. The
	 * resume field prefixes the event code with "Erreur EBICS:".
	 */
	public static long InsertEvenementErrortREST(Ebics_Config pConfig,Ebics_Evenement pEvenement) throws Exception {
		String viUrlRest = pConfig.getUrlEvenement();
		try {
			// The target is <base URL>/<CbnCode>/deposeEvenement; for example, base "B" and
			// CbnCode "X" give "B/X/deposeEvenement".
			URL url = new URL(viUrlRest+"/"+pConfig.getCbnCode()+"/deposeEvenement");
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setDoOutput(true);
			// Redirects are not followed, so a 3xx answer counts as a non-200 status below.
			connection.setInstanceFollowRedirects(false);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setRequestProperty("Accept", "application/json");
			JSONObject RequestJson = new JSONObject();
			RequestJson.put("typeEvenement", (!pConfig.getDefaultEvt().isEmpty()) ? pConfig.getDefaultEvt() : "APPLICATION" );
			RequestJson.put("gravite","ERREUR");
			RequestJson.put("source","EBICS SERVER");
			RequestJson.put("origine","Serveur Ebics");
			RequestJson.put("resume","Erreur EBICS:"+pEvenement.getCode());
			RequestJson.put("message",pEvenement.getFormatedMessage());
			RequestJson.put("nbMajCompteur", 1);
			
			JSONArray viParameters  = new JSONArray();
			// HEADER_MONITOR is added only when the header monitor text is non-empty, and its
			// value is wrapped in braces.
			if (pEvenement.get_HeaderMonitor().length()>0 ) {
				JSONObject viData = new JSONObject();
				viData.put("cle", "HEADER_MONITOR");
				viData.put("valeur", "{"+pEvenement.get_HeaderMonitor()+"}");
				viParameters.put(viData);
			}
			
			// Numeric IDs become strings by concatenation with the empty string. A missing partner
			// or user is sent as "0", and a missing CSE type as an empty string.
			viParameters.put(new JSONObject().put("cle","CAB_ID").put("valeur",pEvenement.getCabID()+""));
			viParameters.put(new JSONObject().put("cle","PARTNERID").put("valeur",(pEvenement.getPartner()!=null) ? pEvenement.getPartner():"0") );
			viParameters.put(new JSONObject().put("cle","CUS_USERID").put("valeur",(pEvenement.getUser()!=null) ? pEvenement.getUser() :"0"));
			viParameters.put(new JSONObject().put("cle","CUS_ID").put("valeur",pEvenement.getUserID()+""));
			viParameters.put(new JSONObject().put("cle","MESSAGEID").put("valeur",pEvenement.getMessageID()));
			viParameters.put(new JSONObject().put("cle","CABINFO").put("valeur",pEvenement.getCabInformation()));  
			// The timestamp is taken from Ebics_Date.DateGMTBase at send time, not from the event.
			viParameters.put(new JSONObject().put("cle","DTEVEMENTEBICS").put("valeur",Ebics_Date.DateGMTBase())); 
			viParameters.put(new JSONObject().put("cle","SEGMENTID").put("valeur",pEvenement.getSegmentID()));
			viParameters.put(new JSONObject().put("cle","CFU_CODE").put("valeur","EBICS")); // Hard Coder
			viParameters.put(new JSONObject().put("cle","CSE_TYPE").put("valeur",(pEvenement.getCseType()!=null)?pEvenement.getCseType():"" ));
			// CEBM_ID carries the same message ID that is already sent under MESSAGEID.
			viParameters.put(new JSONObject().put("cle","CEBM_ID").put("valeur",pEvenement.getMessageID())); // idmessage

			viParameters.put(new JSONObject().put("cle","EBICS_VERSION").put("valeur",pEvenement.getEbicsVersion()+""));
			// The file-format key depends on the protocol version: H005 uses EBICS_BTF and any
			// other version uses EBICS_FILEFORMAT. An empty or missing format is sent as an empty
			// string.
			if (pEvenement.getEbicsVersion().equalsIgnoreCase("H005")) {
				viParameters.put(new JSONObject().put("cle","EBICS_BTF").put("valeur",""+(StringUtils.isNotEmpty(pEvenement.getFileFormat()) ? pEvenement.getFileFormat() : "")));
			}
			else {
				viParameters.put(new JSONObject().put("cle","EBICS_FILEFORMAT").put("valeur",""+(StringUtils.isNotEmpty(pEvenement.getFileFormat()) ? pEvenement.getFileFormat() : "")));
			}
			// The event code is resolved to its EBICS return code and report text, which are sent
			// as RETURN_CODE and REPORT_TEXT.
			Ebics_Return rtn = Ebics_Return.getEbics_Return(pEvenement.getCode());
			viParameters.put(new JSONObject().put("cle","RETURN_CODE").put("valeur",rtn.ReturnCode));
			viParameters.put(new JSONObject().put("cle","REPORT_TEXT").put("valeur",rtn.ReportText));

			RequestJson.put("parametres", viParameters);
			OutputStream os = connection.getOutputStream();
			// The body is encoded as UTF-8 to match the JSON content type declared above.
			byte[] input = RequestJson.toString().getBytes("utf-8");
			os.write(input, 0, input.length);
			os.flush();
			// Only status 200 counts as success. Any other status logs the body and throws, and
			// the outer catch turns that into an Ebics_Exception.
			if (connection.getResponseCode() !=200) {
				BufferedReader br = new BufferedReader(
						new InputStreamReader(connection.getInputStream(), "utf-8"));
				StringBuilder response = new StringBuilder();
				String responseLine = null;
				while ((responseLine = br.readLine()) != null) {
					response.append(responseLine.trim());
				}               
				_logger.log(Level.ERROR,"Erreur lors de l'appel du Ws d'évènements : "+response.toString());
				connection.disconnect();
				// Pour savoir si c'est le WS d'évènements qui répond
				try {
					// The parse is only a probe: the result is discarded, and a failure just logs
					// that the answer may not come from the event service.
					new JSONObject(response.toString());
				}
				catch(JSONException e) {
					_logger.log(Level.ERROR, "Erreur lors du parsage du Json de réponse. Ce n'est peut être pas le Ws qui a répondu");
				}
				throw new Exception("La requête a renvoyé le code : "+connection.getResponseCode());
			}
			BufferedReader br = new BufferedReader(
					new InputStreamReader(connection.getInputStream(), "utf-8"));
			StringBuilder response = new StringBuilder();
			String responseLine = null;
			while ((responseLine = br.readLine()) != null) {
				response.append(responseLine.trim());
			}
			// Response lines are trimmed and joined without separators before parsing. CBE_ID must
			// be present and numeric, or getLong throws into the catch.
			JSONObject ResponseJson = new JSONObject(response.toString());
			connection.disconnect();
			return ResponseJson.getLong("CBE_ID");
		}
		catch(Exception e) {
			// Every failure, including the non-200 exception above, is logged and wrapped, so
			// callers only ever receive an Ebics_Exception.
			_logger.log(Level.ERROR,"Erreur lors de l'appel du Ws d'évènements : "+e.getMessage());
			throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INTERNAL_ERROR,null,"EVT REST : "+e.getMessage());	
		}

	}	

	/**
	 * Insertion d'un évènement
	 */
	public static long InsertEvenement(Ebics_Config pConfig,Object[] pParameters) throws Exception  {
		
		// The positional contract is: index 1 type, 2 severity, 3 source, 4 origin, 5 summary and
		// 6 message (all cast to String), 7 a TableParametreEvenement and 8 the counter. Index 0
		// is never read.
		String viUrlRest = pConfig.getUrlEvenement();
		try {
			URL url = new URL(viUrlRest+"/"+pConfig.getCbnCode()+"/deposeEvenement");
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setDoOutput(true);
			connection.setInstanceFollowRedirects(false);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setRequestProperty("Accept", "application/json");
			JSONObject RequestJson = new JSONObject();
			RequestJson.put("typeEvenement", (String)pParameters[1]);
			RequestJson.put("gravite", (String)pParameters[2]);
			RequestJson.put("source", (String)pParameters[3]);
			RequestJson.put("origine", (String)pParameters[4]);
			RequestJson.put("resume", (String)pParameters[5]);
			RequestJson.put("message", (String)pParameters[6]);
			// The counter is put as the raw object, so its JSON type follows whatever the caller
			// stored at index 8.
			RequestJson.put("nbMajCompteur", pParameters[8]);
			// Each ParametreEvenement becomes one cle/valeur pair, in list order.
			List<ParametreEvenement> viParams = ((TableParametreEvenement)pParameters[7]).getItem();
			JSONArray viParameters  = new JSONArray();
			for (ParametreEvenement viCurParam : viParams) {
				viParameters.put(new JSONObject().put("cle",viCurParam.getSvClef()).put("valeur", viCurParam.getSvValeur()));
			}
			RequestJson.put("parametres", viParameters);
			OutputStream os = connection.getOutputStream();
			byte[] input = RequestJson.toString().getBytes("utf-8");
			os.write(input, 0, input.length);		
			os.flush();
			// Unlike the error-event method, this path does not probe the body as JSON before
			// throwing.
			if (connection.getResponseCode() !=200) {
				BufferedReader br = new BufferedReader(
						new InputStreamReader(connection.getInputStream(), "utf-8"));
				StringBuilder response = new StringBuilder();
				String responseLine = null;
				while ((responseLine = br.readLine()) != null) {
					response.append(responseLine.trim());
				}               
				_logger.log(Level.ERROR,"Erreur lors de l'appel du Ws d'évènements : "+response.toString());
				connection.disconnect();
				throw new Exception("La requête a renvoyé le code : "+connection.getResponseCode());
			}
			BufferedReader br = new BufferedReader(
					new InputStreamReader(connection.getInputStream(), "utf-8"));
			StringBuilder response = new StringBuilder();
			String responseLine = null;
			while ((responseLine = br.readLine()) != null) {
				response.append(responseLine.trim());
			}
			JSONObject ResponseJson = new JSONObject(response.toString());
			connection.disconnect();
			return ResponseJson.getLong("CBE_ID");
		}
		catch(Exception e) {
			_logger.log(Level.ERROR,"Erreur lors de l'appel du Ws d'évènements : "+e.getMessage());			
			throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INTERNAL_ERROR,null,"EVT REST : "+e.getMessage());	
		}
	}

}
