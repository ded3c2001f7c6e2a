// Stand-in for the platform's AfterExecuteOperationTransaction event: the packages the transaction committed.
package kd.bos.entity.plugin.args;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

public class AfterOperationArgs {

	private final String operationKey;
	private final List<ExtendedDataEntity> validExtDataEntities;
	private DynamicObject[] dataEntities;

	public AfterOperationArgs(String operationKey, List<ExtendedDataEntity> validExtDataEntities) {
		this.operationKey = operationKey;
		this.validExtDataEntities = validExtDataEntities;
	}

	public String getOperationKey() {
		return operationKey;
	}

	public List<ExtendedDataEntity> getValidExtDataEntities() {
		return validExtDataEntities;
	}

	public DynamicObject[] getDataEntities() {
		return dataEntities;
	}

	public void setDataEntities(DynamicObject[] dataEntities) {
		this.dataEntities = dataEntities;
	}
}
