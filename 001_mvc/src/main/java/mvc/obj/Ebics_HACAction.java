/*
 * Lists the action kinds as constants. Each constant overrides toString to return exactly its own
 * name, so its text is the same as name().
 */
package mvc.obj;

public enum Ebics_HACAction {
	
	FILE_UPLOAD {
		public String toString() {
	            return "FILE_UPLOAD";
	        }
	},
	FILE_DOWNLOAD {
		public String toString() {
	            return "FILE_DOWNLOAD";
	        }
	},
	ES_UPLOAD {
		public String toString() {
	            return "ES_UPLOAD";
	        }
	},
	ES_DOWNLOAD {
		public String toString() {
	            return "ES_DOWNLOAD";
	        }
	},
	ES_VERIFICATION {
		public String toString() {
	            return "ES_VERIFICATION";
	        }
	},
	ORDER_HAC_FINAL {
		public String toString() {
	            return "ORDER_HAC_FINAL";
	        }
	};
}
