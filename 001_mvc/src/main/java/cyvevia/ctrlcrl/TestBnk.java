package cyvevia.ctrlcrl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Classe Java pour anonymous complex type.
 * 
 * <p>Le fragment de schéma suivant indique le contenu attendu figurant dans cette classe.
 * 
 * <pre>{@code
 * <complexType>
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="pBankCode" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * }</pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "pBankCode"
})
@XmlRootElement(name = "TestBnk")
public class TestBnk {

    // This anonymous type is bound to the root element TestBnk in namespace cyvevia:ctrlcrl. The
    // TestBnk created by the cyvevia.depot ObjectFactory is a different class. A null pBankCode is
    // omitted, which leaves the element empty.
    protected String pBankCode;

    /**
     * This method is for JAX-B use
     *
     */
    public TestBnk() {
    }
    
    public TestBnk(String pBankCode) {
    	this.pBankCode = pBankCode;
    }
    
    /**
     * Obtient la valeur de la propriété pBankCode.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPBankCode() {
        return pBankCode;
    }

    /**
     * Définit la valeur de la propriété pBankCode.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPBankCode(String value) {
        this.pBankCode = value;
    }

}
