// Stand-in for the platform's transaction manager: nested required scopes on a thread form one transaction.
package kd.bos.db.tx;

/**
 * The outermost {@link #required(String)} handle owns the transaction: the store keeps its writes pending until that
 * handle closes; they are committed then, unless any handle called markRollback(), and the commit listeners run after.
 */
public final class TX {

	private static final ThreadLocal<TXHandle> CURRENT = new ThreadLocal<>();

	private TX() {
	}

	public static TXHandle required(String name) {
		TXHandle outer = CURRENT.get();
		TXHandle handle = new TXHandle(name, outer);
		if (outer == null) {
			CURRENT.set(handle);
		}
		return handle;
	}

	/** Outside a transaction the listener runs at once (there is nothing to wait for). */
	public static void addCommitListener(TXCommitListener listener) {
		TXHandle current = CURRENT.get();
		if (current == null) {
			listener.onCommit();
		} else {
			current.addCommitListener(listener);
		}
	}

	static void ended(TXHandle root) {
		if (CURRENT.get() == root) {
			CURRENT.remove();
		}
	}
}
