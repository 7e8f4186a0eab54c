package com.dallavio.preuves.soap.ws.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Classe Java pour proofConfigResponse complex type.
 * 
 * <p>
 * Le extrait de schéma suivant indique le contenu attendu figurant dans cette
 * classe.
 * 
 * <pre>
 * &lt;complexType name="proofConfigResponse"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="database" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="exchDir" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="iniFile" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="rtnCode" type="{http://www.w3.org/2001/XMLSchema}long" minOccurs="0"/&gt;
 *         &lt;element name="rtnText" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="baseStatus" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/&gt;
 *         &lt;element name="dirStatus" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/&gt;
 *         &lt;element name="exchStatus" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/&gt;
 *         &lt;element name="iniStatus" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/&gt;
 *         &lt;element name="workDir" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "proofConfigResponse", propOrder = { "database", "exchDir",
		"iniFile", "rtnCode", "rtnText", "baseStatus", "dirStatus",
		"exchStatus", "iniStatus", "workDir" })
public class ProofConfigResponse {

	// Output order follows propOrder. That order puts rtnCode and rtnText between iniFile and
	// baseStatus, matching the schema sequence above. Keep propOrder and the schema in step when
	// adding or moving a field.
	protected String database;
	protected String exchDir;
	protected String iniFile;
	// rtnCode is a long and the four status fields are ints, all primitives. An absent element
	// reads as 0, so a missing status and a status of 0 look the same to callers.
	protected long rtnCode;
	protected String rtnText;
	// The status values are stored exactly as sent. No range or meaning is checked on this side.
	protected int baseStatus;
	protected int dirStatus;
	protected int exchStatus;
	protected int iniStatus;
	protected String workDir;

	/**
	 * Obtient la valeur de la propriété database.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getDatabase() {
		return database;
	}

	/**
	 * Définit la valeur de la propriété database.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setDatabase(String value) {
		this.database = value;
	}

	/**
	 * Obtient la valeur de la propriété exchDir.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getExchDir() {
		return exchDir;
	}

	/**
	 * Définit la valeur de la propriété exchDir.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setExchDir(String value) {
		this.exchDir = value;
	}

	/**
	 * Obtient la valeur de la propriété iniFile.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getIniFile() {
		return iniFile;
	}

	/**
	 * Définit la valeur de la propriété iniFile.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setIniFile(String value) {
		this.iniFile = value;
	}

	/**
	 * Obtient la valeur de la propriété rtnCode.
	 * 
	 */
	public long getRtnCode() {
		return rtnCode;
	}

	/**
	 * Définit la valeur de la propriété rtnCode.
	 * 
	 */
	public void setRtnCode(long value) {
		this.rtnCode = value;
	}

	/**
	 * Obtient la valeur de la propriété rtnText.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getRtnText() {
		return rtnText;
	}

	/**
	 * Définit la valeur de la propriété rtnText.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setRtnText(String value) {
		this.rtnText = value;
	}

	/**
	 * Obtient la valeur de la propriété baseStatus.
	 * 
	 */
	public int getBaseStatus() {
		return baseStatus;
	}

	/**
	 * Définit la valeur de la propriété baseStatus.
	 * 
	 */
	public void setBaseStatus(int value) {
		this.baseStatus = value;
	}

	/**
	 * Obtient la valeur de la propriété dirStatus.
	 * 
	 */
	public int getDirStatus() {
		return dirStatus;
	}

	/**
	 * Définit la valeur de la propriété dirStatus.
	 * 
	 */
	public void setDirStatus(int value) {
		this.dirStatus = value;
	}

	/**
	 * Obtient la valeur de la propriété exchStatus.
	 * 
	 */
	public int getExchStatus() {
		return exchStatus;
	}

	/**
	 * Définit la valeur de la propriété exchStatus.
	 * 
	 */
	public void setExchStatus(int value) {
		this.exchStatus = value;
	}

	/**
	 * Obtient la valeur de la propriété iniStatus.
	 * 
	 */
	public int getIniStatus() {
		return iniStatus;
	}

	/**
	 * Définit la valeur de la propriété iniStatus.
	 * 
	 */
	public void setIniStatus(int value) {
		this.iniStatus = value;
	}

	/**
	 * Obtient la valeur de la propriété workDir.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getWorkDir() {
		return workDir;
	}

	/**
	 * Définit la valeur de la propriété workDir.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setWorkDir(String value) {
		this.workDir = value;
	}

}
