/*
 * Blocks the operation for bills that fail the data rule of the operation's permission item.
 * validate returns early in several cases: rights were already checked, no permission item is
 * configured, function control is off, the user is anonymous under anonymous control, the skip
 * option is set, or the old data-rule scheme is on. Otherwise it sends all bill keys to
 * PermissionService.matchDataRule in one call and adds a fatal error for each key reported false.
 */
package kd.bos.service.operation.validate;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OperateDataPermValidator extends AbstractValidator {
	
	@Override
	public void validate() {
		boolean isHasRight = Boolean.parseBoolean(this.getOption().getVariableValue("ishasright", String.valueOf(false)));
		if(isHasRight) {
			// 已经校验
			return;
		}
		
		String permissionItemId = this.getPermissionItemId();
		
		if (permissionItemId == null) {
			return;
		}

		MainEntityType mainType = this.validateContext.getSubEntityType();
		if(!mainType.getPermissionControlType().isControlFunction()) {
			return;
		}
		if(mainType.getPermissionControlType().isAnonymousUserControl() 
				&& RequestContext.get().getUserId().equalsIgnoreCase("-1")) {
			return;
		}
		boolean skipCheckDataPerm = false;
		if (this.getOption().containsVariable("skipCheckDataPermission")) {
			skipCheckDataPerm = Boolean.parseBoolean((this.getOption().getVariableValue("skipCheckDataPermission")));
		}
		// An absent skip option means the check is not skipped.
		if (!skipCheckDataPerm && !hasEnableOldDataRule()) {
			long userId = Long.parseLong(RequestContext.get().getUserId());
			String bizAppId = this.getOption().getVariableValue("currbizappid", null);

			String displayName = mainType.getDisplayName().getLocaleValue();
			displayName = StringUtils.isBlank(displayName) ? mainType.getName() : displayName;

			// Keyed by bill primary key so each result maps back to its entity; entities sharing a
			// key keep only the last one.
			Map<Object, ExtendedDataEntity> allDatas = new HashMap<>(16);

			for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
				allDatas.put(dataEntity.getBillPkId(), dataEntity);
			}

			PermissionService permissionService = ServiceFactory.getService(PermissionService.class);
			Map<Object, Boolean> resultMap = permissionService.matchDataRule(userId, bizAppId,
					mainType.getName(), permissionItemId, allDatas.keySet().toArray(), new HashMap<>());

			// A null result reports no bill, so the operation goes ahead.
			if (resultMap != null) {
				for (Entry<Object, Boolean> entry : resultMap.entrySet()) {
					if (!entry.getValue()) {
						this.addFatalErrorMessage(allDatas.get(entry.getKey()), String.format(
								ResManager.loadKDString("很抱歉，您没有[%1$s][%2$s]的数据规则权限，请联系管理员。", "OperateDataPermValidator_0"
										, "bos-mservice-operation", new Object[0]),
								this.getOperationName(), displayName));
					}
				}
			}
		}
	}

	/**
	 * Reads the switch record with key 1 from cache; a missing record counts as enabled, which
	 * makes validate skip the match.
	 */
	private static boolean hasEnableOldDataRule() {
		// 旧版数据规则是否启用判断
		DynamicObject dObj = BusinessDataServiceHelper.loadSingleFromCache(1L, "perm_olddataruleenable");
		if (dObj == null) {
			return true;
		}
		return dObj.getBoolean("enable_olddatarule");
	}

	private String getPermissionItemId() {
		// A non-blank permissionentityid option replaces the validator's entity key for the
		// metadata lookup.
		String permissionEntityId = this.getOption().getVariableValue("permissionentityid", "");
		Map<String, Object> operateMetaMap = EntityMetadataCache.getDataEntityOperate(
				StringUtils.isNotBlank(permissionEntityId) ? permissionEntityId : this.getEntityKey(),
				this.getOperateKey());

		// Without operation metadata there is no permission item and validate does nothing.
		if (operateMetaMap == null) {
			return null;
		}
		return (String) operateMetaMap.get("permission");
	}

}
