/*
 * Saves the packages with the operation's option. For base data entities, it also adds a master-id
 * uniqueness check to the default validators.
 */
package kd.bos.service.operation;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.service.operation.validate.MasterIdUniqueValidator;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 保存操作：保存数据包
 */
public class Save extends EntityOperateService {

	/**
	 * 基础资料有主数据内码属性时，另加主数据内码校验
	 */
	@Override
	protected void addDefaultValidator(List<AbstractValidator> validators) {
		super.addDefaultValidator(validators);
		// Entities that are not base data keep only the default validators.
		if (!(this.billEntityType instanceof BasedataEntityType)) {
			return;
		}
		BasedataEntityType bdType = (BasedataEntityType) this.billEntityType;
		String masteridPropName = bdType.getMasteridPropName();
		// The check is added only when the master-id name is set and names a property the entity
		// actually has.
		if (StringUtils.isBlank(masteridPropName) || bdType.findProperty(masteridPropName) == null) {
			return;
		}
		MasterIdUniqueValidator masterIdValidator = new MasterIdUniqueValidator();
		// The main type must be set before the validation service configures the validator.
		masterIdValidator.setMainType(bdType);
		// The validator receives this operation's entity name, key, display name and metadata
		// type.
		masterIdValidator.setEntityKey(bdType.getName());
		masterIdValidator.setOperateKey(this.operationKey);
		masterIdValidator.setOperationName(getOpName());
		masterIdValidator.setOperateType((String) this.operateMetaMap.get("type"));
		validators.add(masterIdValidator);
	}

	@Override
	protected void executeOperate(DynamicObject[] objs) {
		SaveServiceHelper.save(objs, getOption());
	}
}
