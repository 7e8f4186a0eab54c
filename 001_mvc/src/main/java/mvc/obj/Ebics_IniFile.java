package mvc.obj;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Lecture du fichier de configuration (config.ini) :
 * sections "[NOM]", lignes "CLE=VALEUR" (coupées au premier '='),
 * commentaires commençant par ';' ou '#'.
 * Une clé ou une section absente se lit null.
 */
public class Ebics_IniFile {

	private final String _fileName;
	private final Map<String, Map<String, String>> _sections = new LinkedHashMap<String, Map<String, String>>();
	private Map<String, String> _section = null;

	public Ebics_IniFile(String path, String name) {
		_fileName = path + File.separator + name;
		File f = new File(_fileName);
		if (f.exists()) {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8))) {
				Map<String, String> current = null;
				String line;
				while ((line = in.readLine()) != null) {
					line = line.trim();
					if (line.isEmpty() || line.startsWith(";") || line.startsWith("#"))
						continue;
					if (line.startsWith("[") && line.endsWith("]")) {
						current = _sections.computeIfAbsent(line.substring(1, line.length() - 1).trim(), k -> new LinkedHashMap<String, String>());
					} else if (current != null && line.indexOf('=') > 0) {
						int pos = line.indexOf('=');
						current.put(line.substring(0, pos).trim(), line.substring(pos + 1).trim());
					}
				}
			} catch (IOException e) {
				Ebics_Config.GetLogger().error("Lecture de " + _fileName + " impossible : " + e.getMessage());
			}
		}
	}

	public String getFileName() {
		return _fileName;
	}

	public String[] getSections() {
		return _sections.keySet().toArray(new String[0]);
	}

	/** Positionne la section courante ; false si elle n'existe pas */
	public boolean setSection(String name) {
		_section = _sections.get(name);
		return _section != null;
	}

	/** Valeur de la clé dans la section courante, null si absente */
	public String getProperty(String key) {
		return (_section != null) ? _section.get(key) : null;
	}

	/** Nom de la première section dont la clé vaut la valeur donnée, sinon null */
	public String findSection(String key, String value) {
		for (Map.Entry<String, Map<String, String>> section : _sections.entrySet()) {
			String v = section.getValue().get(key);
			if (v != null && v.equals(value))
				return section.getKey();
		}
		return null;
	}

	/** Les entrées d'une section, dans l'ordre du fichier : String[]{cle, valeur} */
	public Enumeration<String[]> getPropList(String name) {
		List<String[]> list = new ArrayList<String[]>();
		Map<String, String> section = _sections.get(name);
		if (section != null) {
			for (Map.Entry<String, String> e : section.entrySet())
				list.add(new String[] { e.getKey(), e.getValue() });
		}
		return Collections.enumeration(list);
	}
}
