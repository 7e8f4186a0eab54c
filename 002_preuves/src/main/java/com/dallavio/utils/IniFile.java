package com.dallavio.utils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Fichier de paramètres au format INI : sections "[NOM]", lignes "CLE=VALEUR"
 * (coupées au premier '='), commentaires commençant par ';' ou '#'.
 */
public class IniFile {

	/** section -> (clé -> valeur), dans l'ordre du fichier */
	protected final Map<String, Map<String, String>> _sections = new LinkedHashMap<String, Map<String, String>>();

	/**
	 * Charge le fichier.
	 * @return 0 si lu, -1 si illisible
	 */
	public int loadFile(String fileName) {
		// Clearing first makes a reload replace the earlier values, and a file that cannot be
		// opened leaves no values at all.
		_sections.clear();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), StandardCharsets.UTF_8))) {
			Map<String, String> current = null;
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith(";") || line.startsWith("#"))
					continue;
				// Lines before the first section header are skipped, as are lines with no '=' or
				// starting with '='. A repeated section merges into the first, and a repeated key
				// keeps its last value.
				if (line.startsWith("[") && line.endsWith("]")) {
					current = _sections.computeIfAbsent(line.substring(1, line.length() - 1).trim(), k -> new LinkedHashMap<String, String>());
				} else if (current != null && line.indexOf('=') > 0) {
					int pos = line.indexOf('=');
					current.put(line.substring(0, pos).trim(), line.substring(pos + 1).trim());
				}
			}
			return 0;
		} catch (IOException e) {
			return -1;
		}
	}

	/** Valeur de la clé dans la section, null si absente */
	public String getParam(String section, String key) {
		Map<String, String> values = _sections.get(section);
		return (values != null) ? values.get(key) : null;
	}
}
