// Stand-in for the platform's collected validation results of one operation run.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidateResultCollection {
	private final List<ValidateResult> results = new ArrayList<>();

	public List<ValidateResult> getValidateErrors() {
		return results;
	}

	public void addValidateError(String operationName, ValidateResult result) {
		results.add(result);
	}

	/** Number of bills with errors (any level counts). */
	public int errorSize() {
		return errorSize(true);
	}

	/** Number of bills with errors; an error that names no bill counts once on its own. */
	public int errorSize(boolean includeWarning) {
		Set<Object> bills = new HashSet<>();
		for (ValidateResult result : results) {
			for (OperateErrorInfo info : result.getAllErrorInfo()) {
				if (includeWarning || info.getLevel() != ErrorLevel.Warning) {
					bills.add(info instanceof ValidationErrorInfo && ((ValidationErrorInfo) info).getDataEntityIndex() >= 0
							? (Object) ((ValidationErrorInfo) info).getDataEntityIndex() : info);
				}
			}
		}
		return bills.size();
	}

	/** Indexes of the bills that have an error of any level. */
	public Set<Integer> getErrorDataIndexs() {
		Set<Integer> indexes = new LinkedHashSet<>();
		for (ValidateResult result : results) {
			for (OperateErrorInfo info : result.getAllErrorInfo()) {
				if (info instanceof ValidationErrorInfo) {
					indexes.add(((ValidationErrorInfo) info).getDataEntityIndex());
				}
			}
		}
		return indexes;
	}
}
