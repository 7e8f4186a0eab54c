/*
 * Holds the outcome of an acknowledgement as the root element pmfAquitRlvResultat: a numeric
 * result code, an optional detail text and a long id, bound by field in propOrder order.
 */
package cyvevia.rlv;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "pResultCode", "pResultDetail",
		"pRlvHistoId" })
@XmlRootElement(name = "pmfAquitRlvResultat")
public class PmfAquitRlvResultat {

	// As primitives, pResultCode and pRlvHistoId are always written, and they read as 0 when
	// absent.
	protected int pResultCode;

	// Build this with createPmfAquitRlvResultatPResultDetail so the scope matches this class.
	@XmlElementRef(name = "pResultDetail", type = JAXBElement.class, required = false)
	protected JAXBElement<String> pResultDetail;

	protected long pRlvHistoId;

	public PmfAquitRlvResultat() {
	}

	public PmfAquitRlvResultat(int pResultCode, JAXBElement<String> pResultDetail, long pRlvHistoId) {
		this.pResultCode = pResultCode;
		this.pResultDetail = pResultDetail;
		this.pRlvHistoId = pRlvHistoId;
	}

	public int getPResultCode() {
		return pResultCode;
	}

	public void setPResultCode(int value) {
		this.pResultCode = value;
	}

	public JAXBElement<String> getPResultDetail() {
		return pResultDetail;
	}

	public void setPResultDetail(JAXBElement<String> value) {
		this.pResultDetail = value;
	}

	public long getPRlvHistoId() {
		return pRlvHistoId;
	}

	public void setPRlvHistoId(long value) {
		this.pRlvHistoId = value;
	}
}
