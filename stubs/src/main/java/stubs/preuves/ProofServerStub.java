package stubs.preuves;

import com.dallavio.preuves.soap.ws.client.ProofAddResponse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.ws.Endpoint;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * STAND-IN du serveur de preuves (système extérieur, non livré avec ce projet).
 *
 * Publie sur localhost le service SOAP "ProofServerService" (port "ProofServerPort") dont le client est
 * com.dallavio.preuves.soap.ws.client.ProofServer, avec la seule opération appelée par ProofSender : addArchive.
 * addArchive lit dans le répertoire d'échange la fiche XML et l'archive zip déposées par ProofSender,
 * les range sous le répertoire de stockage (stockage/<ref>/) et ajoute une ligne de preuve à stockage/preuves.txt :
 * ref;date;abonnement;utilisateur;protocole;transaction;signataires.
 *
 * Usage : java stubs.preuves.ProofServerStub <port> <répertoire d'échange> <répertoire de stockage>
 * L'URL du service est alors http://localhost:<port>/ProofServer/ProofServer (clé ProofUrl de config.ini).
 */
@WebService(name = "ProofServer", targetNamespace = "http://server.preuves.dallavio.com/",
		serviceName = "ProofServerService", portName = "ProofServerPort")
public class ProofServerStub {

	private static final String NS = "http://server.preuves.dallavio.com/";

	private final File _exchangeDir;
	private final File _storeDir;

	public ProofServerStub(File exchangeDir, File storeDir) {
		_exchangeDir = exchangeDir;
		_storeDir = storeDir;
	}

	@WebMethod
	@RequestWrapper(localName = "addArchive", targetNamespace = NS, className = "com.dallavio.preuves.soap.ws.client.AddArchive")
	@ResponseWrapper(localName = "addArchiveResponse", targetNamespace = NS, className = "com.dallavio.preuves.soap.ws.client.AddArchiveResponse")
	@WebResult(name = "addRsp", targetNamespace = "")
	public synchronized ProofAddResponse addArchive(@WebParam(name = "descr", targetNamespace = "") String descr,
			@WebParam(name = "zippped", targetNamespace = "") String zippped) {
		ProofAddResponse rsp = new ProofAddResponse();
		try {
			File xml = new File(_exchangeDir, new File(descr).getName());
			File zip = new File(_exchangeDir, new File(zippped).getName());
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml);
			Element d = (Element) doc.getElementsByTagName("descr").item(0);

			long ref = 1;
			File[] stored = _storeDir.listFiles(File::isDirectory);
			if (stored != null)
				ref += stored.length;
			File dir = new File(_storeDir, "" + ref);
			dir.mkdirs();
			Files.copy(xml.toPath(), new File(dir, "descr.xml").toPath(), StandardCopyOption.REPLACE_EXISTING);
			Files.copy(zip.toPath(), new File(dir, "data.zip").toPath(), StandardCopyOption.REPLACE_EXISTING);

			String user = "", signers = "";
			NodeList actors = doc.getElementsByTagName("actor");
			for (int i = 0; i < actors.getLength(); i++) {
				Element a = (Element) actors.item(i);
				if ("transp".equals(a.getAttribute("role")))
					user = a.getAttribute("name");
				else
					signers += (signers.isEmpty() ? "" : ",") + a.getAttribute("group") + "/" + a.getAttribute("name");
			}
			String line = ref + ";" + d.getAttribute("date") + ";" + d.getAttribute("subscription") + ";" + user + ";"
					+ d.getAttribute("protocole") + "-" + d.getAttribute("protocoleVersion") + ";" + d.getAttribute("transaction") + ";" + signers + "\n";
			Files.write(new File(_storeDir, "preuves.txt").toPath(), line.getBytes(StandardCharsets.UTF_8),
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			rsp.setRef(ref);
			rsp.setRtnCode(0);
		} catch (Exception e) {
			rsp.setRtnCode(-1);
			rsp.setRtnText(e.toString());
		}
		return rsp;
	}

	/** Publie le service sur localhost */
	public static Endpoint publish(int port, File exchangeDir, File storeDir) {
		storeDir.mkdirs();
		return Endpoint.publish("http://localhost:" + port + "/ProofServer/ProofServer", new ProofServerStub(exchangeDir, storeDir));
	}

	public static void main(String[] args) {
		publish(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]));
		System.out.println("Serveur de preuves : http://localhost:" + args[0] + "/ProofServer/ProofServer");
	}
}
