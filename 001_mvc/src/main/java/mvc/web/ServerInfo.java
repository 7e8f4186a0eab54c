/*
 * Answers diagnostic requests for the servlet: info picks an action from the first request
 * parameter name, builds an HTML or XML body with the version, changelog or configuration-check
 * helpers, and writes it wrapped in a header and footer. Every action except plain version and an
 * unrecognised name must pass an IP whitelist, but only when an Ebics_Config was given to the
 * constructor; a refused request gets an empty body. The servlet, base path and version are
 * static, so every instance shares the values set by the latest constructor or setVersion call.
 * The constructor must run before the changelog and configuration helpers, which read the servlet
 * and base path.
 */
package mvc.web;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import mvc.obj.Ebics_Config;
import mvc.obj.Ebics_ConfigCheck;

public class ServerInfo {
	/**
	 * Per-instance configuration; when null the whitelist is skipped and both configuration checks
	 * report a missing file instead of reading one.
	 */
	private Ebics_Config _config;
	/**
	 * Static, like _servlet: shared by every instance and overwritten by each two-argument
	 * constructor call.
	 */
	private static String _basePath;
	private static HttpServlet _servlet;

	// param servlet
	private final static String DALLAVIO_VERSION_TAG =  "dallavio-version";
	private final static String DALLAVIO_VERSIONXML_TAG =  "dallavio-versionxml";
	private final static String DALLAVIO_CONFIG_TAG =   "dallavio-config";
	private final static String DALLAVIO_CHECKXML_TAG =   "dallavio-checkXml";
	private final static String DALLAVIO_CHANGELOG_TAG =   "dallavio-changelog";

	// action servlet
	private final static String ACT_UNKNOWN =  "?";
	private final static String ACT_VERSION =  "version";
	private final static String ACT_VERSIONXML =  "versionXML";
	private final static String ACT_CONFIG  =  "config";
	private final static String ACT_CHECK  =  "checkXml";
	private final static String ACT_CHANGELOG  =  "changelog";

	// format
	private final static String FORMAT_HTML =  "html";
	private final static String FORMAT_XML =  "xml";
	
	/**
	 * Static version reported by both version formats; changed process-wide through setVersion.
	 */
	private static String _version = "0.00.000";
	/**
	 * Action and format of the latest info call; they stay on the instance, so getAction reports
	 * the last chosen action.
	 */
	private String _action = "";
	private String _format = "";
	
	/**
	 * Wraps every HTML body, including the empty one written for a refused request.
	 */
	private static String HTML_HEADER = "<html><head><title>Northwind Ebics Server</title>"+
												   "<link rel=\"stylesheet\" href=\"./cedricheck.css\" />"+
												   "<link rel=\"shortcut icon\" href=\"./favicon.ico\"/>"+
												   "</head><body>";
	private static String XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
	private static String HTML_FOOTER = "</body></html>";

	/**
	 * Class constructor .
	 * <p>
	 */
	public ServerInfo(){
	}
	
	/**
	 * Class constructor .
	 * <p>
	 * @param Servlet		servlet instance.
	 * @param config			instance Ebics config.
	 * @param basePath	path servlet.
	 */
	public ServerInfo(HttpServlet Servlet, Ebics_Config config, String basePath){
		_servlet = Servlet;
		_config = config;
		init(basePath);
	}

	/**
	 * init.
	 * <p>
	 * @param basePath	path servlet.
	 */
	private void init(String basePath){
		// basePath needs at least two characters, or substring throws. A trailing "/." or "\." is
		// cut first, e.g. "/srv/app/." becomes "/srv/app".
		String endPath = basePath.substring(basePath.length() - 2);
		_basePath = basePath;
		if( endPath.compareTo("/.") == 0 || endPath.compareTo("\\.") == 0 ){
			_basePath = basePath.substring(0, basePath.length() - 2) ;
		}
		// Checks the original basePath, so a single trailing separator is dropped: "/srv/app/"
		// becomes "/srv/app".
		if( basePath.endsWith("/") || basePath.endsWith("\\") ){
			_basePath = basePath.substring(0, basePath.length() - 1) ;
		}
	}

	/**
	 * getAction.
	 * @return the current action (one of ACT_XXXX)
	 */
	public String getAction() { return _action; }

