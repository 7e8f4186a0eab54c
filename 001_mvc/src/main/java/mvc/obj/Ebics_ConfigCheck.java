/*
 * Describes one configuration check: its name, description, type, value, and default, checked and
 * valid flags with a message.
 */
package mvc.obj;

public class Ebics_ConfigCheck {
	Ebics_ConfigCheck(String name) {
		this.name = name;
	}
	/**
	 * Copies the name, description, type, flags and message. strValue, value and bValid start from
	 * their initial values instead.
	 */
	@Override
	public Ebics_ConfigCheck clone() {
		Ebics_ConfigCheck cnf=new Ebics_ConfigCheck(name);
		cnf.description=description;
		cnf.typeObj=typeObj;
		cnf.bDefault=bDefault;
		cnf.bCheck=bCheck;
		cnf.chkMessage=chkMessage;
		return cnf;
	}
	
	public String name;
	public String description;
	public int    typeObj;
	public String strValue;
	public Object value;
	public boolean bDefault = true;
	public boolean bCheck = false;
	public boolean bValid = true;
	public String  chkMessage="";
}
