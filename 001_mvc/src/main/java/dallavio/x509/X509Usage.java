package dallavio.x509;

public class X509Usage {
	/**
	 * Bit flags as powers of two, so usages combine with OR: DigitalSignature|KeyEncipherment
	 * gives 5.
	 */
	public static final int DigitalSignature = 1;
	public static final int NonRepudiation = 2;
	public static final int KeyEncipherment = 4;
	public static final int DataEncipherment = 8;
	public static final int KeyAgreement = 0x10;
	public static final int KeyCertSign = 0x20;
	public static final int CRLSign = 0x40;
	public static final int EncipherOnly = 0x80;
	public static final int DecipherOnly = 0x100;

}
