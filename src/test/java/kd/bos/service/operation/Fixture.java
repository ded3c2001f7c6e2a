/*
 * Holds static helpers that set up the in-memory host and run operations for the tests. host must
 * be called first: it empties the store, fills the request context and stores user 1. registerBill
 * then builds and registers the bill type with the given operation maps. newBill, op and plugin
 * build inputs, run and runByIds go through OperationServiceImpl, and messages, storedNos and
 * stored read the results back.
 */
package kd.bos.service.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The host's part shared by the tests: the request context, the current user, and a bill entity "t_bill" with a bill
 * number, a status field (B submit: submitter/submitdate, C audit: auditor/auditdate, A clears both), a modifier, a
 * modify time and an entry "entry" with a decimal "qty".
 */
final class Fixture {

	/**
	 * This is the entity key used for registration, loads, lock requests and by-id runs.
	 */
	static final String BILL = "t_bill";

	private Fixture() {
	}

	/** Empties the store, sets the request context and stores the current user (id 1). */
	static void host() {
		// The store is emptied first, so each test sees only the data it saves itself.
		DataStore.clear();
		RequestContext ctx = RequestContext.get();
		// The user id is set as the string "1" and the current user as 1L. Lock holders read back
		// as "1".
		ctx.setUserId("1");
		ctx.setCurrUserId(1L);
		ctx.setUserName("tester");
		ctx.setTenantId("t1");
		ctx.setOrgId(100L);
		ctx.setClient("web");
		ctx.setGlobalSessionId("s1");
		// User 1 is stored so that the "bos_user" base-data fields, submitter and auditor, can
		// refer to it.
		DynamicObject user = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_user"));
		user.set("id", 1L);
		user.set("number", "u1");
		user.set("name", "tester");
		SaveServiceHelper.save(new DynamicObject[] { user });
	}

	/**
	 * Sets the name before adding the property and returns it with its own type, so a call can go
	 * on to something like setBaseEntityId.
	 */
	static <P extends DynamicProperty> P add(EntityType type, P prop, String name) {
		prop.setName(name);
		type.getProperties().add(prop);
		return prop;
	}

	/** Builds and registers "t_bill" with the given operations. */
	@SafeVarargs
	static BillEntityType registerBill(Map<String, Object>... operations) {
		// A new type is built on each call, and registering it replaces any earlier "t_bill"
		// registration.
		BillEntityType type = new BillEntityType(BILL);
		add(type, new PKFieldProp(), "id");
		add(type, new TextProp(), "billno");
		BillStatusProp status = add(type, new BillStatusProp(), "billstatus");
		status.getStatusItems().add(new BillStatusProp.StatusItemPro("A", "submitter", "submitdate", true));
		status.getStatusItems().add(new BillStatusProp.StatusItemPro("B", "submitter", "submitdate", false));
		status.getStatusItems().add(new BillStatusProp.StatusItemPro("C", "auditor", "auditdate", false));
		add(type, new BasedataProp(), "submitter").setBaseEntityId("bos_user");
		add(type, new DateTimeProp(), "submitdate");
		add(type, new BasedataProp(), "auditor").setBaseEntityId("bos_user");
		add(type, new DateTimeProp(), "auditdate");
		add(type, new ModifierProp(), "modifier");
		add(type, new ModifyDateProp(), "modifytime");
		EntryType entry = new EntryType("entry");
		add(entry, new PKFieldProp(), "id");
		add(entry, new DecimalProp(), "qty");
		type.getProperties().add(new EntryProp("entry", entry));
		// These calls make "billno" and "billstatus" the type's bill number and status fields.
		type.setBillNo("billno");
		type.setBillStatus("billstatus");
		EntityMetadataCache.registerEntity(type);
		EntityMetadataCache.registerOperations(BILL, Arrays.asList(operations));
		return type;
	}

	/** An operation map; a status value makes it change "billstatus" to that value. */
	static Map<String, Object> op(String key, String type, String statusValue) {
		// The validations and plugins lists are mutable, so tests append to them through list().
		// Without a status value there is no "parameter" map, so tests that read it pass a value.
		Map<String, Object> op = new HashMap<>();
		op.put("key", key);
		op.put("type", type);
		op.put("name", Collections.singletonMap("zh_CN", key));
		op.put("validations", new ArrayList<Map<String, Object>>());
		op.put("plugins", new ArrayList<Map<String, Object>>());
		if (statusValue != null) {
			Map<String, Object> parameter = new HashMap<>();
			parameter.put("statusProp", "billstatus");
			parameter.put("value", statusValue);
			op.put("parameter", parameter);
		}
		return op;
	}

	static Map<String, Object> plugin(Class<?> cls) {
		Map<String, Object> plugin = new HashMap<>();
		plugin.put("class", cls.getName());
		plugin.put("enabled", true);
		return plugin;
	}

	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> list(Map<String, Object> op, String key) {
		// This unchecked cast relies on op having stored these keys as lists of maps.
		return (List<Map<String, Object>>) op.get(key);
	}

	/** A new bill in status A with one entry row. */
	static DynamicObject newBill(String billNo, int qty) {
		DynamicObject bill = new DynamicObject(EntityMetadataCache.getDataEntityType(BILL));
		bill.set("billno", billNo);
		bill.set("billstatus", "A");
		bill.getDynamicObjectCollection("entry").addNew().set("qty", new java.math.BigDecimal(qty));
		return bill;
	}

	static OperationResult run(String key, OperateOption option, DynamicObject... bills) {
		// Runs the operation on the given in-memory objects, while runByIds makes the operation
		// load the bills itself.
		return new OperationServiceImpl().localInvokeOperation(key, bills, option);
	}

	static OperationResult run(String key, DynamicObject... bills) {
		return run(key, OperateOption.create(), bills);
	}

	static OperationResult runByIds(String key, OperateOption option, Object... ids) {
		return new OperationServiceImpl().invokeOperation(key, BILL, ids, option);
	}

	/** The messages of the result's error and validation infos. */
	static List<String> messages(OperationResult result) {
		List<String> messages = new ArrayList<>();
		for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
			messages.add(info.getMessage());
		}
		return messages;
	}

	/** The bill numbers in the store. */
	static Set<String> storedNos() {
		Set<String> nos = new HashSet<>();
		// With an empty filter array, every stored bill is loaded, reading only id and billno.
		for (DynamicObject bill : BusinessDataServiceHelper.load(BILL, "id,billno", new QFilter[0])) {
			nos.add(bill.getString("billno"));
		}
		return nos;
	}

	static DynamicObject stored(Object pk) {
		// The tests treat each call as a new snapshot that keeps its values when the stored row
		// changes later.
		return BusinessDataServiceHelper.loadSingleFromCache(pk, BILL);
	}
}
