/*
 * Gathers the field-level validators that each property declares, walking into entry properties
 * recursively, and runs them as one required-input check. Their errors and prompt fields are
 * merged into this validator's result. Validators are filtered by the skip parameters, by the
 * bill-number code-rule rule, and, once `preparePropertys` has run, by the check-point bit 0x02.
 * `validate` also adds a layout-based required validator, chosen according to whether bill-type
 * layout is active. Each skip flag is read from the validation map on first use and then cached.
 */
package kd.bos.service.operation.validate;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.LayoutControlInfo;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.IValidatorHanlder;
import kd.bos.entity.validate.RequiredValidator;
import kd.bos.entity.validate.ScopeValidator;
import kd.bos.entity.validate.SingleFieldValidator;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.service.ServiceFactory;

public class MustInputValidator extends AbstractValidator {

	/**
	 * Keys into the validation map; the values are read as strings and parsed as booleans.
	 */
	final static String PARAM_SKIP_MUST_INPUT = "SkipMustInput"; // String
																	// [true,false]
	final static String PARAM_SKIP_TEXT_LENGTH = "SkipTextLength"; // String
																	// [true,false]
	final static String PARAM_SKIP_DATA_SCAPE = "SkipDataScape"; // String
																	// [true,false]
	private boolean fromEdit = true;

	/**
	 * Null means the flag has not been read yet; the matching getter fills it once and keeps it.
	 */
	private Boolean skipMustInput;
	private Boolean skipTextLength;
	private Boolean skipDataScape;

	

	/**
	 * Missing variables default to "false", and a null option also gives false.
	 */
	private boolean isSkipBillNoValidator() {
		return getOption() != null && Boolean.parseBoolean(getOption().getVariableValue("skipbillnovalidator", String.valueOf(false )));
	}


	/**
	 * A blank or missing value means false; any other text goes through `Boolean.valueOf`, so only
	 * "true" (case-insensitive) turns the skip on.
	 */
	private boolean isSkipMustInput() {
		if (skipMustInput == null) {
			Object value = getValidation().get(PARAM_SKIP_MUST_INPUT);
			if (StringUtils.isBlank(value)) {
				skipMustInput = false;
			} else {
				skipMustInput = Boolean.valueOf(value.toString());
			}
		}
		return skipMustInput;
	}

	private boolean isSkipTextLength() {
		if (skipTextLength == null) {
			Object value = getValidation().get(PARAM_SKIP_TEXT_LENGTH);
			if (StringUtils.isBlank(value)) {
				skipTextLength = false;
			} else {
				skipTextLength = Boolean.valueOf(value.toString());
			}
		}
		return skipTextLength;
	}

	private boolean isSkipDataScape() {
		if (skipDataScape == null) {
			Object value = getValidation().get(PARAM_SKIP_DATA_SCAPE);
			if (StringUtils.isBlank(value)) {
				skipDataScape = false;
			} else {
				skipDataScape = Boolean.valueOf(value.toString());
			}
		}
		return skipDataScape;
	}

	/**
	 * Validators that are not single-field validators are always kept. A single-field validator is
	 * dropped when it matches an active skip flag: required, text-length scope, or decimal scope.
	 */
	private boolean isCheckPoint(AbstractValidator validator) {
		if (!(validator instanceof SingleFieldValidator)) {
			return true;
		}
		SingleFieldValidator fieldValidator = (SingleFieldValidator) validator;
		if (isSkipMustInput() && fieldValidator instanceof RequiredValidator) {
			return false;
		}

		if (isSkipTextLength() && (fieldValidator instanceof ScopeValidator)
				&& fieldValidator.getvProperty() instanceof TextProp) {
			return false;
		}
		if (isSkipDataScape() && (fieldValidator instanceof ScopeValidator)
				&& fieldValidator.getvProperty() instanceof DecimalProp) {
			return false;
		}
		// Applies only outside edit mode. For example, check point 3 gives 3 & 2 = 2, so the
		// validator is kept; check point 1 gives 0, so it is dropped.
		if (!fromEdit && (fieldValidator.getCheckPoint() & 0x02) != 0x02) {
			return false;
		}
		return true;
	}

