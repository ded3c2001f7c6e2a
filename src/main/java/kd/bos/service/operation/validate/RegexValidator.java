/*
 * Checks configured fields on each row against a regular expression and records a message for
 * every value that does not match; entry and header fields also get a field position prompt.
 * initializeConfiguration must run before validate. It reads the field list, rejects a config
 * spanning several entries, sets the entity key to the one holding the fields, and picks the
 * pattern from a built-in type key or the user's custom regex. preparePropertys adds the same
 * field keys so they are loaded with the data. validate then walks each row of that entity with a
 * RowDataModel and tests every field.
 */
package kd.bos.service.operation.validate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.FieldPos;
import kd.bos.entity.validate.ValidPromtType;
import kd.bos.exception.KDBizException;

public class RegexValidator extends AbstractValidator {

	private static final String VALIDATETYPE_EMAIL = "email";
	private static final String VALIDATETYPE_CMIC18 = "cmic18";
	private static final String VALIDATETYPE_URL = "url";
	private static final String REGEX_EMAIL = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";
	private static final String REGEX_CMIC18 = "^(\\d{6})(18|19|20)?(\\d{2})([01]\\d)([0123]\\d)(\\d{3})(\\d|X|x)?$";
	private static final String REGEX_URL = "^((http|https)://)?([\\w-]+\\.)+[\\w-]+(/[\\w-./?%&=]*)?$";

	private static final String BOS_MSERVICE_OPERATION = "bos-mservice-operation";
	/**
	 * 需要进行正则校验的字段
	 */
	private List<IDataEntityProperty> props = null;
	
	/**
	 * 如果非必填，跳过空值检查
	 */
	private boolean ignoreBlank = false;
	
	/**
	 * 正则表达式
	 */
	private String regex;
	
	/**
	 * 校验不通过时，返回错误信息
	 */
	private LocaleString message;
	
	/**
	 * Description of this validation from configuration, used to name it in the configuration
	 * error.
	 */
	private LocaleString desc;
	
	/**
	 * Collects the "id" of each map in the validation's "fields" list; a missing or empty list
	 * gives an empty list, which later makes validate return without checking anything.
	 */
	private List<String> getFieldKeys() {
		List<Map<String, Object>> fieldsMap = (List<Map<String, Object>>) getValidation().get("fields");
		List<String> fields = new ArrayList<>();
		if (fieldsMap != null && !fieldsMap.isEmpty()) {
			for (Map<String, Object> fMap : fieldsMap) {
				fields.add((String)fMap.get("id"));
			}
		}
		return fields;
	}

	@Override
	public Set<String> preparePropertys() {
		Set<String> set = super.preparePropertys();

		List<String> fields = getFieldKeys();
		for (String key : fields) {
			set.add(key);
		}
		return set;
	}
	
