// Stand-in for the platform's permission service contract: function permission, data rules, special data permission.
package kd.bos.permission.api;

import java.util.Map;

import kd.bos.orm.query.QFilter;

public interface PermissionService {

	/** Whether the user holds the permission item on the entity. */
	boolean hasFunctionPermission(long userId, String appId, String entityNumber, String permissionItemId);

	/** Each key to TRUE (inside the data rule) or FALSE; null when no rule applies. */
	Map<Object, Boolean> matchDataRule(long userId, String bizAppId, String entityNumber, String permissionItemId,
			Object[] pkValues, Map<String, Object> context);

	/** The special data-permission script of the operation, or null; its rule name goes to errorInfo. */
	String getSpecialDataPermScript(String appId, String entityNumber, String operationKey, StringBuilder errorInfo);

	/** The special data-permission filter of the operation, or null; its rule name goes to errorInfo. */
	QFilter getOperationRuleFilter(String appId, String entityNumber, String operationKey, StringBuilder errorInfo);
}
