package mvc.obj;

import com.dallavio.utils.IniFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

/**
 * Le fichier de configuration (config.ini) du serveur, lu section par section.
 * Une clé ou une section absente se lit null.
 */
public class Ebics_IniFile extends IniFile {

	private final String _fileName;
	private Map<String, String> _section = null;

	public Ebics_IniFile(String path, String name) {
		_fileName = path + File.separator + name;
		loadFile(_fileName);
	}

	public String getFileName() {
		return _fileName;
	}

	public String[] getSections() {
		// The array is a snapshot of the section names.
		return _sections.keySet().toArray(new String[0]);
	}

	/** Positionne la section courante ; false si elle n'existe pas */
	public boolean setSection(String name) {
		// A missing name clears the current section, so getProperty then returns null.
		_section = _sections.get(name);
		return _section != null;
	}

	/** Valeur de la clé dans la section courante, null si absente */
	public String getProperty(String key) {
		return (_section != null) ? _section.get(key) : null;
	}

	/** Nom de la première section dont la clé vaut la valeur donnée, sinon null */
	public String findSection(String key, String value) {
		// The first match depends on the iteration order of _sections.
		for (Map.Entry<String, Map<String, String>> section : _sections.entrySet()) {
			String v = section.getValue().get(key);
			if (v != null && v.equals(value))
				return section.getKey();
		}
		return null;
	}

	/** Les entrées d'une section, dans l'ordre du fichier : String[]{cle, valeur} */
	public Enumeration<String[]> getPropList(String name) {
		// The list is a snapshot: the enumeration does not see later changes to the section.
		List<String[]> list = new ArrayList<String[]>();
		Map<String, String> section = _sections.get(name);
		if (section != null) {
			for (Map.Entry<String, String> e : section.entrySet())
				list.add(new String[] { e.getKey(), e.getValue() });
		}
		return Collections.enumeration(list);
	}
}
