/*
 * Runs bill operations and checks what was stored, the statuses set, the results returned and the
 * order in which extension points are called. The nested Recorder plugin, RuleAction rule, Task
 * and Facade append names to the shared EVENTS list and read the shared action string to decide
 * whether to cancel, throw, narrow the entity set or end the operation early. setUp empties both
 * before each test so the order asserted comes from that test alone. tearDown clears the facade
 * and task system properties and the code rule service's recycled numbers because some tests
 * switch these on globally.
 */
package kd.bos.service.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.coderule.api.CodeRuleServiceStandIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.IOperationTask;
import kd.bos.entity.operate.OperationContext;
import kd.bos.entity.operate.OperationException;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.operate.interaction.KDInteractionException;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.facade.FacadeResult;
import kd.bos.facade.entity.IEntityLifecycleFacade;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Runs operations end to end through {@link OperationServiceImpl}, as the host does.
 */
class OperationRunTest {

	/** What the test plugins, rules, tasks and facades saw, in order. */
	static final List<String> EVENTS = new ArrayList<>();

	/** What a test plugin does in the event it is set to act in. */
	static String action = "";

	/**
	 * EVENTS and action are static and shared by every nested extension class, so they must be
	 * reset before each test.
	 */
	@BeforeEach
	void setUp() {
		Fixture.host();
		EVENTS.clear();
		action = "";
	}

	@AfterEach
	void tearDown() {
		// These properties register Facade and Task for every operation that runs, so leaving them
		// set would add events to other tests.
		System.clearProperty("facade.EntityOperateService");
		System.clearProperty("operation.tasks");
		CodeRuleServiceStandIn.clear();
	}

	@Test
	void submitStoresNewBillsAndStampsStatusFields() {
		// The third argument of op becomes the stored billstatus; here submit moves bills to B.
		Fixture.registerBill(Fixture.op("submit", "submit", "B"));
		DynamicObject a = Fixture.newBill("N1", 1);
		DynamicObject b = Fixture.newBill("N2", 2);

		OperationResult result = Fixture.run("submit", a, b);

		assertTrue(result.isSuccess(), result.getMessage());
		// Success ids come back in the order the bills were passed.
		assertEquals(Arrays.asList(a.getPkValue(), b.getPkValue()), result.getSuccessPkIds());
		DynamicObject stored = Fixture.stored(a.getPkValue());
		assertEquals("B", stored.getString("billstatus"));
		// Submit stamps the current user, id 1, as both submitter and modifier, together with both
		// dates.
		assertEquals(1L, stored.getDynamicObject("submitter").getPkValue());
		assertNotNull(stored.getDate("submitdate"));
		assertEquals(1L, stored.getDynamicObject("modifier").getPkValue());
		assertNotNull(stored.getDate("modifytime"));
		assertEquals(1, stored.getDynamicObjectCollection("entry").size());

		// an entity that is not a bill is submitted too, with no status to change
		MainEntityType plain = new MainEntityType("t_plain");
		Fixture.add(plain, new PKFieldProp(), "id");
		EntityMetadataCache.registerEntity(plain);
		EntityMetadataCache.registerOperations("t_plain", Collections.singletonList(Fixture.op("submit", "submit", null)));
		DynamicObject row = new DynamicObject(plain);
		assertTrue(Fixture.run("submit", row).isSuccess());
		assertNotNull(BusinessDataServiceHelper.loadSingleFromCache(row.getPkValue(), "t_plain"));
	}

	@Test
	void submitWithValueButNoStatusFieldFailsAndStoresNothing() {
		Map<String, Object> submit = Fixture.op("submit", "submit", "B");
		((Map<String, Object>) submit.get("parameter")).put("statusProp", "");
		Fixture.registerBill(submit);
		DynamicObject bill = Fixture.newBill("N1", 1);

		KDException e = assertThrows(KDException.class, () -> Fixture.run("submit", bill));

		assertTrue(e.getMessage().contains("表单不存状态字段，不能进行状态转换。"), e.getMessage());
		assertNull(Fixture.stored(bill.getPkValue()));
	}