	/**
	 * setVersion
	 * set version servlet .
	 * @param version	version of server
	 */
	public static void setVersion(String version) {
		_version = version;
	}
	
	/**
	 * Info.
	 * describe parameters servlet
	 * @param request		request servlet
	 * @param response	response servlet
	 * @return				true if a response has been written
	 */
	public boolean info(HttpServletRequest request, HttpServletResponse response){
		String strRtn = null;
		String remoteAddr = request.getRemoteAddr();
		String remoteHost = request.getRemoteHost();
		
		// Only the first name the enumeration yields is examined; parameter values are never read.
		Enumeration<String> e = request.getParameterNames();
		// HTML is the default; only the two XML actions switch it.
		_format = FORMAT_HTML;
		if(e.hasMoreElements()){
			String str = e.nextElement();
			if(str.compareTo(DALLAVIO_VERSION_TAG) == 0){
				_action = ACT_VERSION;
				strRtn = version(request);
			}
			else if(str.compareTo(DALLAVIO_VERSIONXML_TAG) == 0){
				_action = ACT_VERSIONXML;
				_format = FORMAT_XML;
				strRtn = versionXML(request);
			}
			else if(str.compareTo(DALLAVIO_CONFIG_TAG) == 0){
				_action = ACT_CONFIG;
				strRtn = configCheck(request);
			}
			else if(str.compareTo(DALLAVIO_CHECKXML_TAG) == 0){
				_action = ACT_CHECK;
				_format = FORMAT_XML;
				strRtn = configCheckXml(request);
			}
			else if(str.compareTo(DALLAVIO_CHANGELOG_TAG) == 0){
				_action = ACT_CHANGELOG;
				strRtn = changelog(request);
			}
			else{
				// An unrecognised name yields an empty, non-null body, so the request still counts
				// as answered.
				_action = ACT_UNKNOWN;
				strRtn = NullReturn(request);
			}
		}

		// An unrecognised parameter with no body (content length zero, or -1 when unknown) falls
		// back to the plain version text.
		if(_action.compareTo(ACT_UNKNOWN) == 0 && request.getContentLength() <= 0){
			_action = ACT_VERSION;
			strRtn = version(request);			
		}

		// liste blanche - list whites
		if(_action.length()>0 && _action.compareTo(ACT_UNKNOWN) != 0 && _action.compareTo(ACT_VERSION) != 0 && _config!=null){
			// The client passes if its address is listed, or if its host name is listed and that
			// name resolves back to the same address; otherwise the body becomes an empty string,
			// so a page is still written but shows nothing.
			if(!_config.isIpAllowed(remoteAddr)
					&& !(_config.isIpAllowed(remoteHost) && hostResolvesTo(remoteHost, remoteAddr))){
				strRtn = NullReturn(request);
			}
		}
		
		if(strRtn != null){
			// Reference comparison holds because _format is only ever assigned the two constants.
			if (_format == FORMAT_XML ){
				response.setContentType("text/xml;charset=UTF-8");
				PrintWriter out;
				try {
					// Write failures are only printed; info still returns true because strRtn was
					// set.
					out = response.getWriter();
					out.write(XML_HEADER);
					out.write(strRtn);
					out.close();
				} catch (IOException e1) { e1.printStackTrace();}
			}
			else{
				response.setContentType("text/html;charset=UTF-8");
				PrintWriter out;
				try {
					out = response.getWriter();
					out.write(HTML_HEADER);
					out.write(strRtn);
					out.write(HTML_FOOTER);
					out.close();
				} catch (IOException e1) { e1.printStackTrace();}
			}
		}

		// True whenever a body, even an empty one, was produced; false when strRtn stayed null, as
		// when a check method failed.
		return (strRtn != null);
	}
	
	/**
	 * hostResolvesTo.
	 * checks that the host name resolves back to the given address
	 * @param host		host name of the client
	 * @param addr		address of the client
	 * @return				true if one of the host's addresses is addr
	 */
	private static boolean hostResolvesTo(String host, String addr){
		// getByName on a literal address parses it without a lookup; getAllByName then lists every
		// address of the host name, e.g. a name with two A records is accepted for either one.
		if(host == null || addr == null) return false;
		try {
			InetAddress remote = InetAddress.getByName(addr);
			for(InetAddress a : InetAddress.getAllByName(host)){
				if(a.equals(remote)) return true;
			}
		} catch (UnknownHostException e1) { return false; }
		return false;
	}

