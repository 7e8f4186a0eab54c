/*
 * Asks a remote REST service whether a certificate is revoked. check builds a per-code URL from
 * the base URL given to the constructor, POSTs the certificate's DER bytes as base64 inside a JSON
 * body, reads the JSON reply and maps its numeric ctrlCrlRes to the checker convention: 0 valid, 1
 * revoked, 2 other, -1 error. Transport, HTTP and parsing failures, and unlisted result codes, end
 * as an X509CheckException with error code -1.
 */
package dallavio.x509;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.X509Certificate;

import mvc.obj.Ebics_Config;
import mvc.obj.Ebics_UtilityXML;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/**
 * <p>Titre : Ctrl Certificate </p>
 * <p>Description : Permet de controler un certificat en utilisant un webservice</p>
 */
public class RESTCheck extends X509Check{
    /** URL du webservice WS Dialogue PMF*/
    private String _wsURL = null;

    /**
     * One logger shared by all instances, taken from Ebics_Config at class load.
     */
    private static Logger _logger = Ebics_Config.GetLogger();

    /**
    *  Contructeur du controleur de certificats via le webservice REST.
    * @param wsURL  URL de base du webservice
    */
     public RESTCheck(String wsURL) throws Exception{
    	 // The base URL is kept both as serverAccess in the base class and in _wsURL, which check
    	 // reads.
    	 super(wsURL);
		_wsURL = wsURL;
     }

     /**
      * Envoie le certificat (DER encodé en base64) au webservice de contrôle des CRL
      * @return 0 valide, 1 révoqué, 2 autre, -1 erreur
      */
     int check(X509Certificate certificat, Object cbnCode) throws X509CheckException {

    	 URL url;
		try {
			// cbnCode is placed as a path segment using its string form, so base "W" and code
			// "123" give "W/123/pmfControleCrl".
			url = new URL(_wsURL + "/" + cbnCode + "/pmfControleCrl");
	    	HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			 connection.setDoOutput(true);
		     // With redirects off, a 3xx reply is seen as a non-200 code and fails the check.
		     connection.setInstanceFollowRedirects(false);
		     connection.setRequestMethod("POST");
		     connection.setRequestProperty("Content-Type", "application/json");
		     connection.setRequestProperty("Accept", "application/json");

			JSONObject RequestJson = new JSONObject();
			byte[] data  =  certificat.getEncoded();
			String certB64 = Ebics_UtilityXML.EncoderBase64(data);
			RequestJson.put("certificat", certB64);
			// tailleCert is the length of the base64 text, not of the DER bytes.
			RequestJson.put("tailleCert", certB64.length());
			RequestJson.put("typeCert", "DER");

			OutputStream os = connection.getOutputStream();
		    byte[] input = RequestJson.toString().getBytes("utf-8");
		    os.write(input, 0, input.length);
		    os.flush();
		    //Exécution des requêtes
		    if (connection.getResponseCode() != 200) {
		    	// A status other than 200 logs the body and throws a plain Exception, which the
		    	// catch at the end converts to X509CheckException(-1).
		    	BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
		    	StringBuilder response = new StringBuilder();
		    	String responseLine = null;
		    	while ((responseLine = br.readLine()) != null) {
		    		response.append(responseLine.trim());
		    	}
		    	_logger.log(Level.ERROR,"Erreur lors de l'appel du Ws d'\u00e9v\u00e8nements : " + response.toString());
		    	connection.disconnect();
		    	throw new Exception("La requ\u00eate a renvoy\u00e9 le code : "+ connection.getResponseCode());
		    }
		    BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
	    	StringBuilder response = new StringBuilder();
	    	String responseLine = null;
	    	while ((responseLine = br.readLine()) != null) {
	    		response.append(responseLine.trim());
	    	}
	    	_logger.log(Level.INFO, "R\u00e9ponse Ws Ctrl Crl  : " + response.toString());
	    	// The reply must hold a resultat object with an integer ctrlCrlRes; a missing key or
	    	// malformed JSON throws and is converted to error -1 below.
	    	JSONObject ResponseJson = new JSONObject(response.toString());
	    	connection.disconnect();
	    	JSONObject ResultatJson = ResponseJson.getJSONObject("resultat");
	    	int rtn = ResultatJson.getInt("ctrlCrlRes");
	    	if (rtn == 0) {
	    		Ebics_Config.GetLogger().info("<<< WSpmf: rtn=" + rtn);
	    	} else {
	    		Ebics_Config.GetLogger().info("<<< WSpmf: rtn=" + rtn + " - " + ResultatJson.getString("code") + ": " + ResultatJson.getString("libelle"));
	    	}



			// Only 0, 33 and 34 are verdicts; 32 and 4 map to -1 after an error log, and any other
			// code throws.
			if (rtn==0) return 0;               	// Valide
	    	if (rtn==33) return 1;              	// REVOKED
	    	if (rtn==34) return 2;                  // AUTRE
	        // erreur gérée mais code à re-traduire
			Ebics_Config.GetLogger().error("*** Web Service ERROR rtn="+rtn);
			if (rtn==32) return -1;                 // Date Or Sign ERROR
	        if (rtn==4) return -1;                 // Date Or Sign ERROR
			// affectation d'un code générique d'erreur
			Ebics_Config.GetLogger().error("WSpmf: erreur non r\u00e9pertori\u00e9e: "+rtn);
	        // Thrown inside the try, so the catch rewraps it: the final exception keeps code -1
	        // and carries this one's message, "-1-" followed by code and libelle, as its text.
	        throw new X509CheckException(-1, ResultatJson.getString("code") + ": " + ResultatJson.getString("libelle"));
		} catch (Exception e) {
			_logger.log(Level.ERROR, "Erreur lors de l'appel du Ws de control des CRL : " + e.getMessage());
			throw new X509CheckException(-1, e.getMessage());
		}
    	 
     }
}
