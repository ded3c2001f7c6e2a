// Stand-in for the platform's result of one validator: its errors, field prompts and data fed back to the operation.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidateResult {
	private final List<OperateErrorInfo> errors = new ArrayList<>();
	private final List<FieldPos> promptFields = new ArrayList<>();
	private final Map<String, String> feedbackCusOpData = new HashMap<>();

	/** true while no error (of any level, warnings included) has been added. */
	public boolean isSuccess() {
		return errors.isEmpty();
	}

	public List<OperateErrorInfo> getAllErrorInfo() {
		return errors;
	}

	public void addErrorInfo(OperateErrorInfo info) {
		errors.add(info);
	}

	public List<FieldPos> getPromptField() {
		return promptFields;
	}

	public void addPromptField(List<FieldPos> fields) {
		promptFields.addAll(fields);
	}

	/** Custom data a validator hands back; merged into the operation result's custom data. */
	public Map<String, String> getFeedbackCusOpData() {
		return feedbackCusOpData;
	}
}
