/*
 * Checks the operation's function permission once for the whole batch and, on failure, gives every
 * package the same fatal error. It returns without reporting in several cases: the option says the
 * right was already checked, the metadata has no permission item, the entity does not control
 * function permission, or anonymous control applies and the user is "-1".
 */
package kd.bos.service.operation.validate;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;

/**
 * 功能权限校验：受控实体上，当前用户须有操作元数据 permission 指定的权限项，否则每张单据都报错
 */
public class FunctionPermValidator extends AbstractValidator {

	@Override
	public void validate() {
		// The variable is text. Only a value that parses as "true", in any case, skips the check.
		if (Boolean.parseBoolean(getOption().getVariableValue("ishasright", String.valueOf(false)))) {
			// 已经校验
			return;
		}
		// A permission entity given by the caller replaces the validator's entity.
		String permissionEntityId = getOption().getVariableValue("permissionentityid", "");
		String entityNumber = StringUtils.isNotBlank(permissionEntityId) ? permissionEntityId : getEntityKey();
		Map<String, Object> operateMeta = EntityMetadataCache.getDataEntityOperate(entityNumber, getOperateKey());
		String permissionItemId = operateMeta == null ? null : (String) operateMeta.get("permission");
		if (StringUtils.isBlank(permissionItemId)) {
			return;
		}
		MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
		if (!mainType.getPermissionControlType().isControlFunction()) {
			return;
		}
		if (mainType.getPermissionControlType().isAnonymousUserControl()
				&& "-1".equals(RequestContext.get().getUserId())) {
			return;
		}
		// Reached only after the anonymous case has returned, so the user id here has to parse as
		// a long.
		long userId = Long.parseLong(RequestContext.get().getUserId());
		String bizAppId = getOption().getVariableValue("currbizappid", null);
		PermissionService permissionService = ServiceFactory.getService(PermissionService.class);
		if (permissionService.hasFunctionPermission(userId, bizAppId, entityNumber, permissionItemId)) {
			return;
		}
		// Falls back to the entity number when the display name or its text is blank.
		String displayName = mainType.getDisplayName() == null ? null : mainType.getDisplayName().getLocaleValue();
		displayName = StringUtils.isBlank(displayName) ? mainType.getName() : displayName;
		String message = String.format(ResManager.loadKDString("很抱歉，您没有[%1$s][%2$s]的功能权限，请联系管理员。",
				"FunctionPermValidator_0", "bos-mservice-operation"), displayName, getOperationName());
		for (ExtendedDataEntity dataEntity : getDataEntities()) {
			addFatalErrorMessage(dataEntity, message);
		}
	}
}
