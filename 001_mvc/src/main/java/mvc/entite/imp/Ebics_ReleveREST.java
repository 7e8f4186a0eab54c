/*
 * Talks to the statement web service over HTTP POST with JSON bodies. DemandeRlv sends a statement
 * request built from a positional parameter array. It then branches on the response content type:
 * a JSON reply can only mean "no statement", while a multipart reply carries a JSON status part
 * and a binary part that is written to the target file. AcquitteRlv posts the ticket ids from a
 * successful request to acknowledge them. Both public calls return a three-slot array (status
 * code, message, payload) and turn every failure into an Ebics_Exception of kind
 * EBICS_INTERNAL_ERROR.
 */
package mvc.entite.imp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import mvc.obj.Ebics_Config;
import mvc.obj.Ebics_UtilityXML;
import mvc.obj.ebics.Ebics_Exception;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class Ebics_ReleveREST {
	private static Logger _logger = Ebics_Config.GetLogger();

	public Ebics_ReleveREST() {

	}
	
	/**
	 * Reads parameters by position, the same layout RecupererRlv builds: 0 cabinet id, 1 user id,
	 * 2 cse type, 3 file format, 5 and 6 dates, 8 target file path, 9 container; slot 4 and 7 are
	 * not sent. Returns either {RLV_NOFILE, service label, null} or the array filled by
	 * ParseMultiPartReponse.
	 */
	public static Object[] DemandeRlv(Ebics_Config pConfig, Ebics_TransactionManager pTransaction, Object[] parameters) throws Ebics_Exception {
		String viUrlRest = pConfig.getUrlRLV();

		try {
			// The endpoint is the configured base URL, then the bank code, then the operation
			// name, joined by slashes.
			URL url = new URL(viUrlRest + "/" + pConfig.getCbnCode() + "/pmfDemandeRlv");
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setDoOutput(true);
			// Redirects are not followed, so a 3xx status reaches the status check below and ends
			// in an exception.
			connection.setInstanceFollowRedirects(false);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setRequestProperty("Accept", "application/json");
			JSONObject RequestJson = new JSONObject();
			RequestJson.put("flux","EBICS");
			RequestJson.put("abonnementId",parameters[0]);
			RequestJson.put("cusId",parameters[1]);
			RequestJson.put("operationTypeInternal",parameters[2]);
			RequestJson.put("operationType",parameters[3]);			
			RequestJson.put("dateDebut",parameters[5]);			
			RequestJson.put("dateFin",parameters[6]);
			RequestJson.put("btfContainer",parameters[9]);
			// The same compression flag is later passed to ExtractRlv, so the service's zipping
			// and the local decompression always agree.
			RequestJson.put("isZipped",pConfig.get_RlvCompression());

			OutputStream os = connection.getOutputStream();
			byte[] input = RequestJson.toString().getBytes("utf-8");
			os.write(input, 0, input.length);
			os.flush();

			// Any status other than 200 is treated as a failure; the thrown exception is caught
			// below and wrapped.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				BufferedReader br = new BufferedReader(new InputStreamReader((connection.getInputStream()),"utf-8"));
				StringBuilder response = new StringBuilder();
				String responseLine = null;
				while ((responseLine = br.readLine()) != null) {
					response.append(responseLine.trim());
				}
				_logger.log(Level.ERROR, "Erreur lors de l'appel du Ws de relevés : " + response.toString());
				connection.disconnect();
				throw new Exception("La requête a renvoyé le code : " + connection.getResponseCode());
			}

			// Only the media type before any ';' is compared, case-insensitively, so
			// "application/json; charset=utf-8" also matches.
			if (connection.getContentType()!=null && "application/json".equalsIgnoreCase(connection.getContentType().split(";")[0].trim())) {
				BufferedReader br = new BufferedReader(new InputStreamReader((connection.getInputStream()),"utf-8"));
				StringBuilder response = new StringBuilder();
				String responseLine = null;
				while ((responseLine = br.readLine()) != null) {
					response.append(responseLine.trim());
				}
				connection.disconnect();
				JSONObject ResponseJson = new JSONObject(response.toString());
				JSONObject viResultat = ResponseJson.getJSONObject("resultat");
				String viCode = viResultat.getString("code");
				// A JSON-only reply is accepted only as "no statement available"; any other code
				// in it is an error, because a real statement must arrive as multipart.
				if (viCode.equals("AUCUN_RLV")) {
					Object[] TabResultReleve = new Object[3];
					TabResultReleve[0] = Ebics_RlvManager.RLV_NOFILE;
					TabResultReleve[1] = viResultat.getString("libelle");
					TabResultReleve[2] = null; 
					return TabResultReleve; 
				} else {
					throw new Exception("Content non attendu : " + response);
				}

			} else if (connection.getContentType().contains("multipart/form-data")) {
				 // Slot 8 of the parameters is the file the binary part is written to.
				 return ParseMultiPartReponse(connection.getInputStream(),(String)parameters[8],pConfig.get_RlvCompression());
			} else {
				throw new Exception("ContentType non attendu : " + connection.getContentType());
			}
		} catch (Exception e) {
			_logger.log(Level.ERROR, "Erreur lors de l'appel du Ws de relevés : " + e.getMessage());
		    	throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INTERNAL_ERROR, null, "RLV REST : " + e.getMessage());
		}
	}

	/**
	 * Buffers the whole response in memory and handles its parts in order. The JSON part fills the
	 * result array and the binary part is written to disk. If no JSON part is present, the
	 * returned array stays {null, null, null}. The file may already be written before a later JSON
	 * part is found invalid.
	 */
	private static Object[] ParseMultiPartReponse(InputStream pContentResponse, String pRlvFileName, boolean pCompressed) throws MessagingException, IOException, Ebics_Exception {
		// The boundary is fixed here rather than read from the response header, so the service
		// must delimit its parts with exactly this string.
		ByteArrayDataSource ds = new ByteArrayDataSource(pContentResponse,"multipart/form-data;boundary=XXXXXXXXXXXXXXXXXXXpmfBoundaryXXXXXXXXXXXXXXXXXXX");
		MimeMultipart mp = new MimeMultipart(ds);
		System.out.println(mp.getCount());
		Object[] TabResultReleve = new Object[3];
		for (int i = 0; i < mp.getCount(); i++) {
			BodyPart bodyPart = mp.getBodyPart(i);
			if (bodyPart.isMimeType("application/json")) {
				_logger.info("text/plain " + bodyPart.getContentType());
				_logger.info("text/plain " + bodyPart.getContent());
				ExtractJsonInfo(bodyPart.getInputStream(),TabResultReleve);
			} else if (bodyPart.isMimeType("data/binary")) {
				_logger.info("application/octet-stream " + bodyPart.getContentType());
				ExtractRlv(pRlvFileName,bodyPart.getInputStream(),pCompressed);
			} else {
				// Parts of any other type are logged and skipped.
				_logger.warn("default " + bodyPart.getContentType());
			}
		}
		return TabResultReleve;
	}

	private static void ExtractRlv(String pFileName, InputStream pData, boolean pCompressed) throws IOException {
		File RlvFile = new File(pFileName);
		// The Boolean constant unboxes, so this is a plain boolean test; uncompressed data is
		// copied as-is, overwriting any existing file.
		if (pCompressed == Boolean.FALSE) {
			Files.copy(pData, RlvFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			IOUtils.closeQuietly(pData);
		} else {
			// When compressed, the stream and target file name are handed to decompressGzip
			// instead.
			Ebics_UtilityXML.decompressGzip(pFileName, pData);
		}
	}

	/**
	 * Expects {"resultat":{"code":...}}. Only code "OK" fills the result; any other code, or
	 * malformed JSON, is logged and rethrown as Ebics_Exception through the catch below.
	 */
	private static void ExtractJsonInfo(InputStream pData, Object[] pResult) throws Ebics_Exception  {
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(pData,"utf-8"));
			StringBuilder response = new StringBuilder();
			String responseLine = null;
			while ((responseLine = br.readLine()) != null) {
				response.append(responseLine.trim());
			}
			JSONObject ResponseJson = new JSONObject(response.toString());
			JSONObject viResultat = ResponseJson.getJSONObject("resultat");
			String viCode = viResultat.getString("code");
			if (viCode.equals("OK")) {
				pResult[0] = Ebics_RlvManager.RLV_OK;
				pResult[1] = "";
				// The ticket array is rendered as JSON and its outer brackets stripped, e.g.
				// [12,34] becomes "12,34", the comma-separated form that AcquitteRlv later splits.
				pResult[2] = viResultat.getJSONArray("ticketIds").toString().replaceAll("^\\[|\\]$", "");
				return;
			}
			_logger.log(Level.ERROR, "Erreur lors de l'appel du Ws de relevés, code retour non Ok  : " + viCode);
			throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INTERNAL_ERROR, null, "RLV REST : " + "invalide return code");
		} catch (Exception e) {
			_logger.log(Level.ERROR, "Erreur lors de l'appel du Ws de relevés : " + e.getMessage());
			throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INTERNAL_ERROR, null, "RLV REST : " + e.getMessage());
		}
	}


	/**
	 * Parameter layout matches the array built by Ebics_RlvManager.AcquitteRlv: 0 cabinet id, 1
	 * customer id, 2 bank code (not sent here), 3 comma-separated ticket ids, 4 EBICS message id.
	 * On success it returns {RLV_OK, "", rlvHistoId}.
	 */
	public static Object[] AcquitteRlv(Ebics_Config pConfig, Object[] parameters) throws Ebics_Exception {
		String viUrlRest = pConfig.getUrlRLV();

		try {
			URL url = new URL(viUrlRest + "/" + pConfig.getCbnCode() + "/pmfAcquitRlv");
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setDoOutput(true);
			connection.setInstanceFollowRedirects(false);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setRequestProperty("Accept", "application/json");
			JSONObject RequestJson = new JSONObject();
			RequestJson.put("flux","EBICS");
			RequestJson.put("abonnementId",parameters[0]);
			RequestJson.put("cusId",parameters[1]);
			// "12,34" becomes [12, 34]. Any item that is not a bare integer throws
			// NumberFormatException and fails the whole call; this includes an empty list or a
			// space after a comma, as in "12, 34".
			String[] arrayOfValues = parameters[3].toString().split(",");
			Integer[] intArray = new Integer[arrayOfValues.length];
			for (int i = 0; i < arrayOfValues.length; i++) {
				intArray[i] = Integer.parseInt(arrayOfValues[i]);
			}
			RequestJson.put("ticketIdList",new JSONArray(intArray));
			RequestJson.put("msgEbicsId",parameters[4]);

			OutputStream os = connection.getOutputStream();
			byte[] input = RequestJson.toString().getBytes("utf-8");
			os.write(input, 0, input.length);
			os.flush();

			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				BufferedReader br = new BufferedReader(new InputStreamReader((connection.getInputStream()),"utf-8"));
				StringBuilder response = new StringBuilder();
				String responseLine = null;
				while ((responseLine = br.readLine()) != null) {
					response.append(responseLine.trim());
				}
				_logger.log(Level.ERROR, "Erreur lors de l'appel du Ws de relevés : " + response.toString());
				connection.disconnect();
				throw new Exception("La requête a renvoyé le code : " + connection.getResponseCode());
			}

			if (connection.getContentType()!=null && "application/json".equalsIgnoreCase(connection.getContentType().split(";")[0].trim())) {
				BufferedReader br = new BufferedReader(new InputStreamReader((connection.getInputStream()),"utf-8"));
				StringBuilder response = new StringBuilder();
				String responseLine = null;
				while ((responseLine = br.readLine()) != null) {
					response.append(responseLine.trim());
				}
				connection.disconnect();
				JSONObject ResponseJson = new JSONObject(response.toString());
				JSONObject viResultat = ResponseJson.getJSONObject("resultat");
				String viCode = viResultat.getString("code");
				// Acknowledgement success must come as JSON with code "OK"; the history id is read
				// as an int.
				if (viCode.equals("OK")) {
								Object[] TabResultReleve = new Object[3];
					TabResultReleve[0] = Ebics_RlvManager.RLV_OK;
					TabResultReleve[1] = "";
					TabResultReleve[2] = viResultat.getInt("rlvHistoId"); 
					return TabResultReleve; 
				} else {
					throw new Exception("Erreur lors de l'acquittement des relevés : " + response);
				}
			} else {
				// Unlike DemandeRlv, no multipart reply is accepted here.
				throw new Exception("ContentType non attendu : " + connection.getContentType());
			}
		} catch (Exception e) {
			_logger.log(Level.ERROR, "Erreur lors de l'appel du Ws de relevés : " + e.getMessage());
		    	throw new Ebics_Exception(Ebics_Exception.enumErrCode.EBICS_INTERNAL_ERROR, null, "RLV REST : " + e.getMessage());
		}
	}
	
	
	/**
	 * Parses a multipart response saved in a local file and writes the statement uncompressed,
	 * bypassing any HTTP call.
	 */
	public static void main(String[] args) throws MessagingException, IOException, Ebics_Exception {
		FileInputStream viFile = new FileInputStream("d:/temp/streamcontent.txt");
		ParseMultiPartReponse(viFile,"d:/temp/FicRlv.txt",Boolean.FALSE);
	}
}
