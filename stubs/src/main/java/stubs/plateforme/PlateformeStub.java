/*
 * The SOAP endpoint classes and the REST handler turn each platform call into a call to shared
 * methods of one PlateformeStub, so both modes read and write the same folder state. Deposit ids
 * come from counting the .dat files already in depots. The pending statement handed out is the one
 * whose .rlv file name sorts first. Event and PSR ids are the line count of their log after the
 * new line is appended. For SOAP statement requests, Releve puts the bytes in the message context,
 * and the PieceJointe handler, registered only on WS_RLV, attaches them to the outbound reply.
 * start must run before stop, which uses the server that start creates.
 */
package stubs.plateforme;

import com.dallavio.services.soap.ws_ctrl_crl_wsdl.CEDRICOMWSCTRLCRLPortType;
import com.dallavio.services.soap.ws_depot_wsdl.CEDRICOMWSDEPOTPortType;
import com.dallavio.services.soap.ws_gestevt_wsdl.CEDRICOMWSGESTEVTPortType;
import com.dallavio.services.soap.ws_psrdepot_wsdl.CEDRICOMWSPSRDEPOTPortType;
import com.dallavio.services.soap.ws_rlv_wsdl.CEDRICOMWSRLVPortType;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import cyvevia.evenement.ParametreEvenement;
import cyvevia.evenement.TableParametreEvenement;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Set;

import javax.activation.DataHandler;
import javax.annotation.Resource;
import javax.jws.WebService;
import javax.mail.BodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.xml.ws.Endpoint;
import javax.xml.ws.Holder;
import javax.xml.ws.WebServiceContext;
import javax.xml.namespace.QName;
import javax.xml.soap.AttachmentPart;
import javax.xml.ws.handler.Handler;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * STAND-IN de la plateforme centrale de la banque (système extérieur, non livré avec ce projet).
 *
 * Sert sur localhost, en SOAP et en REST, les opérations que le serveur EBICS appelle :
 * dépôt de fichiers (pmfDepotFicEx), relevés (pmfDemandeRlv, pmfAcquitRlv), événements (deposeEvenement),
 * PSR (deposePsrProto) et contrôle CRL (pmfControleCRL). Son état est dans un dossier :
 * depots/ (fichiers déposés), releves/<n>.rlv (relevés en attente, n = ticket) et releves/acquittes/,
 * evenements.log, psr.log et revoques.txt (numéros de série révoqués, en décimal, un par ligne).
 *
 * URLs (port P) : SOAP http://localhost:P/soap/WS_DEPOT, WS_RLV, WS_GESTEVT, WS_PSRDEPOT, WS_CTRL_CRL ;
 * REST http://localhost:P/rest (le serveur ajoute /<CBN>/<opération>).
 * Les opérations des interfaces SOAP que le serveur n'appelle pas répondent qu'elles ne sont pas servies.
 *
 * Usage : java stubs.plateforme.PlateformeStub <port> <dossier>
 */
public class PlateformeStub {

	private static final String BOUNDARY = "XXXXXXXXXXXXXXXXXXXpmfBoundaryXXXXXXXXXXXXXXXXXXX";

	private final File _dir;
	private HttpServer _server;

	public PlateformeStub(File dir) {
		_dir = dir;
		new File(dir, "depots").mkdirs();
		new File(dir, "releves/acquittes").mkdirs();
	}

	private static UnsupportedOperationException nonServi() {
		return new UnsupportedOperationException("opération non servie par le stand-in de la plateforme");
	}

