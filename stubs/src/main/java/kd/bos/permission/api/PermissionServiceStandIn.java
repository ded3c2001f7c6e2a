// Stand-in for the platform's permission service: in-memory grants the host sets; it answers from them alone.
package kd.bos.permission.api;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceStandIn implements PermissionService {

	private static final Set<String> FUNCTION_GRANTS = ConcurrentHashMap.newKeySet();
	private static final Map<String, QFilter> DATA_RULES = new ConcurrentHashMap<>();
	private static final Map<String, String[]> SPECIAL_SCRIPTS = new ConcurrentHashMap<>();
	private static final Map<String, Object[]> SPECIAL_FILTERS = new ConcurrentHashMap<>();

	/** Grants the user the permission item (an operation's "permission") on the entity. */
	public static void grantFunction(long userId, String entityNumber, String permissionItemId) {
		FUNCTION_GRANTS.add(userId + "|" + entityNumber + "|" + permissionItemId);
	}

	/** The data rule of the entity's permission item: the stored bills the filter selects pass. */
	public static void setDataRule(String entityNumber, String permissionItemId, QFilter rule) {
		DATA_RULES.put(entityNumber + "|" + permissionItemId, rule);
	}

	/** The special data-permission script of an operation (e.g. "1=1", or an expression over the bill's fields). */
	public static void setSpecialDataPermScript(String entityNumber, String operationKey, String script, String ruleName) {
		SPECIAL_SCRIPTS.put(entityNumber + "|" + operationKey, new String[] { script, ruleName });
	}

	/** The special data-permission filter of an operation: stored bills outside it are refused. */
	public static void setSpecialDataPermFilter(String entityNumber, String operationKey, QFilter filter, String ruleName) {
		SPECIAL_FILTERS.put(entityNumber + "|" + operationKey, new Object[] { filter, ruleName });
	}

	/** Drops every grant and rule. */
	public static void clear() {
		FUNCTION_GRANTS.clear();
		DATA_RULES.clear();
		SPECIAL_SCRIPTS.clear();
		SPECIAL_FILTERS.clear();
	}

	@Override
	public boolean hasFunctionPermission(long userId, String appId, String entityNumber, String permissionItemId) {
		return FUNCTION_GRANTS.contains(userId + "|" + entityNumber + "|" + permissionItemId);
	}

	@Override
	public Map<Object, Boolean> matchDataRule(long userId, String bizAppId, String entityNumber, String permissionItemId,
			Object[] pkValues, Map<String, Object> context) {
		// Only entity and permission item pick the rule: userId, bizAppId and context go unread,
		// so every user gets the same answer, unlike the platform, whose data rules follow the
		// user's roles.
		QFilter rule = DATA_RULES.get(entityNumber + "|" + permissionItemId);
		if (rule == null) {
			return null;
		}
		Set<String> inside = new HashSet<>();
		QFilter[] filters = { rule, new QFilter("id", "in", pkValues) };
		for (DynamicObject row : QueryServiceHelper.query(entityNumber, "id", filters)) {
			inside.add(String.valueOf(row.get("id")));
		}
		Map<Object, Boolean> result = new HashMap<>();
		for (Object pk : pkValues) {
			result.put(pk, inside.contains(String.valueOf(pk)));
		}
		return result;
	}

	@Override
	public String getSpecialDataPermScript(String appId, String entityNumber, String operationKey, StringBuilder errorInfo) {
		String[] script = SPECIAL_SCRIPTS.get(entityNumber + "|" + operationKey);
		if (script == null) {
			return null;
		}
		appendRuleName(errorInfo, script[1]);
		return script[0];
	}

	@Override
	public QFilter getOperationRuleFilter(String appId, String entityNumber, String operationKey, StringBuilder errorInfo) {
		Object[] filter = SPECIAL_FILTERS.get(entityNumber + "|" + operationKey);
		if (filter == null) {
			return null;
		}
		appendRuleName(errorInfo, (String) filter[1]);
		return (QFilter) filter[0];
	}

	private static void appendRuleName(StringBuilder errorInfo, String ruleName) {
		if (errorInfo != null && ruleName != null) {
			errorInfo.append(ruleName);
		}
	}
}
