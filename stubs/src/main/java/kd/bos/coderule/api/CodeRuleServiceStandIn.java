// Stand-in for the platform's code-rule service: rules per entity that the host registers, and the recycled numbers.
package kd.bos.coderule.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceStandIn implements ICodeRuleService {

	private static final Map<String, List<CodeRuleInfo>> RULES = new ConcurrentHashMap<>();
	private static final Map<String, List<String>> RECYCLED = new ConcurrentHashMap<>();

	public static void registerRule(String entityNumber, CodeRuleInfo rule) {
		RULES.computeIfAbsent(entityNumber, k -> new ArrayList<>()).add(rule);
	}

	/** The bill numbers recycled for the entity so far, in order. */
	public static List<String> getRecycledNumbers(String entityNumber) {
		List<String> numbers = RECYCLED.get(entityNumber);
		return numbers == null ? new ArrayList<>() : new ArrayList<>(numbers);
	}

	/** Drops every rule and recycled number. */
	public static void clear() {
		RULES.clear();
		RECYCLED.clear();
	}

	@Override
	public List<CodeRuleInfo> getAllCodeRuleByEntity(String entityNumber) {
		List<CodeRuleInfo> rules = RULES.get(entityNumber);
		return rules == null ? new ArrayList<>() : new ArrayList<>(rules);
	}

	@Override
	public void recycleBatchNumber(String entityNumber, DynamicObject[] dataEntities, String ruleId, String[] billNos) {
		RECYCLED.computeIfAbsent(entityNumber, k -> new ArrayList<>()).addAll(Arrays.asList(billNos));
	}
}
