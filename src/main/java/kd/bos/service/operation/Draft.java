/*
 * Stores the packages with the operation's option, using the same save helper that Save uses.
 */
package kd.bos.service.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 暂存操作：保存数据包。不继承 Save，以便外观按暂存区分操作类型
 */
public class Draft extends EntityOperateService {

	@Override
	protected void executeOperate(DynamicObject[] objs) {
		SaveServiceHelper.save(objs, getOption());
	}
}