	@Test
	void submitWithSaveFirstSubmitsOnlyWhatTheSaveStored() {
		Map<String, Object> save = Fixture.op("save", "save", null);
		// RejectSecondBill on the save is what makes the bill numbered REJECT fail.
		Fixture.list(save, "plugins").add(Fixture.plugin(RejectSecondBill.class));
		Map<String, Object> submit = Fixture.op("submit", "submit", "B");
		Map<String, Object> saveOp = new HashMap<>();
		saveOp.put("key", "save");
		saveOp.put("isSave", true);
		((Map<String, Object>) submit.get("parameter")).put("saveOp", saveOp);
		Fixture.registerBill(save, submit);
		OperateOption option = OperateOption.create();
		option.setVariableValue("bos_opensubmitwithsave", "true");
		DynamicObject a = Fixture.newBill("N1", 1);
		DynamicObject b = Fixture.newBill("REJECT", 2);

		OperationResult result = Fixture.run("submit", option, a, b);

		// b fails the save, so it is neither stored nor submitted, and the save's rejected message
		// reaches the submit result.
		assertEquals(Collections.singletonList(a.getPkValue()), result.getSuccessPkIds());
		assertEquals("B", Fixture.stored(a.getPkValue()).getString("billstatus"));
		assertEquals(Collections.singleton("N1"), Fixture.storedNos());
		assertTrue(Fixture.messages(result).contains("rejected"), Fixture.messages(result).toString());
	}

	@Test
	void auditByIdsLoadsStoredBillsAndReportsMissingOnes() {
		Fixture.registerBill(Fixture.op("submit", "submit", "B"), Fixture.op("audit", "audit", "C"));
		DynamicObject bill = Fixture.newBill("N1", 1);
		Fixture.run("submit", bill);

		// 999L was never stored, so audit succeeds for the one loaded bill and reports 1 missing
		// row.
		OperationResult result = Fixture.runByIds("audit", OperateOption.create(), bill.getPkValue(), 999L);

		assertEquals(Collections.singletonList(bill.getPkValue()), result.getSuccessPkIds());
		assertTrue(Fixture.messages(result).contains("有1条数据不存在。"), result.getMessage());
		DynamicObject stored = Fixture.stored(bill.getPkValue());
		assertEquals("C", stored.getString("billstatus"));
		assertEquals(1L, stored.getDynamicObject("auditor").getPkValue());
		// Audit loads the stored bill, so its number and entry survive beside the new status C and
		// auditor 1.
		assertEquals("N1", stored.getString("billno"));
		assertEquals(1, stored.getDynamicObjectCollection("entry").size());
	}

	@Test
	void statusOperationsSaveDraftAndDelete() {
		Fixture.registerBill(Fixture.op("save", "save", null), Fixture.op("draft", "draft", null),
				Fixture.op("submit", "submit", "B"), Fixture.op("unsubmit", "unsubmit", "A"),
				Fixture.op("audit", "audit", "C"), Fixture.op("unaudit", "unaudit", "B"),
				Fixture.op("invalid", "invalid", "D"), Fixture.op("valid", "valid", "C"),
				Fixture.op("delete", "delete", null));
		DynamicObject bill = Fixture.newBill("N1", 1);
		Fixture.run("draft", bill);
		assertEquals("A", Fixture.stored(bill.getPkValue()).getString("billstatus"));
		Fixture.run("save", bill);
		Fixture.run("submit", bill);
		assertNotNull(Fixture.stored(bill.getPkValue()).get("submitter"));

		// unsubmit returns the status to A and clears submitter and submit date.
		Fixture.run("unsubmit", bill);
		DynamicObject stored = Fixture.stored(bill.getPkValue());
		assertEquals("A", stored.getString("billstatus"));
		assertNull(stored.getDynamicObject("submitter"));
		assertNull(stored.getDate("submitdate"));

		// Paired arrays: after keys[i] runs by id, the stored status must be expected[i], for
		// example submit gives B and invalid gives D.
		String[] expected = { "B", "C", "B", "C", "D", "C" };
		String[] keys = { "submit", "audit", "unaudit", "audit", "invalid", "valid" };
		for (int i = 0; i < keys.length; i++) {
			assertTrue(Fixture.runByIds(keys[i], OperateOption.create(), bill.getPkValue()).isSuccess(), keys[i]);
			assertEquals(expected[i], Fixture.stored(bill.getPkValue()).getString("billstatus"), keys[i]);
		}

		OperationResult deleted = Fixture.runByIds("delete", OperateOption.create(), bill.getPkValue());
		assertTrue(deleted.isSuccess());
		assertNull(Fixture.stored(bill.getPkValue()));
		// Deleting the bill hands its number N1 back to the code rule service for t_bill.
		assertEquals(Collections.singletonList("N1"), CodeRuleServiceStandIn.getRecycledNumbers(Fixture.BILL));
	}

