// Stand-in for the platform's entity operation service contract: what every operation class implements.
package kd.bos.entity.operate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;

public interface IEntityOperateService {

	void initialize(MainEntityType entityType, String operationKey, DynamicObject[] dataEntities);

	OperationResult excute(DynamicObject[] dataEntities) throws Exception;

	OperationResult excute(Object[] ids) throws Exception;
}
