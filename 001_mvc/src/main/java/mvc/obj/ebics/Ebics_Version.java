/*
 * Pairs a protocol code such as "H004" with a second version string, and offers one shared
 * constant for each listed pair.
 */
package mvc.obj.ebics;

public class Ebics_Version {
	private String version = "H003";
	private String name    = "02.42";
	
	public Ebics_Version(String pVersion, String pName){
		version = pVersion;
		name = pName;
	}

	/**
	 * Returns only the code, for example "H004" for ebicsVersion_H004. The field initialisers are
	 * always replaced by the constructor.
	 */
	public String getVersion() {
		return version;
	}
	
	public static final Ebics_Version ebicsVersion_HXXX = new Ebics_Version("HXXX", "??.??");
	public static final Ebics_Version ebicsVersion_H000 = new Ebics_Version("H000", "02.40");
	public static final Ebics_Version ebicsVersion_H003 = new Ebics_Version("H003", "02.42");
	public static final Ebics_Version ebicsVersion_H004 = new Ebics_Version("H004", "02.50");
	public static final Ebics_Version ebicsVersion_H005 = new Ebics_Version("H005", "03.00");
}
