// Stand-in for the platform's log database writer: keeps the rows inserted (audit log rows), for the host to read.
package kd.bos.logorm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class LogORM {

	private static final List<DynamicObject> ROWS = new ArrayList<>();

	public static LogORM create() {
		return new LogORM();
	}

	public void insert(List<DynamicObject> rows) {
		synchronized (ROWS) {
			ROWS.addAll(rows);
		}
	}

	/** A copy of every row inserted so far, in order. */
	public static List<DynamicObject> getInsertedRows() {
		synchronized (ROWS) {
			return new ArrayList<>(ROWS);
		}
	}

	public static void clear() {
		synchronized (ROWS) {
			ROWS.clear();
		}
	}
}
