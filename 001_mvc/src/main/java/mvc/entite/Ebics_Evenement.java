/*
 * Collects what is reported about one exchange: message, segment and log ids, partner and user,
 * request and response states, result code, file origin and format, and error text. Setting the
 * bank code, partner or user triggers Ebics_Manager lookups that fill the subscription id and
 * internal user id once enough fields are present. getCseType queries the service type for the
 * file format. Text pieces come from templates in the shared Ebics_Config, and getFormatedMessage
 * joins them into one report.
 */
package mvc.entite;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.HashMap;

import mvc.entite.imp.Ebics_Manager;
import mvc.obj.Ebics_Config;
import mvc.obj.Ebics_Object;
import mvc.obj.ebics.Ebics_Return;

import org.apache.commons.lang.StringUtils;

public class Ebics_Evenement extends Ebics_Object {

    private String _cevID;
    private String _segID;
    private String _msgID;
    private int _cabID = 0;
    private String _cbnCode;
    private String _partner = null;
    private int _userID = 0;
    private String _user = null;
    private String _logID;
    private String _systemID;
    private String _etatrequete;
    private String _etatreponse;
    private String _errID;
    private String _message;
    private String _code;
    private String _origine;
    private String _fileOrigine;
    private String _cab_information;
    private String _cseType;
    private String _fileFormat;
    private String _ebicsVersion;
    

    private String _MessageType;
    private String _DetailErr;
    private String _TransportInfo;
    private String _CategorieErr;
    /**
     * Starts empty, not null, so the add_SignerInfo methods can test isEmpty and insert a CRLF
     * only between entries.
     */
    private String _SignerInfo ="";
    private String _HeaderMonitor ="";
    /**
     * Source of the ERRINFO_ text templates and of the codes used in queries; every formatting and
     * lookup method reads it.
     */
    private Ebics_Config _config;

    public void set_HeaderMonitor(String _HeaderMonitor) {
        this._HeaderMonitor = _HeaderMonitor;
    }

    public String get_HeaderMonitor() {
        return _HeaderMonitor;
    }

    public String get_SignerInfo() {
        return _SignerInfo;
    }

    public void add_SignerInfo(String _Partner, String _UserID) {
        if (!_SignerInfo.isEmpty()) _SignerInfo = _SignerInfo + "\r\n";
        _SignerInfo = _SignerInfo + String.format(_config.getText("ERRINFO_SIGNER"), _Partner, _UserID);
    }

    /**
     * Adds the signer line and, on a new line, a certificate line built from pHash; the TS variant
     * differs only in that second template, which takes issuer, name and email.
     */
    public void add_SignerInfoT(String _Partner, String _UserID,String pHash) {
        if (!_SignerInfo.isEmpty()) _SignerInfo = _SignerInfo + "\r\n";
        _SignerInfo = _SignerInfo + String.format(_config.getText("ERRINFO_SIGNER"), _Partner, _UserID);
        _SignerInfo = _SignerInfo + "\r\n";
        _SignerInfo = _SignerInfo + String.format(_config.getText("ERRINFO_CERT_T"), pHash);
    }

    public void add_SignerInfoTS(String _Partner, String _UserID,String _AC,String _CN, String _Email) {
        if (!_SignerInfo.isEmpty()) _SignerInfo = _SignerInfo + "\r\n";
        _SignerInfo = _SignerInfo + String.format(_config.getText("ERRINFO_SIGNER"), _Partner, _UserID);
        _SignerInfo = _SignerInfo + "\r\n";
        _SignerInfo = _SignerInfo + String.format(_config.getText("ERRINFO_CERT_TS"), _AC,_CN,_Email);
    }

    public String get_CategorieErr() {
        return _CategorieErr;
    }

    public void set_CategorieErr(String _CategorieErr) {
        this._CategorieErr = _CategorieErr;
    }

    public String get_MessageType() {
        return _MessageType;
    }

    public void set_MessageType(String _MessageType) {
        this._MessageType = _MessageType;
    }

    public String get_DetailErr() {
        return _DetailErr;
    }

    public void set_DetailErr(String _DetailErr) {
        this._DetailErr = _DetailErr;
    }

    public String get_TransportInfo() {
        return _TransportInfo;
    }

    public void set_TransportInfo(String _Partner,String _UserID) {
        // Replaces, rather than appends to, any earlier transport text.
        this._TransportInfo = String.format(_config.getText("ERRINFO_TRANSPORT"), _Partner, _UserID);
    }

