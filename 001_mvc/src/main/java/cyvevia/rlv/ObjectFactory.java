/*
 * Builds the JAXB bindings for the rlv request, acknowledgement and result messages. The plain
 * create methods return empty instances of each bound class, and each @XmlElementDecl method wraps
 * a String in a JAXBElement that carries the element name, the String type and the class the
 * element belongs to. The QName constants are shared, so one name such as pBankCode serves every
 * class that has that element. The scope argument tells JAXB which enclosing class each
 * declaration applies to. Callers use these wrappers to fill the JAXBElement fields before
 * marshalling, and on unmarshal JAXB uses the same declarations to map elements to fields.
 */
package cyvevia.rlv;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * Marked as a registry so that a JAXBContext built on this package or class scans it and learns
 * the element declarations below. Without them, the JAXBElement fields of the message classes
 * would have no declared element to refer to.
 */
@XmlRegistry
public class ObjectFactory {

	private final static QName _TestBnkPBankCode_QNAME = new QName("",
			"pBankCode");

	/**
	 * Shared by the pResultDetail declarations of TestResultat, PmfDemandeRlvResultat and
	 * PmfAquitRlvResultat.
	 */
	private final static QName _TestResultatPResultDetail_QNAME = new QName("",
			"pResultDetail");

	private final static QName _PmfDemandeRlvPContrat_QNAME = new QName("",
			"pContrat");

	private final static QName _PmfDemandeRlvPFlux_QNAME = new QName("",
			"pFlux");

	private final static QName _PmfDemandeRlvPOperationTypeInternal_QNAME = new QName(
			"", "pOperationTypeInternal");

	private final static QName _PmfDemandeRlvPOperationType_QNAME = new QName(
			"", "pOperationType");

	private final static QName _PmfDemandeRlvPDateDebut_QNAME = new QName("",
			"pDateDebut");

	private final static QName _PmfDemandeRlvPDateFin_QNAME = new QName("",
			"pDateFin");

	private final static QName _PmfDemandeRlvPNumeroCompte_QNAME = new QName(
			"", "pNumeroCompte");

	private final static QName _PmfDemandeRlvPBTFContainer_QNAME = new QName(
			"", "pBTFContainer");
	
	/**
	 * Used for pTicketIdList in PmfDemandeRlvResultat, PmfAcquitRlv and PmfAcquitRlvContrat.
	 */
	private final static QName _PmfDemandeRlvResultatPTicketIdList_QNAME = new QName(
			"", "pTicketIdList");
	
	/**
	 * Only the two acknowledgement scopes, PmfAcquitRlv and PmfAcquitRlvContrat, declare
	 * pMsgEbicsId.
	 */
	private final static QName _PmfAcquitRlvPMsgEbicsId_QNAME = new QName(
			"", "pMsgEbicsId");

	/**
	 * The factory holds no state, so any instance gives the same results.
	 */
	public ObjectFactory() {
	}

	/**
	 * Each plain create method returns a new instance from the no-argument constructor with
	 * nothing filled in; the caller sets its fields afterwards through the setters.
	 */
	public TestBnk createTestBnk() {
		return new TestBnk();
	}

	public TestResultat createTestResultat() {
		return new TestResultat();
	}

	public PmfDemandeRlv createPmfDemandeRlv() {
		return new PmfDemandeRlv();
	}
	
	public PmfDemandeRlvResultat createPmfDemandeRlvResultat(){
		return new PmfDemandeRlvResultat();
	}
	
	public PmfDemandeRlvContrat createPmfDemandeRlvContrat(){
		return new PmfDemandeRlvContrat();
	}
	
	public PmfAcquitRlv createPmfAcquitRlv(){
		return new PmfAcquitRlv();
	}
	
	public PmfAquitRlvResultat createPmfAquitRlvResultat(){
		return new PmfAquitRlvResultat();
	}
	
	public PmfAcquitRlvContrat createPmfAcquitRlvContrat(){
		return new PmfAcquitRlvContrat();
	}