	@Test
	void failureInsideTheTransactionRollsBackStoreAndStatus() {
		Map<String, Object> submit = Fixture.op("submit", "submit", "B");
		Fixture.list(submit, "plugins").add(Fixture.plugin(Recorder.class));
		Map<String, Object> invalid = Fixture.op("invalid", "invalid", "D");
		Fixture.list(invalid, "plugins").add(Fixture.plugin(Recorder.class));
		Fixture.registerBill(Fixture.op("save", "save", null), submit, invalid);
		DynamicObject bill = Fixture.newBill("N1", 1);
		Fixture.run("save", bill);
		// A copy of the dirty bits after the save, to prove the failed submit leaves the
		// status-related bits as it found them.
		BitSet dirtyBefore = (BitSet) bill.getLastDirty().clone();
		// Recorder's endOperationTransaction now throws an OperationException for the first
		// entity.
		action = "fail";

		OperationResult result = Fixture.run("submit", bill);

		assertFalse(result.isSuccess());
		assertTrue(result.getSuccessPkIds().isEmpty());
		assertTrue(Fixture.messages(result).contains("end failed"), Fixture.messages(result).toString());
		// The in-memory bill is put back to A, not left at B, and the stored copy keeps A.
		assertEquals("A", bill.getString("billstatus"));
		// bits 2 to 6: status, submitter, submit date, auditor and audit date
		assertEquals(dirtyBefore.get(2, 7), bill.getLastDirty().get(2, 7));
		assertEquals("A", Fixture.stored(bill.getPkValue()).getString("billstatus"));
		assertTrue(EVENTS.contains("rollbackOperation"));

		// a target status without a status item gets its old value back too
		assertFalse(Fixture.run("invalid", bill).isSuccess());
		assertEquals("A", bill.getString("billstatus"));
		assertEquals(dirtyBefore.get(2), bill.getLastDirty().get(2));
	}

	@Test
	void pluginsReceiveTheEventsInOrderAndRulesAndTasksRun() {
		Map<String, Object> submit = Fixture.op("submit", "submit", "B");
		Fixture.list(submit, "plugins").add(Fixture.plugin(Recorder.class));
		Map<String, Object> rule = Fixture.plugin(RuleAction.class);
		submit.put("bizRules", Collections.singletonList(rule));
		Fixture.registerBill(submit);
		// The value is a name, an equals sign and a task class; the task records how many entities
		// it received.
		System.setProperty("operation.tasks", "t=" + Task.class.getName());
		DynamicObject a = Fixture.newBill("N1", 1);
		DynamicObject b = Fixture.newBill("N2", 2);
		// With narrow, Recorder keeps only the first bill once the transaction begins, so the task
		// gets 1 entity and only N1 succeeds and is stored.
		action = "narrow";

		OperationResult result = Fixture.run("submit", a, b);

		// Plugin calls come before the rule's at each stage, validators run after
		// initializeOperationResult, and tasks run after the transaction and before
		// returnOperation.
		assertEquals(Arrays.asList("initialize", "rule.initialize", "onAddValidators", "initializeOperationResult",
				"validator", "beforeExecuteOperationTransaction", "beginOperationTransaction",
				"rule.beginOperationTransaction", "endOperationTransaction", "afterExecuteOperationTransaction",
				"task[1]", "returnOperation"), EVENTS);
		assertEquals(Collections.singletonList(a.getPkValue()), result.getSuccessPkIds());
		assertEquals(Collections.singleton("N1"), Fixture.storedNos());
	}

