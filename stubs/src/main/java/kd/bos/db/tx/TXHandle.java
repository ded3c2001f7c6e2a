// Stand-in for the platform's transaction handle: closing the outermost one commits or rolls back the store's writes.
package kd.bos.db.tx;

import java.util.ArrayList;
import java.util.List;

import kd.bos.servicehelper.DataStore;

public class TXHandle implements AutoCloseable {

	private final String name;
	private final TXHandle root;
	private final List<TXCommitListener> listeners = new ArrayList<>();
	private boolean rollback;
	private boolean closed;

	TXHandle(String name, TXHandle outer) {
		this.name = name;
		this.root = outer == null ? this : outer.root;
		if (outer == null) {
			DataStore.beginTransaction();
		}
	}

	/** Marks the whole transaction (outer handles included) to be rolled back. */
	public void markRollback() {
		root.rollback = true;
	}

	void addCommitListener(TXCommitListener listener) {
		root.listeners.add(listener);
	}

	@Override
	public void close() {
		if (closed || root != this) {
			closed = true;
			return;
		}
		closed = true;
		TX.ended(this);
		DataStore.endTransaction(!rollback);
		if (!rollback) {
			for (TXCommitListener listener : listeners) {
				listener.onCommit();
			}
		}
	}

	@Override
	public String toString() {
		return name;
	}
}