    public Ebics_Evenement(Ebics_Config conf) {
        super(conf);
        _config = conf;
    }

    public String getEvenement() {
        return _cevID;
    }
    public String getMessageID() {
        return _msgID;
    }
    public int getCabID() {
        return _cabID;
    }
    public String getPartner() {
        return _partner;
    }
    public String getUser() {
        return _user;
    }
    public int getUserID() {
        return _userID;
    }
    public String getLogID() {
        return _logID;
    }
    public String getSystemID() {
        return _systemID;
    }
    public String getOrigine() {
        return _origine;
    }
    public String getSegmentID() {
        return _segID;
    }
    public String getCabInformation() {
        // Falls back to "partner / user" once and caches it; a null part prints as "null", e.g.
        // partner P1 with no user gives "P1 / null".
        if (_cab_information==null) _cab_information=_partner+" / "+_user;
        return _cab_information;
    }
    public String getEtatRequete() {
        return _etatrequete;
    }
    public String getEtatReponse() {
        return _etatreponse;
    }
    public String getMessage() {
        return _message;
    }
    /**
     * Report order is message, category plus a blank line, user heading and transport line, signer
     * lines, then detail after two blank lines, each part only when its field is non-empty; a
     * never-set message starts the report with "null".
     */
    public String getFormatedMessage() {
        String formatedMessage = _message + "\r\n";
        if (StringUtils.isNotEmpty(_CategorieErr)) {
            _CategorieErr = _CategorieErr + "\r\n\r\n";
            formatedMessage = formatedMessage + _CategorieErr;
        }
        if (StringUtils.isNotEmpty(_TransportInfo)){
            formatedMessage = formatedMessage + String.format(_config.getText("ERRINFO_LIBUSERS")) + "\r\n";
            formatedMessage = formatedMessage + _TransportInfo + "\r\n";
        }
        if (StringUtils.isNotEmpty(_SignerInfo)){
            formatedMessage = formatedMessage + _SignerInfo + "\r\n";
        }
        if (StringUtils.isNotEmpty(_DetailErr)){
            formatedMessage = formatedMessage + "\r\n\r\n" + String.format(_config.getText("ERRINFO_DETAIL"), _DetailErr) + "\r\n";
        }
        return (formatedMessage);
    }
    public String getCode() {
        return _code;
    }
    public String getCodeExtended() {
        // Looks up the return entry for the code and joins its report text with a dash, giving
        // "code-text".
        Ebics_Return rtn = Ebics_Return.getEbics_Return(_code);
        return _code + "-" + rtn.ReportText;
    }
    public String getFileNameOrigine() {
        return _fileOrigine;
    }
    public String getCseType() {
        // Resolved lazily only when a file format is known; the result, including "" for no match,
        // is cached so the query runs once.
        if (_cseType==null && _fileFormat!=null) _cseType = getCseType(_fileFormat);
        return _cseType;
    }
    public String getFileFormat() {
        return _fileFormat;
    }
    public void setFileFormat(String fformat) {
        _fileFormat = fformat;
    }