	@Test
	void facadesAreToldThePackagesThatAreWritten() {
		Map<String, Object> submit = Fixture.op("submit", "submit", "B");
		Fixture.list(submit, "plugins").add(Fixture.plugin(Recorder.class));
		Fixture.registerBill(submit);
		System.setProperty("facade.EntityOperateService", Facade.class.getName());
		action = "narrow";

		// Two bills go in and narrow cuts them to one, so the facade's per-package calls seeing 1
		// object show they run after narrowing.
		Fixture.run("submit", Fixture.newBill("N1", 1), Fixture.newBill("N2", 2));

		assertTrue(EVENTS.containsAll(Arrays.asList("beforeExecuteOperate[1]", "afterExecuteOperate[1]")), EVENTS.toString());
	}

	@Test
	void pluginsCanCancelInteractOrStopAfterValidation() {
		Map<String, Object> submit = Fixture.op("submit", "submit", "B");
		Fixture.list(submit, "plugins").add(Fixture.plugin(Recorder.class));
		Fixture.registerBill(submit);

		action = "cancel";
		// cancel sets e.cancel with a message; the result fails with that message and no success
		// ids.
		OperationResult cancelled = Fixture.run("submit", Fixture.newBill("N1", 1));
		assertFalse(cancelled.isSuccess());
		assertEquals("cancelled by test", cancelled.getMessage());
		assertTrue(cancelled.getSuccessPkIds().isEmpty());

		action = "interact";
		// A KDInteractionException from a plugin becomes the result's sponsor instead of escaping
		// the run.
		OperationResult interacted = Fixture.run("submit", Fixture.newBill("N2", 1));
		assertFalse(interacted.isSuccess());
		assertEquals("sponsor", interacted.getSponsor());
		OperateOption ignore = OperateOption.create();
		ignore.setVariableValue("ignoreinteraction", "true");
		// With ignoreinteraction set, the same exception is thrown out of the run.
		assertThrows(KDInteractionException.class, () -> Fixture.run("submit", ignore, Fixture.newBill("N3", 1)));

		action = "";
		EVENTS.clear();
		OperateOption onlyValidate = OperateOption.create();
		onlyValidate.setVariableValue("onlyvalidate", "true");
		DynamicObject bill = Fixture.newBill("N4", 1);
		// onlyvalidate runs validators but stops before the transaction: no success ids, no
		// before-transaction event, nothing stored.
		OperationResult validated = Fixture.run("submit", onlyValidate, bill);
		assertTrue(validated.getSuccessPkIds().isEmpty());
		assertTrue(EVENTS.contains("validator"));
		assertFalse(EVENTS.contains("beforeExecuteOperationTransaction"));
		assertTrue(Fixture.storedNos().isEmpty());
	}

