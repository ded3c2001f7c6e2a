// Stand-in for the platform's business-rule action: an operation plugin that also holds its rule.
package kd.bos.entity.operate.bizrule;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

public abstract class AbstractOpBizRuleAction extends AbstractOperationServicePlugIn {

	private OpBizRule bizRule;

	public OpBizRule getBizRule() {
		return bizRule;
	}

	public void setBizRule(OpBizRule bizRule) {
		this.bizRule = bizRule;
	}
}
