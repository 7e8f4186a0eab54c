/*
 * Lists the EBICS signature, authentication and encryption process codes the code accepts. Each
 * enum holds its protocol code and has a static isSupported check that ignores case. Two key
 * length bounds are also declared.
 */
package mvc.obj;

import org.apache.logging.log4j.Logger;

public class Ebics_Capacity {
	Logger logger = Ebics_Config.GetLogger();
	
	final static int KEY_LENGTH_MIN = 1024;
	final static int KEY_LENGTH_MAX = 16384;
	
	public enum enumSignProcess {
		SIGN_PROCESS_A005 ("A005"),
		SIGN_PROCESS_A006 ("A006");
		
		private String _value;
		enumSignProcess(String pValue) {
			_value = pValue;
		}
		
		public String getValue() {
			return _value;
		} 
		
		/**
		 * Tries A005 and then A006, ignoring case, so "a006" passes. A null argument returns
		 * false, because equalsIgnoreCase(null) is false.
		 */
		static public boolean isSupported(String pProcess) {
			enumSignProcess viTest;
			
			viTest = SIGN_PROCESS_A005;
			if(viTest.getValue().equalsIgnoreCase(pProcess))
				return true;
			
			viTest = SIGN_PROCESS_A006;
			if(viTest.getValue().equalsIgnoreCase(pProcess))
				return true;

			return false;
		} 
		
	};
	

	public enum enumAuthProcess  {
		AUTH_PROCESS_X002 ("X002");
		
		private String _value;
		enumAuthProcess(String pValue) {
			_value = pValue;
		}
		
		public String getValue() {
			return _value;
		}
		
		/**
		 * Only X002 is accepted, and case is ignored.
		 */
		static public boolean isSupported(String pProcess) {
			enumAuthProcess viTest;
			
			viTest = AUTH_PROCESS_X002;
			return viTest.getValue().equalsIgnoreCase(pProcess);
		} 

	};
	
	public enum enumEncProcess {
		ENC_PROCESS_E002 ("E002");
		
		private String _value;
		enumEncProcess(String pValue) {
			_value = pValue;
		}
		
		public String getValue() {
			return _value;
		} 
		
		/**
		 * Only E002 is accepted, and case is ignored.
		 */
		static public boolean isSupported(String pProcess) {
			enumEncProcess viTest;
			
			viTest = ENC_PROCESS_E002;
			if(viTest.getValue().equalsIgnoreCase(pProcess))
				return true;
			
			return false;
		} 

	};
}
