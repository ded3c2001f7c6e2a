/*
 * Turns the rule entries of an operation's metadata into plugins. Each enabled entry with a class
 * name is instantiated and given a rule holding its precondition, together with the entity,
 * metadata and option. It is then registered alongside the plugins passed to the constructor.
 */
package kd.bos.service.operation;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.operate.bizrule.OpBizRule;
import kd.bos.entity.plugin.OperationServicePlugInProxy;

/**
 * 操作业务规则：把操作元数据 bizRules 中的规则动作当作插件注册，事件与插件一样逐个触发
 */
public class OpBizRuleServicePluginProxy extends OperationServicePlugInProxy {

	public OpBizRuleServicePluginProxy(List<Map<String, Object>> plugins) {
		super(plugins);
	}

	/**
	 * 创建已启用规则的动作，交给每个动作它的规则和上下文后注册
	 */
	@SuppressWarnings("unchecked")
	public void createOpBizRuleAction(MainEntityType entityType, Map<String, Object> operateMeta, OperateOption option) {
		// With no bizRules key, nothing is registered.
		List<Map<String, Object>> bizRules = (List<Map<String, Object>>) operateMeta.get("bizRules");
		if (bizRules == null) {
			return;
		}
		for (Map<String, Object> ruleMeta : bizRules) {
			// An entry whose class name is blank is skipped.
			String className = (String) ruleMeta.get("class");
			// A rule without an "enabled" flag is on; only an explicit false turns it off.
			if (StringUtils.isBlank(className) || Boolean.FALSE.equals(ruleMeta.get("enabled"))) {
				continue;
			}
			// The result is assigned to AbstractOpBizRuleAction, so the named class has to be a
			// subtype of it.
			AbstractOpBizRuleAction action = TypesContainer.createInstance(className);
			OpBizRule bizRule = new OpBizRule();
			bizRule.setPrecondition((String) ruleMeta.get("precondition"));
			action.setBizRule(bizRule);
			action.setContext(entityType, operateMeta, option);
			registerPlugIn(action);
		}
	}
}
