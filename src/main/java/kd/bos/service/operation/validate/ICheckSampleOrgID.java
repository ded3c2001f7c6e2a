/*
 * The factory ignores both entity types and returns a new, empty implementation of the interface.
 */
package kd.bos.service.operation.validate;

import kd.bos.entity.BasedataEntityType;

/**
 * 检查引用的主资料是否来自创建组织。MasterIdUniqueValidator 只取得它而不调用，故不声明检查方法
 */
public interface ICheckSampleOrgID {

	static ICheckSampleOrgID get(BasedataEntityType mainType, BasedataEntityType refMasterBDType) {
		return new ICheckSampleOrgID() {
		};
	}
}
