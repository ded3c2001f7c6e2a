// Stand-in for the platform's BeforeExecuteOperationTransaction event: plugins may cancel or drop bills.
package kd.bos.entity.plugin.args;

import java.util.List;

import kd.bos.entity.ExtendedDataEntity;

public class BeforeOperationArgs {

	/** Set to stop the operation; setCancelMessage gives the reason. */
	public boolean cancel;

	private final String operationKey;
	private final List<ExtendedDataEntity> validExtDataEntities;
	private String cancelMessage;
	private String cancelPlugName;

	public BeforeOperationArgs(String operationKey, List<ExtendedDataEntity> validExtDataEntities) {
		this.operationKey = operationKey;
		this.validExtDataEntities = validExtDataEntities;
	}

	public String getOperationKey() {
		return operationKey;
	}

	/** The bills that passed validation (live list: removing one keeps it out of the transaction). */
	public List<ExtendedDataEntity> getValidExtDataEntities() {
		return validExtDataEntities;
	}

	public String getCancelMessage() {
		return cancelMessage;
	}

	public void setCancelMessage(String cancelMessage) {
		this.cancelMessage = cancelMessage;
	}

	public String getCancelPlugName() {
		return cancelPlugName;
	}

	public void setCancelPlugName(String cancelPlugName) {
		this.cancelPlugName = cancelPlugName;
	}
}
