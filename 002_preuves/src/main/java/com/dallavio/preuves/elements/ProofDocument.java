/*
 * Gathers the record of one exchange in three parts filled by callers: Descr holds the exchange
 * attributes, Arch the files to archive, and Tags the actors with their certificates. The parts
 * may be filled in any order. export() first zips the Arch files into dir, then builds a proof XML
 * with descr, tags and arch elements from the same objects and writes it beside the zip.
 */
package com.dallavio.preuves.elements;

import com.dallavio.preuves.soap.ws.client.ProofActor;
import com.dallavio.preuves.soap.ws.client.ProofCert;
import com.dallavio.preuves.soap.ws.client.ProofFileDescr;
import com.dallavio.utils.UtilsDate;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Document de preuve d'un échange : description (descr), acteurs et leurs certificats (tags),
 * fichiers archivés (arch). export() produit la fiche XML et l'archive zip des fichiers.
 */
public class ProofDocument {

	/**
	 * These are final references to mutable holders. Callers fill them through setters and adders,
	 * and export reads their private fields directly, which Java allows from the enclosing class.
	 */
	public final Descr descr = new Descr();
	public final Arch arch = new Arch();
	public final Tags tags = new Tags();

	/** Description de l'échange */
	public static class Descr {
		/**
		 * Every field starts null, and attr() leaves out any attribute whose field is still null.
		 * date keeps at most the first 19 characters of the SQL value, so a trailing fraction such
		 * as ".0" is cut before conversion.
		 */
		private String transaction, fileFormat, btf, date, subscription, bank;
		private String protocole, protocoleVersion, sourceHost, sourceName, sourceVersion, valid;
		private String fileId, fileFileFormat, fileDescr;

		public void setTransaction(String value) { transaction = value; }
		public String getTransaction() { return transaction; }
		public void setFileformat(String value) { fileFormat = value; }
		public String getFileFormat() { return fileFormat; }
		public void setBTF(String value) { btf = value; }
		/** Date de l'échange, lue en base au format SQL (GMT) */
		public void setDateSQL(String value) { date = (value != null && value.length() > 19) ? value.substring(0, 19) : value; }
		/** Date de l'échange au format GMT "yyyy-MM-dd'T'HH:mm:ss'Z'" */
		public String getDate() { return UtilsDate.SQLtoGMT(date); }
		public void setSubscription(String value) { subscription = value; }
		public String getSubscription() { return subscription; }
		public void setBank(String value) { bank = value; }
		public void setProtocole(String name, String version) { protocole = name; protocoleVersion = version; }
		public void setSource(String host, String name, String version) { sourceHost = host; sourceName = name; sourceVersion = version; }
		public void setValid(String value) { valid = value; }
		/** Fichier de données de l'échange */
		public void setFile(String id, String fileformat, String descr) { fileId = id; fileFileFormat = fileformat; fileDescr = descr; }
	}

	/** Fichiers archivés : noms relatifs (extraits dans le répertoire de travail) ou chemins absolus */
	public static class Arch {
		private final ArrayList<ProofFileDescr> files = new ArrayList<ProofFileDescr>();

		/**
		 * The id is parsed as a long, so a null or non-numeric id throws NumberFormatException
		 * before anything is added. date may be null and is then omitted from the file element.
		 */
		public void addFile(String id, String name, String usage, int order, long size, String md5, String date) {
			ProofFileDescr file = new ProofFileDescr();
			file.setId(Long.parseLong(id));
			file.setName(name);
			file.setType(usage);
			file.setOrder(order);
			file.setSize(size);
			file.setMD5(md5);
			file.setDate(date);
			files.add(file);
		}

		public void addFile(String id, String name, String usage, int order, long size, String md5) {
			addFile(id, name, usage, order, size, md5, null);
		}

		public void addFile(long id, String name, String usage, int order, long size, String md5) {
			addFile("" + id, name, usage, order, size, md5, null);
		}

		/**
		 * The descriptor is added as given; unlike the other overloads, no id is parsed.
		 */
		public void addFile(ProofFileDescr file) {
			files.add(file);
		}

		/** Les fichiers extraits dans le répertoire de travail (jamais ceux désignés par un chemin absolu) */
		public ArrayList<String> getFiles(String dir) {
			// Only relative names are returned, each joined to dir with '/'. Absolute paths are
			// skipped, although export still zips them. For example, dir "/w" with names "a.xml"
			// and "/c/b.cer" gives only "/w/a.xml".
			ArrayList<String> names = new ArrayList<String>();
			for (ProofFileDescr file : files)
				if (!new File(file.getName()).isAbsolute())
					names.add(dir + "/" + file.getName());
			return names;
		}
	}

	/** Acteurs de l'échange : "transp" (émetteur) et "signer" (signataires) */
	public static class Tags {
		private final ArrayList<ProofActor> actors = new ArrayList<ProofActor>();

		public void addActor(String group, String user, String role, String id) {
			addActor(group, user, role, id, 0);
		}

