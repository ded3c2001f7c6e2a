// Stand-in for the platform's operation execution log: detailed, indented lines only when switched on.
package kd.bos.entity.operate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class OperateLog {

	private static final Log log = LogFactory.getLog(OperateLog.class);

	private final boolean writeLog;
	private final long startTime = System.currentTimeMillis();
	private int depth;

	private OperateLog(boolean writeLog) {
		this.writeLog = writeLog;
	}

	/** A new log; with writeLog false every method but isWriteLog does nothing. */
	public static OperateLog get(boolean writeLog) {
		return new OperateLog(writeLog);
	}

	public boolean isWriteLog() {
		return writeLog;
	}

	public void important(String message) {
		write("[important] " + message);
	}

	public void beginMothed(String methodName, String message) {
		write("begin " + methodName + (message == null ? "" : ": " + message));
		depth++;
	}

	public void endMothed(String methodName, String message) {
		if (depth > 0) {
			depth--;
		}
		write("end " + methodName + (message == null ? "" : ": " + message));
	}

	public void info(String message) {
		write(message);
	}

	/** Logs which package is worked on: its entity and key. */
	public void Info(DynamicObject dataEntity) {
		if (writeLog && dataEntity != null) {
			write("data: " + dataEntity.getDataEntityType().getName() + " pk=" + dataEntity.getPkValue());
		}
	}

	public void finish(String entityName, String operationKey, String className, OperationResult result) {
		if (!writeLog) {
			return;
		}
		StringBuilder sb = new StringBuilder("finish ").append(entityName).append('.').append(operationKey)
				.append(" (").append(className).append(") in ").append(System.currentTimeMillis() - startTime).append(" ms");
		if (result != null) {
			sb.append(", success=").append(result.isSuccess()).append(", successPkIds=").append(result.getSuccessPkIds())
					.append(", errors=").append(result.getAllErrorOrValidateInfo().size());
		}
		write(sb.toString());
	}

	private void write(String line) {
		if (!writeLog) {
			return;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < depth; i++) {
			sb.append("  ");
		}
		sb.append(line);
		log.info(sb.toString());
	}
}