	private synchronized long append(String name, String line) throws IOException {
		File file = new File(_dir, name);
		Files.write(file.toPath(), (line.replace("\n", " ") + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8).size();
	}

	// ------------------------------------------------------------ travail commun aux deux modes

	/** Range un fichier déposé ; rend son identifiant */
	synchronized long depose(String msgEbicsId, String operationType, byte[] data) throws IOException {
		File[] files = new File(_dir, "depots").listFiles((d, n) -> n.endsWith(".dat"));
		long id = files.length + 1;
		Files.write(new File(_dir, "depots/" + id + "_" + operationType + "_" + msgEbicsId + ".dat").toPath(), data);
		return id;
	}

	/** Le premier relevé en attente : { ticket, contenu }, null s'il n'y en a pas */
	synchronized Object[] releve() throws IOException {
		File[] files = new File(_dir, "releves").listFiles((d, n) -> n.endsWith(".rlv"));
		if (files == null || files.length == 0)
			return null;
		Arrays.sort(files);
		return new Object[] { Integer.parseInt(files[0].getName().replace(".rlv", "")), Files.readAllBytes(files[0].toPath()) };
	}

	/** Acquitte les tickets : les relevés passent dans releves/acquittes ; rend le nombre acquitté */
	synchronized long acquitte(String tickets) {
		long n = 0;
		for (String t : tickets.split(",")) {
			File f = new File(_dir, "releves/" + t.trim() + ".rlv");
			if (f.renameTo(new File(_dir, "releves/acquittes/" + f.getName())))
				n++;
		}
		return n;
	}

	/** Contrôle CRL : 0 valide, 33 révoqué, 4 certificat illisible */
	int controleCrl(String certB64) throws IOException {
		X509Certificate cert;
		try {
			cert = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(certB64)));
		} catch (Exception e) {
			return 4;
		}
		File revoked = new File(_dir, "revoques.txt");
		if (revoked.exists())
			for (String line : Files.readAllLines(revoked.toPath(), StandardCharsets.UTF_8))
				if (!line.trim().isEmpty() && new BigInteger(line.trim()).equals(cert.getSerialNumber()))
					return 33;
		return 0;
	}

	// ------------------------------------------------------------ SOAP

	@WebService(endpointInterface = "com.dallavio.services.soap.ws_depot_wsdl.CEDRICOMWSDEPOTPortType",
			targetNamespace = "http://www.dallavio.com/services/soap/WS_DEPOT.wsdl", serviceName = "DALLAVIO_WS_DEPOT", portName = "DALLAVIO_WS_DEPOT")
	public static class Depot implements CEDRICOMWSDEPOTPortType {
		private final PlateformeStub _p;

		Depot(PlateformeStub p) {
			_p = p;
		}

		@Override
		public void pmfDepotFicEx(String pFileIfNotMime, long pAbonnementId, long pUserId, String pContrat, String pFlux, String pMsgEbicsId,
				String pFileOperationTypeInternal, String pFileOperationType, boolean pIsFileZipped, String pBTFContainer, String pBankCode,
				boolean pIsSaisie, String pProofFileIfNotMime, String pProofFileType, boolean pIsProofFileZipped, long pIsSignature,
				DataHandler pFichierAttache, byte[] pFichierPreuve, String pIdentifiantExterne, String pUsrIdent, String pRefExtBanque,
				Holder<Integer> pResultCode, Holder<String> pResultDetail, Holder<Long> pFileId, Holder<String> pFileTransfertId) {
			try {
				byte[] data;
				if (pFichierAttache != null) {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					pFichierAttache.writeTo(bos);
					data = bos.toByteArray();
				} else
					data = Files.readAllBytes(new File(pFileIfNotMime).toPath());
				long id = _p.depose(pMsgEbicsId, pFileOperationType, data);
				pResultCode.value = 0;
				pResultDetail.value = "Dépôt enregistré";
				pFileId.value = id;
				pFileTransfertId.value = "T" + id;
			} catch (IOException e) {
				pResultCode.value = 1;
				pResultDetail.value = e.toString();
				pFileId.value = 0L;
				pFileTransfertId.value = "";
			}
		}

		@Override
		public void pmfDepotFic(String a, long b, long c, String d, boolean e, String f, boolean g, String h, String i, boolean j, long k, byte[] l,
				byte[] m, String n, String o, String p, Holder<Integer> q, Holder<String> r, Holder<Long> s, Holder<String> t) {
			throw nonServi();
		}

		@Override
		public long testDime() {
			throw nonServi();
		}

		@Override
		public void testBnk(String a, Holder<Integer> b, Holder<String> c) {
			throw nonServi();
		}

		@Override
		public void pmfDepotFicContrat(String a, String b, String c, String d, boolean e, String f, boolean g, String h, String i, boolean j, long k,
				byte[] l, byte[] m, String n, String o, String p, Holder<Integer> q, Holder<String> r, Holder<Long> s, Holder<String> t) {
			throw nonServi();
		}
	}

	@WebService(endpointInterface = "com.dallavio.services.soap.ws_rlv_wsdl.CEDRICOMWSRLVPortType",
			targetNamespace = "http://www.dallavio.com/services/soap/WS_RLV.wsdl", serviceName = "DALLAVIO_WS_RLV", portName = "DALLAVIO_WS_RLV")
	public static class Releve implements CEDRICOMWSRLVPortType {
		private final PlateformeStub _p;
		@Resource
		private WebServiceContext _context;

		Releve(PlateformeStub p) {
			_p = p;
		}

		@Override
		public void pmfDemandeRlv(long pAbonnementId, long pCusId, String a, String pFlux, String pOperationTypeInternal, String pOperationType,
				String pBankCode, String pDateDebut, String pDateFin, String pNumeroCompte, boolean pIsZipped, String pBTFContainer,
				Holder<Integer> pResultCode, Holder<String> pResultDetail, Holder<String> pTicketIdList) {
			try {
				Object[] releve = _p.releve();
				if (releve == null) {
					pResultCode.value = 10;
					pResultDetail.value = "Aucun relevé";
					pTicketIdList.value = "";
					return;
				}
				// le relevé est la pièce jointe de la réponse (ajoutée par PieceJointe)
				_context.getMessageContext().put(PieceJointe.RELEVE, releve[1]);
				pResultCode.value = 0;
				pResultDetail.value = "";
				pTicketIdList.value = "" + releve[0];
			} catch (IOException e) {
				pResultCode.value = 1;
				pResultDetail.value = e.toString();
				pTicketIdList.value = "";
			}
		}

		@Override
		public void pmfAcquitRlv(long pAbonnementId, long pCusId, String a, String pFlux, String pBankCode, String pTicketIdList, String pMsgEbicsId,
				Holder<Integer> pResultCode, Holder<String> pResultDetail, Holder<Long> pRlvHistoId) {
			pRlvHistoId.value = _p.acquitte(pTicketIdList);
			pResultCode.value = 0;
			pResultDetail.value = "";
		}

		@Override
		public void pmfDemandeRlvContrat(String a, String b, String c, String d, String e, String f, String g, String h, boolean i, String j,
				Holder<Integer> k, Holder<String> l, Holder<String> m) {
			throw nonServi();
		}

		@Override
		public void pmfAcquitRlvContrat(String a, String b, String c, String d, String e, Holder<Integer> f, Holder<String> g, Holder<Long> h) {
			throw nonServi();
		}

		@Override
		public void testBnk(String a, Holder<Integer> b, Holder<String> c) {
			throw nonServi();
		}
	}

	/** Ajoute à la réponse SOAP le relevé laissé par Releve.pmfDemandeRlv, en pièce jointe */
	public static class PieceJointe implements SOAPHandler<SOAPMessageContext> {
		static final String RELEVE = "stubs.plateforme.releve";

		@Override
		public boolean handleMessage(SOAPMessageContext context) {
			byte[] releve = (byte[]) context.get(RELEVE);
			if ((Boolean) context.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY) && releve != null) {
				AttachmentPart part = context.getMessage().createAttachmentPart(new DataHandler(new ByteArrayDataSource(releve, "application/octet-stream")));
				part.setContentId("<releve>");
				context.getMessage().addAttachmentPart(part);
			}
			return true;
		}

		@Override
		public boolean handleFault(SOAPMessageContext context) {
			return true;
		}

		@Override
		public void close(MessageContext context) {
		}

		@Override
		public Set<QName> getHeaders() {
			return null;
		}
	}

	@WebService(endpointInterface = "com.dallavio.services.soap.ws_gestevt_wsdl.CEDRICOMWSGESTEVTPortType",
			targetNamespace = "http://www.dallavio.com/services/soap/WS_GESTEVT.wsdl", serviceName = "DALLAVIO_WS_GESTEVT", portName = "DALLAVIO_WS_GESTEVT")
	public static class Evenement implements CEDRICOMWSGESTEVTPortType {
		private final PlateformeStub _p;

		Evenement(PlateformeStub p) {
			_p = p;
		}

		@Override
		public long deposeEvenement(String pCodeBank, String pTypeEvenement, String pGravite, String pSource, String pOrigine, String pResume,
				String pMessage, TableParametreEvenement pParametres, int pNbMajCompteur) {
			JSONObject evt = new JSONObject().put("banque", pCodeBank).put("typeEvenement", pTypeEvenement).put("gravite", pGravite)
					.put("resume", pResume).put("message", pMessage);
			for (ParametreEvenement p : pParametres.getItem())
				evt.put(p.getSvClef(), p.getSvValeur());
			try {
				return _p.append("evenements.log", evt.toString());
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public void testBnk(String a, Holder<Integer> b, Holder<String> c) {
			throw nonServi();
		}

		@Override
		public boolean marqueEvenemement(String a, long b) {
			throw nonServi();
		}
	}

	@WebService(endpointInterface = "com.dallavio.services.soap.ws_psrdepot_wsdl.CEDRICOMWSPSRDEPOTPortType",
			targetNamespace = "http://www.dallavio.com/services/soap/WS_PSRDEPOT.wsdl", serviceName = "DALLAVIO_WS_PSRDEPOT", portName = "DALLAVIO_WS_PSRDEPOT")
	public static class Psr implements CEDRICOMWSPSRDEPOTPortType {
		private final PlateformeStub _p;

		Psr(PlateformeStub p) {
			_p = p;
		}

		@Override
		public long deposePsrProto(String pCodeBank, String pFlux, String pContrat, String pIdTrns, String pInitgPty, String pOrgnlMsgId,
				String pOrgnlMsgNmId, String pGrpSts, String pStsRnsInf, String pAddtlStsRnsInf) {
			try {
				return _p.append("psr.log", new JSONObject().put("banque", pCodeBank).put("contrat", pContrat).put("idTrns", pIdTrns)
						.put("orgnlMsgId", pOrgnlMsgId).put("orgnlMsgNmId", pOrgnlMsgNmId).put("grpSts", pGrpSts).put("stsRnsInf", pStsRnsInf).toString());
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public long testBnk(String a) {
			throw nonServi();
		}
	}

	@WebService(endpointInterface = "com.dallavio.services.soap.ws_ctrl_crl_wsdl.CEDRICOMWSCTRLCRLPortType",
			targetNamespace = "http://www.dallavio.com/services/soap/WS_CTRL_CRL.wsdl", serviceName = "DALLAVIO_WS_CTRL_CRL", portName = "DALLAVIO_WS_CTRL_CRL")
	public static class ControleCrl implements CEDRICOMWSCTRLCRLPortType {
		private final PlateformeStub _p;

		ControleCrl(PlateformeStub p) {
			_p = p;
		}

		@Override
		public void pmfControleCRL(String pCertificat, int pTailleCert, String pTypeCert, String pCBNCode, Holder<Integer> pResultCode, Holder<String> pResultDetail) {
			try {
				pResultCode.value = _p.controleCrl(pCertificat);
				pResultDetail.value = pResultCode.value == 33 ? "certificat révoqué" : "";
			} catch (IOException e) {
				pResultCode.value = 32;
				pResultDetail.value = e.toString();
			}
		}

		@Override
		public void testBnk(String a, Holder<Integer> b, Holder<String> c) {
			throw nonServi();
		}

		@Override
		public void pmfControleChaineConfiance(String a, int b, String c, int d, String e, Holder<Integer> f, Holder<String> g) {
			throw nonServi();
		}
	}

	// ------------------------------------------------------------ REST

	private static void json(HttpExchange ex, JSONObject body) throws IOException {
		byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(200, data.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(data);
		}
	}

	private static JSONObject resultat(String code, String libelle) {
		return new JSONObject().put("resultat", new JSONObject().put("code", code).put("libelle", libelle));
	}

	private void rest(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String operation = path.substring(path.lastIndexOf('/') + 1);
			byte[] body;
			try (InputStream in = ex.getRequestBody()) {
				body = in.readAllBytes();
			}
			switch (operation) {
			case "pmfDepotFicEx": {
				MimeMultipart mp = new MimeMultipart(new ByteArrayDataSource(body, ex.getRequestHeaders().getFirst("Content-Type")));
				JSONObject params = null;
				byte[] data = null;
				for (int i = 0; i < mp.getCount(); i++) {
					BodyPart part = mp.getBodyPart(i);
					if (part.getDisposition() != null && part.getFileName() != null)
						data = part.getInputStream().readAllBytes();
					else
						params = new JSONObject(new String(part.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
				}
				if (data == null)
					data = Files.readAllBytes(new File(params.getString("fileIfNotMime")).toPath());
				long id = depose(params.get("msgEbicsId").toString(), params.get("fileOperationType").toString(), data);
				JSONObject rsp = resultat("OK", "Dépôt enregistré");
				rsp.getJSONObject("resultat").put("fileId", id).put("fileTransfertId", "T" + id);
				json(ex, rsp);
				break;
			}
			case "pmfDemandeRlv": {
				Object[] releve = releve();
				if (releve == null) {
					json(ex, resultat("AUCUN_RLV", "Aucun relevé"));
					break;
				}
				JSONObject info = resultat("OK", "");
				info.getJSONObject("resultat").put("ticketIds", new JSONArray(List.of(releve[0])));
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				bos.write(("--" + BOUNDARY + "\r\nContent-Type: application/json\r\n\r\n" + info + "\r\n--" + BOUNDARY
						+ "\r\nContent-Type: data/binary\r\n\r\n").getBytes(StandardCharsets.UTF_8));
				bos.write((byte[]) releve[1]);
				bos.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
				ex.getResponseHeaders().set("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
				ex.sendResponseHeaders(200, bos.size());
				try (OutputStream out = ex.getResponseBody()) {
					bos.writeTo(out);
				}
				break;
			}
			case "pmfAcquitRlv": {
				JSONObject params = new JSONObject(new String(body, StandardCharsets.UTF_8));
				StringBuilder tickets = new StringBuilder();
				for (Object t : params.getJSONArray("ticketIdList"))
					tickets.append(tickets.length() > 0 ? "," : "").append(t);
				JSONObject rsp = resultat("OK", "");
				rsp.getJSONObject("resultat").put("rlvHistoId", acquitte(tickets.toString()));
				json(ex, rsp);
				break;
			}
			case "deposeEvenement":
				json(ex, new JSONObject().put("CBE_ID", append("evenements.log", new String(body, StandardCharsets.UTF_8))));
				break;
			case "deposePsrProto":
				json(ex, new JSONObject().put("pResult", append("psr.log", new String(body, StandardCharsets.UTF_8))));
				break;
			case "pmfControleCrl": {
				int code = controleCrl(new JSONObject(new String(body, StandardCharsets.UTF_8)).getString("certificat"));
				JSONObject rsp = resultat(code == 0 ? "OK" : "REVOQUE", code == 33 ? "certificat révoqué" : "");
				rsp.getJSONObject("resultat").put("ctrlCrlRes", code);
				json(ex, rsp);
				break;
			}
			default:
				ex.sendResponseHeaders(404, -1);
			}
		} catch (Exception e) {
			byte[] data = resultat("ERREUR", e.toString()).toString().getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(500, data.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(data);
			}
		}
	}

	/** Démarre les services SOAP et REST sur localhost */
	public PlateformeStub start(int port) throws IOException {
		_server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		Endpoint.create(new Depot(this)).publish(_server.createContext("/soap/WS_DEPOT"));
		Endpoint releve = Endpoint.create(new Releve(this));
		releve.getBinding().setHandlerChain(List.<Handler>of(new PieceJointe()));
		releve.publish(_server.createContext("/soap/WS_RLV"));
		Endpoint.create(new Evenement(this)).publish(_server.createContext("/soap/WS_GESTEVT"));
		Endpoint.create(new Psr(this)).publish(_server.createContext("/soap/WS_PSRDEPOT"));
		Endpoint.create(new ControleCrl(this)).publish(_server.createContext("/soap/WS_CTRL_CRL"));
		_server.createContext("/rest", this::rest);
		_server.start();
		return this;
	}

	public void stop() {
		_server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		new PlateformeStub(new File(args[1])).start(Integer.parseInt(args[0]));
		System.out.println("Plateforme : SOAP http://localhost:" + args[0] + "/soap/WS_..., REST http://localhost:" + args[0] + "/rest");
	}
}