	@Override
	public void initializeConfiguration() {
        super.initializeConfiguration();
        desc = LocaleString.fromMap((Map<String,String>)getValidationValueByKey("description"));
        // 要检查的字段
        List<String> fieldKeys = getFieldKeys();
		FieldChecker fieldChecker = new FieldChecker(getValidateContext().getSubEntityType());
		fieldChecker.check(fieldKeys);
		// A single field never triggers this error; with two or more, FieldChecker decides whether
		// they come from more than one entry.
		if (fieldKeys.size() > 1 && fieldChecker.isOverEntry()) {
		     throw new KDBizException(
			          String.format(
			              ResManager.loadKDString(
			                  "%1$s-%2$s，%3$s：配置错误，不允许在一个校验器中检查多个单据体的字段，请拆分为多个校验器",
			                  "RegexValidator_0", "bos-mservice-operation", new Object[0]),
			              getValidateContext().getBillEntityType().getDisplayName().toString(),
			              getOperationName(), desc.toString()));
	    }
		props = fieldChecker.getFieldProps();
		// Rows are then taken from the entity holding the fields, so an entry field is checked
		// once per entry row rather than once per bill.
		setEntityKey(fieldChecker.getEntityKey());
		
		// 非必填
		ignoreBlank = (boolean) getValidationValueByKey("ignoreBlank");
		
		// 按照选择的格式检查，默认走用户自定义的格式
		String validateType = (String)getValidationValueByKey("validateType");

		// The three type keys map to fixed patterns; any other key falls through to the configured
		// "regex" value, which may be blank.
		switch (validateType){
			case VALIDATETYPE_EMAIL:
				regex = REGEX_EMAIL;
				break;
			case VALIDATETYPE_CMIC18:
				regex = REGEX_CMIC18;
				break;
			case VALIDATETYPE_URL:
				regex = REGEX_URL;
				break;
			default:
				regex = (String) this.getValidationValueByKey("regex");
				break;
		}
		// 正则表达式描述
		Object msg = this.getValidationValueByKey("message");
		if(msg != null) {
			message = LocaleString.fromMap((Map<String, String>)msg);
		}
		// A blank configured message is replaced by the default, so buildMessage always has text
		// to append.
		if(message == null || StringUtils.isBlank(message.toString())) {
			// 默认错误消息
			message = new LocaleString(ResManager.loadKDString("格式不符合要求，请修改。", "RegexValidator_1", BOS_MSERVICE_OPERATION, new Object[0]));
		}
	}
	
	
	@Override
	public void validate() {
		List<IDataEntityProperty> fieldProps = props;
		if(fieldProps.isEmpty()) {
			return;
		}
		// A blank custom pattern disables the check instead of matching everything.
		if(StringUtils.isBlank(regex)) {
			return;
		}
		// Compiled once per validate call and reused for every row and field.
		Pattern pattern = Pattern.compile(regex);
		RowDataModel rowDataModel = new RowDataModel(this.getEntityKey(), this.validateContext.getSubEntityType());
		for(ExtendedDataEntity dataEntity :this.dataEntities) {
			rowDataModel.setRowContext(dataEntity.getDataEntity());
			for(IDataEntityProperty fieldProp : fieldProps) {
				Object fieldValueObj = rowDataModel.getValue(fieldProp.getName());
				
				String fieldValue = String.valueOf(fieldValueObj);
				// With ignoreBlank on, null or blank values are skipped; with it off, they reach
				// the matcher like any other value.
				if(ignoreBlank && (fieldValueObj == null || StringUtils.isBlank(fieldValue))) {
					continue;
				}
				//多语言字段支持为空检测
				if(ignoreBlank && fieldProp instanceof MuliLangTextProp && (StringUtils.isEmpty(fieldValue) || fieldValueObj==null)){
					continue;
				}
				Matcher matcher = pattern.matcher(fieldValue);
				// matches() requires the whole value to fit the pattern, not just a part of it.
				if(!matcher.matches()) {
					String errMsg = buildMessage(dataEntity, (DynamicProperty) fieldProp);
					this.addMessage(dataEntity, errMsg);
				}
			}
		}
	}

	/**
	 * Builds the user-facing text by prefixing the quoted field caption and message with the
	 * location; shown row numbers are zero-based indexes plus one, so index 0 reads as row 1.
	 */
	private String buildMessage(ExtendedDataEntity dataEntity, DynamicProperty fieldProp) {
		String fieldCaption = String.format("“%s”", fieldProp.getDisplayName().toString());
		String errorMsg;
		EntityType entityType = (EntityType) fieldProp.getParent();
		// Sub-entry fields name both the parent entry row and the sub-entry row, and register no
		// field position prompt.
		if (entityType instanceof SubEntryType) {
			EntityType parentType = (EntityType) entityType.getParent();
			errorMsg = String.format(ResManager.loadKDString("“%1$s”第“%2$s”行, “%3$s”第“%4$s”行, %5$s%6$s", "RegexValidator_2", BOS_MSERVICE_OPERATION, new Object[0]),
					parentType.getDisplayName().toString(), Integer.valueOf(dataEntity.getRowIndex() + 1),
					entityType.getDisplayName().toString(), Integer.valueOf(dataEntity.getSubRowIndex() + 1), fieldCaption, message.toString());
		} else {
			if (entityType instanceof EntryType) {
				errorMsg = String.format(ResManager.loadKDString("“%1$s”第“%2$s”行，%3$s%4$s", "RegexValidator_3", BOS_MSERVICE_OPERATION, new Object[0]),
						entityType.getDisplayName(), Integer.valueOf(dataEntity.getRowIndex() + 1), fieldCaption, message.toString());
				// Entry fields also register a FieldPos with entry name and row index so the
				// prompt can point at the cell.
				FieldPos fieldPos = new FieldPos(entityType.getName(), dataEntity.getRowIndex(), fieldProp.getName(), message.toString(), ValidPromtType.REGEX.getType(), getValidatorId());
				fieldPos.setFullMsg(errorMsg);
				addPromptInfo(fieldPos);
			} else {
				// Header fields have no row, so only the caption and message are joined.
				errorMsg = String.format("%s%s", fieldCaption, message.toString());
				FieldPos fieldPos = new FieldPos(fieldProp.getName(), message.toString(), ValidPromtType.REGEX.getType(), getValidatorId());
				fieldPos.setFullMsg(errorMsg);
				addPromptInfo(fieldPos);
			}
		}
		return errorMsg;
	}

}
