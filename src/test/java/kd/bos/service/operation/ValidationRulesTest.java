package kd.bos.service.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.api.CodeRuleServiceStandIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.PermissionControlType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MasterBasedataProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.FieldPos;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionServiceStandIn;
import kd.bos.service.operation.validate.MustInputValidator;
import kd.bos.service.operation.validate.OperateDataPermValidator;
import kd.bos.service.operation.validate.RegexValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Validation rules through operation runs: metadata validators, must input, regex, master id, permissions and the
 * bill-exists check.
 */
class ValidationRulesTest {

	/** Refuses bills whose number starts with the rule's "prefix" (default "X"), with the rule's "message". */
	public static class Reject extends AbstractValidator {
		@Override
		public void validate() {
			// getValidation is the rule map built by rule(), so any extra key passed there, such
			// as prefix or message, is read here. With no prefix key, X1 is refused and N2 passes.
			for (ExtendedDataEntity row : getDataEntities()) {
				if (row.getDataEntity().getString("billno").startsWith((String) getValidation().getOrDefault("prefix", "X"))) {
					// The message is added against this row, and the tests read that row back as
					// the error's data entity index.
					addMessage(row, (String) getValidation().get("message"));
				}
			}
		}
	}

	@BeforeEach
	void setUp() {
		Fixture.host();
	}

	@AfterEach
	void tearDown() {
		// CodeRuleServiceStandIn keeps its rules in static maps, and grants are also set through
		// static calls. Without clearing, a code rule or a function grant from one test would
		// change the next one; for example, a code rule would let skipbillnovalidator drop the
		// billno message.
		PermissionServiceStandIn.clear();
		CodeRuleServiceStandIn.clear();
	}

	/**
	 * Builds one validation entry the way the operation metadata holds it: the class name (null
	 * for rules that name no validator class, such as RefOtherOpValidate), enabled, levelId, and
	 * then the key-value pairs. The pairs are put last, so they override the defaults, as
	 * "enabled", false does. keyValues needs an even count with String keys, or the loop fails
	 * with an index or cast exception.
	 */
	private static Map<String, Object> rule(Class<?> cls, int level, Object... keyValues) {
		Map<String, Object> rule = new HashMap<>();
		rule.put("class", cls == null ? null : cls.getName());
		rule.put("enabled", true);
		// In the first test, levelId 2 comes back as ErrorLevel.FatalError and levelId 0 as
		// ErrorLevel.Warning.
		rule.put("levelId", level);
		for (int i = 0; i < keyValues.length; i += 2) {
			rule.put((String) keyValues[i], keyValues[i + 1]);
		}
		return rule;
	}

	@SafeVarargs
	private static Map<String, Object> op(String key, String type, String status, Map<String, Object>... rules) {
		Map<String, Object> op = Fixture.op(key, type, status);
		// The rules are appended to the operation's "validations" list in the order given.
		Fixture.list(op, "validations").addAll(Arrays.asList(rules));
		return op;
	}

	/**
	 * Fills an OperateOption from name-value pairs, e.g. option("ignorewarn", "true"); an odd
	 * count fails on the last name.
	 */
	private static OperateOption option(String... keyValues) {
		OperateOption option = OperateOption.create();
		for (int i = 0; i < keyValues.length; i += 2) {
			option.setVariableValue(keyValues[i], keyValues[i + 1]);
		}
		return option;
	}

	private static Set<String> set(String... values) {
		return new HashSet<>(Arrays.asList(values));
	}