	@Test
	void facadesAreCalledAtEachStageAndMayEndTheOperation() {
		Fixture.registerBill(Fixture.op("save", "save", null), Fixture.op("draft", "draft", null),
				Fixture.op("submit", "submit", "B"), Fixture.op("unsubmit", "unsubmit", "A"),
				Fixture.op("audit", "audit", "C"), Fixture.op("unaudit", "unaudit", "B"),
				Fixture.op("valid", "valid", "C"), Fixture.op("invalid", "invalid", "D"),
				Fixture.op("delete", "delete", null));
		System.setProperty("facade.EntityOperateService", Facade.class.getName());
		DynamicObject bill = Fixture.newBill("N1", 1);
		Fixture.run("save", bill);
		// The full facade sequence for one save, from afterInitialize with operation type 1 to
		// afterRelease.
		assertEquals(Arrays.asList("afterInitialize:1", "beforeDoExecute:t_bill",
				"doExecute", "beforeCallOperationTransaction", "beforeExecuteOperate[1]", "afterExecuteOperate[1]",
				"callOperation", "afterCommit", "afterCallOperationTransaction", "afterRelease"), EVENTS);

		String[] keys = { "draft", "submit", "unsubmit", "audit", "unaudit", "valid", "invalid", "delete" };
		// types[i] is the OperationType value afterInitialize must record first when keys[i] runs;
		// draft gives 0, valid 6, invalid and delete 4.
		int[] types = { 0, 1, 1, 2, 3, 6, 4, 4 };
		for (int i = 0; i < keys.length; i++) {
			EVENTS.clear();
			Fixture.run(keys[i], bill);
			assertEquals("afterInitialize:" + types[i], EVENTS.get(0), keys[i]);
		}

		// With end, Facade's beforeDoExecute returns a result that stops the operation, so
		// doExecute never runs and N2 is not stored.
		action = "end";
		EVENTS.clear();
		DynamicObject other = Fixture.newBill("N2", 1);
		Fixture.run("save", other);
		assertFalse(EVENTS.contains("doExecute"));
		assertFalse(Fixture.storedNos().contains("N2"));
	}

	@Test
	void unknownOperationsAreRefused() {
		// The type nosuchtype is unknown and the key nosuchkey is not registered; both runs throw
		// KDBizException.
		Fixture.registerBill(Fixture.op("odd", "nosuchtype", null));
		assertThrows(KDBizException.class, () -> Fixture.run("odd", Fixture.newBill("N1", 1)));
		assertThrows(KDBizException.class, () -> Fixture.run("nosuchkey", Fixture.newBill("N1", 1)));
	}

	/** Records every event; acts as {@link #action} says. */
	public static class Recorder extends AbstractOperationServicePlugIn {
		@Override
		public void initialize(InitOperationArgs e) {
			EVENTS.add("initialize");
		}

		@Override
		public void initializeOperationResult(OperationResult result) {
			EVENTS.add("initializeOperationResult");
		}

		@Override
		public void onAddValidators(AddValidatorsEventArgs e) {
			EVENTS.add("onAddValidators");
			// The added validator only records that it ran, which lets tests tell whether
			// validation happened.
			e.getValidators().add(new AbstractValidator() {
				@Override
				public void validate() {
					EVENTS.add("validator");
				}
			});
		}

		@Override
		public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
			EVENTS.add("beforeExecuteOperationTransaction");
			if ("cancel".equals(action)) {
				// Setting cancel with a message stops the operation; the message becomes the
				// result's message.
				e.cancel = true;
				e.setCancelMessage("cancelled by test");
			} else if ("interact".equals(action)) {
				// Thrown before the transaction; whether it becomes a sponsor or escapes depends
				// on ignoreinteraction.
				throw new KDInteractionException("sponsor", null);
			}
		}

		@Override
		public void beginOperationTransaction(BeginOperationTransactionArgs e) {
			EVENTS.add("beginOperationTransaction");
			if ("narrow".equals(action)) {
				// Replaces the entity set with its first element, so later stages, tasks and
				// success ids see only that bill.
				e.setDataEntities(new DynamicObject[] { e.getDataEntities()[0] });
			}
		}

		@Override
		public void endOperationTransaction(EndOperationTransactionArgs e) {
			EVENTS.add("endOperationTransaction");
			if ("fail".equals(action)) {
				// Keyed to the first entity's primary key, so the error lands on that bill and its
				// message shows in the result.
				throw new OperationException(e.getDataEntities()[0].getPkValue(), "title", "end failed");
			}
		}

		@Override
		public void rollbackOperation(RollbackOperationArgs e) {
			EVENTS.add("rollbackOperation");
		}

