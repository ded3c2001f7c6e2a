/*
 * Runs the operation service end to end in one process. main fills the request context, stores one
 * user, then builds and registers a "demo_bill" entity: a status field, submitter and auditor
 * fields referencing users, and an entry with a quantity. It then registers save, submit and audit
 * operations for that entity. Two new bills are saved and then submitted by passing the package
 * objects themselves. The first bill is then audited by its key alone, so that operation loads the
 * data. After each call, print lists the messages and reloads every successful key to show the
 * stored bill number and status.
 */
package example;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.TextProp;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Plays the host: sets the request context, registers a bill entity and its operations, and runs save, submit and
 * audit through {@link OperationServiceImpl}.
 */
public class OperationExample {

	public static void main(String[] args) {
		// The host keeps the platform's info logging quiet so that only the results are printed.
		java.util.logging.Logger.getLogger("").setLevel(java.util.logging.Level.WARNING);
		// FunctionPermValidator parses the context user id with Long.parseLong, so the id has to
		// be numeric text such as "1".
		RequestContext ctx = RequestContext.get();
		ctx.setUserId("1");
		ctx.setUserName("demo");
		ctx.setTenantId("demo");
		ctx.setOrgId(100L);
		ctx.setClient("web");
		// This user has the same id and name as the context user and is stored in "bos_user", the
		// entity that the submitter and auditor fields reference.
		DynamicObject user = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_user"));
		user.set("id", 1L);
		user.set("name", "demo");
		SaveServiceHelper.save(new DynamicObject[] { user });

		BillEntityType bill = new BillEntityType("demo_bill");
		add(bill, new PKFieldProp(), "id");
		add(bill, new TextProp(), "billno");
		BillStatusProp status = add(bill, new BillStatusProp(), "billstatus");
		// Status values "B" and "C" match the values that the submit and audit operations carry in
		// their parameters. Each item names one user field and one date field of this bill.
		status.getStatusItems().add(new BillStatusProp.StatusItemPro("B", "submitter", "submitdate", false));
		status.getStatusItems().add(new BillStatusProp.StatusItemPro("C", "auditor", "auditdate", false));
		add(bill, new BasedataProp(), "submitter").setBaseEntityId("bos_user");
		add(bill, new DateTimeProp(), "submitdate");
		add(bill, new BasedataProp(), "auditor").setBaseEntityId("bos_user");
		add(bill, new DateTimeProp(), "auditdate");
		add(bill, new ModifierProp(), "modifier");
		add(bill, new ModifyDateProp(), "modifytime");
		// The entry has its own primary key field. It becomes part of the bill only through the
		// EntryProp that is added after its fields.
		EntryType entry = new EntryType("entry");
		add(entry, new PKFieldProp(), "id");
		add(entry, new DecimalProp(), "qty");
		bill.getProperties().add(new EntryProp("entry", entry));
		// These take property names, so they must match the names added above.
		bill.setBillNo("billno");
		bill.setBillStatus("billstatus");
		// localInvokeOperation looks the entity up by the package type's name, "demo_bill".
		// Without this registration every call would fail with the entity-missing error.
		EntityMetadataCache.registerEntity(bill);
		// Each map's "type" selects the class in OperationServiceImpl's table. Save carries no
		// status parameter.
		EntityMetadataCache.registerOperations("demo_bill",
				Arrays.asList(operation("save", null), operation("submit", "B"), operation("audit", "C")));

		OperationServiceImpl service = new OperationServiceImpl();
		// Both bills start in status "A" with one entry row, holding qty 2 and qty 5 respectively.
		DynamicObject[] bills = { newBill(bill, "DEMO-001", 2), newBill(bill, "DEMO-002", 5) };
		print("save", service.localInvokeOperation("save", bills, OperateOption.create()));
		// Submit runs on the same package objects that save was given.
		print("submit", service.localInvokeOperation("submit", bills, OperateOption.create()));
		// Only the key is passed, so audit loads the bill itself. The key is read only after save
		// has run.
		print("audit", service.invokeOperation("audit", "demo_bill", new Object[] { bills[0].getPkValue() },
				OperateOption.create()));
	}

	/**
	 * Returns the same property, typed as P, so callers can keep configuring it, as
	 * setBaseEntityId and getStatusItems do.
	 */
	private static <P extends DynamicProperty> P add(EntityType type, P prop, String name) {
		prop.setName(name);
		type.getProperties().add(prop);
		return prop;
	}

	/**
	 * Builds operation metadata as a map. Key and type are the same string, so "submit" selects
	 * the Submit class. A non-null statusValue adds a parameter naming "billstatus" and that
	 * value.
	 */
	private static Map<String, Object> operation(String key, String statusValue) {
		Map<String, Object> op = new HashMap<>();
		op.put("key", key);
		op.put("type", key);
		op.put("name", Collections.singletonMap("zh_CN", key));
		// An empty validation list means no validations are configured in the metadata itself.
		op.put("validations", new ArrayList<Map<String, Object>>());
		if (statusValue != null) {
			Map<String, Object> parameter = new HashMap<>();
			parameter.put("statusProp", "billstatus");
			parameter.put("value", statusValue);
			op.put("parameter", parameter);
		}
		return op;
	}

	private static DynamicObject newBill(BillEntityType type, String billNo, int qty) {
		DynamicObject bill = new DynamicObject(type);
		bill.set("billno", billNo);
		bill.set("billstatus", "A");
		// addNew appends one row to the "entry" collection. The quantity is set on that new row.
		bill.getDynamicObjectCollection("entry").addNew().set("qty", new BigDecimal(qty));
		return bill;
	}

	private static void print(String operation, OperationResult result) {
		List<String> messages = new ArrayList<>();
		// Errors and validation infos are gathered into one list of message texts.
		for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
			messages.add(info.getMessage());
		}
		List<String> stored = new ArrayList<>();
		for (Object pk : result.getSuccessPkIds()) {
			// Reloads each successful key so the output shows the stored status, not the status in
			// memory.
			DynamicObject row = BusinessDataServiceHelper.loadSingleFromCache(pk, "demo_bill");
			stored.add(row.getString("billno") + "=" + row.getString("billstatus"));
		}
		System.out.println(operation + ": success=" + result.isSuccess() + ", keys=" + result.getSuccessPkIds()
				+ ", messages=" + messages + ", stored status=" + stored);
	}
}