	@Test
	void metadataRulesAreBuiltAtTheirLevelAndFailingBillsAreDropped() {
		// submit carries two identical "bad" rules, a disabled "off" rule and a reference that
		// pulls in the level 2 "ref" rule of the check operation.
		Fixture.registerBill(op("submit", "submit", "B", rule(Reject.class, 1, "message", "bad"),
				rule(Reject.class, 1, "message", "bad"), rule(Reject.class, 1, "message", "off", "enabled", false),
				rule(null, 1, "ruleType", "RefOtherOpValidate", "operationKey", "check")),
				op("check", "audit", "C", rule(Reject.class, 2, "message", "ref")));
		DynamicObject x = Fixture.newBill("X1", 1);
		DynamicObject n = Fixture.newBill("N2", 1);
		OperationResult result = Fixture.run("submit", x, n);
		assertFalse(result.isSuccess());
		// the referenced rule runs at its fatal level first; the repeated message is reported once
		assertEquals(Arrays.asList("ref", "bad"), Fixture.messages(result));
		assertEquals(ErrorLevel.FatalError, ((OperateErrorInfo) result.getAllErrorOrValidateInfo().get(0)).getLevel());
		// X1 is refused and N2 passes, so N2 alone is saved: a refused bill is dropped and the
		// rest of the batch goes on.
		assertEquals(Collections.singletonList(n.getPkValue()), result.getSuccessPkIds());
		assertEquals(set("N2"), Fixture.storedNos());

		// With strictvalidation, one refused bill (X3) stops the whole batch, so N4 is not saved
		// either.
		result = Fixture.run("submit", option("strictvalidation", "true"), Fixture.newBill("X3", 1), Fixture.newBill("N4", 1));
		assertTrue(result.getSuccessPkIds().isEmpty());
		assertEquals(set("N2"), Fixture.storedNos());

		// Registering the bill again leaves submit with one level 0 rule; the earlier rules no
		// longer run.
		Fixture.registerBill(op("submit", "submit", "B", rule(Reject.class, 0, "message", "warn")));
		result = Fixture.run("submit", Fixture.newBill("X5", 1), Fixture.newBill("N6", 1));
		assertEquals(Collections.singletonList("warn"), Fixture.messages(result));
		assertEquals(ErrorLevel.Warning, ((OperateErrorInfo) result.getAllErrorOrValidateInfo().get(0)).getLevel());
		// A warning stops the batch: N6 passes the rule yet is not stored.
		assertEquals(set("N2"), Fixture.storedNos());
		// ignorewarn lets the warned bill through, so X7 is saved despite matching the rule.
		result = Fixture.run("submit", option("ignorewarn", "true"), Fixture.newBill("X7", 1));
		assertTrue(result.isSuccess());
		assertTrue(Fixture.storedNos().contains("X7"));
	}

	@Test
	void aRepeatedMessageIsDroppedOnlyForTheSameBill() {
		// Both rules share the message "same" but catch different prefixes: X11 by the first rule
		// and Z12 by the second.
		Fixture.registerBill(op("submit", "submit", "B", rule(Reject.class, 1, "message", "same"),
				rule(Reject.class, 1, "message", "same", "prefix", "Z")));
		OperationResult result = Fixture.run("submit", Fixture.newBill("X11", 1), Fixture.newBill("Z12", 1),
				Fixture.newBill("N13", 1));
		// Both messages remain because they belong to different bills; N13 is the only bill saved.
		assertEquals(Arrays.asList("same", "same"), Fixture.messages(result));
		assertEquals(set("N13"), Fixture.storedNos());
	}

	/** Runs a save with a must-input rule (and the given flags) on three bills that each break a field rule. */
	private static OperationResult saveWithMustInput(OperateOption option, Object... flags) {
		// flags go through rule(), so skip switches such as SkipMustInput become keys of the
		// must-input rule itself.
		Map<String, Object> mustInput = rule(MustInputValidator.class, 1, flags);
		mustInput.put("ruleType", "MustInput");
		mustInput.put("skipMustInput", false);
		BillEntityType type = Fixture.registerBill(op("save", "save", null, mustInput));
		TextProp billNo = (TextProp) type.findProperty("billno");
		// billno is required and at most 3 characters long; qty is required and must lie from 0 to
		// 10.
		billNo.setMustInput(true);
		billNo.setMaxLenth(3);
		DecimalProp qty = (DecimalProp) type.findProperty("qty");
		qty.setMustInput(true);
		qty.setRange(BigDecimal.ZERO, BigDecimal.TEN);
		// Bill 0 has an empty number and bill 1 a qty of 0, which counts as not filled. Bill 2 has
		// a 4-character number and a qty of 20, so it breaks both the length and the range check.
		// Without skips that gives four messages.
		return Fixture.run("save", option, Fixture.newBill("", 1), Fixture.newBill("N2", 0), Fixture.newBill("LONG", 20));
	}

