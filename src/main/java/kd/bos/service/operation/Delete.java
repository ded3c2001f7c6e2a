/*
 * Deletes the packages by primary key, then recycles their bill numbers and removes their
 * pictures, in that order.
 */
package kd.bos.service.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 删除操作：按主键删除数据，回收单据编号并删除关联图片
 */
public class Delete extends EntityOperateService {

	@Override
	protected void executeOperate(DynamicObject[] objs) {
		Object[] keys = new Object[objs.length];
		for (int i = 0; i < objs.length; i++) {
			keys[i] = objs[i].getPkValue();
		}
		DeleteServiceHelper.delete(getBillEntityType(), keys);
		recycleNumber(objs);
		deletePictures(objs);
	}
}
