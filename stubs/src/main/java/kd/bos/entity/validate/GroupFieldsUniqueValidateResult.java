// Stand-in for the platform's result of a group-fields-unique check: can hide its duplicate report.
package kd.bos.entity.validate;

public class GroupFieldsUniqueValidateResult extends ValidateResult {
	private boolean showUniqueResult = true;

	public boolean isShowUniqueResult() {
		return showUniqueResult;
	}

	public void setShowUniqueResult(boolean showUniqueResult) {
		this.showUniqueResult = showUniqueResult;
	}
}
