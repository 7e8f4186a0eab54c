/*
 * Pairs an int result code with a text detail as the named type TestResultat, which has no root
 * element and so is marshalled only inside an enclosing element.
 */
package cyvevia.depot;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TestResultat", propOrder = {
    "pResultCode",
    "pResultDetail"
})
public class TestResultat {
    public TestResultat() {

    }

    public TestResultat(
    		final int pResultCode,
    		final String pResultDetail) {
    	super();
    	this.pResultCode=pResultCode;
    	this.pResultDetail=pResultDetail;
    
    }
   
    // These fields follow the constructors; declaration order has no effect, because propOrder
    // alone sets the element order.
    protected int pResultCode;
    protected String pResultDetail;

    public int getPResultCode() {
        return pResultCode;
    }

    public void setPResultCode(int value) {
        this.pResultCode = value;
    }

    public String getPResultDetail() {
        return pResultDetail;
    }

    public void setPResultDetail(String value) {
        this.pResultDetail = value;
    }

}
