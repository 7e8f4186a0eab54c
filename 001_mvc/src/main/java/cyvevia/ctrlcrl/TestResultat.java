package cyvevia.ctrlcrl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Classe Java pour TestResultat complex type.
 * 
 * <p>Le fragment de schéma suivant indique le contenu attendu figurant dans cette classe.
 * 
 * <pre>{@code
 * <complexType name="TestResultat">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="pResultCode" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         <element name="pResultDetail" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * }</pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TestResultat", propOrder = {
    "pResultCode",
    "pResultDetail"
})
public class TestResultat {

    // This type has the same shape as PmfControleCRLRes but is a separate XML type named
    // TestResultat, so changing one leaves the other as it is. It has no XmlRootElement, so
    // ObjectFactory.createTestResultat(value) wraps it to marshal it as a root.
    protected int pResultCode;
    protected String pResultDetail;

    // JAXB needs this constructor to unmarshal. A missing pResultCode reads as 0.
    public TestResultat() {
    	
    }
    
    public TestResultat(int pResultCode, String pResultDetail) {
    	this.pResultCode = pResultCode;
    	this.pResultDetail = pResultDetail;
    }
    
    /**
     * Obtient la valeur de la propriété pResultCode.
     * 
     */
    public int getPResultCode() {
        return pResultCode;
    }

    /**
     * Définit la valeur de la propriété pResultCode.
     * 
     */
    public void setPResultCode(int value) {
        this.pResultCode = value;
    }

    /**
     * Obtient la valeur de la propriété pResultDetail.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPResultDetail() {
        return pResultDetail;
    }

    /**
     * Définit la valeur de la propriété pResultDetail.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPResultDetail(String value) {
        this.pResultDetail = value;
    }

}