		@Override
		public void afterExecuteOperationTransaction(AfterOperationArgs e) {
			EVENTS.add("afterExecuteOperationTransaction");
		}

		@Override
		public void returnOperation(ReturnOperationArgs e) {
			EVENTS.add("returnOperation");
		}
	}

	/** Refuses bills numbered REJECT. */
	public static class RejectSecondBill extends AbstractOperationServicePlugIn {
		@Override
		public void onAddValidators(AddValidatorsEventArgs e) {
			AbstractValidator validator = new AbstractValidator() {
				@Override
				public void validate() {
					// Each row whose bill number is REJECT gets an Error-level rejected message,
					// which fails that row alone.
					Arrays.stream(getDataEntities()).filter(row -> "REJECT".equals(row.getDataEntity().getString("billno")))
							.forEach(row -> addMessage(row, "rejected", ErrorLevel.Error));
				}
			};
			// Scopes the validator to the t_bill entity named by Fixture.BILL.
			validator.setEntityKey(Fixture.BILL);
			e.getValidators().add(validator);
		}
	}

	/**
	 * Records its two stages so the order test can place rule calls relative to the plugin's.
	 */
	public static class RuleAction extends AbstractOpBizRuleAction {
		@Override
		public void initialize(InitOperationArgs e) {
			EVENTS.add("rule.initialize");
		}

		@Override
		public void beginOperationTransaction(BeginOperationTransactionArgs e) {
			EVENTS.add("rule.beginOperationTransaction");
		}
	}

	public static class Task implements IOperationTask {
		@Override
		public void execute(OperationContext ctx, DynamicObject[] objs, OperationResult result) {
			// Records how many entities reached the task, which shows whether narrowing held.
			EVENTS.add("task[" + objs.length + "]");
		}
	}

	/** Records each stage; with action "end" its beforeDoExecute ends the operation (code 6). */
	public static class Facade implements IEntityLifecycleFacade {
		@Override
		public FacadeResult afterInitialize(Map<String, Object> params) {
			// Records the operation type code the service passes, which
			// facadesAreCalledAtEachStageAndMayEndTheOperation checks per key.
			EVENTS.add("afterInitialize:" + params.get("OperationType"));
			// A null result lets the operation go on; in this class only beforeDoExecute under end
			// returns a non-null result.
			return null;
		}

		@Override
		public FacadeResult beforeDoExecute(Map<String, Object> params) {
			EVENTS.add("beforeDoExecute:" + ((kd.bos.entity.MainEntityType) params.get("mainEntityType")).getName());
			// FacadeResult(true, 6) is what ends the operation before doExecute.
			return "end".equals(action) ? new FacadeResult(true, 6) : null;
		}

		@Override
		public FacadeResult doExecute(Map<String, Object> params) {
			EVENTS.add("doExecute");
			return null;
		}

		@Override
		public FacadeResult beforeCallOperationTransaction(Map<String, Object> params) {
			EVENTS.add("beforeCallOperationTransaction");
			return null;
		}

		@Override
		public FacadeResult beforeExecuteOperate(Map<String, Object> params) {
			// Records how many objects the package holds at this stage.
			EVENTS.add("beforeExecuteOperate[" + ((DynamicObject[]) params.get("objs")).length + "]");
			return null;
		}

		@Override
		public FacadeResult afterExecuteOperate(Map<String, Object> params) {
			EVENTS.add("afterExecuteOperate[" + ((DynamicObject[]) params.get("objs")).length + "]");
			return null;
		}

		@Override
		public FacadeResult callOperation(Map<String, Object> params) {
			EVENTS.add("callOperation");
			return null;
		}

		@Override
		public FacadeResult afterCommit(Map<String, Object> params) {
			EVENTS.add("afterCommit");
			return null;
		}

		@Override
		public FacadeResult afterCallOperationTransaction(Map<String, Object> params) {
			EVENTS.add("afterCallOperationTransaction");
			return null;
		}

		@Override
		public FacadeResult afterRelease() {
			EVENTS.add("afterRelease");
			return null;
		}
	}
}
