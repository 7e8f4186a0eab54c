/*
 * Sends a protocol PSR to a REST service as a JSON body and returns the identifier the service
 * gives back. DeposePsr builds the URL from the configured PSR base URL and CBN code, posts the
 * JSON built from its arguments and the host ID, then reads the whole response and takes its
 * pResult field. Any exception along the way, a non-200 status included, is logged and rethrown as
 * an Ebics_Exception with EBICS_INTERNAL_ERROR.
 */
package mvc.entite.imp;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import mvc.obj.Ebics_Config;
import mvc.obj.ebics.Ebics_Exception;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/**
 * Dépôt d'un PSR protocolaire via WS REST
 *
 */
public class Ebics_PsrREST {
	private  static Logger _logger = Ebics_Config.GetLogger();

	/**
	 * Dépôt d'un PSR (mêmes paramètres que deposePsrProto du WS SOAP)
	 * @return l'identifiant du PSR déposé
	 */
	public static long DeposePsr(Ebics_Config pConfig, String pPartnerId, String pTrnsId, String pOrderID, String pFileFormat,
			String pGrpSts, String pStsRnsInf, String pAddtlStsRnsInf) throws Exception {
		String viUrlRest = pConfig.getUrlPsr();
		try {
			// A base U and CBN code C give U/C/deposePsrProto, so U must not end with a slash.
			URL url = new URL(viUrlRest+"/"+pConfig.getCbnCode()+"/deposePsrProto");
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setDoOutput(true);
			// Redirects are not followed, so a 3xx status falls into the non-200 branch below.
			connection.setInstanceFollowRedirects(false);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setRequestProperty("Accept", "application/json");
			JSONObject RequestJson = new JSONObject();
			RequestJson.put("flux", "EBICS");
			RequestJson.put("contrat", pPartnerId);
			RequestJson.put("idTrns", pTrnsId);
			RequestJson.put("initgPty", pConfig.gethostID());
			RequestJson.put("orgnlMsgId", pOrderID);
			RequestJson.put("orgnlMsgNmId", pFileFormat);
			RequestJson.put("grpSts", pGrpSts);
			RequestJson.put("stsRnsInf", pStsRnsInf);
			RequestJson.put("addtlStsRnsInf", pAddtlStsRnsInf);
			OutputStream os = connection.getOutputStream();
			byte[] input = RequestJson.toString().getBytes("utf-8");
			os.write(input, 0, input.length);
			os.flush();
			if (connection.getResponseCode() !=200) {
				connection.disconnect();
				// This exception is caught by the catch below, so the caller sees the status only
				// inside the EBICS_INTERNAL_ERROR message.
				throw new Exception("La requête a renvoyé le code : "+connection.getResponseCode());
			}
			BufferedReader br = new BufferedReader(
					new InputStreamReader(connection.getInputStream(), "utf-8"));
			StringBuilder response = new StringBuilder();
			String responseLine = null;
			while ((responseLine = br.readLine()) != null) {
				// Lines are trimmed and joined with no separator before the whole text is parsed
				// as one JSON object.
				response.append(responseLine.trim());
			}
			JSONObject ResponseJson = new JSONObject(response.toString());
			connection.disconnect();
			// getLong throws if pResult is missing or not a number, and that also ends as
			// EBICS_INTERNAL_ERROR.
			return ResponseJson.getLong("pResult");
		}
		catch(Exception e) {
			_logger.log(Level.ERROR,"Erreur lors de l'appel du Ws de PSR : "+e.getMessage());
			// Only the text of the original exception is kept; it is not attached as a cause, and
			// the info argument is null.
			throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INTERNAL_ERROR,null,"PSR REST : "+e.getMessage());
		}
	}
}
