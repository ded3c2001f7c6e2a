// Stand-in for the platform's validator base: configuration, rows, context and result of one validation rule.
package kd.bos.entity.validate;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.exception.KDBizException;

/**
 * Life cycle (ValidationService): setValidation and the keys, setValidateContext, setExtendedDataEntitySet,
 * initializeConfiguration, setDataEntities (the rows of getEntityKey() that pass the precondition), initialize,
 * validate. Messages go to getValidateResult() as ValidationErrorInfo with the row's bill key, bill index and row index.
 */
public abstract class AbstractValidator {
	protected String entityKey;
	protected ExtendedDataEntity[] dataEntities;
	protected ValidateContext validateContext;
	protected ValidateResult validateResult = new ValidateResult();
	private Map<String, Object> validation;
	private String operateKey;
	private String operationName;
	private String operateType;
	private ErrorLevel errorLevel = ErrorLevel.Error;
	private ExtendedDataEntitySet extendedDataEntitySet;
	private BOSExpression preCondition;

	public abstract void validate();

	public Map<String, Object> getValidation() {
		return validation;
	}

	public void setValidation(Map<String, Object> validation) {
		this.validation = validation;
		this.preCondition = null;
	}

	protected Object getValidationValueByKey(String key) {
		return validation == null ? null : validation.get(key);
	}

	public String getOperateKey() {
		return operateKey;
	}

	public void setOperateKey(String operateKey) {
		this.operateKey = operateKey;
	}

	public String getOperationName() {
		return operationName;
	}

	public void setOperationName(String operationName) {
		this.operationName = operationName;
	}

	public String getOperateType() {
		return operateType;
	}

	public void setOperateType(String operateType) {
		this.operateType = operateType;
	}

	public ErrorLevel getErrorLevl() {
		return errorLevel;
	}

	public void setErrorLevel(ErrorLevel errorLevel) {
		this.errorLevel = errorLevel;
	}

	public String getEntityKey() {
		return entityKey;
	}

	public void setEntityKey(String entityKey) {
		this.entityKey = entityKey;
	}

	public ValidateContext getValidateContext() {
		return validateContext;
	}

	public void setValidateContext(ValidateContext validateContext) {
		this.validateContext = validateContext;
	}

	public ExtendedDataEntitySet getExtendedDataEntitySet() {
		return extendedDataEntitySet;
	}

	public void setExtendedDataEntitySet(ExtendedDataEntitySet extendedDataEntitySet) {
		this.extendedDataEntitySet = extendedDataEntitySet;
	}

	public ExtendedDataEntity[] getDataEntities() {
		return dataEntities;
	}

	public void setDataEntities(ExtendedDataEntity[] dataEntities) {
		this.dataEntities = dataEntities;
	}

	public ValidateResult getValidateResult() {
		return validateResult;
	}

	protected OperateOption getOption() {
		return validateContext == null ? null : validateContext.getOption();
	}

	/** Reads the configuration; runs after the context is set and before the rows are given. */
	public void initializeConfiguration() {
	}

	/** Runs after the rows are given. */
	public void initialize() {
	}

	public boolean isSupportSplitPageMode() {
		return true;
	}

	/** The fields the validator reads: a new mutable set, holding the precondition's fields. */
	public Set<String> preparePropertys() {
		Set<String> fields = new HashSet<>();
		BOSExpression pre = getPreConditionExpr();
		if (pre != null) {
			fields.addAll(pre.getVars());
		}
		return fields;
	}

	/** The validation's "precondition" (null when blank); a syntax error is refused with its message. */
	public BOSExpression getPreConditionExpr() {
		Object source = getValidationValueByKey("precondition");
		if (source == null || source.toString().trim().isEmpty()) {
			return null;
		}
		if (preCondition == null) {
			BOSExpression expr = new BOSExpression(source.toString());
			if (expr.isError()) {
				throw new KDBizException(String.format("校验规则的前置条件(%s)有误：%s", source, expr.getErrMessage()));
			}
			preCondition = expr;
		}
		return preCondition;
	}

	/** The validation's "errorWhenExpressIsTrue": a true expression is the failure (default: a false one). */
	protected boolean getErrorWhenExpressIsTrue() {
		Object value = getValidationValueByKey("errorWhenExpressIsTrue");
		return value != null && Boolean.parseBoolean(value.toString());
	}

	/** The validation's "id" when it has one, otherwise the class name. */
	protected String getValidatorId() {
		Object id = getValidationValueByKey("id");
		return id != null ? id.toString() : getClass().getName();
	}

	protected void addMessage(ExtendedDataEntity dataEntity, String message) {
		addMessage(dataEntity, message, getErrorLevl());
	}

	protected void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
		addMessage(dataEntity, message, ErrorLevel.Error);
	}

	protected void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
		addMessage(dataEntity, message, ErrorLevel.FatalError);
	}

	/** A null row gives an error that names no bill (bill index -1). */
	protected void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
		Object pk = dataEntity == null ? null : dataEntity.getBillPkId();
		int billIndex = dataEntity == null ? -1 : dataEntity.getDataEntityIndex();
		int rowIndex = dataEntity == null ? -1 : dataEntity.getRowIndex();
		validateResult.addErrorInfo(new ValidationErrorInfo("", pk, billIndex, rowIndex, getValidatorId(),
				getOperationName(), message, level == null ? ErrorLevel.Error : level));
	}

	protected void addPromptInfo(FieldPos fieldPos) {
		validateResult.getPromptField().add(fieldPos);
	}

	/**
	 * The name of the entry that holds a field key (dotted keys: the first segment that is a field), or "" for a
	 * header field or an unknown key.
	 */
	protected String getEntryKeyByFieldKey(EntityType rootEntityType, String fieldKey) {
		if (rootEntityType == null || fieldKey == null) {
			return "";
		}
		EntityType main = rootEntityType;
		while (main.getParent() instanceof EntityType) {
			main = (EntityType) main.getParent();
		}
		for (String part : fieldKey.split("\\.")) {
			IDataEntityProperty prop = main.findProperty(part);
			if (prop != null && !(prop instanceof ICollectionProperty)) {
				return prop.getParent() == null || prop.getParent() instanceof MainEntityType ? "" : prop.getParent().getName();
			}
		}
		return "";
	}
}
