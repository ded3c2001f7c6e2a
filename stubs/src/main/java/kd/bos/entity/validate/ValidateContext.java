// Stand-in for the platform's validation context: what the validators of one operation run share.
package kd.bos.entity.validate;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.function.FunctionManage;
import kd.bos.entity.operate.OperateProgress;

public class ValidateContext {
	private final List<Map<String, Object>> validationMeta;
	private final String entityNumber;
	private final String operateKey;
	private final ExtendedDataEntitySet extendedDataEntitySet;
	private Map<String, Object> operateMetaMap;
	private OperateOption option;
	private OperateProgress operateProgress;
	private FunctionManage funcLib;
	private String operateType;
	private String operateName;
	private boolean checkMustInput;
	private MainEntityType billEntityType;
	private MainEntityType subEntityType;
	private int dataEntityLength;
	private String validatePrefix;
	private List<String> mustInputLang;
	private ValidateResultCollection validateResults;

	public ValidateContext(List<Map<String, Object>> validationMeta, String entityNumber, String operateKey,
			ExtendedDataEntitySet extendedDataEntitySet) {
		this.validationMeta = validationMeta;
		this.entityNumber = entityNumber;
		this.operateKey = operateKey;
		this.extendedDataEntitySet = extendedDataEntitySet;
	}

	public String getEntityNumber() {
		return entityNumber;
	}

	public String getOperateKey() {
		return operateKey;
	}

	public ExtendedDataEntitySet getExtendedDataEntitySet() {
		return extendedDataEntitySet;
	}

	public void setOperateMetaMap(Map<String, Object> operateMetaMap) {
		this.operateMetaMap = operateMetaMap;
	}

	public OperateOption getOption() {
		return option;
	}

	public void setOption(OperateOption option) {
		this.option = option;
	}

	public void setOperateProgress(OperateProgress operateProgress) {
		this.operateProgress = operateProgress;
	}

	public FunctionManage getFuncLib() {
		return funcLib;
	}

	public void setFuncLib(FunctionManage funcLib) {
		this.funcLib = funcLib;
	}

	public String getOperateType() {
		return operateType;
	}

	public void setOperateType(String operateType) {
		this.operateType = operateType;
	}

	public String getOperateName() {
		return operateName;
	}

	public void setOperateName(String operateName) {
		this.operateName = operateName;
	}

	public void setCheckMustInput(boolean checkMustInput) {
		this.checkMustInput = checkMustInput;
	}

	public MainEntityType getBillEntityType() {
		return billEntityType;
	}

	public void setBillEntityType(MainEntityType billEntityType) {
		this.billEntityType = billEntityType;
	}

	/** The type holding only the fields the operation loaded (the bill type when no sub type was made). */
	public MainEntityType getSubEntityType() {
		return subEntityType != null ? subEntityType : billEntityType;
	}

	public void setSubEntityType(MainEntityType subEntityType) {
		this.subEntityType = subEntityType;
	}

	public void setDataEntityLength(int dataEntityLength) {
		this.dataEntityLength = dataEntityLength;
	}

	public void setValidatePrefix(String validatePrefix) {
		this.validatePrefix = validatePrefix;
	}

	public void setMustInputLang(List<String> mustInputLang) {
		this.mustInputLang = mustInputLang;
	}

	public ValidateResultCollection getValidateResults() {
		return validateResults;
	}

	public void setValidateResults(ValidateResultCollection validateResults) {
		this.validateResults = validateResults;
	}

	/** Whether the entity's function permission is controlled (entities not controlled skip permission checks). */
	public boolean isControlFunction() {
		MainEntityType type = getSubEntityType();
		return type != null && type.getPermissionControlType() != null && type.getPermissionControlType().isControlFunction();
	}
}
