/*
 * Holds the outcome of a file deposit: an int result code, a text detail, a long file id and a
 * string transfer id, bound by field in that element order. It is a named type without a root
 * element, so it is marshalled only as the content of an enclosing element or wrapped in a
 * JAXBElement.
 */
package cyvevia.depot;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "pmfDepotFicResultat", propOrder = {
    "pResultCode",
    "pResultDetail",
    "pFileId",
    "pFileTransfertId"
})
public class PmfDepotFicResultat {

    // The numeric fields default to 0 when their element is missing, so a zero code or id cannot
    // be told apart from an absent one.
    protected int pResultCode;
    protected String pResultDetail;
    protected long pFileId;
    protected String pFileTransfertId;

    public PmfDepotFicResultat() {

    }

    public PmfDepotFicResultat(
    		final int pResultCode,
    		final String pResultDetail,
    		final long pFileId,
    		final String pFileTransfertId) {
    	super();
    	this.pResultCode=pResultCode;
    	this.pResultDetail=pResultDetail;
    	this.pFileId=pFileId;
    	this.pFileTransfertId=pFileTransfertId;
    }

    public int getPResultCode() {
        return pResultCode;
    }

    public void setPResultCode(int value) {
        this.pResultCode = value;
    }

    public String getPResultDetail() {
        return pResultDetail;
    }

    public void setPResultDetail(String value) {
        this.pResultDetail = value;
    }

    public long getPFileId() {
        return pFileId;
    }

    public void setPFileId(long value) {
        this.pFileId = value;
    }

    public String getPFileTransfertId() {
        return pFileTransfertId;
    }

    public void setPFileTransfertId(String value) {
        this.pFileTransfertId = value;
    }

}
