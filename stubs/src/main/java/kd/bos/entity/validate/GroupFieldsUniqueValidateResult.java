// Stand-in for the platform's result of a group-fields-unique check: keeps whether its duplicate report is shown.
package kd.bos.entity.validate;

public class GroupFieldsUniqueValidateResult extends ValidateResult {
	private boolean showUniqueResult = true;

	public void setShowUniqueResult(boolean showUniqueResult) {
		this.showUniqueResult = showUniqueResult;
	}
}
