// Stand-in for the platform's sub-entry type: rows that hang under an entry row.
package kd.bos.entity;

public class SubEntryType extends EntryType {

	public SubEntryType(String name) {
		super(name);
	}
}
