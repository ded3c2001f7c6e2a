/*
 * Runs submit and save operations on a registered bill type and checks three kinds of logging: the
 * app log lines LogServiceStandIn records, the audit rows inserted through LogORM, and the
 * messages the EntityOperateService and OperateLog loggers publish. setUp clears both log stores,
 * registers app A1 under number app1 and attaches one capturing handler to both loggers. tearDown
 * detaches the handler and clears every switch the tests turn on, so each test starts from the
 * same settings. Most tests call register first, build bills with bill, run them and read the
 * outcome through appLogs, concise and detailed.
 */
package kd.bos.service.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.OperateLog;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.TextProp;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.LogServiceStandIn;
import kd.bos.logorm.LogORM;
import kd.bos.service.operation.validate.MustInputValidator;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The operation's logs: app log lines, audit log rows and the execution log.
 */
class OperationLogTest {

	/**
	 * Every system property a test here sets; tearDown clears each one so a switch turned on in
	 * one test cannot change the next.
	 */
	private static final String[] PROPS = { "difftableclose", "kapiloglevel", "disabledappids",
			"opexecutelog", "t_bill.opexecutelog" };
	private static final Logger SERVICE_LOG = Logger.getLogger(EntityOperateService.class.getName());
	private static final Logger EXEC_LOG = Logger.getLogger(OperateLog.class.getName());
	/**
	 * Captured log output, one entry per record, which concise and detailed search; tests clear it
	 * between runs that must be told apart.
	 */
	private final List<String> lines = new ArrayList<>();
	private final Handler handler = new Handler() {
		@Override
		public void publish(LogRecord record) {
			// The logger name comes first so detailed can pick out OperateLog records with
			// startsWith.
			lines.add(record.getLoggerName() + "|" + record.getMessage());
		}

		@Override
		public void flush() {
		}

		@Override
		public void close() {
		}
	};

	@BeforeEach
	void setUp() {
		Fixture.host();
		LogServiceStandIn.clear();
		LogORM.clear();
		// Its id A1 is what every app log line must carry as BizAppID, since register gives t_bill
		// the app number app1.
		AppMetadataCache.registerApp(new AppInfo("A1", "app1"));
		SERVICE_LOG.addHandler(handler);
		EXEC_LOG.addHandler(handler);
	}

	@AfterEach
	void tearDown() {
		SERVICE_LOG.removeHandler(handler);
		EXEC_LOG.removeHandler(handler);
		for (String p : PROPS) {
			System.clearProperty(p);
		}
		// Operation type and client live on the request context and appLogSwitches changes both;
		// resetting them returns later tests to the web client with no type.
		RequestContext.get().setOperationType(null);
		RequestContext.get().setClient("web");
	}

	/** "t_bill" with a named bill number, a required "remark", app "app1", and submit / quiet (logEnable false). */
	private static BillEntityType register() {
		Map<String, Object> submit = Fixture.op("submit", "submit", "B");
		// This localized name is the operation name that the success lines of
		// appLogHasALinePerSuccessfulBillAndPerError contain.
		submit.put("name", Collections.singletonMap("zh_CN", "提交"));
		Map<String, Object> quiet = Fixture.op("quiet", "submit", "B");
		// quiet shares submit's type but has logging off, which appLogSwitches uses to show that
		// needlog cannot force a line for it.
		quiet.put("logEnable", false);
		Map<String, Object> mustInput = new HashMap<>();
		mustInput.put("class", MustInputValidator.class.getName());
		mustInput.put("enabled", true);
		mustInput.put("levelId", 1);
		// The must-input validator on submit fails any bill whose remark is empty, because remark
		// is marked must-input a few lines below.
		Fixture.list(submit, "validations").add(mustInput);
		BillEntityType type = Fixture.registerBill(submit, quiet, Fixture.op("save", "save", null));
		((TextProp) type.findProperty("billno")).setDisplayName(new LocaleString("单据编号"));
		Fixture.add(type, new TextProp(), "remark").setMustInput(true);
		type.setBizAppNumber("app1");
		return type;
	}

	private static DynamicObject bill(String no, String remark) {
		DynamicObject bill = Fixture.newBill(no, 1);
		bill.set("remark", remark);
		return bill;
	}