	/**
	 * Each declared method wraps value as given. A null value gives an element whose isNil() is
	 * true, which differs from leaving the field null: a null field leaves the element out on
	 * marshal. Example: createTestBnkPBankCode("X") yields an element named pBankCode with the
	 * empty namespace, type String and scope TestBnk.
	 */
	@XmlElementDecl(namespace = "", name = "pBankCode", scope = TestBnk.class)
	public JAXBElement<String> createTestBnkPBankCode(String value) {
		return new JAXBElement<String>(_TestBnkPBankCode_QNAME, String.class,
				TestBnk.class, value);
	}

	@XmlElementDecl(namespace = "", name = "pResultDetail", scope = TestResultat.class)
	public JAXBElement<String> createTestResultatPResultDetail(String value) {
		return new JAXBElement<String>(_TestResultatPResultDetail_QNAME,
				String.class, TestResultat.class, value);
	}

	/**
	 * The PmfDemandeRlv group declares each request element again for that scope, reusing the
	 * shared QName constants. The scope keeps these declarations apart from the same-named ones of
	 * other classes.
	 */
	@XmlElementDecl(namespace = "", name = "pContrat", scope = PmfDemandeRlv.class)
	public JAXBElement<String> createPmfDemandeRlvPContrat(String value) {
		return new JAXBElement<String>(_PmfDemandeRlvPContrat_QNAME,
				String.class, PmfDemandeRlv.class, value);
	}

	@XmlElementDecl(namespace = "", name = "pFlux", scope = PmfDemandeRlv.class)
	public JAXBElement<String> createPmfDemandeRlvPFlux(String value) {
		return new JAXBElement<String>(_PmfDemandeRlvPFlux_QNAME, String.class,
				PmfDemandeRlv.class, value);
	}

	@XmlElementDecl(namespace = "", name = "pOperationTypeInternal", scope = PmfDemandeRlv.class)
	public JAXBElement<String> createPmfDemandeRlvPOperationTypeInternal(
			String value) {
		return new JAXBElement<String>(
				_PmfDemandeRlvPOperationTypeInternal_QNAME, String.class,
				PmfDemandeRlv.class, value);
	}

	@XmlElementDecl(namespace = "", name = "pOperationType", scope = PmfDemandeRlv.class)
	public JAXBElement<String> createPmfDemandeRlvPOperationType(String value) {
		return new JAXBElement<String>(
				_PmfDemandeRlvPOperationType_QNAME, String.class,
				PmfDemandeRlv.class, value);
	}

	/**
	 * This scope has no pBankCode constant of its own, so the TestBnk constant supplies the name;
	 * only the scope class differs from createTestBnkPBankCode.
	 */
	@XmlElementDecl(namespace = "", name = "pBankCode", scope = PmfDemandeRlv.class)
	public JAXBElement<String> createPmfDemandeRlvPBankCode(String value) {
		return new JAXBElement<String>(_TestBnkPBankCode_QNAME, String.class,
				PmfDemandeRlv.class, value);
	}

	@XmlElementDecl(namespace = "", name = "pDateDebut", scope = PmfDemandeRlv.class)
	public JAXBElement<String> createPmfDemandeRlvPDateDebut(String value) {
		return new JAXBElement<String>(_PmfDemandeRlvPDateDebut_QNAME,
				String.class, PmfDemandeRlv.class, value);
	}

	@XmlElementDecl(namespace = "", name = "pDateFin", scope = PmfDemandeRlv.class)
	public JAXBElement<String> createPmfDemandeRlvPDateFin(String value) {
		return new JAXBElement<String>(_PmfDemandeRlvPDateFin_QNAME,
				String.class, PmfDemandeRlv.class, value);
	}

	@XmlElementDecl(namespace = "", name = "pNumeroCompte", scope = PmfDemandeRlv.class)
	public JAXBElement<String> createPmfDemandeRlvPNumeroCompte(String value) {
		return new JAXBElement<String>(_PmfDemandeRlvPNumeroCompte_QNAME,
				String.class, PmfDemandeRlv.class, value);
	}

	@XmlElementDecl(namespace = "", name = "pBTFContainer", scope = PmfDemandeRlv.class)
	public JAXBElement<String> createPmfDemandeRlvPBTFContainer(String value) {
		return new JAXBElement<String>(_PmfDemandeRlvPBTFContainer_QNAME,
				String.class, PmfDemandeRlv.class, value);
	}
	
