/*
 * Rebuilds a semicolon-separated key=value connection string, replacing each passk entry by a pass
 * entry whose value CfgPwdCrypt decodes with the code as key. The result, the code and an optional
 * institute are then only read back.
 */
package dallavio.utils;

/** Chaine de connexion dont le mot de passe chiffre (passk) est remplace par le mot de passe en clair (pass) */
public class BaseCnxString {

	private String _cbn_code;
	private String _institute = null;
	private String _cnxString;

	private final static String PARAM_PASS = "pass";
	private final static String PARAM_PASS_CRYPTED = "passk";

	public BaseCnxString(String code, String para) {
		_cbn_code = code;
		_cnxString = ctrlPass(code, para);
	}

	public BaseCnxString(String code, String para, String inst) {
		_cbn_code = code;
		_cnxString = ctrlPass(code, para);
		_institute = inst;
	}

	private String ctrlPass(String code, String cnx) {

		String cnx2 = "";
		String[] params = cnx.split(";");
		for (int i = 0; i < params.length; i++) {
			String key;
			String value;

			int pos = params[i].indexOf("=");
			// Entries with no '=' or starting with '=' are copied as they are; splitting at the
			// first '=' keeps a value such as b=c whole in a=b=c.
			if (pos > 0) {
				key = params[i].substring(0, pos);
				value = params[i].substring(pos + 1);

				if (key.compareTo(PARAM_PASS_CRYPTED) == 0) {
					CfgPwdCrypt crypt = new CfgPwdCrypt(code);
					cnx2 += PARAM_PASS + "=" + crypt.decode(value) + ";";
				} else {
					cnx2 += key + "=" + value + ";";
				}
			} else {
				cnx2 += params[i] + ";";
			}
		}
		// Drops the trailing ';' added after the last entry; an empty input becomes ";" and then
		// an empty string.
		return cnx2.substring(0, cnx2.length() - 1);
	}

	public String GetCbnCode() {
		return _cbn_code;
	}
	public String getCnxString() {
		return _cnxString;
	}
	public String getInstitute() {
		return _institute;
	}
}
