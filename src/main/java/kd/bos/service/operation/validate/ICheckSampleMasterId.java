/*
 * Builds the check that a referenced master record is the original one and not a copy made by
 * assignment. The returned lambda passes when the type has no master-id mechanism, when the object
 * is null or lacks the master-id property, or when its master id is empty or "0". Otherwise it
 * passes only if the master id equals the object's own primary key.
 */
package kd.bos.service.operation.validate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;

/**
 * 检查引用的主资料是否为原始创建的数据（而不是分配后的个性化数据）
 */
public interface ICheckSampleMasterId {

	/**
	 * @return false 表示引用了分配后的个性化数据
	 */
	boolean validate(DynamicObject masterObj);

	/**
	 * 原始创建的数据，其主数据内码为空或等于自身主键；类型没有主数据内码机制时都算原始数据
	 */
	static ICheckSampleMasterId get(BasedataEntityType refMasterBDType) {
		String masteridPropName = refMasterBDType.getMasteridPropName();
		if (refMasterBDType.getMasteridType() == 0 || StringUtils.isBlank(masteridPropName)) {
			return masterObj -> true;
		}
		return masterObj -> {
			// A reload that found nothing is not reported here.
			if (masterObj == null || !masterObj.getDataEntityType().getProperties().containsKey(masteridPropName)) {
				return true;
			}
			Object masterid = masterObj.get(masteridPropName);
			if (masterid instanceof DynamicObject) {
				// A base-data master-id field holds the referenced object, so its primary key is
				// compared instead.
				masterid = ((DynamicObject) masterid).getPkValue();
			}
			if (masterid == null || StringUtils.isBlank(String.valueOf(masterid)) || "0".equals(String.valueOf(masterid))) {
				return true;
			}
			// Both sides are compared as strings, so a numeric id matches its text form: master id
			// 7 on primary key 7 passes, and 7 on key 9 fails.
			return String.valueOf(masterid).equals(String.valueOf(masterObj.getPkValue()));
		};
	}
}
