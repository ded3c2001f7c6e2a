// Stand-in for the platform's validation error: an operation error with the bill index and row it belongs to.
package kd.bos.entity.validate;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidationErrorInfo extends OperateErrorInfo {
	private final int dataEntityIndex;
	private final int rowIndex;
	private final String ruleId;

	public ValidationErrorInfo(String errorCode, Object pkValue, int dataEntityIndex, int rowIndex, String ruleId,
			String title, String message, ErrorLevel level) {
		super(errorCode, level, pkValue);
		this.dataEntityIndex = dataEntityIndex;
		this.rowIndex = rowIndex;
		this.ruleId = ruleId;
		setTitle(title);
		setMessage(message);
	}

	/** Index of the bill among the operation's packages (-1 when unknown). */
	public int getDataEntityIndex() {
		return dataEntityIndex;
	}

	/** Index of the entry row within its bill (0 for a bill's own error). */
	public int getRowIndex() {
		return rowIndex;
	}
}