	/**
	 * NullReturn.
	 * describe parameters servlet
	 * @param request		request servlet
	 * @return				not string html
	 */
	private String NullReturn(HttpServletRequest request){
		// Always an empty string; info uses it as the body for unknown or refused requests.
		String strHtml = "";
		
		strHtml = strHtml + "";
		
		return strHtml;
	}

	/**
	 * version.
	 * get version servlet
	 * @param request		request servlet
	 * @return				string html
	 */
	private String version(HttpServletRequest request){
		// With the default version this gives "server : v.0.00.000".
		return "server : v."+_version;
	}

	/**
	 * writeVersion.
	 * get version servlet in html
	 * @param request		request servlet
	 * @param response	response servlet
	 */
	public void writeVersion(HttpServletRequest request, HttpServletResponse response){
		// Writes the version page directly, without the action choice or the whitelist applied in
		// info.
		response.setContentType("text/html;charset=UTF-8");
		PrintWriter out;
		try {
			out = response.getWriter();
			out.write(HTML_HEADER);
			out.write(version(request));
			out.write(HTML_FOOTER);
			out.close();
		} catch (IOException e1) { e1.printStackTrace();}
	}

	/**
	 * versionXML.
	 * get version servlet in xml
	 * @param request		request servlet
	 * @return				string xml
	 */
	private String versionXML(HttpServletRequest request){
		// With the default version this gives <Version value="0.00.000" error="" />; the error
		// attribute is always empty.
		return "<Version value=\""+_version+"\" error=\""+""+"\" />";
	}

