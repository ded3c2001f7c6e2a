// Stand-in for the platform's signature service contract (signatures are not rebuilt; nothing implements it).
package kd.bos.entity.ca;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;

public interface ISignOperateService {

	boolean signVerify(String operationKey, MainEntityType entityType, OperationResult result, OperateOption option,
			DynamicObject[] objs);
}
