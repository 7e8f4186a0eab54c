/*
 * Holds one named configuration value with its section and a validity flag. The no-argument
 * constructor leaves it valid with an empty section and name. The other constructors set bValid
 * from their argument, or to false when it is not given.
 */
package mvc.obj;

public class Ebics_ConfigParam
{
	public String section = "";
	public String name = "";
	public Object value = null;
	public boolean bValid = true;
	
	public Ebics_ConfigParam() {
	}
	
	public Ebics_ConfigParam(Object value) {
        init("", value,false);
	}
	
	public Ebics_ConfigParam(String name, Object value) {
        init(name, value,false);
	}
	
	public Ebics_ConfigParam(String name, Object value,boolean bValid) {
        init(name, value,bValid);
	}

	private void init(String name, Object value,boolean bValid) {
		this.name = name;
        this.value = value;
        this.bValid = bValid;
	}
	
	
}
