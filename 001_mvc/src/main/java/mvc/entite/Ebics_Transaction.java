/*
 * Holds the state of one EBICS transaction between requests: segment counts, transaction and order
 * identifiers, the upload key, timestamps, the current state and the last segment received. Init
 * starts a transaction by stamping the first request time, setting the order type and state, and
 * expecting one segment. AddSegment is then called for each segment received; it bumps the count
 * and replaces the stored segment. The remaining methods are plain accessors.
 */
package mvc.entite;

import java.util.Date;

import mvc.obj.Ebics_Object;
import mvc.obj.ebics.Ebics_Exception;
import mvc.obj.ebics.Ebics_Segment;

public class Ebics_Transaction extends Ebics_Object 
{
	/**
	 * Transaction states, each carrying a short code returned by GetValue: ACTI while running, OK
	 * or NOK once finished.
	 */
	public enum enumEtatTransaction {
		TRANSACTION_EN_COURS ("ACTI"),
		TRANSACTION_TERMINE_OK ("OK"),
		TRANSACTION_TERMINE_ERREUR ("NOK");
		private String _nom;
		
		private enumEtatTransaction (String pNom) {
			_nom = pNom;
		}
		public String GetValue() {
			return _nom;
		}
	}
	
		
	private int _nbrSegmentActuel = 0;					// Nombre de segments ecrits dans le fichier de transaction
	private int _nbrSegmentAttendu = 0;					// Nombre de segments attendus (déclé dans 1ere requête)
	private String _transactionID = "";					// ID de la transaction
	private byte[] _transactionKey = null;				// Clé de chiffrement, dans le cas d'une upload (null si download)
	private int _tailleFichier = 0;
	private Date _dateFirstRequest;
	private Date _dateLastSegment;
	private enumEtatTransaction _etat;
	private String _orderType = "";							// Type d'ordre : INI / HIA / HIA
	private String _orderID = "";							// ID de l'ordre (ex :O000000012)
	private String _orderAttribute = "";					// Attribut de la requête: DZHNN / OZHNN
	private Ebics_Segment _segment;
	private int _test = 0;
	private int _SignatureFlag;
	private String _fileFormat;
	private String _btf;
	
	
	/**
	 * File format starts as null while the BTF string starts empty, so getFileFormat can return
	 * null where getBtf returns an empty string. No segment is held until setSegment or AddSegment
	 * is called.
	 */
	public Ebics_Transaction() {
		_segment= null;
		this._fileFormat = null;
		this._SignatureFlag = 0;
		this._btf = "";
	}
	
	
	public int get_SignatureFlag() {
		return _SignatureFlag;
	}

	public void set_SignatureFlag(int _SignatureFlag) {
		this._SignatureFlag = _SignatureFlag;
	}

	public int getTransactionTest() {
		return _test;
	}
	public void setTransactionTest(int test) {
		this._test = test;
	}
	public int getNbrSegmentAttendu() {
		return _nbrSegmentAttendu;
	}
	public int getNbrSegmentActuel() {
		return _nbrSegmentActuel;
	}
	public void setNbrSegmentAttendu(int pNbrSegment) {
		_nbrSegmentAttendu = pNbrSegment;
	}
	public void setNbrSegmentActuel(int pNbrSegment) {
		_nbrSegmentActuel = pNbrSegment;
	}

	public String getTransactionID() {
		return _transactionID;
	}
	public void setTransactionID(String pTraID) {
		_transactionID = pTraID;
	}
	
	public byte[] getTransactionKey() {
		return _transactionKey;
	}
	public void setTransactionKey(byte[] pKey) {
		_transactionKey = pKey;
	}
	
	public String getOrderType() {
		return _orderType;
	}
	public void setOrderType(String pOrderType) {
		_orderType = pOrderType;
	}
	public String getOrderID() {
		return _orderID;
	}
	public void setOrderID(String pOrderID) {
		_orderID = pOrderID;
	}
	public String getOrderAttribute() {
		return _orderAttribute;
	}
	public void setOrderAttribute(String pAttr) {
		_orderAttribute = pAttr;
	}
	public String getFileFormat() {
		return _fileFormat;
	}
	public void setFileFormat(String file_format) {
		this._fileFormat = file_format;
	}
	public String getBtf() {
		return _btf;
	}
	public void setBtf(String pBtf) {
		this._btf = pBtf;
	}
	public Ebics_Segment getSegment() {
		return _segment;
	}
	public void setSegment(Ebics_Segment pSegment) {
		this._segment = pSegment;
	}

	/**
	 * Expected segments are reset to 1 and the first request time is set to now. The current
	 * segment count, identifiers and key keep their previous values, so they must be set
	 * separately.
	 */
	public void Init ( String pOrderType, enumEtatTransaction pEtat) {
		Date viDate = new Date();
		
		_orderType = pOrderType;
		_dateFirstRequest = viDate;		
		_nbrSegmentAttendu = 1;
		_etat = pEtat;
	}

	/**
	 * Only the latest segment is kept: each call overwrites the previous one, increments the
	 * received count and stamps the time. After three calls the count is 3 and getSegment returns
	 * the third segment.
	 */
	public void AddSegment( Ebics_Segment pSegment) throws Ebics_Exception {
		Date viDate = new Date();
		
		_nbrSegmentActuel++;
		_dateLastSegment = viDate;
		_segment = pSegment;
	}
	
}