	@Test
	void mustInputReportsEmptyFieldsPerBillAndRowAndSkipsItsChecks() {
		OperationResult result = saveWithMustInput(OperateOption.create());
		List<String> messages = Fixture.messages(result);
		assertEquals(4, messages.size(), messages.toString());
		assertTrue(messages.containsAll(Arrays.asList("请填写“billno”。", "“entry”第“1”行，请填写“qty”。")), messages.toString());
		for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
			String text = ((OperateErrorInfo) info).getMessage();
			// Maps each message to its bill: the header "please fill" message starts with 请填写
			// (bill 0), the entry one has it after the row prefix (bill 1), and the length and
			// range messages lack it (bill 2).
			assertEquals(text.startsWith("请填写") ? 0 : text.contains("请填写") ? 1 : 2,
					((ValidationErrorInfo) info).getDataEntityIndex(), text);
		}
		Set<String> prompts = new HashSet<>();
		for (FieldPos pos : result.getPromptFields()) {
			prompts.add(pos.getEntryKey() + "/" + pos.getRowIndex() + "/" + pos.getFieldKey());
		}
		// Header fields are reported with a null entry key and row -1. Entry rows are 0-based
		// here, though the message says row 1.
		assertTrue(prompts.containsAll(Arrays.asList("null/-1/billno", "entry/0/qty")), prompts.toString());
		assertTrue(Fixture.storedNos().isEmpty());

		// Each pair is a skip flag and the text its messages carry. SkipMustInput removes both
		// "please fill" messages (4 to 2); each of the other flags removes one (4 to 3).
		String[][] skips = { { "SkipMustInput", "请填写" }, { "SkipTextLength", "长度" }, { "SkipDataScape", "值超出" } };
		for (String[] skip : skips) {
			messages = Fixture.messages(saveWithMustInput(OperateOption.create(), skip[0], "true"));
			assertEquals(skip[0].equals("SkipMustInput") ? 2 : 3, messages.size(), skip[0] + messages);
			assertFalse(messages.toString().contains(skip[1]), skip[0] + messages);
		}

