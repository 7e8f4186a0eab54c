/*
 * Wraps one long value as the root element testDimeResponse, bound by field.
 */
package cyvevia.depot;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "pResult"
})
@XmlRootElement(name = "testDimeResponse")
public class TestDimeResponse {

    // A missing pResult element leaves 0, since a primitive long cannot be null.
    protected long pResult;

    public TestDimeResponse() {

    }

    public TestDimeResponse(final long pResult) {
    	super();
    	this.pResult = pResult;
    }
    public long getPResult() {
        return pResult;
    }

    public void setPResult(long value) {
        this.pResult = value;
    }

}
