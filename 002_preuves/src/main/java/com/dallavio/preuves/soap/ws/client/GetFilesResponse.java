package com.dallavio.preuves.soap.ws.client;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Classe Java pour getFilesResponse complex type.
 * 
 * <p>Le fragment de schéma suivant indique le contenu attendu figurant dans cette classe.
 * 
 * <pre>
 * &lt;complexType name="getFilesResponse">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="prfFiles" type="{http://server.preuves.dallavio.com/}proofFileDescr" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getFilesResponse", propOrder = {
    "prfFiles"
})
public class GetFilesResponse {

    // Optional and repeatable. Zero entries and an absent element both show up as an empty list
    // once the getter is called.
    protected List<ProofFileDescr> prfFiles;

    /**
     * Gets the value of the prfFiles property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the prfFiles property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getPrfFiles().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ProofFileDescr }
     * 
     * 
     */
    public List<ProofFileDescr> getPrfFiles() {
        // Created lazily so callers never get null. With no setter, entries are added through this
        // live list.
        if (prfFiles == null) {
            prfFiles = new ArrayList<ProofFileDescr>();
        }
        return this.prfFiles;
    }

}
