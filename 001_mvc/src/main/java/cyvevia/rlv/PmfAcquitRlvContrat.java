/*
 * Carries the five optional String elements of the pmfAcquitRlv message without its two numeric
 * ids, bound as the root element pmfAcquitRlvContrat. Fields are bound directly in propOrder
 * order. Each JAXBElement should come from the ObjectFactory method scoped to this class, since
 * the scope separates its declarations from the same-named ones of PmfAcquitRlv.
 */
package cyvevia.rlv;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Adding a field means adding it to propOrder and adding a matching scoped declaration in
 * ObjectFactory.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "pContrat",
		"pFlux", "pBankCode", "pTicketIdList", "pMsgEbicsId" })
@XmlRootElement(name = "pmfAcquitRlvContrat")
public class PmfAcquitRlvContrat {

	// Left null, an element is left out of the output.
	@XmlElementRef(name = "pContrat", type = JAXBElement.class, required = false)
	protected JAXBElement<String> pContrat;

	@XmlElementRef(name = "pFlux", type = JAXBElement.class, required = false)
	protected JAXBElement<String> pFlux;
	
	@XmlElementRef(name = "pBankCode", type = JAXBElement.class, required = false)
	protected JAXBElement<String> pBankCode;
	
	@XmlElementRef(name = "pTicketIdList", type = JAXBElement.class, required = false)
	protected JAXBElement<String> pTicketIdList;
	
	@XmlElementRef(name = "pMsgEbicsId", type = JAXBElement.class, required = false)
	protected JAXBElement<String> pMsgEbicsId;

	public PmfAcquitRlvContrat() {}
	
	// Takes the wrappers in propOrder order; any of them may be null to leave that element out.
	public PmfAcquitRlvContrat(JAXBElement<String> pContrat,
			JAXBElement<String> pFlux, JAXBElement<String> pBankCode, JAXBElement<String> pTicketIdList, 
			JAXBElement<String> pMsgEbicsId) {
		this.pContrat = pContrat;
		this.pFlux = pFlux;
		this.pBankCode = pBankCode;
		this.pTicketIdList = pTicketIdList;
		this.pMsgEbicsId = pMsgEbicsId;
	}

	public JAXBElement<String> getPContrat() {
		return pContrat;
	}

	public void setPContrat(JAXBElement<String> value) {
		this.pContrat = value;
	}

	public JAXBElement<String> getPFlux() {
		return pFlux;
	}

	public void setPFlux(JAXBElement<String> value) {
		this.pFlux = value;
	}

	public JAXBElement<String> getPBankCode() {
		return pBankCode;
	}

	public void setPBankCode(JAXBElement<String> pBankCode) {
		this.pBankCode = pBankCode;
	}

	public JAXBElement<String> getPTicketIdList() {
		return pTicketIdList;
	}

	public void setPTicketIdList(JAXBElement<String> pTicketIdList) {
		this.pTicketIdList = pTicketIdList;
	}

	public JAXBElement<String> getPMsgEbicsId() {
		return pMsgEbicsId;
	}

	public void setPMsgEbicsId(JAXBElement<String> pMsgEbicsId) {
		this.pMsgEbicsId = pMsgEbicsId;
	}
}
