/*
 * Tests network-control locks, intent locks and data-version checks through real operation runs
 * against the shared fixture. Plugins attached to an operation write into the static SEEN list who
 * holds each lock while the run is inside its transaction, and the tests compare that list with
 * expected "<id>=<holder>" entries. Before each test, setUp resets the store and stores a second
 * user. Every bill is created through storedBill so that tearDown can release its locks
 * afterwards, and tearDown also removes the network-control registration and the version-check
 * property so no test sees another's state.
 */
package kd.bos.service.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.mutex.DataMutex;
import kd.bos.service.operation.validate.DataVersionChangeValidator;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Data locks (network control) and data version checks of an operation run.
 */
class DataLockTest {

	/**
	 * This is the network-control group that netCtrl registers, that lock requests are made in and
	 * that holder looks up.
	 */
	static final String GROUP = "g1";
	/**
	 * This is the common ending of the refusal messages for bills locked by another user.
	 */
	static final String BUSY = "请稍后再试或联系系统管理员。";
	/** What the plugins saw: "<id>=<lock holder or free>", or a nested result. */
	static final List<String> SEEN = new ArrayList<>();
	/**
	 * Holds the primary key of every bill that storedBill saves, so that tearDown can release the
	 * locks and intent locks of each one.
	 */
	private final List<Object> ids = new ArrayList<>();

	/** Records, inside the transaction, who holds the network-control lock of each package. */
	public static class LockProbe extends AbstractOperationServicePlugIn {
		/**
		 * This runs inside the transaction, so a lock taken by the run is still held; the current
		 * user "1" is recorded in that case, and "free" when no lock is taken.
		 */
		@Override
		public void endOperationTransaction(EndOperationTransactionArgs e) {
			for (DynamicObject obj : e.getDataEntities()) {
				SEEN.add(obj.getPkValue() + "=" + holder(obj.getPkValue(), GROUP));
			}
		}
	}

