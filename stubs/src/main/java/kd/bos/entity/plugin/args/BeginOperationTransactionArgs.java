// Stand-in for the platform's BeginOperationTransaction event: plugins may narrow the packages or skip the write.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class BeginOperationTransactionArgs {

	/** Skips the form-business calls. */
	public boolean CancelFormService;
	/** Skips the write of the packages. */
	public boolean cancelOperation;

	private final String operationKey;
	private DynamicObject[] dataEntities;

	public BeginOperationTransactionArgs(String operationKey, DynamicObject[] dataEntities) {
		this.operationKey = operationKey;
		this.dataEntities = dataEntities;
	}

	public String getOperationKey() {
		return operationKey;
	}

	public DynamicObject[] getDataEntities() {
		return dataEntities;
	}

	/** The packages the operation goes on with (they become its successful set). */
	public void setDataEntities(DynamicObject[] dataEntities) {
		this.dataEntities = dataEntities;
	}
}