	@Override
	public Set<String> preparePropertys() {
		Set<String> set = super.preparePropertys();
		// Clearing this here means every later call to `isCheckPoint`, including those made during
		// `validate`, applies the check-point mask.
		fromEdit = false;
		if (validateContext != null && validateContext.getBillEntityType() != null) {

			MainEntityType mainType = getValidateContext().getBillEntityType();
			List<AbstractValidator> requiredValidators = buildFieldDefaultValidators(mainType);
			if (LayoutControlInfo.isBillTypeLayout()) {
				requiredValidators.add(new BillTypeRequiredValidator());
			} else {
				requiredValidators.add(new BillLayoutRequiredValidator());
			}

			// Each child needs the context before its `preparePropertys` call; the returned set is
			// the union of the field keys of all children.
			for (AbstractValidator v : requiredValidators) {
				v.setValidateContext(validateContext);
				Set<String> fieldKeys = v.preparePropertys();
				set.addAll(fieldKeys);
			}

		}
		return set;
	}

	@Override
	public void validate() {
		// Builds a fresh validator list from the sub entity type rather than the bill type, with
		// the same filtering as in `preparePropertys`.
		MainEntityType subMainType = validateContext.getSubEntityType();
		List<AbstractValidator> requiredValidators = buildFieldDefaultValidators(subMainType);
		if (LayoutControlInfo.isBillTypeLayout()) {
			requiredValidators.add(new BillTypeRequiredValidator());
		} else {
			requiredValidators.add(new BillLayoutRequiredValidator());
		}

		for (AbstractValidator v : requiredValidators) {
			ValidationService.setValidateContext(getValidateContext(), v);
			// Validators that have no data entities after the context is applied are not run.
			if (v.getDataEntities() == null || v.getDataEntities().length == 0) {
				continue;
			}

			v.validate();
			ValidateResult res = v.getValidateResult();
			if (!res.isSuccess()) {
				for (OperateErrorInfo operateInfo : res.getAllErrorInfo()) {
					validateResult.addErrorInfo(operateInfo);
				}
				validateResult.addPromptField(res.getPromptField());
				// The child's prompt fields are cleared after being copied into this result.
				res.getPromptField().clear();
			}
		}

	}

	/**
	 * Properties of an entry are processed through its item type, so validators inside an entry
	 * get that item type's name as their entity key.
	 */
	private List<AbstractValidator> buildFieldDefaultValidators(IDataEntityType entityType) {
		List<AbstractValidator> defaultValidators = new ArrayList<AbstractValidator>();

		// Null when the bill entity type is not a `BillEntityType`.
		String billNoPropName=getValidateContext().getBillEntityType() instanceof BillEntityType ? ((BillEntityType)getValidateContext().getBillEntityType()).getBillNo(): null;
		
		for (IDataEntityProperty prop : entityType.getProperties()) {
			if (prop instanceof IValidatorHanlder) {
				IValidatorHanlder validatorHanlder = (IValidatorHanlder) prop;
				List<AbstractValidator> validators = validatorHanlder.getValidators();
				for (AbstractValidator validator : validators) {
					if (!isCheckPoint(validator)) {
						continue;
					}
					
					//单据编号属性配置为必录，但编码规则不为空跳过必录校验
					if((validator instanceof RequiredValidator && StringUtils.equals(billNoPropName, prop.getName())) && isSkipBillNoValidator()){
						// The code-rule service is called only for a required validator on the
						// bill-number field when the skip option is set.
						ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
						List<CodeRuleInfo> rules = codeRuleService.getAllCodeRuleByEntity(getValidateContext().getBillEntityType().getName());
						if(!rules.isEmpty()){
							continue;
						}
					}
					// Every validator that is kept inherits this validator's operation details,
					// validation parameters and error level.
					validator.setEntityKey(entityType.getName());
					validator.setOperateKey(validateContext.getOperateKey());
					validator.setOperateType(validateContext.getOperateType());
					validator.setOperationName(validateContext.getOperateName());

					validator.setValidation(getValidation());
					validator.setErrorLevel(getErrorLevl());
					defaultValidators.add(validator);
				}
			}

			if (prop instanceof EntryProp) {
				IDataEntityType refItemType = ((ICollectionProperty) prop).getItemType();
				defaultValidators.addAll(buildFieldDefaultValidators(refItemType));
			}
		}
		return defaultValidators;
	}

}