	/**
	 * Result-side declarations: pResultDetail reuses the TestResultat name constant, scoped here
	 * to PmfDemandeRlvResultat.
	 */
	@XmlElementDecl(namespace = "", name = "pResultDetail", scope = PmfDemandeRlvResultat.class)
	public JAXBElement<String> createPmfDemandeRlvResultatPResultDetail(String value) {
		return new JAXBElement<String>(_TestResultatPResultDetail_QNAME,
				String.class, PmfDemandeRlvResultat.class, value);
	}
	
	@XmlElementDecl(namespace = "", name = "pTicketIdList", scope = PmfDemandeRlvResultat.class)
	public JAXBElement<String> createPmfDemandeRlvResultatPTicketIdList(String value){
		return new JAXBElement<String>(_PmfDemandeRlvResultatPTicketIdList_QNAME,
				String.class, PmfDemandeRlvResultat.class, value);
	}
	
	/**
	 * PmfDemandeRlvContrat gets the same nine element declarations as PmfDemandeRlv, each built on
	 * the same shared name and differing only in scope.
	 */
	@XmlElementDecl(namespace = "", name = "pContrat", scope = PmfDemandeRlvContrat.class)
	public JAXBElement<String> createPmfDemandeRlvContratPContrat(String value){
		return new JAXBElement<String>(_PmfDemandeRlvPContrat_QNAME,
				String.class, PmfDemandeRlvContrat.class, value);
	}
	
	@XmlElementDecl(namespace = "", name = "pFlux", scope = PmfDemandeRlvContrat.class)
	public JAXBElement<String> createPmfDemandeRlvContratPFlux(String value){
		return new JAXBElement<String>(_PmfDemandeRlvPFlux_QNAME,
				String.class, PmfDemandeRlvContrat.class, value);
	}
	
	@XmlElementDecl(namespace = "", name = "pOperationTypeInternal", scope = PmfDemandeRlvContrat.class)
	public JAXBElement<String> createPmfDemandeRlvContratPOperationTypeInternal(String value){
		return new JAXBElement<String>(_PmfDemandeRlvPOperationTypeInternal_QNAME,
				String.class, PmfDemandeRlvContrat.class, value);
	}
	
	@XmlElementDecl(namespace = "", name = "pOperationType", scope = PmfDemandeRlvContrat.class)
	public JAXBElement<String> createPmfDemandeRlvContratPOperationType(String value){
		return new JAXBElement<String>(_PmfDemandeRlvPOperationType_QNAME,
				String.class, PmfDemandeRlvContrat.class, value);
	}
	
	@XmlElementDecl(namespace = "", name = "pBankCode", scope = PmfDemandeRlvContrat.class)
	public JAXBElement<String> createPmfDemandeRlvContratPBankCode(String value){
		return new JAXBElement<String>(_TestBnkPBankCode_QNAME,
				String.class, PmfDemandeRlvContrat.class, value);
	}
	
	@XmlElementDecl(namespace = "", name = "pDateDebut", scope = PmfDemandeRlvContrat.class)
	public JAXBElement<String> createPmfDemandeRlvContratPDateDebut(String value){
		return new JAXBElement<String>(_PmfDemandeRlvPDateDebut_QNAME,
				String.class, PmfDemandeRlvContrat.class, value);
	}
	
	@XmlElementDecl(namespace = "", name = "pDateFin", scope = PmfDemandeRlvContrat.class)
	public JAXBElement<String> createPmfDemandeRlvContratPDateFin(String value){
		return new JAXBElement<String>(_PmfDemandeRlvPDateFin_QNAME,
				String.class, PmfDemandeRlvContrat.class, value);
	}
	
	@XmlElementDecl(namespace = "", name = "pNumeroCompte", scope = PmfDemandeRlvContrat.class)
	public JAXBElement<String> createPmfDemandeRlvContratPNumeroCompte(String value){
		return new JAXBElement<String>(_PmfDemandeRlvPNumeroCompte_QNAME,
				String.class, PmfDemandeRlvContrat.class, value);
	}
	
	@XmlElementDecl(namespace = "", name = "pBTFContainer", scope = PmfDemandeRlvContrat.class)
	public JAXBElement<String> createPmfDemandeRlvContratPBTFContainer(String value){
		return new JAXBElement<String>(_PmfDemandeRlvPBTFContainer_QNAME,
				String.class, PmfDemandeRlvContrat.class, value);
	}
	
