// Stand-in for the platform's operation result: success keys, errors, validation results, message and extras.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.operate.interaction.InteractionContext;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.FieldPos;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult {

	private boolean success = true;
	private String message;
	private int billCount;
	private final List<Object> successPkIds = new ArrayList<>();
	private final List<IOperateInfo> errorInfos = new ArrayList<>();
	private ValidateResultCollection validateResult = new ValidateResultCollection();
	private final List<FieldPos> promptFields = new ArrayList<>();
	private final Map<String, String> customData = new HashMap<>();
	private final Map<Object, String> billNos = new LinkedHashMap<>();
	private String sponsor;
	private InteractionContext interactionContext;
	private boolean cancelWriteLog;

	/** false once set so, or once an error (not a warning) has been added. */
	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public int getBillCount() {
		return billCount;
	}

	public void setBillCount(int billCount) {
		this.billCount = billCount;
	}

	/** The keys of the bills the operation processed (live list). */
	public List<Object> getSuccessPkIds() {
		return successPkIds;
	}

	public void addSuccessPkId(Object pkId) {
		if (!successPkIds.contains(pkId)) {
			successPkIds.add(pkId);
		}
	}

	/** Removes the keys, matched by their text so that 1L and "1" are the same bill. */
	public void removeSuccessPkIds(Collection<Object> pkIds) {
		for (Object pkId : pkIds) {
			for (int i = successPkIds.size() - 1; i >= 0; i--) {
				if (String.valueOf(successPkIds.get(i)).equals(String.valueOf(pkId))) {
					successPkIds.remove(i);
				}
			}
		}
	}

	public void addErrorInfo(OperateErrorInfo errorInfo) {
		errorInfos.add(errorInfo);
		if (errorInfo.getLevel() != ErrorLevel.Warning) {
			success = false;
		}
	}

	/** The errors added to the result, then those of every validator result. */
	public List<IOperateInfo> getAllErrorOrValidateInfo() {
		List<IOperateInfo> all = new ArrayList<>(errorInfos);
		if (validateResult != null) {
			for (ValidateResult result : validateResult.getValidateErrors()) {
				all.addAll(result.getAllErrorInfo());
			}
		}
		return all;
	}

	public ValidateResultCollection getValidateResult() {
		return validateResult;
	}

	public void setValidateResult(ValidateResultCollection validateResult) {
		this.validateResult = validateResult;
	}

	public List<FieldPos> getPromptFields() {
		return promptFields;
	}

	public void addPromptField(List<FieldPos> fields) {
		promptFields.addAll(fields);
	}

	public Map<String, String> getCustomData() {
		return customData;
	}

	/** Bill numbers of the packages, by key. */
	public Map<Object, String> getBillNos() {
		return billNos;
	}

	public String getSponsor() {
		return sponsor;
	}

	public void setSponsor(String sponsor) {
		this.sponsor = sponsor;
	}

	public InteractionContext getInteractionContext() {
		return interactionContext;
	}

	public void setInteractionContext(InteractionContext interactionContext) {
		this.interactionContext = interactionContext;
	}

	public boolean isCancelWriteLog() {
		return cancelWriteLog;
	}

	public void setCancelWriteLog(boolean cancelWriteLog) {
		this.cancelWriteLog = cancelWriteLog;
	}

	/**
	 * Takes in a sub-operation's outcome (e.g. the save run before a submit): its errors, prompt fields,
	 * custom data and bill numbers; its message when this one has none; its failure. The success keys stay
	 * this operation's own, since only what this operation processed succeeded here.
	 */
	public void mergeSubOpResult(OperationResult subResult) {
		if (subResult == null) {
			return;
		}
		errorInfos.addAll(subResult.getAllErrorOrValidateInfo());
		promptFields.addAll(subResult.promptFields);
		for (Map.Entry<String, String> entry : subResult.customData.entrySet()) {
			customData.putIfAbsent(entry.getKey(), entry.getValue());
		}
		for (Map.Entry<Object, String> entry : subResult.billNos.entrySet()) {
			billNos.putIfAbsent(entry.getKey(), entry.getValue());
		}
		if ((message == null || message.trim().isEmpty()) && subResult.message != null) {
			message = subResult.message;
		}
		if (!subResult.success) {
			success = false;
		}
		if (sponsor == null) {
			sponsor = subResult.sponsor;
			interactionContext = subResult.interactionContext;
		}
	}
}
