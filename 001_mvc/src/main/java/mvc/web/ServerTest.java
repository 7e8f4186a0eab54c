/*
 * Builds an Ebics_Config from a fixed directory and constructs an Evenement from its event URL,
 * printing any exception; both public methods always return an empty string.
 */
package mvc.web;

import mvc.obj.Ebics_Config;
import mvc.obj.Evenement;

public class ServerTest {
	static final private boolean bPRODUCTION = false;
	
	static private final String DEBUG_CONFIG_PATH = "D:/NORTHWIND/PMFV4";
	static private final String TEST_NAME = "TEST";

	public ServerTest(String testName) {
	}

	public String execute() {
		String strRtn = "";
		
		WS_EVENT();
		
		return strRtn;
	}

	public String WS_EVENT(){
		String strRtn = "";
	  Ebics_Config config;
		String configPath = DEBUG_CONFIG_PATH;
		
	  try{
		  config = new Ebics_Config(configPath);
	    new Evenement(config.getUrlEvenement(), config);
	  } catch (Exception e) {
	    e.printStackTrace();
	  }

		return strRtn;
	}
}