	@XmlElementDecl(namespace = "", name = "pContrat", scope = PmfAcquitRlv.class)
	public JAXBElement<String> createPmfAcquitRlvPContrat(String value){
		return new JAXBElement<String>(_PmfDemandeRlvPContrat_QNAME, 
				String.class, PmfAcquitRlv.class, value);
	}
	
	@XmlElementDecl(namespace = "", name = "pFlux", scope = PmfAcquitRlv.class)
	public JAXBElement<String> createPmfAcquitRlvPFlux(String value){
		return new JAXBElement<String>(_PmfDemandeRlvPFlux_QNAME, 
				String.class, PmfAcquitRlv.class, value);
	}
	
	@XmlElementDecl(namespace = "", name = "pBankCode", scope = PmfAcquitRlv.class)
	public JAXBElement<String> createPmfAcquitRlvPBankCode(String value){
		return new JAXBElement<String>(_TestBnkPBankCode_QNAME, 
				String.class, PmfAcquitRlv.class, value);
	}
	
	@XmlElementDecl(namespace = "", name = "pTicketIdList", scope = PmfAcquitRlv.class)
	public JAXBElement<String> createPmfAcquitRlvPTicketIdList(String value){
		return new JAXBElement<String>(_PmfDemandeRlvResultatPTicketIdList_QNAME,
				String.class, PmfAcquitRlv.class, value);
	}
	
	@XmlElementDecl(namespace = "", name = "pMsgEbicsId", scope = PmfAcquitRlv.class)
	public JAXBElement<String> createPmfAcquitRlvPMsgEbicsId(String value){
		return new JAXBElement<String>(_PmfAcquitRlvPMsgEbicsId_QNAME,
				String.class, PmfAcquitRlv.class, value);
	}
	
	/**
	 * The scope argument must name the class exactly as it is spelled, PmfAquitRlvResultat, for
	 * JAXB to tie this declaration to that class's pResultDetail field.
	 */
	@XmlElementDecl(namespace = "", name = "pResultDetail", scope = PmfAquitRlvResultat.class)
	public JAXBElement<String> createPmfAquitRlvResultatPResultDetail(String value){
		return new JAXBElement<String>(_TestResultatPResultDetail_QNAME,
				String.class, PmfAquitRlvResultat.class, value);
	}
	
	@XmlElementDecl(namespace = "", name = "pContrat", scope = PmfAcquitRlvContrat.class)
	public JAXBElement<String> createPmfAcquitRlvContratPContrat(String value){
		return new JAXBElement<String>(_PmfDemandeRlvPContrat_QNAME,
				String.class, PmfAcquitRlvContrat.class, value);
	}
	
	@XmlElementDecl(namespace = "", name = "pFlux", scope = PmfAcquitRlvContrat.class)
	public JAXBElement<String> createPmfAcquitRlvContratPFlux(String value){
		return new JAXBElement<String>(_PmfDemandeRlvPFlux_QNAME,
				String.class, PmfAcquitRlvContrat.class, value);
	}
	
	@XmlElementDecl(namespace = "", name = "pBankCode", scope = PmfAcquitRlvContrat.class)
	public JAXBElement<String> createPmfAcquitRlvContratPBankCode(String value){
		return new JAXBElement<String>(_TestBnkPBankCode_QNAME,
				String.class, PmfAcquitRlvContrat.class, value);
	}
	
	@XmlElementDecl(namespace = "", name = "pTicketIdList", scope = PmfAcquitRlvContrat.class)
	public JAXBElement<String> createPmfAcquitRlvContratPTicketIdList(String value){
		return new JAXBElement<String>(_PmfDemandeRlvResultatPTicketIdList_QNAME,
				String.class, PmfAcquitRlvContrat.class, value);
	}
	
	@XmlElementDecl(namespace = "", name = "pMsgEbicsId", scope = PmfAcquitRlvContrat.class)
	public JAXBElement<String> createPmfAcquitRlvContratPMsgEbicsId(String value){
		return new JAXBElement<String>(_PmfAcquitRlvPMsgEbicsId_QNAME,
				String.class, PmfAcquitRlvContrat.class, value);
	}

}
