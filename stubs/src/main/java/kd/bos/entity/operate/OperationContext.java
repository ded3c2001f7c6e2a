// Stand-in for the platform's operation context: what one operation run shares with validators and tasks.
package kd.bos.entity.operate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class OperationContext {

	private String operationKey;
	private String entityTypeId;
	private DynamicObject[] dataEntities;
	private OperateLog operateLog;
	private final Map<String, Object> parameter = new HashMap<>();
	private final List<String> mutexLocks = new ArrayList<>();

	public String getOperationKey() {
		return operationKey;
	}

	public void setOperationKey(String operationKey) {
		this.operationKey = operationKey;
	}

	public String getEntityTypeId() {
		return entityTypeId;
	}

	public void setEntityTypeId(String entityTypeId) {
		this.entityTypeId = entityTypeId;
	}

	public DynamicObject[] getDataEntities() {
		return dataEntities;
	}

	public void setDataEntities(DynamicObject[] dataEntities) {
		this.dataEntities = dataEntities;
	}

	public OperateLog getOperateLog() {
		return operateLog;
	}

	public void setOperateLog(OperateLog operateLog) {
		this.operateLog = operateLog;
	}

	/** Live map kept for the whole run (the mutex validator keeps its group id here). */
	public Map<String, Object> getParameter() {
		return parameter;
	}

	/** Live list of the data ids this run has locked. */
	public List<String> getMutexLocks() {
		return mutexLocks;
	}
}