	/**
	 * changelog.
	 * get changelog servlet
	 * @param request		request servlet
	 * @return				string html
	 */
	private String changelog(HttpServletRequest request){
		String strHtml = "";
		
		// get changelog file path.
		if(_servlet == null) return ""; // erreur lecture
		// Resolves changelog.txt under WEB-INF/classes of the deployed application; a missing
		// servlet or file gives an empty body, so info still writes an empty page.
		String changelog_file = _servlet.getServletContext().getRealPath("/WEB-INF/classes/changelog.txt");
		File f = new File(changelog_file);
		if(!f.exists()) return ""; // pas de chagelog

		// Header
		strHtml = "<hr/><b>Northwind : EBICS Server</b><hr/><br/>";

		try{
			// Open the file
			FileInputStream fstream = new FileInputStream(changelog_file);
			DataInputStream in = new DataInputStream(fstream);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			strHtml += "<code>";
			String strLine, strTmp;
			// Read File Line By Line
			while ((strLine = br.readLine()) != null)   {
				int nTrim = 0;
			  // The angle brackets are escaped before indentation is handled, so changelog text is
			  // shown as text rather than read as tags.
			  strTmp = strLine.replaceAll("<", "&lt;");
			  strTmp = strTmp.replaceAll(">", "&gt;");
			  // leading spaces and tabs become non-breaking spaces
			  for (final Byte b : strTmp.getBytes()) {
			      if (b != 0x20 && b != 0x09)
			          break;
			      if (b == 0x09)
			      	strHtml += "&nbsp;&nbsp;&nbsp;&nbsp;";
			      else
			      	strHtml += "&nbsp;";
			      nTrim++;
			  }

			  // Lines with no indentation are emphasised as headings in bold and underline.
			  if(nTrim==0) strHtml += "<b><u>";
			  strHtml += strTmp.substring(nTrim)+"<br/>";
			  if(nTrim==0) strHtml += "</b></u>";
			}
			strHtml += "</code>";
			// Close the input stream
			in.close();
			strHtml += "<br/>";
			strHtml += "<hr/>";
		}catch (FileNotFoundException e) {
			// A read error is only printed; the HTML built so far is still returned.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return strHtml;
	}

	/**
	 * CheckConfig.
	 * @param request		request servlet
	 * @return				string html
	 */
	 private String configCheck(HttpServletRequest request){
		String strHtml = "";
		String strCss  = "";
		Ebics_Config conf;
		String configPath = _basePath;

		try{
			// Without a configuration only a message naming the expected config.ini location, five
			// levels above the base path, is returned.
			if(_config == null){
				configPath = _basePath + File.separator;
				configPath += "../../../../../config/config.ini";
				strHtml += "<div>";
				strHtml += "config file's not found in '"+configPath+"' directory";
				return strHtml;
			}
			
			// Cree une instance de l'objet Ebics_Config
			conf = new Ebics_Config(configPath);
			// init Check
			ArrayList<Ebics_ConfigCheck>[] confChecks = conf.checkConfigs();

			// Header
			strHtml += "<div>";
	
			// Check file path
			strHtml += "<table class=\"cdr_table_empty\" >";
			strHtml += "<tr>";
	
			strHtml += "<tr class=\"cdr_table_title\"><td>paramètre</td><td>valeur lue</td></tr>";
			// configPath is the base path the new Ebics_Config was built from, shown beside the
			// path that object reports.
			strHtml += "<tr><td class=\"cdr_colname\">servlet path:</td><td class=\"cdr_colvalue\">"+configPath+"</td></tr>";
			strHtml += "<tr><td class=\"cdr_colname\">config file :</td><td class=\"cdr_colvalue\">"+conf.getConfigPath()+"</td></tr>";
			strHtml += "</table>";
			strHtml += "<br/><hr/>";
	
			// Index 0 of the check array is the default group and each later index another group;
			// the loops skip entry 0 of every group, and in later groups its strValue is the group
			// title.
			if ( confChecks != null) {
				// par defaut
				strHtml += "<div class=\"cdr_title_default\">Default:</div>";
		
				// ---------------------------------------------------------------------------------------
				// par defaut............
				strHtml += "<table class=\"cdr_table\" >";
				strHtml += "<tr class=\"cdr_table_title\"><td>paramètre</td><td>valeur lue</td></tr>";
				// k counts shown rows only, so stripes alternate even when null-valued checks are
				// skipped: the first shown row gets cdr_table_raw_impair, the second
				// cdr_table_raw_pair.
				int k = 0;
		
				for (int j = 1; j < confChecks[0].size(); j++) {
					Ebics_ConfigCheck chk = confChecks[0].get(j);
					// Checks without a value are not displayed.
					if(chk.strValue != null){
						strHtml += "<tr class=\"cdr_table_raw_"+ (k%2 == 0 ? "im" : "") +"pair\">";
						k++;
						strHtml += "<td class=\"cdr_colname\" title=\""+chk.description+"\">"+chk.name+"</td>";
						strHtml += "<td class=\"cdr_colvalue\">";

						strCss = "cdr_value";
						// In the default group an invalid value is styled cdr_error and its
						// message appears only as a tooltip.
						if (!chk.bValid) strCss = "cdr_error";
						strHtml += "<p class=\""+strCss+"\" ";
						if (!chk.bValid) strHtml += " title=\""+chk.chkMessage+"\" ";
						strHtml +=">" + chk.strValue;
						strHtml += "</p>";
						strHtml += "</td>";
						strHtml += "</tr>";
					}
				}
				strHtml += "</table>";
				strHtml += "<br/><hr/>";
				
				// ---------------------------------------------------------------------------------------
				// non defaut
				for (int i = 1; i < confChecks.length; i++) {
					// Afficher le nom du groupe
					strHtml += "<div class=\"cdr_title\">"+confChecks[i].get(0).strValue+"</div>";
			
					strHtml += "<table class=\"cdr_table\" >";
					strHtml += "<tr class=\"cdr_table_title\"><td>paramètre</td><td>valeur lue</td></tr>";
					k=0;
					for (int j = 1; j < confChecks[i].size(); j++) {
						Ebics_ConfigCheck chk = confChecks[i].get(j);
						if(chk.strValue != null){
							strHtml += "<tr class=\"cdr_table_raw_"+ (k%2 == 0 ? "im" : "") +"pair\">";
							k++;
							// envoie le nom de la variable.
							strHtml += "<td class=\"cdr_colname\" title=\""+chk.description+"\">"+chk.name+"</td>";
							strHtml += "<td class=\"cdr_colvalue\">";
							strCss = "";
							// Outside the default group, bDefault picks the cdr_default styles;
							// only an invalid non-default value shows its message inline.
							if (chk.bDefault) {
								if(!chk.bValid) strCss = "cdr_errordefault";
								else strCss = "cdr_default";
							}
							else{
								strCss = "cdr_value";
								if(!chk.bValid) strCss = "cdr_error";
							}
							strHtml += "<p class=\""+strCss+"\">" + chk.strValue;
							if(!chk.bValid){
								if (!chk.bDefault) strHtml += " &nbsp;<span class=\"cdr_errdescr\">"+chk.chkMessage+"</span>";
							}
							strHtml += "</p>";
							strHtml += "</td>";
							strHtml += "</tr>";
						}
					}
					strHtml += "</table>";
					strHtml += "<br/><hr/>";
				}
			}
		
			// Footer
			strHtml += "</div>";
		}catch (Exception e) {
			e.printStackTrace();
			// Any exception makes the result null, so info writes nothing and returns false.
			strHtml = null;
		}
		
		return(strHtml);
	}

	/**
	 * CheckConfigXml.
	 * check config Xml
	 * @param request		request servlet
	 * @return				string xml
	 */
	 private String configCheckXml(HttpServletRequest request){
		 System.out.println("CheckXML() ...");
		 
		String strXml = "<Config error=\"\">";
		Ebics_Config conf;
		String configPath = _basePath;
		
		try{
			if(_config == null){
				configPath = _basePath + File.separator;
				configPath += "../../../../../config/config.ini";
				// Without a configuration the whole answer is a single Config element carrying the
				// error text.
				return("<Config error=\"config file's not found in '"+configPath+"' directory\" />");
			}
	
			// Cree une instance de l'objet Ebics_Config
			conf = new Ebics_Config(configPath);
			strXml += "<param name=\"database\" value=\""+conf.getInfoBaseXXX()+"\" ";
			// Each param carries status 1 for success and -1 for failure; the database one reports
			// whether bddConnect succeeded.
			strXml += "status=\""+(conf.bddConnect()?1:-1)+"\" />";
			
			// Proof settings are listed only when hasProof is true; the two directories are
			// checked for existence and the temporary base through testBddAccess, while the marker
			// rows use status 0.
			if(conf.hasProof()){
				strXml += "<param name=\"Preuves\" value=\"--- PROOF ---\" status=\"0\" />";
				String filename = conf.proofTempDir();
				File file = new File(filename);
				strXml += "<param name=\"prf-TempDir\" value=\""+filename+"\" status=\""+(file.exists()?1:-1)+"\" />";
				String strCnx = conf.proofTmpBase();
				strXml += "<param name=\"prf-TmpBase\" value=\""+strCnx+"\" status=\""+(testBddAccess(strCnx)?1:-1)+"\" />";
				filename = conf.proofExchDir();
				file = new File(filename);
				strXml += "<param name=\"prf-ExchgDir\" value=\""+filename+"\" status=\""+(file.exists()?1:-1)+"\" />";
			}
			else{
				strXml += "<param name=\"Preuves\" value=\"NO-PROOF\" status=\"0\" />";
			}
		
			// Footer
			strXml += "</Config>";
		} catch (Exception e) {
			e.printStackTrace();
			// An exception yields null, so info writes no XML and returns false.
			strXml = null;
		}
		
		return(strXml);
	}

	 /**
	  * testAccessBasePreuves.
	  * @param cnxString	connection string "host=...;base=...;user=...;pass=..."
	  * @return
	  */
	 private boolean testBddAccess(String cnxString){
		 if(cnxString == null ) return false;
		 // Needs at least four ';'-separated pieces; pieces are matched by prefix and their value
		 // is taken after the first '=', e.g. "host=db;base=p;user=u;pass=x" sets host to "db". A
		 // piece without '=' keeps its whole text, since indexOf returns -1.
		 String params[] = cnxString.split(";");
		 if(params.length < 4) return false;
		 
		 String host = null;
		 String base = null;
		 String user = null;
		 String pass = null;
		 for(String str : params){
			 if(str.startsWith("host")){
				 host = str.substring(str.indexOf("=")+1);
			 }
			 else if(str.startsWith("base")){
				 base = str.substring(str.indexOf("=")+1);
			 }
			 else if(str.startsWith("user")){
				 user = str.substring(str.indexOf("=")+1);
			 }
			 else if(str.startsWith("pass")){
				 pass = str.substring(str.indexOf("=")+1);
			 }
		 }

		 // Any of the four keys missing gives false.
		 if(host == null || base == null || user == null || pass == null) return false;
		 _config.getConnexion();
		return false;
	 }
	 
}
