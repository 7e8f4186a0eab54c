/*
 * Builds EBICS requests from its own RSA keys, sends them through a Transport (HTTP POST or a
 * driver) and reads the replies, keeping keys in client.p12 and its state (ids, order counter,
 * bank certificates) in client.properties in its folder. The constructor loads or creates the
 * sign, auth and enc keys. INI and HIA, or H3K, send the client certificates. HPB stores the bank
 * certificates, which bankCert returns as null until then, and which download, upload and the X002
 * check of replies need. Each signed request gets its DigestValue and SignatureValue filled by
 * signX002 just before exchange sends it.
 */
package stubs.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.xml.security.Init;
import org.apache.xml.security.c14n.Canonicalizer;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * STAND-IN du logiciel bancaire du client (client EBICS), système extérieur au serveur.
 *
 * Il fait de vraies requêtes EBICS à partir de ses propres clés : signature A005/A006 des données d'ordre
 * (UserSignatureData), authentification X002 des éléments authenticate="true" (C14N), chiffrement E002
 * (clé de transaction AES-128 chiffrée par la clé de chiffrement de la banque reçue par HPB), compression zlib,
 * base64 ; et il lit les réponses : contrôle de la signature X002 de la banque, déchiffrement des données.
 * Ses clés (sign, auth, enc : RSA 2048 et certificats X.509 autosignés) et son état (certificats de la banque,
 * numéro d'ordre) sont gardés dans son dossier, d'une commande à l'autre.
 *
 * Usage : voir main() et le README.
 */
public class EbicsClient {

	/** Acheminement d'une requête jusqu'au serveur */
	public interface Transport {
		String send(String request) throws Exception;
	}

	/** Requête HTTP POST vers l'URL du serveur */
	public static class HttpTransport implements Transport {
		private final String _url;

		public HttpTransport(String url) {
			_url = url;
		}

		@Override
		public String send(String request) throws Exception {
			HttpURLConnection cnx = (HttpURLConnection) new URL(_url).openConnection();
			cnx.setDoOutput(true);
			cnx.setRequestMethod("POST");
			cnx.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
			try (OutputStream out = cnx.getOutputStream()) {
				out.write(request.getBytes(StandardCharsets.UTF_8));
			}
			try (InputStream in = cnx.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		}
	}

	/** Réponse du serveur, déchiffrée */
	public static class Reponse {
		public String xml;
		/** code retour technique (en-tête) et son texte */
		public String returnCode, reportText;
		/** code retour métier (corps) */
		public String bankCode;
		public String transactionId;
		/** données d'ordre déchiffrées et décompressées (téléchargements, HPB) */
		public byte[] orderData;
		/** la signature X002 de la banque a été vérifiée */
		public boolean signatureOk;

		@Override
		public String toString() {
			return returnCode + " " + reportText + (bankCode != null && !bankCode.equals(returnCode) ? " / " + bankCode : "");
		}
	}

	private static final String DS = "http://www.w3.org/2000/09/xmldsig#";
	private static final String SHA256 = "http://www.w3.org/2001/04/xmlenc#sha256";
	private static final String C14N = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";
	private static final String PASS = "client";
	private static final int SEGMENT = 1024 * 1024 / 4 * 3;

	static {
		if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null)
			Security.addProvider(new BouncyCastleProvider());
		Init.init();
	}

	private final File _dir;
	private final Transport _transport;
	private final Properties _state = new Properties();
	private final KeyStore _keys;

	/** Version du protocole des requêtes (H003, H004, H005) */
	public String version = "H004";
	/** Version de la signature des ordres (A005, A006) */
	public String signatureVersion = "A006";
	/** Taille des segments envoyés, en octets de données chiffrées */
	public int segmentSize = SEGMENT;
	/** Chargement arrêté après l'initialisation : les segments chiffrés restent dans segments */
	public boolean initOnly = false;
	public List<String> segments;
	/** Dernière requête d'initialisation envoyée */
	public String initRequest;
	/** Données réellement signées quand elles diffèrent des données envoyées (signature qui ne vérifie pas) */
	public byte[] signedData = null;
	/** Le certificat de signature est émis par l'AC de test (profil TS, H3K) plutôt qu'autosigné */
	public boolean signByCa = false;

	/**
	 * Client d'un utilisateur ; ses clés sont créées au premier usage.
	 * @param dir dossier des clés et de l'état
	 */
	public EbicsClient(File dir, String hostId, String partnerId, String userId, Transport transport) throws Exception {
		_dir = dir;
		_transport = transport;
		dir.mkdirs();
		File state = new File(dir, "client.properties");
		if (state.exists())
			try (InputStream in = new FileInputStream(state)) {
				_state.load(in);
			}
		_state.setProperty("host", hostId);
		_state.setProperty("partner", partnerId);
		_state.setProperty("user", userId);
		_keys = KeyStore.getInstance("PKCS12");
		File ks = new File(dir, "client.p12");
		if (ks.exists()) {
			try (InputStream in = new FileInputStream(ks)) {
				_keys.load(in, PASS.toCharArray());
			}
		} else {
			_keys.load(null, null);
			newKey("sign");
			newKey("auth");
			newKey("enc");
		}
		save();
	}

	void save() throws Exception {
		try (OutputStream out = new FileOutputStream(new File(_dir, "client.p12"))) {
			_keys.store(out, PASS.toCharArray());
		}
		try (OutputStream out = new FileOutputStream(new File(_dir, "client.properties"))) {
			_state.store(out, "client EBICS");
		}
	}

	/** Nouvelle paire de clés et son certificat autosigné pour un usage (sign, auth, enc) */
	public void newKey(String usage) throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		KeyPair pair = gen.generateKeyPair();
		int ku = usage.equals("sign") ? KeyUsage.nonRepudiation : usage.equals("auth") ? KeyUsage.digitalSignature : KeyUsage.keyEncipherment;
		X500Name name = new X500Name("CN=" + _state.getProperty("user") + " " + usage + ", O=" + _state.getProperty("partner") + ", C=FR");
		boolean byCa = signByCa && usage.equals("sign");
		KeyStore ca = byCa ? ca(_dir.getParentFile()) : null;
		X509Certificate caCert = byCa ? (X509Certificate) ca.getCertificate("ac") : null;
		X509Certificate cert = certificate(byCa ? new X500Name(caCert.getSubjectX500Principal().getName()) : name, name, pair.getPublic(),
				byCa ? (PrivateKey) ca.getKey("ac", PASS.toCharArray()) : pair.getPrivate(), new KeyUsage(ku), false);
		_keys.setKeyEntry(usage, pair.getPrivate(), PASS.toCharArray(), new X509Certificate[] { cert });
	}

	private static X509Certificate certificate(X500Name issuer, X500Name subject, java.security.PublicKey pub, PrivateKey signer, KeyUsage ku, boolean isCa) throws Exception {
		long now = System.currentTimeMillis();
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer, BigInteger.valueOf(now), new Date(now - 3600_000L),
				new Date(now + 365L * 24 * 3600_000L), subject, pub);
		builder.addExtension(Extension.keyUsage, true, ku);
		if (isCa)
			builder.addExtension(Extension.basicConstraints, true, new org.bouncycastle.asn1.x509.BasicConstraints(true));
		return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer)));
	}

	/** L'AC de test, commune aux clients d'un dossier parent (ac-test.p12), créée au premier usage */
	private static KeyStore ca(File dir) throws Exception {
		KeyStore ca = KeyStore.getInstance("PKCS12");
		File file = new File(dir, "ac-test.p12");
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				ca.load(in, PASS.toCharArray());
			}
			return ca;
		}
		ca.load(null, null);
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		KeyPair pair = gen.generateKeyPair();
		X500Name name = new X500Name("CN=AC Test EBICS, O=Clients de test, C=FR");
		X509Certificate cert = certificate(name, name, pair.getPublic(), pair.getPrivate(), new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign), true);
		ca.setKeyEntry("ac", pair.getPrivate(), PASS.toCharArray(), new X509Certificate[] { cert });
		try (OutputStream out = new FileOutputStream(file)) {
			ca.store(out, PASS.toCharArray());
		}
		return ca;
	}

	/** Certificat de l'AC de test au format PEM (à déclarer dans CED_AUTORITE_CERTIF) */
	public String caPem() throws Exception {
		return "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(ca(_dir.getParentFile()).getCertificate("ac").getEncoded())
				+ "\n-----END CERTIFICATE-----\n";
	}

	public X509Certificate cert(String usage) throws Exception {
		return (X509Certificate) _keys.getCertificate(usage);
	}

	private PrivateKey key(String usage) throws Exception {
		return (PrivateKey) _keys.getKey(usage, PASS.toCharArray());
	}

	/** Certificat de la banque reçu par HPB (auth ou enc), null avant HPB */
	public X509Certificate bankCert(String usage) throws Exception {
		String b64 = _state.getProperty("bank." + usage);
		if (b64 == null)
			return null;
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(b64)));
	}

	// ---------------------------------------------------------------- XML

	private String ns() {
		return version.equals("H003") ? "http://www.ebics.org/H003" : "urn:org:ebics:" + version;
	}

	private String sigNs() {
		return version.equals("H005") ? "http://www.ebics.org/S002" : "http://www.ebics.org/S001";
	}

	private static String b64(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	private static String hex(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data)
			sb.append(String.format("%02X", b));
		return sb.toString();
	}

	private String root(String name) {
		return "<" + name + " xmlns=\"" + ns() + "\" xmlns:ds=\"" + DS + "\" Version=\"" + version + "\" Revision=\"1\">";
	}

	private String userIds() {
		return "<PartnerID>" + _state.getProperty("partner") + "</PartnerID><UserID>" + _state.getProperty("user") + "</UserID>";
	}

	private String product() {
		return "<Product Language=\"fr\">Client EBICS de test</Product>";
	}

	/** OrderDetails ; params : paramètres de l'ordre (FULOrderParams, BTUOrderParams, ...) */
	private String orderDetails(String orderType, String attribute, String params) {
		if (version.equals("H005"))
			return "<OrderDetails><AdminOrderType>" + orderType + "</AdminOrderType>" + params + "</OrderDetails>";
		String orderId = "";
		if (attribute.startsWith("O") || attribute.startsWith("U") || attribute.equals("DZHNN") && params.contains("FULOrderParams")) {
			int n = Integer.parseInt(_state.getProperty("orderId", "0")) + 1;
			_state.setProperty("orderId", "" + n);
			orderId = "<OrderID>" + String.format("A%03d", n) + "</OrderID>";
		}
		return "<OrderDetails><OrderType>" + orderType + "</OrderType>" + orderId + "<OrderAttribute>" + attribute + "</OrderAttribute>" + params + "</OrderDetails>";
	}

	private static String pubKeyInfo(String element, X509Certificate cert, String versionElement, String value, boolean withKeyValue) {
		RSAPublicKey pub = (RSAPublicKey) cert.getPublicKey();
		return "<" + element + "><ds:X509Data><ds:X509Certificate>" + b64(encoded(cert)) + "</ds:X509Certificate></ds:X509Data>"
				+ (withKeyValue ? "<PubKeyValue><ds:RSAKeyValue><ds:Modulus>" + b64(pub.getModulus().toByteArray()) + "</ds:Modulus><ds:Exponent>"
						+ b64(pub.getPublicExponent().toByteArray()) + "</ds:Exponent></ds:RSAKeyValue></PubKeyValue>" : "")
				+ "<" + versionElement + ">" + value + "</" + versionElement + "></" + element + ">";
	}

	private static byte[] encoded(X509Certificate cert) {
		try {
			return cert.getEncoded();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static Document parse(String xml) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	private static String text(Document doc) throws Exception {
		StringWriter out = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
		return out.toString();
	}

	private static Element first(Node node, String localName) {
		NodeList list = (node instanceof Document) ? ((Document) node).getElementsByTagNameNS("*", localName) : ((Element) node).getElementsByTagNameNS("*", localName);
		return list.getLength() > 0 ? (Element) list.item(0) : null;
	}

	/** C14N des nœuds désignés par l'XPath (préfixes : yyy = EBICS, ds = xmldsig) */
	private byte[] c14n(Document doc, String xpath, String ebicsNs) throws Exception {
		XPath xp = XPathFactory.newInstance().newXPath();
		xp.setNamespaceContext(new javax.xml.namespace.NamespaceContext() {
			public String getNamespaceURI(String p) {
				return p.equals("ds") ? DS : ebicsNs;
			}

			public String getPrefix(String uri) {
				return null;
			}

			public java.util.Iterator<String> getPrefixes(String uri) {
				return null;
			}
		});
		NodeList nodes = (NodeList) xp.evaluate(xpath, doc, XPathConstants.NODESET);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < nodes.getLength(); i++)
			Canonicalizer.getInstance(C14N).canonicalizeSubtree(nodes.item(i), out);
		return out.toByteArray();
	}

	private static String authSignature() {
		return "<AuthSignature><ds:SignedInfo><ds:CanonicalizationMethod Algorithm=\"" + C14N + "\"/>"
				+ "<ds:SignatureMethod Algorithm=\"http://www.w3.org/2001/04/xmldsig-more#rsa-sha256\"/>"
				+ "<ds:Reference URI=\"#xpointer(//*[@authenticate='true'])\"><ds:Transforms><ds:Transform Algorithm=\"" + C14N + "\"/></ds:Transforms>"
				+ "<ds:DigestMethod Algorithm=\"" + SHA256 + "\"/><ds:DigestValue></ds:DigestValue></ds:Reference></ds:SignedInfo>"
				+ "<ds:SignatureValue></ds:SignatureValue></AuthSignature>";
	}

	/** Signature X002 : empreinte des éléments authenticate="true" puis signature du SignedInfo par la clé auth */
	private String signX002(String xml) throws Exception {
		Document doc = parse(xml);
		first(doc, "DigestValue").setTextContent(b64(MessageDigest.getInstance("SHA-256").digest(c14n(doc, "//*[@authenticate='true']", ns()))));
		Signature sig = Signature.getInstance("SHA256withRSA");
		sig.initSign(key("auth"));
		sig.update(c14n(doc, "//yyy:AuthSignature/ds:SignedInfo", ns()));
		first(doc, "SignatureValue").setTextContent(b64(sig.sign()));
		return text(doc);
	}

	/** Contrôle de la signature X002 d'une réponse par la clé d'authentification de la banque */
	private boolean verifyX002(Document doc) throws Exception {
		X509Certificate bank = bankCert("auth");
		Element digest = first(doc, "DigestValue");
		if (bank == null || digest == null)
			return false;
		String rspNs = doc.getDocumentElement().getNamespaceURI();
		byte[] computed = MessageDigest.getInstance("SHA-256").digest(c14n(doc, "//*[@authenticate='true']", rspNs));
		if (!MessageDigest.isEqual(computed, Base64.getMimeDecoder().decode(digest.getTextContent().trim())))
			return false;
		Signature sig = Signature.getInstance("SHA256withRSA");
		sig.initVerify(bank.getPublicKey());
		sig.update(c14n(doc, "//yyy:AuthSignature/ds:SignedInfo", rspNs));
		return sig.verify(Base64.getMimeDecoder().decode(first(doc, "SignatureValue").getTextContent().trim()));
	}

	// ---------------------------------------------------------------- crypto des données

	static byte[] zip(byte[] data) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (DeflaterOutputStream out = new DeflaterOutputStream(bos)) {
			out.write(data);
		}
		return bos.toByteArray();
	}

	static byte[] unzip(byte[] data) throws IOException {
		try (InputStream in = new InflaterInputStream(new ByteArrayInputStream(data))) {
			return in.readAllBytes();
		}
	}

	private static byte[] aes(int mode, SecretKey key, byte[] data) throws Exception {
		Cipher c = Cipher.getInstance("AES/CBC/ISO10126Padding", BouncyCastleProvider.PROVIDER_NAME);
		c.init(mode, key, new IvParameterSpec(new byte[16]));
		return c.doFinal(data);
	}

	/** Empreinte SHA-256 des données sans CR, LF ni Ctrl-Z (A005/A006) */
	private static byte[] orderHash(byte[] data) throws Exception {
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		for (byte b : data)
			if (b != 10 && b != 13 && b != 26)
				md.update(b);
		return md.digest();
	}

	/** Signature électronique des données d'ordre par la clé sign */
	byte[] signOrder(byte[] data) throws Exception {
		if (signedData != null)
			data = signedData;
		Signature sig;
		if (signatureVersion.equals("A006")) {
			sig = Signature.getInstance("RSASSA-PSS");
			sig.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
			sig.initSign(key("sign"));
			sig.update(orderHash(data));
		} else {
			sig = Signature.getInstance("NONEwithRSA");
			sig.initSign(key("sign"));
			byte[] prefix = { 0x30, 0x31, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x01, 0x05, 0x00, 0x04, 0x20 };
			ByteArrayOutputStream info = new ByteArrayOutputStream();
			info.write(prefix);
			info.write(orderHash(data));
			sig.update(info.toByteArray());
		}
		return sig.sign();
	}

	private String userSignatureData(byte[] data) throws Exception {
		return "<UserSignatureData xmlns=\"" + sigNs() + "\"><OrderSignatureData><SignatureVersion>" + signatureVersion
				+ "</SignatureVersion><SignatureValue>" + b64(signOrder(data)) + "</SignatureValue>" + userIds()
				+ "</OrderSignatureData></UserSignatureData>";
	}

	/** Empreinte d'une clé de la banque comme le client l'annonce (H005 : certificat, H003/H004 : "exposant module") */
	private byte[] bankDigest(String usage) throws Exception {
		X509Certificate cert = bankCert(usage);
		if (version.equals("H005"))
			return MessageDigest.getInstance("SHA-256").digest(cert.getEncoded());
		RSAPublicKey pub = (RSAPublicKey) cert.getPublicKey();
		return MessageDigest.getInstance("SHA-256").digest((pub.getPublicExponent().toString(16) + " " + pub.getModulus().toString(16)).getBytes(StandardCharsets.US_ASCII));
	}

	private String bankPubKeyDigests() throws Exception {
		return "<BankPubKeyDigests><Authentication Version=\"X002\" Algorithm=\"" + SHA256 + "\">" + b64(bankDigest("auth"))
				+ "</Authentication><Encryption Version=\"E002\" Algorithm=\"" + SHA256 + "\">" + b64(bankDigest("enc")) + "</Encryption></BankPubKeyDigests>";
	}

	private String nonceTimestamp() {
		byte[] nonce = new byte[16];
		new SecureRandom().nextBytes(nonce);
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		return "<Nonce>" + hex(nonce) + "</Nonce><Timestamp>" + df.format(new Date()) + "</Timestamp>";
	}

	// ---------------------------------------------------------------- échanges

	/** Renvoie la dernière requête d'initialisation telle quelle (rejeu) */
	public Reponse resend() throws Exception {
		return exchange(initRequest);
	}

	private Reponse exchange(String request) throws Exception {
		if (request.contains("<TransactionPhase>Initialisation</TransactionPhase>"))
			initRequest = request;
		Reponse rsp = new Reponse();
		rsp.xml = _transport.send(request);
		Document doc = parse(rsp.xml);
		Element header = first(doc, "header");
		Element code = first(header != null ? header : doc, "ReturnCode");
		rsp.returnCode = (code != null) ? code.getTextContent().trim() : null;
		Element text = first(header != null ? header : doc, "ReportText");
		rsp.reportText = (text != null) ? text.getTextContent().trim() : null;
		Element body = first(doc, "body");
		Element bank = (body != null) ? first(body, "ReturnCode") : null;
		rsp.bankCode = (bank != null) ? bank.getTextContent().trim() : rsp.returnCode;
		Element tx = first(doc, "TransactionID");
		rsp.transactionId = (tx != null) ? tx.getTextContent().trim() : null;
		rsp.signatureOk = first(doc, "AuthSignature") != null && verifyX002(doc);
		return rsp;
	}

	private String header(String orderType, String attribute, String params, boolean signed, Integer numSegments) throws Exception {
		return "<header authenticate=\"true\"><static><HostID>" + _state.getProperty("host") + "</HostID>"
				+ (signed ? nonceTimestamp() : "") + userIds() + product() + orderDetails(orderType, attribute, params)
				+ (signed && !orderType.equals("HPB") ? bankPubKeyDigests() : "") + "<SecurityMedium>0000</SecurityMedium>"
				+ (numSegments != null ? "<NumSegments>" + numSegments + "</NumSegments>" : "") + "</static>"
				+ (orderType.equals("HPB") || !signed ? "<mutable/>" : "<mutable><TransactionPhase>Initialisation</TransactionPhase></mutable>") + "</header>";
	}

	/** HEV : versions du protocole acceptées par la banque */
	public Reponse hev() throws Exception {
		return exchange("<ebicsHEVRequest xmlns=\"http://www.ebics.org/H000\"><HostID>" + _state.getProperty("host") + "</HostID></ebicsHEVRequest>");
	}

	private Reponse unsecured(String orderType, String orderData, String signatureData) throws Exception {
		return exchange(root("ebicsUnsecuredRequest") + header(orderType, "DZNNN", "", false, null) + "<body><DataTransfer>"
				+ (signatureData != null ? "<SignatureData>" + b64(zip(signatureData.getBytes(StandardCharsets.UTF_8))) + "</SignatureData>" : "")
				+ "<OrderData>" + b64(zip(orderData.getBytes(StandardCharsets.UTF_8))) + "</OrderData></DataTransfer></body></ebicsUnsecuredRequest>");
	}

	private String signaturePubKeyOrderData() throws Exception {
		return "<SignaturePubKeyOrderData xmlns=\"" + sigNs() + "\" xmlns:ds=\"" + DS + "\">"
				+ pubKeyInfo("SignaturePubKeyInfo", cert("sign"), "SignatureVersion", signatureVersion, !version.equals("H005"))
				+ userIds() + "</SignaturePubKeyOrderData>";
	}

	/** INI : envoi du certificat de signature */
	public Reponse ini() throws Exception {
		return unsecured("INI", signaturePubKeyOrderData(), null);
	}

	private String hiaOrderData(String root) throws Exception {
		return "<" + root + " xmlns=\"" + ns() + "\" xmlns:ds=\"" + DS + "\">"
				+ pubKeyInfo("AuthenticationPubKeyInfo", cert("auth"), "AuthenticationVersion", "X002", !version.equals("H005"))
				+ pubKeyInfo("EncryptionPubKeyInfo", cert("enc"), "EncryptionVersion", "E002", !version.equals("H005"))
				+ userIds() + "</" + root + ">";
	}

	/** HIA : envoi des certificats d'authentification et de chiffrement */
	public Reponse hia() throws Exception {
		return unsecured("HIA", hiaOrderData("HIARequestOrderData"), null);
	}

	/** H3K (H005) : les trois certificats, les données d'ordre signées par la clé sign */
	public Reponse h3k() throws Exception {
		String orderData = "<H3KRequestOrderData xmlns=\"" + ns() + "\" xmlns:ds=\"" + DS + "\">"
				+ "<SignatureCertificateInfo><ds:X509Data><ds:X509Certificate>" + b64(encoded(cert("sign"))) + "</ds:X509Certificate></ds:X509Data>"
				+ "<SignatureVersion>" + signatureVersion + "</SignatureVersion></SignatureCertificateInfo>"
				+ "<AuthenticationCertificateInfo><ds:X509Data><ds:X509Certificate>" + b64(encoded(cert("auth"))) + "</ds:X509Certificate></ds:X509Data>"
				+ "<AuthenticationVersion>X002</AuthenticationVersion></AuthenticationCertificateInfo>"
				+ "<EncryptionCertificateInfo><ds:X509Data><ds:X509Certificate>" + b64(encoded(cert("enc"))) + "</ds:X509Certificate></ds:X509Data>"
				+ "<EncryptionVersion>E002</EncryptionVersion></EncryptionCertificateInfo>" + userIds() + "</H3KRequestOrderData>";
		return unsecured("H3K", orderData, userSignatureData(orderData.getBytes(StandardCharsets.UTF_8)));
	}

	/** Déchiffre les données d'ordre d'une réponse (clé de transaction, OrderData en base64) */
	private byte[] decrypt(String transactionKey, String orderDataB64) throws Exception {
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.DECRYPT_MODE, key("enc"));
		SecretKey aesKey = new SecretKeySpec(rsa.doFinal(Base64.getMimeDecoder().decode(transactionKey)), "AES");
		return unzip(aes(Cipher.DECRYPT_MODE, aesKey, Base64.getMimeDecoder().decode(orderDataB64)));
	}

	/** HPB : clés de la banque, gardées dans l'état du client */
	public Reponse hpb() throws Exception {
		String request = root("ebicsNoPubKeyDigestsRequest") + header("HPB", "DZHNN", "", true, null) + authSignature() + "<body/></ebicsNoPubKeyDigestsRequest>";
		Reponse rsp = exchange(signX002(request));
		Document doc = parse(rsp.xml);
		Element key = first(doc, "TransactionKey");
		if (key != null && !key.getTextContent().trim().isEmpty()) {
			rsp.orderData = decrypt(key.getTextContent().trim(), first(doc, "OrderData").getTextContent().trim());
			Document data = parse(new String(rsp.orderData, StandardCharsets.UTF_8));
			NodeList certs = data.getElementsByTagNameNS("*", "X509Certificate");
			_state.setProperty("bank.auth", certs.item(0).getTextContent().replaceAll("\\s", ""));
			_state.setProperty("bank.enc", certs.item(1).getTextContent().replaceAll("\\s", ""));
			save();
			rsp.signatureOk = verifyX002(doc);
		}
		return rsp;
	}

	/** Téléchargement (FDL, BTD, HPD, HTD, HKD, HAA, HAC) : initialisation, segments suivants, puis quittance */
	public Reponse download(String orderType, String params) throws Exception {
		String attribute = "DZHNN";
		String request = root("ebicsRequest") + header(orderType, attribute, params, true, null) + authSignature() + "<body/></ebicsRequest>";
		Reponse rsp = exchange(signX002(request));
		Document doc = parse(rsp.xml);
		Element key = first(doc, "TransactionKey");
		if (key == null || !"000000".equals(rsp.bankCode))
			return rsp;
		StringBuilder data = new StringBuilder(first(doc, "OrderData").getTextContent().trim());
		Element num = first(doc, "NumSegments");
		int segments = (num != null) ? Integer.parseInt(num.getTextContent().trim()) : 1;
		for (int n = 2; n <= segments; n++) {
			Reponse seg = transfer(rsp.transactionId, n, n == segments, null);
			if (!"000000".equals(seg.returnCode))
				return seg;
			data.append(first(parse(seg.xml), "OrderData").getTextContent().trim());
		}
		rsp.orderData = decrypt(key.getTextContent().trim(), data.toString());
		Reponse receipt = receipt(rsp.transactionId);
		rsp.returnCode = receipt.returnCode;
		rsp.reportText = receipt.reportText;
		return rsp;
	}

	/** Phase de transfert d'une transaction (segment envoyé en chargement, null en téléchargement) */
	public Reponse transfer(String transactionId, int segment, boolean last, String orderData) throws Exception {
		String request = root("ebicsRequest") + "<header authenticate=\"true\"><static><HostID>" + _state.getProperty("host") + "</HostID><TransactionID>"
				+ transactionId + "</TransactionID></static><mutable><TransactionPhase>Transfer</TransactionPhase><SegmentNumber lastSegment=\""
				+ last + "\">" + segment + "</SegmentNumber></mutable></header>" + authSignature()
				+ (orderData != null ? "<body><DataTransfer><OrderData>" + orderData + "</OrderData></DataTransfer></body>" : "<body/>") + "</ebicsRequest>";
		return exchange(signX002(request));
	}

	/** Quittance d'un téléchargement */
	public Reponse receipt(String transactionId) throws Exception {
		String request = root("ebicsRequest") + "<header authenticate=\"true\"><static><HostID>" + _state.getProperty("host") + "</HostID><TransactionID>"
				+ transactionId + "</TransactionID></static><mutable><TransactionPhase>Receipt</TransactionPhase></mutable></header>" + authSignature()
				+ "<body><TransferReceipt authenticate=\"true\"><ReceiptCode>0</ReceiptCode></TransferReceipt></body></ebicsRequest>";
		return exchange(signX002(request));
	}

	/**
	 * Chargement (FUL, BTU, PUB, HCA, HCS, SPR) : initialisation avec la signature des données, puis les segments.
	 * @param attribute OrderAttribute (H003/H004) : DZHNN (signature de transport), OZHNN (signature bancaire)
	 */
	public Reponse upload(String orderType, String attribute, String params, byte[] data) throws Exception {
		KeyGenerator gen = KeyGenerator.getInstance("AES");
		gen.init(128);
		SecretKey aesKey = gen.generateKey();
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.ENCRYPT_MODE, bankCert("enc").getPublicKey());
		byte[] encrypted = aes(Cipher.ENCRYPT_MODE, aesKey, zip(data));
		segments = new ArrayList<String>();
		for (int pos = 0; pos < encrypted.length; pos += segmentSize)
			segments.add(b64(java.util.Arrays.copyOfRange(encrypted, pos, Math.min(encrypted.length, pos + segmentSize))));

		String signatureData = b64(aes(Cipher.ENCRYPT_MODE, aesKey, zip(userSignatureData(data).getBytes(StandardCharsets.UTF_8))));
		String request = root("ebicsRequest") + header(orderType, attribute, params, true, segments.size()) + authSignature()
				+ "<body><DataTransfer><DataEncryptionInfo authenticate=\"true\"><EncryptionPubKeyDigest Version=\"E002\" Algorithm=\"" + SHA256 + "\">"
				+ b64(bankDigest("enc")) + "</EncryptionPubKeyDigest><TransactionKey>" + b64(rsa.doFinal(aesKey.getEncoded()))
				+ "</TransactionKey></DataEncryptionInfo><SignatureData authenticate=\"true\">" + signatureData + "</SignatureData></DataTransfer></body></ebicsRequest>";
		save();
		Reponse rsp = exchange(signX002(request));
		// SPR : la banque clôt la transaction dès l'initialisation
		if (!"000000".equals(rsp.returnCode) || !"000000".equals(rsp.bankCode) || orderType.equals("SPR") || initOnly)
			return rsp;
		Reponse last = rsp;
		for (int n = 1; n <= segments.size(); n++) {
			last = transfer(rsp.transactionId, n, n == segments.size(), segments.get(n - 1));
			if (!"000000".equals(last.returnCode))
				break;
		}
		last.transactionId = rsp.transactionId;
		return last;
	}

	/** FDLOrderParams d'un format de fichier, en mode test (paramètre TEST=TRUE) ou non */
	public String fdlParams(String fileFormat, boolean test) {
		return "<FDLOrderParams>" + (test ? "<Parameter><Name>TEST</Name><Value Type=\"string\">TRUE</Value></Parameter>" : "")
				+ "<FileFormat CountryCode=\"FR\">" + fileFormat + "</FileFormat></FDLOrderParams>";
	}

	/** BTUOrderParams / BTDOrderParams d'un service (H005) */
	public String btfParams(String element, String serviceName, String msgName, String msgVersion, String fileName) {
		return "<" + element + (fileName != null ? " fileName=\"" + fileName + "\"" : "") + "><Service><ServiceName>" + serviceName
				+ "</ServiceName><MsgName version=\"" + msgVersion + "\">" + msgName + "</MsgName></Service>"
				+ (fileName != null ? "<SignatureFlag>true</SignatureFlag>" : "") + "</" + element + ">";
	}

	/**
	 * Changement de clés : PUB (signature), HCA (authentification et chiffrement), HCS (les trois).
	 * Les nouvelles clés remplacent les anciennes dans le dossier du client quand la banque les accepte.
	 */
	public Reponse changeKeys(String orderType) throws Exception {
		KeyStore old = KeyStore.getInstance("PKCS12");
		old.load(null, null);
		for (String usage : new String[] { "sign", "auth", "enc" })
			old.setKeyEntry(usage, key(usage), PASS.toCharArray(), new X509Certificate[] { cert(usage) });
		// la requête est signée et authentifiée avec les clés en cours, les données portent les nouvelles
		KeyStore current = KeyStore.getInstance("PKCS12");
		current.load(null, null);
		String[] changed = orderType.equals("PUB") ? new String[] { "sign" } : orderType.equals("HCA") ? new String[] { "auth", "enc" } : new String[] { "sign", "auth", "enc" };
		for (String usage : changed)
			newKey(usage);
		for (String usage : new String[] { "sign", "auth", "enc" })
			current.setKeyEntry(usage, key(usage), PASS.toCharArray(), new X509Certificate[] { cert(usage) });
		String orderData;
		if (orderType.equals("PUB"))
			orderData = signaturePubKeyOrderData();
		else if (orderType.equals("HCA"))
			orderData = hiaOrderData("HCARequestOrderData");
		else
			orderData = "<HCSRequestOrderData xmlns=\"" + ns() + "\" xmlns:ds=\"" + DS + "\">"
					+ pubKeyInfo("AuthenticationPubKeyInfo", cert("auth"), "AuthenticationVersion", "X002", !version.equals("H005"))
					+ pubKeyInfo("EncryptionPubKeyInfo", cert("enc"), "EncryptionVersion", "E002", !version.equals("H005"))
					+ pubKeyInfo("SignaturePubKeyInfo", cert("sign"), "SignatureVersion", signatureVersion, !version.equals("H005"))
					+ userIds() + "</HCSRequestOrderData>";
		for (String usage : new String[] { "sign", "auth", "enc" })
			_keys.setKeyEntry(usage, (PrivateKey) old.getKey(usage, PASS.toCharArray()), PASS.toCharArray(), old.getCertificateChain(usage));
		Reponse rsp = upload(orderType, "OZHNN", version.equals("H005") ? "" : "<StandardOrderParams/>", orderData.getBytes(StandardCharsets.UTF_8));
		if ("000000".equals(rsp.returnCode) && "000000".equals(rsp.bankCode)) {
			for (String usage : new String[] { "sign", "auth", "enc" })
				_keys.setKeyEntry(usage, (PrivateKey) current.getKey(usage, PASS.toCharArray()), PASS.toCharArray(), current.getCertificateChain(usage));
			save();
		}
		return rsp;
	}

	/**
	 * Commande du client, sur le serveur du dossier config/ par le pilote (derrière le contrôle de licence)
	 * ou par HTTP (option -url).
	 * Usage : [-u USER1] [-p PARTNER1] [-host EBIXHOST] [-v H004] [-s A006] [-ac] [-dir dossier] [-url URL] COMMANDE [arguments]
	 * -ac : certificat de signature émis par l'AC de test ; COMMANDE AC : certificat PEM de cette AC.
	 * COMMANDE : HEV, INI, HIA, H3K, HPB, HPD, HTD, HKD, HAA, PUB, HCA, HCS, SPR,
	 * HAC début fin (aaaa-mm-jj), FDL format [TEST], FUL format fichier [DZHNN|OZHNN],
	 * BTD service message version, BTU service message version fichier.
	 * Les données téléchargées déchiffrées sont écrites dans le dossier du client (COMMANDE.dta).
	 */
	public static void main(String[] args) throws Exception {
		String root = new File(System.getProperty("ebics.root", "..")).getCanonicalPath();
		String user = "USER1", partner = "PARTNER1", host = "EBIXHOST", version = "H004", sign = "A006", dir = null, url = null;
		boolean byCa = false;
		int i = 0;
		for (; i < args.length - 1 && args[i].startsWith("-"); i += 2) {
			if (args[i].equals("-ac")) {
				byCa = true;
				i--;
				continue;
			}
			switch (args[i]) {
			case "-u": user = args[i + 1]; break;
			case "-p": partner = args[i + 1]; break;
			case "-host": host = args[i + 1]; break;
			case "-v": version = args[i + 1]; break;
			case "-s": sign = args[i + 1]; break;
			case "-dir": dir = args[i + 1]; break;
			case "-url": url = args[i + 1]; break;
			default: throw new IllegalArgumentException(args[i]);
			}
		}
		String command = args[i].toUpperCase();
		File clientDir = new File(dir != null ? dir : root + "/var/client/" + partner + "-" + user);
		EbicsClient client = new EbicsClient(clientDir, host, partner, user,
				url != null ? new HttpTransport(url) : new EbicsDriver(root + "/config"));
		client.version = version;
		client.signatureVersion = sign;
		client.signByCa = byCa;
		if (byCa && !command.equals("PUB") && !command.equals("HCS")
				&& client.cert("sign").getIssuerX500Principal().equals(client.cert("sign").getSubjectX500Principal())) {
			client.newKey("sign");
			client.save();
		}
		Reponse rsp;
		switch (command) {
		case "AC":
			System.out.print(client.caPem());
			return;
		case "HEV": rsp = client.hev(); break;
		case "INI": rsp = client.ini(); break;
		case "HIA": rsp = client.hia(); break;
		case "H3K": rsp = client.h3k(); break;
		case "HPB": rsp = client.hpb(); break;
		case "HPD": case "HTD": case "HKD": case "HAA":
			rsp = client.download(command, version.equals("H005") ? "" : "<StandardOrderParams/>");
			break;
		case "HAC":
			rsp = client.download(command, "<StandardOrderParams><DateRange><Start>" + args[i + 1] + "</Start><End>" + args[i + 2] + "</End></DateRange></StandardOrderParams>");
			break;
		case "FDL":
			rsp = client.download(command, client.fdlParams(args[i + 1], args.length > i + 2 && args[i + 2].equals("TEST")));
			break;
		case "BTD":
			rsp = client.download(command, client.btfParams("BTDOrderParams", args[i + 1], args[i + 2], args[i + 3], null));
			break;
		case "FUL":
			rsp = client.upload(command, args.length > i + 3 ? args[i + 3] : "OZHNN",
				"<FULOrderParams><FileFormat CountryCode=\"FR\">" + args[i + 1] + "</FileFormat></FULOrderParams>", Files.readAllBytes(new File(args[i + 2]).toPath()));
			break;
		case "BTU":
			File file = new File(args[i + 4]);
			rsp = client.upload(command, "OZHNN", client.btfParams("BTUOrderParams", args[i + 1], args[i + 2], args[i + 3], file.getName()), Files.readAllBytes(file.toPath()));
			break;
		case "PUB": case "HCA": case "HCS":
			rsp = client.changeKeys(command);
			break;
		case "SPR":
			rsp = client.upload(command, "UZHNN", version.equals("H005") ? "" : "<StandardOrderParams/>", " ".getBytes(StandardCharsets.UTF_8));
			break;
		default: throw new IllegalArgumentException("commande inconnue : " + command);
		}
		System.out.println(command + " : " + rsp);
		if (command.equals("HEV"))
			System.out.println(rsp.xml);
		if (rsp.orderData != null) {
			File out = new File(clientDir, command + ".dta");
			Files.write(out.toPath(), rsp.orderData);
			System.out.println("données : " + out + (rsp.signatureOk ? " (signature X002 de la banque vérifiée)" : ""));
		}
	}
}
