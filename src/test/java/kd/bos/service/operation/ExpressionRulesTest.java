/*
 * Tests the expressions evaluated over bill fields: condition rules at header, entry and sub-entry
 * level, special data-permission scripts, rule preconditions and business-rule preconditions. Each
 * test first adds rule maps to the shared submit operation map and only then calls register,
 * because the bill and its operations are registered from that map. Bills are built in memory with
 * one or more entry rows and run through the fixture, and the messages, prompt fields or
 * successful ids of the result are checked.
 */
package kd.bos.service.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.PermissionControlType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.entity.function.FunctionManage;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.validate.FieldPos;
import kd.bos.exception.KDBizException;
import kd.bos.permission.api.PermissionServiceStandIn;
import kd.bos.service.operation.validate.ConditionValidator;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Expressions over a bill's fields: condition rules, special data-permission scripts, validator preconditions and
 * business-rule preconditions, each through an operation run.
 */
class ExpressionRulesTest {

	/**
	 * The map is created per test instance. rule() and the bizRules test add to it before
	 * register() hands it to the metadata cache.
	 */
	private final Map<String, Object> submit = Fixture.op("submit", "submit", "B");

	@BeforeEach
	void setUp() {
		Fixture.host();
	}

	@AfterEach
	void tearDown() {
		PermissionServiceStandIn.clear();
		Seen.remark = null;
	}

	/** Registers "t_bill" with the submit operation, a header text "remark", a sub-entry "sub" and an entry "entry2". */
	private BillEntityType register() {
		// The fixture bill is extended with a "sub" entry under "entry" and a second entry
		// "entry2" on the header, which gives rules fields at three levels and in two separate
		// entries.
		BillEntityType type = Fixture.registerBill(submit);
		Fixture.add(type, new TextProp(), "remark");
		SubEntryType sub = new SubEntryType("sub");
		Fixture.add(sub, new PKFieldProp(), "id");
		Fixture.add(sub, new DecimalProp(), "sqty");
		type.getAllEntities().get("entry").getProperties().add(new EntryProp("sub", sub));
		EntryType entry2 = new EntryType("entry2");
		Fixture.add(entry2, new DecimalProp(), "qty2");
		type.getProperties().add(new EntryProp("entry2", entry2));
		return type;
	}

	@Test
	void conditionRuleReportsBillsEntryRowsAndSubEntryRows() {
		rule("billno <> 'X1'", "单号", "单号不能是X1");
		rule("qty > 0", "数量", null);
		rule("sqty >= 1", "子数量", null);
		register();
		// a fails the bill-number rule with its own message. b has entry rows with qty 1 and 0,
		// and its first row gets sub rows with sqty 1 and 0. c has one row with qty 2 and passes
		// every rule.
		DynamicObject a = bill("X1", 1);
		DynamicObject b = bill("N2", 1, 0);
		DynamicObject subRows = b.getDynamicObjectCollection("entry").get(0);
		subRows.getDynamicObjectCollection("sub").addNew().set("sqty", BigDecimal.ONE);
		subRows.getDynamicObjectCollection("sub").addNew().set("sqty", BigDecimal.ZERO);
		DynamicObject c = bill("N3", 2);

		OperationResult result = Fixture.run("submit", a, b, c);

		List<String> messages = Fixture.messages(result);
		assertTrue(messages.contains("单号不能是X1"), messages.toString());
		assertTrue(messages.contains("“entry”第“2”行，数量失败。"), messages.toString());
		assertTrue(messages.contains("“entry”第“1”行, “sub”第“2”行, 子数量失败。"), messages.toString());
		// Exactly three messages are expected, one for each failing bill, row or sub row. Rules
		// without a message report their description followed by "失败".
		assertEquals(3, messages.size(), messages.toString());
		assertEquals(Collections.singletonList(c.getPkValue()), result.getSuccessPkIds());
	}

