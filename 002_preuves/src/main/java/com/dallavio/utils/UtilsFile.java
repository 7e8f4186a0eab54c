package com.dallavio.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Fichiers : répertoires, suppression, lecture, empreinte MD5.
 */
public class UtilsFile {

	/** Crée le répertoire (et ses parents) s'il n'existe pas */
	public static boolean validateDir(String dir) {
		if (dir == null) return false;
		File f = new File(dir);
		// Also true when the directory already existed. False when the path is an existing regular
		// file or creation fails.
		return f.isDirectory() || f.mkdirs();
	}

	public static boolean DeleteFile(String fileName) {
		return fileName != null && new File(fileName).delete();
	}

	/** Contenu texte (UTF-8) du fichier, "" s'il est illisible */
	public static String readFile(String fileName) {
		try {
			return new String(Files.readAllBytes(Paths.get(fileName)), StandardCharsets.UTF_8);
		} catch (IOException e) {
			// An empty file gives the same "" as an unreadable one.
			return "";
		}
	}

	/** Empreinte MD5 du fichier en hexadécimal (32 caractères), "" s'il est illisible */
	public static String md5(String fileName) {
		try (InputStream in = new FileInputStream(fileName)) {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[8192];
			int lg;
			// read returns -1 at end of stream and never 0 with this non-empty buffer.
			while ((lg = in.read(buffer)) > 0)
				md.update(buffer, 0, lg);
			StringBuilder hex = new StringBuilder();
			// Each byte gives two lower-case hex digits, so the 16-byte digest yields 32
			// characters.
			for (byte b : md.digest())
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (IOException | NoSuchAlgorithmException e) {
			return "";
		}
	}
}
