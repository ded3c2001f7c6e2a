// Stand-in for the platform's entry (detail rows) type: an entity type whose rows hang under a bill.
package kd.bos.entity;

/** Attached to its parent type through an {@code EntryProp}, which also sets this type's parent. */
public class EntryType extends EntityType {

	public EntryType(String name) {
		super(name);
	}
}
