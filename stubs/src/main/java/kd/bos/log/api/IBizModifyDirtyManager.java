// Stand-in for the platform's modify tracker contract: stored values before an operation, changes after it.
package kd.bos.log.api;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

public interface IBizModifyDirtyManager {

	void init(MainEntityType entityType, DynamicObject[] dataEntities, String operationKey);

	String[] getModifyFieldsFullNameInMonitor(String pkValue);

	EntityModifyInfo getEntityModifyInfo(String pkValue);

	void buildContent(String pkValue, EntityModifyInfo modifyInfo);

	/** item1: the readable content; item2: the tag. Null before buildContent. */
	Tuple<String, String> getModifyContent(String pkValue);

	String getModifyFlag(String pkValue);
}