		public void addActor(String group, String user, String role, String id, int order) {
			ProofActor actor = new ProofActor();
			actor.setGroup(group);
			actor.setName(user);
			actor.setRole(role);
			// The id string must parse as a long. It is kept both as the numeric id written to XML
			// and unchanged as the ref.
			actor.setId(Long.parseLong(id));
			actor.setRef(id);
			actor.setOrder(order);
			actors.add(actor);
		}

		public ArrayList<ProofActor> getActors(String role) {
			ArrayList<ProofActor> list = new ArrayList<ProofActor>();
			// Roles are compared with String.equals, so matching is exact and case-sensitive.
			for (ProofActor actor : actors)
				if (actor.getRole().equals(role))
					list.add(actor);
			return list;
		}
	}

	/**
	 * Écrit dans dir la fiche baseName.xml et l'archive baseName.zip des fichiers.
	 * @return 0 si ok, -220 si l'écriture a échoué
	 */
	public int export(String baseName, String dir) {
		try {
			// Try-with-resources writes and closes the zip before the XML is built, so the .xml
			// file is only produced once every file was copied.
			try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, baseName + ".zip")))) {
				// Entries are flat and keyed by base name. Two different paths ending in the same
				// file name keep only the first in the zip, while the arch element still lists
				// both.
				java.util.Set<String> names = new java.util.HashSet<String>();
				for (ProofFileDescr file : arch.files) {
					File f = new File(file.getName());
					// Relative names are resolved against dir, the same rule getFiles uses;
					// absolute names are read where they are.
					if (!f.isAbsolute())
						f = new File(dir, file.getName());
					// un même fichier (certificat de l'émetteur signataire) n'est archivé qu'une fois
					if (!names.add(f.getName()))
						continue;
					zip.putNextEntry(new ZipEntry(f.getName()));
					// A missing or unreadable file throws here, and export then returns -220,
					// leaving a partly written zip in dir.
					Files.copy(f.toPath(), zip);
					zip.closeEntry();
				}
			}

			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element proof = doc.createElement("proof");
			doc.appendChild(proof);
			Element d = child(proof, "descr");
			attr(d, "transaction", descr.transaction);
			attr(d, "bank", descr.bank);
			attr(d, "subscription", descr.subscription);
			attr(d, "fileformat", descr.fileFormat);
			attr(d, "btf", descr.btf);
			// getDate converts the stored SQL value through UtilsDate, so the attribute holds the
			// GMT form rather than the text read from the database.
			attr(d, "date", descr.getDate());
			attr(d, "protocole", descr.protocole);
			attr(d, "protocoleVersion", descr.protocoleVersion);
			attr(d, "valid", descr.valid);
			Element source = child(d, "source");
			attr(source, "host", descr.sourceHost);
			attr(source, "name", descr.sourceName);
			attr(source, "version", descr.sourceVersion);
			Element data = child(d, "file");
			attr(data, "id", descr.fileId);
			attr(data, "fileformat", descr.fileFileFormat);
			attr(data, "descr", descr.fileDescr);

			Element t = child(proof, "tags");
			for (ProofActor actor : tags.actors) {
				Element a = child(t, "actor");
				attr(a, "role", actor.getRole());
				attr(a, "group", actor.getGroup());
				attr(a, "name", actor.getName());
				// Numeric fields go through string concatenation, so they bypass the null check in
				// attr() and are always written.
				attr(a, "id", "" + actor.getId());
				attr(a, "order", "" + actor.getOrder());
				for (ProofCert cert : actor.getCerts()) {
					Element c = child(a, "cert");
					attr(c, "id", "" + cert.getId());
					attr(c, "usage", cert.getUsage());
					attr(c, "ac", cert.getAC());
					attr(c, "cn", cert.getCN());
					attr(c, "ou", cert.getOU());
					attr(c, "email", cert.getEmail());
					attr(c, "serial", cert.getSerial());
					attr(c, "dateBegin", cert.getDateBegin());
					attr(c, "dateEnd", cert.getDateEnd());
					attr(c, "modulus", cert.getModulus());
					attr(c, "exponent", cert.getExponent());
				}
			}

			Element a = child(proof, "arch");
			for (ProofFileDescr file : arch.files) {
				Element f = child(a, "file");
				attr(f, "id", "" + file.getId());
				// Only the base name is written, matching the zip entry name used above.
				attr(f, "name", new File(file.getName()).getName());
				attr(f, "usage", file.getType());
				attr(f, "order", "" + file.getOrder());
				attr(f, "size", "" + file.getSize());
				attr(f, "md5", file.getMD5());
				attr(f, "date", file.getDate());
				attr(f, "info", file.getInfo());
			}

			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.transform(new DOMSource(doc), new StreamResult(new File(dir, baseName + ".xml")));
			return 0;
		} catch (Exception e) {
			// Any failure, in the zip or in building or writing the XML, is reduced to this code,
			// and the exception itself is discarded.
			return -220;
		}
	}

	private static Element child(Element parent, String name) {
		Element elt = parent.getOwnerDocument().createElement(name);
		parent.appendChild(elt);
		return elt;
	}

	private static void attr(Element elt, String name, String value) {
		// A null value leaves the attribute out entirely, so readers of the proof XML see its
		// absence rather than a placeholder.
		if (value != null)
			elt.setAttribute(name, value);
	}
}