	@Test
	void formViewPromptNamesTheFailingPartAndPolarityTurnsRound() {
		FunctionManage.get().register(new Up());
		// The second rule reverses polarity: with errorWhenExpressIsTrue it fails when remark
		// equals 'bad'.
		rule("billno <> 'X1' and up(remark) = 'OK'", "组合", "组合不对");
		rule("remark = 'bad'", "备注", "备注不能是bad").put("errorWhenExpressIsTrue", "true");
		register();
		DynamicObject a = bill("N1", 1);
		a.set("remark", "bad");
		DynamicObject b = bill("X1", 1);
		b.set("remark", "ok");
		DynamicObject c = bill("N3", 1);
		c.set("remark", "ok");
		OperateOption option = OperateOption.create();
		// This variable makes the result carry prompt fields for the form view.
		option.setVariableValue("bos_fromFormViewOp", "true");

		OperationResult result = Fixture.run("submit", option, a, b, c);

		List<String> fields = new ArrayList<>();
		for (FieldPos pos : result.getPromptFields()) {
			fields.add(pos.getMessage() + ":" + pos.getFieldKey());
		}
		// a fails the up(remark) part ("BAD" is not "OK") and the second rule, and b fails only
		// billno, so each prompt names just the failing part of the "and". The order is rule by
		// rule, then bill by bill.
		assertEquals(Arrays.asList("组合不对:remark", "组合不对:billno", "备注不能是bad:remark"), fields);
		assertEquals(Collections.singletonList(c.getPkValue()), result.getSuccessPkIds());
	}

	@Test
	void badConfigurationIsRefusedWithItsMessage() {
		// The same rule map is changed in place and registered again, giving in turn a broken
		// expression, an unknown field and fields from two entries. Each one makes the run throw.
		Map<String, Object> v = rule("billno = ", "单号", null);
		register();
		assertTrue(refusal().contains("单号的表达式(billno = )："));
		v.put("express", "nofield > 0");
		register();
		assertTrue(refusal().contains("字段nofield不存在"));
		v.put("express", "qty > 0 and qty2 > 0");
		register();
		assertTrue(refusal().contains("字段不允许来自于多个单据体(entry+entry2)"));
	}

	private String refusal() {
		// A new bill is built for each attempt, so an earlier run cannot affect the next one.
		return assertThrows(KDBizException.class, () -> Fixture.run("submit", bill("N1", 1))).getMessage();
	}

	@Test
	void specialDataPermissionScriptRefusesBillsWithoutAPassingRow() {
		register().setPermissionControlType(new PermissionControlType(true, false));
		// Scripts are looked up per entity and operation key. "1=1" lets the bill through, and
		// "1!=1" refuses it with the rule name in the message.
		PermissionServiceStandIn.setSpecialDataPermScript(Fixture.BILL, "submit", "1=1", "规则1");
		assertTrue(Fixture.run("submit", bill("N1", 1)).isSuccess());
		PermissionServiceStandIn.setSpecialDataPermScript(Fixture.BILL, "submit", "1!=1", "规则1");
		OperationResult refused = Fixture.run("submit", bill("N1", 1));
		assertEquals(Collections.singletonList("您没有特殊数据权限(规则1)。"), Fixture.messages(refused));

		// A bill passes if at least one entry row passes. a has rows with qty 1 and 9, and 9 > 5.
		// b has rows with qty 1 and 2, so it is refused.
		PermissionServiceStandIn.setSpecialDataPermScript(Fixture.BILL, "submit", "qty > 5", "规则1");
		DynamicObject a = bill("N1", 1, 9);
		DynamicObject b = bill("N2", 1, 2);
		OperationResult result = Fixture.run("submit", a, b);
		assertEquals(Collections.singletonList(a.getPkValue()), result.getSuccessPkIds());
		assertEquals(Collections.singletonList("您没有特殊数据权限(规则1)。"), Fixture.messages(result));

		// a bill without entry rows has no row that passed, also beside a bill whose rows pass
		DynamicObject noRows = bill("N4", 9);
		noRows.getDynamicObjectCollection("entry").clear();
		DynamicObject c = bill("N3", 9);
		result = Fixture.run("submit", c, noRows);
		assertEquals(Collections.singletonList(c.getPkValue()), result.getSuccessPkIds());
	}

