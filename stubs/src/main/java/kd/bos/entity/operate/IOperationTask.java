// Stand-in for the platform's operation task: work run after an operation's transaction has committed.
package kd.bos.entity.operate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public interface IOperationTask {

	void execute(OperationContext ctx, DynamicObject[] objs, OperationResult result);
}
