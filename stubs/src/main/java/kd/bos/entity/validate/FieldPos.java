// Stand-in for the platform's field prompt: the field (and entry row) a validation message points at.
package kd.bos.entity.validate;

public class FieldPos {
	private final String entryKey;
	private final int rowIndex;
	private final String fieldKey;
	private final String message;
	private final String promptType;
	private final String validatorId;
	private String fullMsg;

	/** A header field: no entry, row index -1. */
	public FieldPos(String fieldKey, String message, String promptType, String validatorId) {
		this(null, -1, fieldKey, message, promptType, validatorId);
	}

	public FieldPos(String entryKey, int rowIndex, String fieldKey, String message, String promptType, String validatorId) {
		this.entryKey = entryKey;
		this.rowIndex = rowIndex;
		this.fieldKey = fieldKey;
		this.message = message;
		this.promptType = promptType;
		this.validatorId = validatorId;
		this.fullMsg = message;
	}

	public String getEntryKey() {
		return entryKey;
	}

	public int getRowIndex() {
		return rowIndex;
	}

	public String getFieldKey() {
		return fieldKey;
	}

	public String getMessage() {
		return message;
	}

	public String getPromptType() {
		return promptType;
	}

	public String getValidatorId() {
		return validatorId;
	}

	public void setFullMsg(String fullMsg) {
		this.fullMsg = fullMsg;
	}
}
