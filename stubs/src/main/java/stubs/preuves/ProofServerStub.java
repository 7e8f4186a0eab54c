package stubs.preuves;

import com.dallavio.preuves.soap.ws.client.ProofAddResponse;
import com.dallavio.preuves.soap.ws.client.ProofConfigResponse;
import com.dallavio.preuves.soap.ws.client.ProofDetail;
import com.dallavio.preuves.soap.ws.client.ProofExchangeResponse;
import com.dallavio.preuves.soap.ws.client.ProofFileDescr;
import com.dallavio.preuves.soap.ws.client.ProofFileResponse;
import com.dallavio.preuves.soap.ws.client.ProofListResponse;
import com.dallavio.preuves.soap.ws.client.ProofParam;
import com.dallavio.preuves.soap.ws.client.ProofServer;
import com.dallavio.preuves.soap.ws.client.ProofVersionResponse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

import javax.jws.WebService;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.ws.Endpoint;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * STAND-IN du serveur de preuves (système extérieur, non livré avec ce projet).
 *
 * Publie sur localhost le service SOAP "ProofServerService" (port "ProofServerPort") dont le client est
 * com.dallavio.preuves.soap.ws.client.ProofServer. Seule addArchive, appelée par ProofSender, est servie ; les autres
 * opérations de l'interface (exigées par le client JAX-WS dans le WSDL) répondent qu'elles ne sont pas servies.
 * addArchive lit dans le répertoire d'échange la fiche XML et l'archive zip déposées par ProofSender,
 * les range sous le répertoire de stockage (stockage/<ref>/) et ajoute une ligne de preuve à stockage/preuves.txt :
 * ref;date;abonnement;utilisateur;protocole;transaction;signataires.
 *
 * Usage : java stubs.preuves.ProofServerStub <port> <répertoire d'échange> <répertoire de stockage>
 * L'URL du service est alors http://localhost:<port>/ProofServer/ProofServer (clé ProofUrl de config.ini).
 */
@WebService(endpointInterface = "com.dallavio.preuves.soap.ws.client.ProofServer", targetNamespace = "http://server.preuves.dallavio.com/",
		serviceName = "ProofServerService", portName = "ProofServerPort")
public class ProofServerStub implements ProofServer {

	private final File _exchangeDir;
	private final File _storeDir;

	public ProofServerStub(File exchangeDir, File storeDir) {
		_exchangeDir = exchangeDir;
		_storeDir = storeDir;
	}

	@Override
	public synchronized ProofAddResponse addArchive(String descr, String zippped) {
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

	private static UnsupportedOperationException nonServi() {
		return new UnsupportedOperationException("opération non servie par le stand-in du serveur de preuves");
	}

	@Override
	public ProofVersionResponse version() {
		throw nonServi();
	}

	@Override
	public ProofListResponse getArchList(java.util.List<ProofParam> params, java.util.List<String> fields, String sort, String order, int pgIndex, int nLines) {
		throw nonServi();
	}

	@Override
	public ProofDetail getArchive(long ref) {
		throw nonServi();
	}

	@Override
	public ProofExchangeResponse getExchanges(long ref) {
		throw nonServi();
	}

	@Override
	public java.util.List<ProofFileDescr> getFiles(long ref) {
		throw nonServi();
	}

	@Override
	public ProofFileResponse getProof(long ref, String files) {
		throw nonServi();
	}

	@Override
	public ProofConfigResponse testConfig(String token) {
		throw nonServi();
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
