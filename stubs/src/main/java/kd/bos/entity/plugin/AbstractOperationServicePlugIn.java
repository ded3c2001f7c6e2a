// Stand-in for the platform's operation plugin base: keeps the entity type, operation metadata and option.
package kd.bos.entity.plugin;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.MainEntityType;

public abstract class AbstractOperationServicePlugIn implements IOperationServicePlugIn {

	private MainEntityType billEntityType;
	private Map<String, Object> operateMeta;
	private OperateOption option;

	public AbstractOperationServicePlugIn() {
	}

	@Override
	public void setContext(MainEntityType entityType, Map<String, Object> operateMeta, OperateOption option) {
		this.billEntityType = entityType;
		this.operateMeta = operateMeta;
		this.option = option;
	}

	protected MainEntityType getBillEntityType() {
		return billEntityType;
	}

	protected OperateOption getOption() {
		return option;
	}
}