		// a required bill number is skipped only when the option is set and the entity has a code rule
		OperateOption skipBillNo = option("skipbillnovalidator", "true");
		assertTrue(Fixture.messages(saveWithMustInput(skipBillNo)).contains("请填写“billno”。"));
		// tearDown removes this rule again after the test.
		CodeRuleServiceStandIn.registerRule(Fixture.BILL, new CodeRuleInfo("rule1"));
		assertFalse(Fixture.messages(saveWithMustInput(skipBillNo)).contains("请填写“billno”。"));
	}

	/**
	 * Builds a RegexValidator rule over the named fields, each given as an {"id": field} map.
	 * validateType names the check (email, cmic18, url); for an empty type the caller adds its own
	 * "regex" and "message".
	 */
	private static Map<String, Object> regex(String type, boolean ignoreBlank, String... fields) {
		List<Map<String, Object>> ids = new ArrayList<>();
		for (String field : fields) {
			ids.add(Collections.<String, Object>singletonMap("id", field));
		}
		return rule(RegexValidator.class, 1, "fields", ids, "validateType", type, "ignoreBlank", ignoreBlank,
				"description", Collections.singletonMap("zh_CN", "rx"));
	}

	/**
	 * Adds header fields email and idno, a site field on the entry that holds qty, and a second
	 * entry, entry2, with field other, which the rule spanning two entries needs.
	 */
	private static BillEntityType registerRegexBill(Map<String, Object> save) {
		BillEntityType type = Fixture.registerBill(save);
		Fixture.add(type, new TextProp(), "email");
		Fixture.add(type, new TextProp(), "idno");
		Fixture.add((EntryType) type.findProperty("qty").getParent(), new TextProp(), "site");
		EntryType entry2 = new EntryType("entry2");
		Fixture.add(entry2, new PKFieldProp(), "id");
		Fixture.add(entry2, new TextProp(), "other");
		type.getProperties().add(new EntryProp("entry2", entry2));
		return type;
	}

	/**
	 * Replaces the default entry rows with one row per site, so the row numbers in messages follow
	 * the order of the sites.
	 */
	private static DynamicObject regexBill(String billNo, String email, String idno, String... sites) {
		DynamicObject bill = Fixture.newBill(billNo, 1);
		bill.set("email", email);
		bill.set("idno", idno);
		bill.getDynamicObjectCollection("entry").clear();
		for (String site : sites) {
			bill.getDynamicObjectCollection("entry").addNew().set("site", site);
		}
		return bill;
	}

	@Test
	void regexRulesCheckHeaderAndEntryFields() {
		Map<String, Object> custom = regex("", false, "billno");
		custom.put("regex", "N\\d+");
		custom.put("message", Collections.singletonMap("zh_CN", "须以N开头。"));
		registerRegexBill(op("save", "save", null, regex("email", false, "email"), regex("cmic18", false, "idno"),
				regex("url", true, "site"), custom));
		// good passes every rule; its blank second site is allowed because the url rule ignores
		// blanks.
		DynamicObject good = regexBill("N1", "a.b@c.com", "11010119900101123X", "www.x.com", "");
		// bad breaks each rule once: an empty email (blanks are not ignored for it), a short id
		// number, a number not matching N\d+, and "not a url" in entry row 2.
		DynamicObject bad = regexBill("X2", "", "12345", "http://ok.org/p", "not a url");
		OperationResult result = Fixture.run("save", good, bad);
		assertEquals(set("“email”格式不符合要求，请修改。", "“idno”格式不符合要求，请修改。", "“billno”须以N开头。",
				"“entry”第“2”行，“site”格式不符合要求，请修改。"), new HashSet<>(Fixture.messages(result)));
		for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
			// All four errors belong to bad, the second package.
			assertEquals(1, ((ValidationErrorInfo) info).getDataEntityIndex());
		}
		assertEquals(set("N1"), Fixture.storedNos());

		// One url rule over site and other spans entry and entry2, so the run throws instead of
		// reporting per bill.
		registerRegexBill(op("save", "save", null, regex("url", false, "site", "other")));
		KDBizException error = assertThrows(KDBizException.class, () -> Fixture.run("save", regexBill("N3", "", "", "x.com")));
		assertTrue(error.getMessage().contains("不允许在一个校验器中检查多个单据体的字段"), error.getMessage());
	}

	@Test
	void masterIdMustBeUniqueFilledAndOriginal() {
		// A base data entity whose masterid references the same entity, with master id type 1 and
		// a plain save operation.
		BasedataEntityType type = new BasedataEntityType("t_bd");
		Fixture.add(type, new PKFieldProp(), "id");
		Fixture.add(type, new TextProp(), "number");
		Fixture.add(type, new MasterBasedataProp(), "masterid").setBaseEntityId("t_bd");
		type.setNumberProperty("number");
		type.setMasteridPropName("masterid");
		type.setMasteridType(1);
		EntityMetadataCache.registerEntity(type);
		EntityMetadataCache.registerOperations("t_bd", Collections.singletonList(Fixture.op("save", "save", null)));
		DynamicObject m1 = bd("m1", null);
		DynamicObject m3 = bd("m3", null);
		DynamicObject m4 = bd("m4", null);
		// m1, m3 and m4 are stored with no master. m2 is then stored pointing at m1, so m1 is in
		// use as a master and m2 is not an original.
		SaveServiceHelper.save(new DynamicObject[] { m1, m3, m4 });
		DynamicObject m2 = bd("m2", m1); // assigned from m1
		SaveServiceHelper.save(new DynamicObject[] { m2 });

		// Expected results by index: a repeats m1, already used by the stored m2; b has no master;
		// c points at the non-original m2; d and e share m3 in one batch and are both refused; f
		// alone uses m4 and passes.
		DynamicObject[] packages = { bd("a", m1), bd("b", null), bd("c", m2), bd("d", m3), bd("e", m3), bd("f", m4) };
		OperationResult result = Fixture.run("save", packages);
		Map<Integer, List<String>> byBill = new HashMap<>();
		for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
			ValidationErrorInfo error = (ValidationErrorInfo) info;
			byBill.computeIfAbsent(error.getDataEntityIndex(), k -> new ArrayList<>()).add(error.getMessage());
		}
		String repeated = "主数据内码重复性校验：“masterid”的值“%s”重复。";
		assertEquals(Collections.singletonList(String.format(repeated, m1.getPkValue())), byBill.get(0));
		assertEquals(Collections.singletonList("请录入“masterid”"), byBill.get(1));
		assertEquals(Collections.singletonList("只能引用原始创建的主资料，不能引用分配后的个性化数据"), byBill.get(2));
		assertEquals(Collections.singletonList(String.format(repeated, m3.getPkValue())), byBill.get(3));
		assertEquals(byBill.get(3), byBill.get(4));
		assertEquals(5, byBill.size());
		assertEquals(Collections.singletonList(packages[5].getPkValue()), result.getSuccessPkIds());
		// Five are stored: m1, m3, m4, m2 and f.
		assertEquals(5, BusinessDataServiceHelper.load("t_bd", "id", new QFilter[0]).length);

		// by ids the master id is loaded with the package, so a repeat of a stored one is refused too
		SaveServiceHelper.save(new DynamicObject[] { bd("g", m4) });
		result = new OperationServiceImpl().invokeOperation("save", "t_bd", new Object[] { packages[5].getPkValue() }, null);
		assertEquals(Collections.singletonList(String.format(repeated, m4.getPkValue())), Fixture.messages(result));
	}

	/** A base data package of "t_bd" whose master id is the stored package (or empty). */
	private static DynamicObject bd(String number, DynamicObject master) {
		// The master is loaded from the cache by its key, so it must already be stored; a null
		// master leaves masterid empty.
		DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType("t_bd"));
		obj.set("number", number);
		obj.set("masterid", master == null ? null : BusinessDataServiceHelper.loadSingleFromCache(master.getPkValue(), "t_bd"));
		return obj;
	}

	@Test
	void permissionsRefuseWithoutFunctionGrantOrOutsideDataRules() {
		// OperateDataPermValidator on submit, tied to the permission item p_submit.
		Map<String, Object> submit = op("submit", "submit", "B", rule(OperateDataPermValidator.class, 1));
		submit.put("permission", "p_submit");
		BillEntityType type = Fixture.registerBill(submit);
		type.setPermissionControlType(new PermissionControlType(true, false));
		DynamicObject[] bills = { Fixture.newBill("N1", 1), Fixture.newBill("N2", 1), Fixture.newBill("N3", 1) };
		SaveServiceHelper.save(bills);

		// No user holds p_submit yet, so even a new bill is refused with the function permission
		// message and nothing new is stored.
		OperationResult result = Fixture.run("submit", Fixture.newBill("N0", 1));
		assertEquals(Collections.singletonList("很抱歉，您没有[t_bill][submit]的功能权限，请联系管理员。"), Fixture.messages(result));
		assertEquals(set("N1", "N2", "N3"), Fixture.storedNos());

		PermissionServiceStandIn.grantFunction(1L, Fixture.BILL, "p_submit");
		DynamicObject oldRule = new DynamicObject(EntityMetadataCache.getDataEntityType("perm_olddataruleenable"));
		oldRule.set("id", 1L);
		oldRule.set("enable_olddatarule", false);
		SaveServiceHelper.save(new DynamicObject[] { oldRule });
		// N1 lies in both filters. N2 is outside this data rule (N1, N3) and N3 is outside the
		// special filter (N1, N2), so each of those two gets one message.
		PermissionServiceStandIn.setDataRule(Fixture.BILL, "p_submit", new QFilter("billno", "in", Arrays.asList("N1", "N3")));
		PermissionServiceStandIn.setSpecialDataPermFilter(Fixture.BILL, "submit",
				new QFilter("billno", "in", Arrays.asList("N1", "N2")), "rule1");
		result = Fixture.runByIds("submit", OperateOption.create(), bills[0].getPkValue(), bills[1].getPkValue(),
				bills[2].getPkValue());
		assertEquals(set("很抱歉，您没有[submit][t_bill]的数据规则权限，请联系管理员。", "您没有特殊数据权限(rule1)。"),
				new HashSet<>(Fixture.messages(result)));
		assertEquals(Collections.singletonList(bills[0].getPkValue()), result.getSuccessPkIds());
		// The refused N3 keeps its stored status A; the last run shows that a successful submit
		// sets B.
		assertEquals("A", Fixture.stored(bills[2].getPkValue()).getString("billstatus"));

		// Clearing drops both filters along with the grant, so the function grant must be given
		// again.
		PermissionServiceStandIn.clear();
		PermissionServiceStandIn.grantFunction(1L, Fixture.BILL, "p_submit");
		result = Fixture.runByIds("submit", OperateOption.create(), bills[2].getPkValue());
		assertTrue(result.isSuccess(), Fixture.messages(result).toString());
		assertEquals("B", Fixture.stored(bills[2].getPkValue()).getString("billstatus"));
	}

	@Test
	void aDeletedBillIsRefused() {
		Fixture.registerBill(Fixture.op("submit", "submit", "B"));
		DynamicObject gone = Fixture.newBill("N1", 1);
		DynamicObject kept = Fixture.newBill("N2", 1);
		SaveServiceHelper.save(new DynamicObject[] { gone, kept });
		// gone is removed from the store, while its in-memory package keeps its key.
		DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(Fixture.BILL), new Object[] { gone.getPkValue() });
		// The bill whose key is no longer stored is refused by its number, and kept still
		// succeeds.
		OperationResult result = Fixture.run("submit", gone, kept);
		assertEquals(Collections.singletonList("数据“N1”已不存在，可能已被删除，请刷新后再操作。"), Fixture.messages(result));
		assertEquals(Collections.singletonList(kept.getPkValue()), result.getSuccessPkIds());
		assertEquals(set("N2"), Fixture.storedNos());
	}
}