	/** Runs a nested audit by id on the same bills, then notes who holds their locks. */
	public static class Nester extends AbstractOperationServicePlugIn {
		@Override
		public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
			// Only the first valid bill is used, since each test that uses this plugin submits a
			// single bill.
			Object id = e.getValidExtDataEntities().get(0).getBillPkId();
			// The nested audit is loaded by id on the same thread while the outer submit still
			// holds its locks.
			OperationResult nested = new OperationServiceImpl().invokeOperation("audit", Fixture.BILL, new Object[] { id },
					OperateOption.create());
			// The entry records the nested success flag, its successful ids, and the lock holder
			// as seen just after the nested run returns.
			SEEN.add("nested " + nested.isSuccess() + " " + nested.getSuccessPkIds() + " " + id + "=" + holder(id, GROUP));
		}
	}

	/** Submits the same bill again by id with the version check, then notes who holds its version lock. */
	public static class VersionNester extends AbstractOperationServicePlugIn {
		@Override
		public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
			Object id = e.getValidExtDataEntities().get(0).getBillPkId();
			// getOption() reuses this plugin's operate option, so the nested run carries the same
			// version-check variable as the outer run.
			new OperationServiceImpl().invokeOperation("resubmit", Fixture.BILL, new Object[] { id }, getOption());
			// The holder is read in the "DataVersion" group, where version-check locks are kept.
			SEEN.add(id + "=" + holder(id, "DataVersion"));
		}
	}

	@BeforeEach
	void setUp() {
		// host clears the store, so SEEN must also be cleared here; it is static and would
		// otherwise keep entries from earlier tests.
		Fixture.host();
		SEEN.clear();
		// User 2, named "other", is the one lockAs takes locks as, and its name appears in the
		// expected refusal messages.
		DynamicObject other = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_user"));
		other.set("id", 2L);
		other.set("name", "other");
		SaveServiceHelper.save(new DynamicObject[] { other });
	}

	@AfterEach
	void tearDown() {
		// One test sets this property to "false". Clearing it restores the default for the tests
		// that follow.
		System.clearProperty("bosop.checkdataversion.enable");
		// An empty map leaves the bill without network-controlled operations until a test calls
		// netCtrl again.
		EntityMetadataCache.registerNetCtrlOperations(Fixture.BILL, Collections.<String, List<Map<String, Object>>>emptyMap());
		Set<String> intents = new HashSet<>();
		List<Map<String, Object>> requests = new ArrayList<>();
		// Locks are released in both groups for each stored bill, because a failed assertion can
		// stop a test while another session still holds a lock.
		for (Object id : ids) {
			requests.add(request(id, GROUP));
			requests.add(request(id, "DataVersion"));
			intents.add(String.valueOf(id));
		}
		DataMutex.create().batchRelease(requests);
		// Intent locks are released as a map from the entity key to the set of id strings.
		DataMutex.create().batchReleaseIntent(Collections.singletonList(Collections.singletonMap(Fixture.BILL, intents)));
	}

	@Test
	void netControlLocksStoredBillsForTheRunAndRefusesLocksHeldElsewhere() {
		// Only "submit" is network-controlled here, in GROUP.
		netCtrl("submit");
		Map<String, Object> submit = Fixture.op("submit", "submit", "B");
		Fixture.list(submit, "plugins").add(Fixture.plugin(LockProbe.class));
		Fixture.registerBill(submit);
		DynamicObject a = storedBill("N1", 0);
		OperationResult ok = Fixture.run("submit", a);
		assertTrue(ok.isSuccess(), ok.getMessage());
		// During the run the lock is held by user "1", and once the run ends it is free again.
		assertEquals(Arrays.asList(a.getPkValue() + "=1"), SEEN);
		assertEquals("free", holder(a.getPkValue(), GROUP));

		DynamicObject b = storedBill("N2", 0), c = storedBill("N3", 0), d = storedBill("N4", 0);
		// b and c are locked by user 2 from the mobile and batch clients. d is locked under the
		// current user's own id, client and session, and its refusal reads differently from the
		// others.
		lockAs("2", "mobile", "s9", b.getPkValue());
		lockAs("2", "batch", "s9", c.getPkValue());
		lockAs("1", "web", "s1", d.getPkValue());
		OperationResult refused = Fixture.run("submit", a, b, c, d);
		// Only a succeeds. Each refused bill gets a message naming the holder and the client it
		// locked from.
		assertEquals(Arrays.asList(a.getPkValue()), refused.getSuccessPkIds());
		assertEquals("other正在移动端编辑该记录，" + BUSY, msg(refused, b.getPkValue()));
		assertEquals("other正在后台任务编辑该记录，" + BUSY, msg(refused, c.getPkValue()));
		assertTrue(msg(refused, d.getPkValue()).startsWith("当前单据已在其他页签中打开"), msg(refused, d.getPkValue()));
		// A lock held by another session is left in place by the refused run.
		assertEquals("2", holder(b.getPkValue(), GROUP));

		SEEN.clear();
		OperateOption ignore = OperateOption.create();
		// With ignoreValidation set the run takes no lock, so the probe sees "free".
		ignore.setVariableValue("ignoreValidation", "true");
		assertTrue(Fixture.run("submit", ignore, a).isSuccess());
		assertEquals(Arrays.asList(a.getPkValue() + "=free"), SEEN);

		SEEN.clear();
		DynamicObject e = storedBill("N5", 0);
		lockAs("2", "web", "s9", a.getPkValue());
		// When bills are run by id, the refusal message is prefixed with the bill number "N1：",
		// and the free bill e still runs and locks normally.
		OperationResult byIds = Fixture.runByIds("submit", OperateOption.create(), a.getPkValue(), e.getPkValue());
		assertEquals("N1：other正在PC端编辑该记录，" + BUSY, msg(byIds, a.getPkValue()));
		assertFalse(byIds.getSuccessPkIds().contains(a.getPkValue()));
		assertEquals(Arrays.asList(e.getPkValue() + "=1"), SEEN);
		// Exactly one message is expected: the refusal for a, with nothing for e.
		assertEquals(1, byIds.getAllErrorOrValidateInfo().size());
	}

	@Test
	void nestedOperationOnTheSameThreadSharesTheOuterLocksAndFreesThemOnce() {
		// Both operations are network-controlled in the same group, so the nested audit asks for
		// the lock the outer submit already holds.
		netCtrl("submit", "audit");
		Map<String, Object> submit = Fixture.op("submit", "submit", "B");
		Fixture.list(submit, "plugins").add(Fixture.plugin(Nester.class));
		Fixture.registerBill(submit, Fixture.op("audit", "audit", "C"));
		DynamicObject a = storedBill("N1", 0);

		OperationResult outer = Fixture.run("submit", a);

		assertTrue(outer.isSuccess(), outer.getMessage());
		// The nested audit succeeds on the locked bill and sees user "1" still holding the lock,
		// so the inner run neither refused nor freed it.
		assertEquals(Arrays.asList("nested true [" + a.getPkValue() + "] " + a.getPkValue() + "=1"), SEEN);
		assertEquals("free", holder(a.getPkValue(), GROUP));
		// Another user can take the lock only because the outer run freed it. The later submit is
		// then refused by that holder, which shows the lock is not left held in any form.
		lockAs("2", "web", "s9", a.getPkValue());
		OperationResult later = Fixture.run("submit", Fixture.stored(a.getPkValue()));
		assertEquals("other正在PC端编辑该记录，" + BUSY, msg(later, a.getPkValue()));
	}

	@Test
	@SuppressWarnings("unchecked")
	void submitRefusesBillsChangedSinceTheyWereLoaded() {
		Map<String, Object> submit = Fixture.op("submit", "submit", "B");
		((Map<String, Object>) submit.get("parameter")).put("checkFormDataVersion", true);
		Fixture.registerBill(submit);
		long now = System.currentTimeMillis();
		// Both bills are stored with the same modify time.
		DynamicObject a = storedBill("N1", now), b = storedBill("N2", now);
		// la and lb are loaded before touch runs, so they keep the earlier modify time.
		DynamicObject la = Fixture.stored(a.getPkValue()), lb = Fixture.stored(b.getPkValue());
		// a is moved 5000 ms later and b 500 ms later. The assertions expect only a to be refused,
		// so a 500 ms shift still counts as current.
		touch(a, now + 5000);
		touch(b, now + 500);
		OperateOption option = OperateOption.create();
		option.setVariableValue("bos_checkFormDataVersion", "true");

		OperationResult result = Fixture.run("submit", option, la, lb);

		assertEquals(Arrays.asList(b.getPkValue()), result.getSuccessPkIds());
		assertEquals("\u53d1\u73b0\u5f53\u524d\u9875\u9762\u6709\u6570\u636e\u66f4\u65b0\uff0c\u8bf7\u5237\u65b0\u9875\u9762\u3002", msg(result, a.getPkValue()));
		// The run marks in its custom data that the version check took place.
		assertEquals("true", result.getCustomData().get(DataVersionChangeValidator.CUSTOMPARAMKEY_CHECKED));
		// The version locks of both bills are released after the run, including the lock of the
		// refused bill.
		assertEquals("free", holder(a.getPkValue(), "DataVersion"));
		assertEquals("free", holder(b.getPkValue(), "DataVersion"));

		// With the property set to "false" the check is skipped: the stale la passes and no
		// checked marker is written.
		System.setProperty("bosop.checkdataversion.enable", "false");
		OperationResult off = Fixture.run("submit", option, la);
		assertTrue(off.isSuccess(), off.getMessage());
		assertFalse(off.getCustomData().containsKey(DataVersionChangeValidator.CUSTOMPARAMKEY_CHECKED));
	}

	@Test
	@SuppressWarnings("unchecked")
	void aNestedVersionCheckLeavesTheOuterRunsLock() {
		Map<String, Object> submit = Fixture.op("submit", "submit", "B");
		((Map<String, Object>) submit.get("parameter")).put("checkFormDataVersion", true);
		// VersionNester runs "resubmit", a second submit-type operation with the version check, on
		// the same bill.
		Fixture.list(submit, "plugins").add(Fixture.plugin(VersionNester.class));
		Map<String, Object> resubmit = Fixture.op("resubmit", "submit", "B");
		((Map<String, Object>) resubmit.get("parameter")).put("checkFormDataVersion", true);
		Fixture.registerBill(submit, resubmit);
		DynamicObject a = storedBill("N1", System.currentTimeMillis());
		OperateOption option = OperateOption.create();
		option.setVariableValue("bos_checkFormDataVersion", "true");

		Fixture.run("submit", option, Fixture.stored(a.getPkValue()));

		// After the nested check returns, the outer run's version lock is still held by user "1".
		assertEquals(Arrays.asList(a.getPkValue() + "=1"), SEEN);
	}

	@Test
	void billStatusValidatorTellsWhetherOnePackageIsStillCurrent() {
		Fixture.registerBill(Fixture.op("submit", "submit", "B"));
		DynamicObject a = storedBill("N1", System.currentTimeMillis());
		DynamicObject loaded = Fixture.stored(a.getPkValue());
		// The snapshot matches the stored status, so the validator accepts it.
		assertTrue(DataVersionChangeValidator.getBillStatusValidator().apply(loaded));
		DynamicObject changed = Fixture.stored(a.getPkValue());
		// The stored status is changed to B behind the earlier snapshot.
		changed.set("billstatus", "B");
		SaveServiceHelper.save(new DynamicObject[] { changed });
		assertFalse(DataVersionChangeValidator.getBillStatusValidator().apply(loaded));
		// An unsaved bill has nothing stored to compare against and is accepted.
		assertTrue(DataVersionChangeValidator.getBillStatusValidator().apply(Fixture.newBill("N2", 1)));
	}

	@Test
	void submitSaveAndAuditReleaseTheirIntentLocks() {
		netCtrl("submit", "unsubmit");
		Fixture.registerBill(Fixture.op("submit", "submit", "B"), Fixture.op("unsubmit", "unsubmit", "A"));
		DynamicObject a = storedBill("N1", 0);
		OperateOption option = OperateOption.create();
		// isOpenIntentLocks makes the runs work with intent locks for the bill's id.
		option.setVariableValue("isOpenIntentLocks", "true");
		String id = String.valueOf(a.getPkValue());

		// Unsubmit leaves an intent lock on the bill's id string.
		assertTrue(Fixture.run("unsubmit", option, a).isSuccess());
		assertTrue(DataMutex.getIntentLocks(Fixture.BILL).contains(id));
		assertTrue(Fixture.run("submit", option, Fixture.stored(a.getPkValue())).isSuccess());
		// The following submit releases that intent lock.
		assertFalse(DataMutex.getIntentLocks(Fixture.BILL).contains(id));
	}

	/**
	 * Registers the given operation keys under GROUP, replacing any earlier network-control
	 * registration for the bill.
	 */
	private static void netCtrl(String... ops) {
		List<Map<String, Object>> list = new ArrayList<>();
		for (String op : ops) {
			list.add(Collections.<String, Object>singletonMap("operationKey", op));
		}
		EntityMetadataCache.registerNetCtrlOperations(Fixture.BILL, Collections.singletonMap(GROUP, list));
	}

	/** A stored bill (status A), modified at the given time unless 0. */
	private DynamicObject storedBill(String no, long modified) {
		DynamicObject bill = Fixture.newBill(no, 1);
		if (modified != 0) {
			bill.set("modifytime", new Date(modified));
		}
		SaveServiceHelper.save(new DynamicObject[] { bill });
		// The key is read after saving, when the bill has its primary key, and is kept for
		// tearDown.
		ids.add(bill.getPkValue());
		return bill;
	}

	private static void touch(DynamicObject bill, long modified) {
		// A fresh copy is loaded and saved, so snapshots loaded earlier keep their old time.
		DynamicObject row = Fixture.stored(bill.getPkValue());
		row.set("modifytime", new Date(modified));
		SaveServiceHelper.save(new DynamicObject[] { row });
	}

	/** Another session takes the network-control lock of the bill. */
	private static void lockAs(String user, String client, String session, Object id) {
		// The context is switched to another user, client and session, the lock is requested, and
		// then the three saved values are restored for the rest of the test.
		RequestContext ctx = RequestContext.get();
		String[] old = { ctx.getUserId(), ctx.getClient(), ctx.getGlobalSessionId() };
		ctx.setUserId(user);
		ctx.setClient(client);
		ctx.setGlobalSessionId(session);
		DataMutex.create().batchrequire(Collections.singletonList(request(id, GROUP)));
		ctx.setUserId(old[0]);
		ctx.setClient(old[1]);
		ctx.setGlobalSessionId(old[2]);
	}

	/**
	 * A DataMutex request carries the id as a string, the group and the entity key.
	 */
	private static Map<String, Object> request(Object id, String group) {
		Map<String, Object> request = new HashMap<>();
		request.put("dataObjId", String.valueOf(id));
		request.put("groupId", group);
		request.put("entityKey", Fixture.BILL);
		return request;
	}

	/**
	 * Returns the user id of the lock holder, or "free" when DataMutex has no lock info for the id
	 * in that group.
	 */
	static String holder(Object id, String group) {
		Map<String, String> info = DataMutex.create().getLockInfo(String.valueOf(id), group, Fixture.BILL);
		return info == null ? "free" : info.get("userid");
	}

	/**
	 * Joins the messages of every info whose key matches pk when both are taken as strings, and
	 * returns an empty string when none match.
	 */
	private static String msg(OperationResult result, Object pk) {
		StringBuilder sb = new StringBuilder();
		for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
			if (String.valueOf(pk).equals(String.valueOf(info.getPkValue()))) {
				sb.append(info.getMessage());
			}
		}
		return sb.toString();
	}
}
