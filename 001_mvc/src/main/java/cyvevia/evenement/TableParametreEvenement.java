/*
 * Holds a list of ParametreEvenement pairs, each written as a repeated item element; duplicate
 * keys are kept as separate entries.
 */
package cyvevia.evenement;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TableParametreEvenement", propOrder = { "item" })
public class TableParametreEvenement {

    public TableParametreEvenement() {

    }

    public TableParametreEvenement(final List<ParametreEvenement> item) {
	super();
	this.item = item;
    }

    protected List<ParametreEvenement> item;

    // Creates an empty list on first call when none was set, so it never returns null; with no
    // setter, callers add entries through the returned live list.
    public List<ParametreEvenement> getItem() {
	if (item == null) {
	    item = new ArrayList<ParametreEvenement>();
	}
	return this.item;
    }

}