	private static OperateOption needlog() {
		OperateOption option = OperateOption.create();
		// The needlog variable asks for app log lines even when the client and system switches
		// would not write them.
		option.setVariableValue("needlog", "true");
		return option;
	}

	private static List<String> appLogs() {
		return LogServiceStandIn.getAppLogs().stream().map(AppLogInfo::getOpDescription).collect(Collectors.toList());
	}

	@Test
	void appLogHasALinePerSuccessfulBillAndPerError() {
		register();
		// Three bills: N1 succeeds, the one with an empty number succeeds but gets a line without
		// the number prefix, and N3 has an empty remark and fails, giving 2 success ids and 3
		// lines.
		OperationResult result = Fixture.run("submit", needlog(), bill("N1", "x"), bill("", "x"), bill("N3", ""));

		assertEquals(2, result.getSuccessPkIds().size());
		List<AppLogInfo> logs = LogServiceStandIn.getAppLogs();
		assertEquals(3, logs.size(), appLogs().toString());
		assertEquals("单据编号：N1，提交成功", logs.get(0).getOpDescription());
		assertEquals("N1", logs.get(0).getModifyBillNo());
		assertEquals("提交成功", logs.get(1).getOpDescription());
		// The failed bill's line is the validation message itself, taken from the result's first
		// error.
		assertEquals(result.getAllErrorOrValidateInfo().get(0).getMessage(), logs.get(2).getOpDescription());
		for (AppLogInfo log : logs) {
			assertEquals(Long.valueOf(1L), log.getUserID());
			assertEquals(Long.valueOf(100L), log.getOrgID());
			assertEquals("web", log.getClientType());
			assertEquals("A1", log.getBizAppID());
			assertEquals("t_bill", log.getBizObjID());
		}
	}

	private static int appLogCount(String key, OperateOption option) {
		// Clearing first makes the returned count cover only this one-bill run.
		LogServiceStandIn.clear();
		Fixture.run(key, option, bill("N1", "x"));
		return LogServiceStandIn.getAppLogs().size();
	}

	@Test
	void appLogSwitches() {
		register();
		// Web client, no operation type and no needlog: no line is written.
		assertEquals(0, appLogCount("submit", OperateOption.create()));
		RequestContext.get().setOperationType("MA");
		assertEquals(1, appLogCount("submit", OperateOption.create()));
		RequestContext.get().setOperationType(null);
		System.setProperty("difftableclose", "false");
		// With difftableclose false a plain submit logs again; the empty tenant id on the next run
		// turns it off regardless.
		assertEquals(1, appLogCount("submit", OperateOption.create()));
		RequestContext.get().setTenantId("");
		assertEquals(0, appLogCount("submit", OperateOption.create()));
		RequestContext.get().setTenantId("t1");
		// The tenant is restored, but quiet has logEnable false, so even needlog yields nothing.
		assertEquals(0, appLogCount("quiet", needlog()));

		// From here the client is api, while difftableclose is still false; kapiloglevel none
		// suppresses the line unless needlog asks for it, and opLog brings it back.
		RequestContext.get().setClient("api");
		assertEquals(1, appLogCount("submit", OperateOption.create()));
		System.setProperty("kapiloglevel", "none");
		assertEquals(0, appLogCount("submit", OperateOption.create()));
		assertEquals(1, appLogCount("submit", needlog()));
		System.setProperty("kapiloglevel", "opLog");
		assertEquals(1, appLogCount("submit", OperateOption.create()));
	}

	@Test
	void failedValidationLogsItsErrorsOnce() {
		register();
		// A bill that fails only the must-input check still gives exactly one app line, not one
		// per place that reports the error.
		Fixture.run("submit", needlog(), bill("N1", ""));
		assertEquals(1, LogServiceStandIn.getAppLogs().size(), appLogs().toString());
	}

