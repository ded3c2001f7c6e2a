// Stand-in for the platform's operation business rule: holds the precondition of one rule of an operation's "bizRules".
package kd.bos.entity.operate.bizrule;

public class OpBizRule {

	private String precondition;

	/** The expression over the bill's fields that limits where the rule acts; null or blank for everywhere. */
	public String getPrecondition() {
		return precondition;
	}

	public void setPrecondition(String precondition) {
		this.precondition = precondition;
	}
}
