/*
 * Wraps a single bank code string as the root element TestBnk, bound by field; a null code is
 * simply left out of the output.
 */
package cyvevia.depot;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "pBankCode"
})
@XmlRootElement(name = "TestBnk")
public class TestBnk {

    protected String pBankCode;

    public TestBnk() {

    }

    public TestBnk(final String pBankCode) {
    	super();
    	this.pBankCode=pBankCode;
    	
    }
    public String getPBankCode() {
        return pBankCode;
    }

    public void setPBankCode(String value) {
        this.pBankCode = value;
    }


}
