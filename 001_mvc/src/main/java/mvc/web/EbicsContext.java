/*
 * Holds the state of one EBICS request as public fields that callers set and read directly:
 * configuration, data access, event records, the parsed header, the request file, protocol
 * version, return codes, measurement and logger. The two getters and setters only convert the
 * version between text and Ebics_Version.
 */
package mvc.web;

import mvc.entite.Ebics_Evenement;
import mvc.entite.imp.Ebics_EvenementManager;
import mvc.entite.imp.Ebics_Manager;
import mvc.obj.Ebics_Config;
import mvc.obj.ebics.Ebics_Exception;
import mvc.obj.ebics.Ebics_Return;
import mvc.obj.ebics.Ebics_Version;

import org.apache.logging.log4j.Logger;

public class EbicsContext {

  public Ebics_Config config;
  public Ebics_Manager baseAccess;
  public Ebics_Evenement userEvent;
  public Ebics_EvenementManager manager;
  public Ebics_PreStatement ebicsHeader;
  public String requestFile;
  public Ebics_Version requestVersion = Ebics_Version.ebicsVersion_H003;
  /**
   * Starts as INTERNAL_ERROR, so a request that never records a result reports an error.
   */
  public Ebics_Return lastReturn = Ebics_Return.INTERNAL_ERROR;
  public Ebics_Return bankStatus = Ebics_Return.OK; 
  public Ebics_Exception ebxException = null;
  public ServerMeasure measure;
  public Logger logger;
  
  public String serverName = "";
  public String clientIp = "";
  

  public Ebics_Version getEbicsResquestVersion() {
    return requestVersion;
  }

  /**
   * Matches case-insensitively, so "h004" gives ebicsVersion_H004. Any other text, null included,
   * gives ebicsVersion_HXXX.
   */
  public void setEbicsRequestVersion(String versionEbics) {
    if ("H005".equalsIgnoreCase(versionEbics))
      requestVersion = Ebics_Version.ebicsVersion_H005;
    else if ("H004".equalsIgnoreCase(versionEbics))
      requestVersion = Ebics_Version.ebicsVersion_H004;
    else if ("H003".equalsIgnoreCase(versionEbics))
      requestVersion = Ebics_Version.ebicsVersion_H003;
    else if ("H000".equalsIgnoreCase(versionEbics))
      requestVersion = Ebics_Version.ebicsVersion_H000;
    else
      requestVersion = Ebics_Version.ebicsVersion_HXXX;
  }

}
