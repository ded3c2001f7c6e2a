// Stand-in for the platform's data-package state: loaded-from-database flag and business-changed bits.
package kd.bos.dataentity.entity;

import java.util.BitSet;

public class DataEntityState {

	private boolean fromDatabase;
	private final BitSet bizChanged = new BitSet();

	public boolean getFromDatabase() {
		return fromDatabase;
	}

	public void setFromDatabase(boolean fromDatabase) {
		this.fromDatabase = fromDatabase;
	}

	public void setBizChanged(int ordinal, boolean changed) {
		bizChanged.set(ordinal, changed);
	}
}
