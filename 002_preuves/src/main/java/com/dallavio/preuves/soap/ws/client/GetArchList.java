package com.dallavio.preuves.soap.ws.client;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Classe Java pour getArchList complex type.
 * 
 * <p>Le fragment de schéma suivant indique le contenu attendu figurant dans cette classe.
 * 
 * <pre>
 * &lt;complexType name="getArchList">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="params" type="{http://server.preuves.dallavio.com/}proofParam" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="fields" type="{http://www.w3.org/2001/XMLSchema}string" maxOccurs="unbounded"/>
 *         &lt;element name="sort" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="order" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="pgIndex" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         &lt;element name="nLines" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getArchList", propOrder = {
    "params",
    "fields",
    "sort",
    "order",
    "pgIndex",
    "nLines"
})
public class GetArchList {

    // Optional and repeatable. The list stays null until the getter is first called or
    // unmarshalling fills it.
    protected List<ProofParam> params;
    // nillable lets a fields entry be sent as xsi:nil, so the list may hold null strings. With no
    // minOccurs, the schema requires at least one entry.
    @XmlElement(nillable = true)
    protected List<String> fields;
    // sort and order are optional; a null value omits the element.
    protected String sort;
    protected String order;
    // pgIndex and nLines are required ints. Left unset, a primitive holds 0, and 0 is sent rather
    // than omitted.
    protected int pgIndex;
    protected int nLines;

    /**
     * Gets the value of the params property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the params property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getParams().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ProofParam }
     * 
     * 
     */
    public List<ProofParam> getParams() {
        // Created lazily so callers never get null. With no setter, items are added through this
        // live list.
        if (params == null) {
            params = new ArrayList<ProofParam>();
        }
        return this.params;
    }

    /**
     * Gets the value of the fields property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the fields property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getFields().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getFields() {
        // Same lazy creation as params. Any change to the returned list is what gets marshalled.
        if (fields == null) {
            fields = new ArrayList<String>();
        }
        return this.fields;
    }

    /**
     * Obtient la valeur de la propriété sort.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSort() {
        return sort;
    }

    /**
     * Définit la valeur de la propriété sort.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSort(String value) {
        this.sort = value;
    }

    /**
     * Obtient la valeur de la propriété order.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getOrder() {
        return order;
    }

    /**
     * Définit la valeur de la propriété order.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setOrder(String value) {
        this.order = value;
    }

    /**
     * Obtient la valeur de la propriété pgIndex.
     * 
     */
    public int getPgIndex() {
        return pgIndex;
    }

    /**
     * Définit la valeur de la propriété pgIndex.
     * 
     */
    public void setPgIndex(int value) {
        this.pgIndex = value;
    }

    /**
     * Obtient la valeur de la propriété nLines.
     * 
     */
    public int getNLines() {
        return nLines;
    }

    /**
     * Définit la valeur de la propriété nLines.
     * 
     */
    public void setNLines(int value) {
        this.nLines = value;
    }

}
