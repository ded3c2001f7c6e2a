// Stand-in for the platform's expression context of validators: the row model and the validation context.
package kd.bos.entity.validate;

import kd.bos.entity.formula.RowDataModel;

public class ValidateExpressionContext {
	private final RowDataModel rowDataModel;
	private final ValidateContext validateContext;

	public ValidateExpressionContext(RowDataModel rowDataModel, ValidateContext validateContext) {
		this.rowDataModel = rowDataModel;
		this.validateContext = validateContext;
	}

	public RowDataModel getRowDataModel() {
		return rowDataModel;
	}

	public ValidateContext getValidateContext() {
		return validateContext;
	}
}