	@Test
	void preconditionLimitsTheRuleToTheRowsWhereItHolds() {
		// The rule is checked only on rows where the precondition holds. a (N1, qty 1) is checked
		// and fails. b (N2, qty 1) is skipped and passes. c's second row (qty 2) is checked and
		// fails, while its first row is skipped.
		rule("qty > 5", "数量", null).put("precondition", "billno = 'N1' or qty = 2");
		register();
		DynamicObject a = bill("N1", 1);
		DynamicObject b = bill("N2", 1);
		DynamicObject c = bill("N3", 1, 2);

		OperationResult result = Fixture.run("submit", a, b, c);

		assertEquals(Collections.singletonList(b.getPkValue()), result.getSuccessPkIds());
		// The messages are a's row 1 and c's row 2, in that order.
		assertEquals(Arrays.asList("“entry”第“1”行，数量失败。", "“entry”第“2”行，数量失败。"), Fixture.messages(result));
	}

	@Test
	void byIdsTheFieldsOfABusinessRulePreconditionAreLoaded() {
		Map<String, Object> bizRule = new HashMap<>();
		bizRule.put("class", Seen.class.getName());
		submit.put("bizRules", Collections.singletonList(bizRule));
		register();
		DynamicObject stored = bill("N1", 1);
		stored.set("remark", "x");
		SaveServiceHelper.save(new DynamicObject[] { stored });

		// Without a precondition, the load by id does not include "remark", so Seen records
		// "absent".
		Fixture.runByIds("submit", OperateOption.create(), stored.getPkValue());
		assertEquals("absent", Seen.remark);
		// Once the precondition refers to "remark", the load by id includes that field and Seen
		// reads its stored value.
		bizRule.put("precondition", "remark = 'x'");
		Fixture.runByIds("submit", OperateOption.create(), stored.getPkValue());
		assertEquals("x", Seen.remark);
	}

	/** The expression function up(text): the text in capitals. */
	public static class Up extends BOSUDFunction {
		public Up() {
			super("up");
		}

		@Override
		public Object call(Object[] args) {
			// A null argument is passed through as null, and any other value is turned into a
			// string before upper-casing.
			return args[0] == null ? null : args[0].toString().toUpperCase();
		}
	}

	/** A business-rule action that notes the "remark" of the first bill the operation loaded. */
	public static class Seen extends AbstractOpBizRuleAction {
		/**
		 * The field is static so the test can read it after the run. tearDown resets it.
		 */
		static String remark;

		@Override
		public void beginOperationTransaction(BeginOperationTransactionArgs e) {
			DynamicObject bill = e.getDataEntities()[0];
			// The property check is needed because a bill loaded by id can have a type without
			// "remark".
			remark = bill.getDataEntityType().getProperties().containsKey("remark") ? bill.getString("remark") : "absent";
		}
	}

	/** A condition rule (ConditionValidator) in the operation's metadata. */
	private Map<String, Object> rule(String express, String description, String message) {
		// Each rule is enabled at level 1 and has a zh_CN description. When the message is null it
		// is left out and the description-based default is reported.
		Map<String, Object> v = new HashMap<>();
		v.put("enabled", true);
		v.put("class", ConditionValidator.class.getName());
		v.put("levelId", 1);
		v.put("express", express);
		v.put("description", Collections.singletonMap("zh_CN", description));
		if (message != null) {
			v.put("message", Collections.singletonMap("zh_CN", message));
		}
		// The rule is appended to submit's validations, and the map is returned so callers can add
		// keys such as precondition or errorWhenExpressIsTrue.
		Fixture.list(submit, "validations").add(v);
		return v;
	}

	/**
	 * The first qty fills the bill's initial row and each further qty adds a row: bill("N2", 1, 0)
	 * has rows with qty 1 and 0.
	 */
	private static DynamicObject bill(String billNo, int... qtys) {
		DynamicObject bill = Fixture.newBill(billNo, qtys[0]);
		for (int i = 1; i < qtys.length; i++) {
			bill.getDynamicObjectCollection("entry").addNew().set("qty", new BigDecimal(qtys[i]));
		}
		return bill;
	}
}