	@Test
	void auditLogRowPerChangedBill() {
		register();
		DynamicObject app = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_devportal_bizapp"));
		app.set("id", "A1");
		app.set("masterid", "M1");
		app.set("name", new LocaleString("应用一"));
		// Stored app row A1 with master id M1 supplies the bizappname the audit rows show and the
		// master id the disabled-app check below matches.
		SaveServiceHelper.save(new DynamicObject[] { app });
		DynamicObject a = bill("N1", "x");
		DynamicObject b = bill("N2", "x");
		// Saving first gives the submit a stored remark of x to compare against, so each bill
		// counts as changed.
		Fixture.run("save", a, b);
		a.set("remark", "y");
		b.set("remark", "z");

		assertTrue(Fixture.run("submit", needlog(), a, b).isSuccess());

		List<DynamicObject> rows = LogORM.getInsertedRows();
		assertEquals(2, rows.size());
		DynamicObject row = rows.get(0);
		String fields = row.getString("modifyfields");
		// modifyfields is a comma-framed list, here starting with billstatus and ending with
		// remark.
		assertTrue(fields.startsWith(",billstatus,") && fields.endsWith(",remark,"), fields);
		assertTrue(row.getString("modifycontent").contains("remark: x -> y"), row.getString("modifycontent"));
		assertEquals("u1 tester", row.getString("username"));
		assertEquals("1", row.getString("userid"));
		// The audit row's bill id is the primary key joined to the operation key with an
		// underscore.
		assertEquals(a.getPkValue() + "_submit", row.getString("modifybillid"));
		assertEquals("N1", row.getString("modifybillno"));
		assertEquals("应用一", row.getString("bizappname"));
		assertEquals(b.getPkValue() + "_submit", rows.get(1).getString("modifybillid"));

		// an app whose master app is disabled counts as disabled
		LogORM.clear();
		a.set("remark", "w");
		// Only the master id M1 is listed, not A1, yet no audit row is written.
		System.setProperty("disabledappids", "M1");
		assertTrue(Fixture.run("submit", needlog(), a).isSuccess());
		assertTrue(LogORM.getInsertedRows().isEmpty());
	}

	private String concise() {
		// Returns the first captured line that names EntityOperateService.excute(, or an empty
		// string when there is none, so tests can assert its absence with equals.
		return lines.stream().filter(l -> l.contains("EntityOperateService.excute(")).findFirst().orElse("");
	}

	private boolean detailed() {
		// True when any record came from the OperateLog logger, the detailed execution log.
		return lines.stream().anyMatch(l -> l.startsWith(OperateLog.class.getName()));
	}

	@Test
	void conciseLineWhenTheDetailedLogIsOff() {
		register();
		DynamicObject a = bill("N1", "x");
		DynamicObject b = bill("N2", "");
		// b's empty remark fails validation, so the concise line lists both keys but only a under
		// successIds and adds an ErrorInfo_0 entry.
		Fixture.run("submit", a, b);
		String concise = concise();
		assertTrue(concise.contains("t_bill,submit,[" + a.getPkValue() + "," + b.getPkValue() + "])"), concise);
		assertTrue(concise.contains("cost "), concise);
		assertTrue(concise.contains("successIds = " + a.getPkValue() + "\r\n"), concise);
		assertTrue(concise.contains("ErrorInfo_0 = "), concise);
		assertFalse(detailed());

		lines.clear();
		// The property prefixed with the entity number turns the detailed log on for t_bill and
		// the concise line off.
		System.setProperty("t_bill.opexecutelog", "true");
		Fixture.run("submit", bill("N3", "x"));
		assertTrue(detailed());
		assertEquals("", concise());

		// never detailed for bos_user
		lines.clear();
		System.setProperty("opexecutelog", "true");
		// bos_user gets a save operation only for this block; the finally resets it to an empty
		// list so later tests see none.
		EntityMetadataCache.registerOperations("bos_user", Collections.singletonList(Fixture.op("save", "save", null)));
		try {
			DynamicObject user = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_user"));
			user.set("number", "u2");
			new OperationServiceImpl().localInvokeOperation("save", new DynamicObject[] { user }, OperateOption.create());
		} finally {
			EntityMetadataCache.registerOperations("bos_user", Collections.<Map<String, Object>>emptyList());
		}
		assertFalse(detailed());
		// Even with the global opexecutelog switch on, bos_user gets only the concise line.
		assertTrue(concise().contains("bos_user,save,"), concise());
	}
}
