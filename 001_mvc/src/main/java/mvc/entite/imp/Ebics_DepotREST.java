/*
 * Sends a deposit request to a REST service as a multipart/form-data POST and turns its JSON
 * answer into the four-slot result array that Ebics_DepotManager reads. The request always carries
 * a jsonData part built from the caller's parameter array. The file bytes follow as a second part
 * only when no shared deposit directory is configured; otherwise the JSON names the file path
 * instead. The response must be HTTP 200, typed application/json, with resultat.code equal to OK,
 * and any other outcome, including I/O and JSON errors, ends as an Ebics_Exception.
 */
package mvc.entite.imp;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import mvc.obj.Ebics_Config;
import mvc.obj.ebics.Ebics_Exception;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class Ebics_DepotREST {
	private static Logger _logger = Ebics_Config.GetLogger();

	/**
	 * Result slots: 0 the code ("OK"), 1 libelle, 2 fileId as a Long, 3 fileTransfertId; a key
	 * absent from resultat leaves its slot null. Parameter slot 4 is not read here; the CBN code
	 * in the URL comes from the configuration.
	 */
	public static Object[] Depot(Ebics_Config pConfig, Ebics_TransactionManager pTransaction, Object[] parameters)
	throws Ebics_Exception{
		String viUrlRest = pConfig.getUrlDepot();
		// With a shared directory configured, only the file path is sent and no file part is
		// attached.
		boolean bShared=pConfig.getSharedDepot()!=null;
		// A random UUID boundary makes it improbable that the marker appears inside the JSON or
		// the file bytes.
		String viboundary=UUID.randomUUID().toString();
		String LINE="\r\n";
		
		if (bShared){
			_logger.info("          dir: "+pConfig.getSharedDepot());
		}
		
        try {
        	// The CBN code becomes a path segment between the configured base URL and
        	// pmfDepotFicEx.
        	URL url = new URL(viUrlRest + "/" + pConfig.getCbnCode() + "/pmfDepotFicEx");
        	HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        	
            connection.setDoOutput(true); 
            // Redirects are not followed, so a 3xx reply falls into the non-200 branch.
            connection.setInstanceFollowRedirects(false); 
            connection.setRequestMethod("POST"); 
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary="+viboundary);
            connection.setRequestProperty("Accept", "application/json");
           
            JSONObject RequestJson 			= new JSONObject();
            // fileIfNotMime holds the path in shared mode and is empty when the file travels as
            // its own part.
            RequestJson.put("fileIfNotMime",(bShared?parameters[0]:""));
            RequestJson.put("abonnementId",	parameters[5]);    
            RequestJson.put("userId", 		parameters[6]);             
            RequestJson.put("contrat", 		"");                
            RequestJson.put("flux", 		"EBICS");
            RequestJson.put("msgEbicsId",	parameters[1]);
            RequestJson.put("fileOperationTypeInternal",	parameters[2]);
            RequestJson.put("fileOperationType",	parameters[3]);
            RequestJson.put("isFileZipped",	parameters[7]);
            RequestJson.put("btfContainer",	"");             
            RequestJson.put("isSaisie",	false);                
            RequestJson.put("proofFileIfNotMime",	"");
            RequestJson.put("proofFileType",	"");
            RequestJson.put("isProofFileZipped",	"");
            RequestJson.put("isSignature",	parameters[8]);
            
            //STREAM multipart
            OutputStream os = connection.getOutputStream(); 
            // The writer and the raw stream write to the same connection output, so the writer is
            // flushed before raw bytes go out to keep part headers ahead of the file data.
            PrintWriter writer = new PrintWriter(os,true);

            // Each part opens with the boundary line, then its headers, then an empty CRLF line
            // before its body.
            writer.append("--" + viboundary).append(LINE);
            writer.append("Content-Disposition: form-data; name=\"jsonData\"").append(LINE);
            writer.append("Content-Type: text/plain; charset=utf-8").append(LINE);
            writer.append(LINE);
            writer.append(RequestJson.toString()).append(LINE);
            writer.flush();
     
            if (!bShared){
	            writer.append("--" + viboundary).append(LINE);
	            writer.append("Content-Disposition: form-data; name=\"fichierAttache\"; filename=\"remise.txt\"").append(LINE);
	            writer.append("Content-Type: binary").append(LINE);
	            writer.append("Content-Transfer-Encoding: BINARY").append(LINE);
		        writer.append(LINE);
		        writer.flush();
		        
	            FileInputStream inputStream = new FileInputStream((String)parameters[0]);
	            byte[] buffer = new byte[4096];
	            int bytesRead = -1;
	            // Copies the file in 4096-byte chunks straight to the connection stream, bypassing
	            // the writer's character encoding.
	            while ((bytesRead = inputStream.read(buffer)) != -1) {
	                os.write(buffer, 0, bytesRead);
	            }
	
	            os.flush();
	            inputStream.close();
	            // The CRLF after the file bytes separates them from the closing boundary.
	            writer.append(LINE);
	            writer.flush();
            }
            
            //fileAttach done
            //flux done
            writer.append("--" + viboundary + "--").append(LINE);
            writer.flush();
            
            os.flush();
            os.close();

            // check response
            _logger.log(Level.INFO, "Appel du Ws de dépôt...");
            
            // getResponseCode sends the request and waits for the reply; a 404 is reported as a
            // bad URL without reading the body, while other codes log the error body first.
            if (connection.getResponseCode() != 200) {
            	_logger.log(Level.INFO, "Retour appel du Ws de dépôt ko");

				if (connection.getResponseCode()==404){
            		_logger.log(Level.ERROR, "Erreur lors de l'appel du Ws de dépôt : Url not found");
	                throw new Exception("La requête a renvoyé le code : "+connection.getResponseCode()+" Url invalide : "+viUrlRest);
            	}else{
	                // Le corps d'une réponse en erreur se lit sur le flux d'erreur
	                BufferedReader br = new BufferedReader(new InputStreamReader((connection.getErrorStream()), "utf-8"));
	
	                StringBuilder response = new StringBuilder();
	                String responseLine = null;
	                // Lines are trimmed and joined with no separator, which drops line breaks but
	                // keeps JSON parseable.
	                while ((responseLine = br.readLine()) != null) {
	                    response.append(responseLine.trim());
	                }
	        		_logger.log(Level.ERROR, "Erreur lors de l'appel du Ws de dépôt : "+response.toString());
	                connection.disconnect();
	                throw new Exception("La requête a renvoyé le code : "+connection.getResponseCode());	                
            	}
            }
        	_logger.log(Level.INFO, "Retour appel du Ws de dépôt ok");
            
            // Only the media type before any ';' is compared, so "application/json; charset=utf-8"
            // passes; a missing header fails.
            if ( connection.getContentType()==null || !"application/json".equalsIgnoreCase(connection.getContentType().split(";")[0].trim())){
                throw new Exception("ContentType non attendu : "+connection.getContentType());
            }
            
            BufferedReader br = new BufferedReader(new InputStreamReader((connection.getInputStream()), "utf-8"));
            	
            StringBuilder response = new StringBuilder();
            String responseLine = null;
            while ((responseLine = br.readLine()) != null) {
                response.append(responseLine.trim());
            }
            
            connection.disconnect();

            JSONObject ResponseJson 	= new JSONObject(response.toString());
            JSONObject viResultat	 	= ResponseJson.getJSONObject("resultat");
            
            String viCode				= viResultat.getString("code");
            // The comparison is case-sensitive, and any code other than OK throws with the whole
            // body in the message.
            if (!viCode.equals("OK"))
                throw new Exception("Content non attendu : "+response);
            
            Object[] TabResultReleve = new Object[4];
            TabResultReleve[0]=viCode;

            if (viResultat.has("libelle"))
            	TabResultReleve[1]=viResultat.getString("libelle");
            
            if (viResultat.has("fileId"))
            	TabResultReleve[2]=viResultat.getLong("fileId");
            
            if (viResultat.has("fileTransfertId"))
            	TabResultReleve[3]=viResultat.getString("fileTransfertId");
            
            return TabResultReleve;
            
        } catch (Exception e) {
    		// Every failure, including the exceptions thrown above, is rewrapped with an "RLV REST
    		// : " prefix and the original message.
    		_logger.log(Level.ERROR, "Erreur lors de l'appel du Ws de dépôt : "+e.getMessage());
            throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INTERNAL_ERROR,null,"RLV REST : "+ e.getMessage());
        }
	}

}