    public void setEbicsVersion(String pVersion) {
    	_ebicsVersion = pVersion;
    }
    public String getEbicsVersion() {
    	return _ebicsVersion;
    }
    public void setFileNameOrigine(String File) {
        _fileOrigine = File;
    }
    public void setMessageID(String Message) {
         _msgID = Message;
    }
    public void setSegmentID(String Segment) {
         _segID = Segment;
    }
    public void setMessage(String Message) {
         // Every stored message ends with a newline, so addMessage can append further lines
         // directly.
         _message = Message+"\n";
    }
    public void addMessage(String Message) {
        // Starts from empty if setMessage was never called, so no leading "null" appears.
        if (_message==null) _message="";
        _message +=  Message+"\n";
    }
    public void setCode(String Message) {
         _code = Message;
    }
    public void setCbnCode(String code) {
         _cbnCode = code;
         // Each of these three setters retries getIds, so the ids resolve whichever of bank code,
         // partner and user is set last.
         getIds();
    }
    public void setPartner(String msg) {
         // Null or empty values are ignored, keeping the previous partner and skipping the lookup.
         if (msg!=null && msg.length()>0) {
             _partner = msg;
             getIds();
         }
    }
    public void setUser(String msg) {
         if (msg!=null && msg.length()>0) {
             _user = msg;
             getIds();
         }
    }
    public void setSystemID(String msg) {
         _systemID = msg;
    }
    public void setOrigine(String Message) {
         _origine = Message;
    }
    public void setEtatRequete (String etatrequete) {
        _etatrequete = etatrequete;
    }
    public void setEtatReponse (String etatreponse) {
        _etatreponse = etatreponse;
    }
    public void setCabInformation (String Info) {
        _cab_information = Info;
    }
    public void setCseType(String type) {
        _cseType = type;
    }
    public void setCaterogieErr(Ebics_Return codeErr) {
        // These seven return codes get the business category text; every other code, null
        // included, gets the technical one.
        if (Ebics_Return.USER_UNKNOWN.equals(codeErr) || Ebics_Return.AUTHORISATION_ORDER_TYPE_FAILED.equals(codeErr) || Ebics_Return.NO_DOWNLOAD_DATA_AVAILABLE.equals(codeErr)
                || Ebics_Return.ACCOUNT_AUTHORISATION_FAILED.equals(codeErr)|| Ebics_Return.INVALID_USER_STATE.equals(codeErr)|| Ebics_Return.INVALID_USER_OR_USER_STATE.equals(codeErr)
                || Ebics_Return.AUTHENTICATION_FAILED.equals(codeErr)) {
            _CategorieErr = _config.getText("ERRINFO_METIERRCAT");
        } else {
            _CategorieErr = _config.getText("ERRINFO_TECHERRCAT");
        }
    }
    
    /**
     * The four LIKE patterns match the format as the whole value or as the first, last or a middle
     * item of a comma-separated cbfs_code; e.g. format B matches "B", "B,C", "A,B" and "A,B,C".
     */
    private static final String REQ_CSETYPE = "SELECT * FROM ced_bnk_flux_srv WHERE cfu_code='EBICS' AND cbn_code=':pCBN_CODE' AND (    (cbfs_code LIKE ':pFILE_FORMAT'  ) OR (cbfs_code LIKE ':pFILE_FORMAT,%') OR (cbfs_code LIKE '%,:pFILE_FORMAT') OR (cbfs_code LIKE '%,:pFILE_FORMAT,%') )";
    public String getCseType(String fformat) {
        String request = REQ_CSETYPE.replace(":pCBN_CODE", _config.getCbnCode());
        // Backslashes and quotes are doubled before the format is inserted; replace fills all four
        // placeholder occurrences at once.
        request = request.replace(":pFILE_FORMAT", fformat.replace("\\", "\\\\").replace("'", "''"));
        Ebics_Manager manager = new Ebics_Manager(_config);
        HashMap<String, String> enreg = manager.query(request);
        // A null record means no matching service, reported as an empty string.
        if (enreg != null) {
            return enreg.get("CSE_TYPE");
        }
        return "";
    }
    private void getIds() {
        // The subscription lookup runs only while no id above zero is known and only once partner
        // and bank code are both set.
        if (_cabID<=0 && _partner!=null && _cbnCode!=null) {
            Ebics_Manager manager = new Ebics_Manager(_config);
            String str = "SELECT * FROM ced_abonnement WHERE cfu_code='EBICS' AND cbn_code="+ _cbnCode+" AND cab_contrat='"+ _partner.replace("\\", "\\\\").replace("'", "''") +"'";
            HashMap<String,String> enreg = manager.query(str);
            // CAB_ID is parsed as an int; a non-numeric value throws NumberFormatException out of
            // whichever setter called getIds.
            if (enreg!=null && (str=enreg.get("CAB_ID"))!=null) _cabID = Integer.parseInt(str);
        }
        if (_user!=null && _userID<=0) {
            Ebics_Manager manager = new Ebics_Manager(_config);
            // Only active users (cus_bactif=1) with the configured group code match.
            String str = "SELECT * FROM ced_user WHERE cus_userid='"+ _user.replace("\\", "\\\\").replace("'", "''")+"' AND cgu_code='"+ _config.get_CguCode() +"' AND cus_bactif=1";
            HashMap<String,String> enreg = manager.query(str);
            if (enreg!=null && (str=enreg.get("CUS_ID"))!=null) _userID = Integer.parseInt(str);
        }
    }

    private static void  logX (String logID,String errID){
        OutputStream out= null;
        OutputStream err= null;
        try {
            out = new FileOutputStream( logID, true ); 
            err = new FileOutputStream( errID, true);

        } catch (FileNotFoundException e) {
        }
        new PrintStream( out );
        new PrintStream( err );

    }

}
