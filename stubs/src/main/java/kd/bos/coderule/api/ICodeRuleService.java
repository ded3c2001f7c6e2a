// Stand-in for the platform's code-rule service contract: an entity's numbering rules and recycling of bill numbers.
package kd.bos.coderule.api;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public interface ICodeRuleService {

	/** Never null. */
	List<CodeRuleInfo> getAllCodeRuleByEntity(String entityNumber);

	void recycleBatchNumber(String entityNumber, DynamicObject[] dataEntities, String ruleId, String[] billNos);
}
