/*
 * Checks three effects of submit on stored data: the master id of basedata rows, filling empty
 * languages of multi-language text, and summing an entry field into a header field. Each test
 * registers its own entity types, runs submit with the switch off and then on, or by ids after a
 * plain save, and reads the stored row back. The helpers at the end build bills with known texts
 * and quantities and read single stored values.
 */
package kd.bos.service.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MasterBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The plugins Submit registers of its own: master id, multi-language fill and entry summary.
 */
class SubmitPluginsTest {

	@BeforeEach
	void setUp() {
		Fixture.host();
	}

	@Test
	void masterIdEmptyTakesOwnKeyAndSetOneIsKept() {
		BasedataEntityType type = new BasedataEntityType("t_base");
		Fixture.add(type, new PKFieldProp(), "id");
		Fixture.add(type, new TextProp(), "number");
		Fixture.add(type, new MasterBasedataProp(), "masterid").setBaseEntityId("t_base");
		type.setNumberProperty("number");
		type.setMasteridPropName("masterid");
		EntityMetadataCache.registerEntity(type);
		EntityMetadataCache.registerOperations("t_base",
				Collections.singletonList(Fixture.op("submit", "submit", null)));
		DynamicObject orig = base(type, "B1");
		Fixture.run("submit", orig);
		DynamicObject fresh = base(type, "B2");
		DynamicObject assigned = base(type, "B3");
		// assigned points its master id at the stored orig before submit, while fresh leaves it
		// empty.
		assigned.set("masterid", BusinessDataServiceHelper.loadSingleFromCache(orig.getPkValue(), "t_base"));

		OperationResult result = Fixture.run("submit", fresh, assigned);

		assertTrue(result.isSuccess(), result.getMessage());
		assertEquals(orig.getPkValue(), masterId(orig));
		assertEquals(fresh.getPkValue(), masterId(fresh));
		// An empty master id takes the row's own key; an assigned one is kept unchanged.
		assertEquals(orig.getPkValue(), masterId(assigned));
	}

	@Test
	void mulilangEmptyLanguagesFilledOnlyWhenSwitchedOn() {
		BillEntityType type = Fixture.registerBill(Fixture.op("submit", "submit", "B"));
		Fixture.add(type, new MuliLangTextProp(), "name");
		EntryType entry = (EntryType) ((EntryProp) type.getProperties().get("entry")).getItemType();
		Fixture.add(entry, new MuliLangTextProp(), "memo");
		// Each bill's name has the current-language text plus zh_TW, and its entry memo has only
		// en_US text.
		DynamicObject off = texts("N1");
		DynamicObject on = texts("N2");

		assertTrue(Fixture.run("submit", off).isSuccess());
		// The option key is the switch; without it, the first bill keeps its empty languages.
		OperationResult result = Fixture.run("submit", option("mulilangtext.emptyfill.enable"), on);

		assertTrue(result.isSuccess(), result.getMessage());
		DynamicObject offStored = Fixture.stored(off.getPkValue());
		assertNull(text(offStored, "en_US"));
		assertNull(entryText(offStored, "zh_CN"));
		DynamicObject stored = Fixture.stored(on.getPkValue());
		// the current language's text fills the empty ones; a language that has text keeps it
		assertEquals("中", text(stored, "en_US"));
		assertEquals("中", text(stored, "zh_CN"));
		assertEquals("繁", text(stored, "zh_TW"));
		// no current-language text: the first language that has one
		assertEquals("Memo", entryText(stored, "zh_CN"));
		assertEquals("Memo", entryText(stored, "zh_TW"));
	}

	@Test
	void headerSumOfEntryFieldOnlyWhenSwitchedOn() {
		BillEntityType type = Fixture.registerBill(Fixture.op("submit", "submit", "B"));
		Fixture.add(type, new DecimalProp(), "total").setSummaryField("entry.qty");
		DynamicObject off = summed("N1");
		DynamicObject on = summed("N2");

		assertTrue(Fixture.run("submit", off).isSuccess());
		// With updateEntrySummaryEnable, total becomes the sum of entry qty, 7 here; without it,
		// the preset 9 is stored as given.
		OperationResult result = Fixture.run("submit", option("updateEntrySummaryEnable"), on);

		assertTrue(result.isSuccess(), result.getMessage());
		assertEquals(0, new BigDecimal(9).compareTo(Fixture.stored(off.getPkValue()).getBigDecimal("total")));
		assertEquals(0, new BigDecimal(7).compareTo(Fixture.stored(on.getPkValue()).getBigDecimal("total")));
	}

	@Test
	void byIdsEachPluginLoadsTheFieldsItReadsAndWrites() {
		BillEntityType type = Fixture.registerBill(Fixture.op("submit", "submit", "B"));
		Fixture.add(type, new DecimalProp(), "total").setSummaryField("entry.qty");
		Fixture.add(type, new MuliLangTextProp(), "name");
		DynamicObject bill = summed("N1");
		bill.set("name", new LocaleString("中"));
		BasedataEntityType baseType = new BasedataEntityType("t_base");
		Fixture.add(baseType, new PKFieldProp(), "id");
		Fixture.add(baseType, new MasterBasedataProp(), "masterid").setBaseEntityId("t_base");
		baseType.setMasteridPropName("masterid");
		EntityMetadataCache.registerEntity(baseType);
		EntityMetadataCache.registerOperations("t_base",
				Collections.singletonList(Fixture.op("submit", "submit", null)));
		DynamicObject base = new DynamicObject(baseType);
		// Stored by a plain save first, so the submits below load the rows by id and each plugin
		// must load the fields it reads and writes itself.
		SaveServiceHelper.save(new DynamicObject[] { bill, base });
		OperateOption option = option("mulilangtext.emptyfill.enable");
		option.setVariableValue("updateEntrySummaryEnable", "true");

		assertTrue(Fixture.runByIds("submit", option, bill.getPkValue()).isSuccess());
		// t_base is submitted by id through invokeOperation with the same option, exercising the
		// master id plugin on a loaded row.
		assertTrue(new OperationServiceImpl().invokeOperation("submit", "t_base", new Object[] { base.getPkValue() },
				option).isSuccess());

		DynamicObject stored = Fixture.stored(bill.getPkValue());
		assertEquals(0, new BigDecimal(7).compareTo(stored.getBigDecimal("total")));
		assertEquals("中", text(stored, "en_US"));
		// The saved base row had no master id, so submit gives it its own key.
		assertEquals(base.getPkValue(), masterId(base));
	}

	private static DynamicObject base(BasedataEntityType type, String number) {
		DynamicObject obj = new DynamicObject(type);
		obj.set("number", number);
		return obj;
	}

	private static Object masterId(DynamicObject obj) {
		// Loads the stored t_base row and returns the key of the row its masterid points to.
		DynamicObject stored = BusinessDataServiceHelper.loadSingleFromCache(obj.getPkValue(), "t_base");
		return stored.getDynamicObject("masterid").getPkValue();
	}

	/**
	 * An option with a single variable set to true, used to turn one submit switch on.
	 */
	private static OperateOption option(String key) {
		OperateOption option = OperateOption.create();
		option.setVariableValue(key, "true");
		return option;
	}

	private static DynamicObject texts(String billNo) {
		DynamicObject bill = Fixture.newBill(billNo, 1);
		LocaleString name = new LocaleString("中");
		name.put("zh_TW", "繁");
		bill.set("name", name);
		LocaleString memo = new LocaleString();
		memo.put("en_US", "Memo");
		bill.getDynamicObjectCollection("entry").get(0).set("memo", memo);
		return bill;
	}

	private static String text(DynamicObject bill, String lang) {
		return ((LocaleString) bill.get("name")).get(lang);
	}

	private static String entryText(DynamicObject bill, String lang) {
		return ((LocaleString) bill.getDynamicObjectCollection("entry").get(0).get("memo")).get(lang);
	}

	private static DynamicObject summed(String billNo) {
		// The entry starts with one row; adding qty 4 makes the entry sum 7 when the first row
		// holds 3, and total is preset to 9 so an unchanged value shows the sum was skipped.
		DynamicObject bill = Fixture.newBill(billNo, 3);
		bill.getDynamicObjectCollection("entry").addNew().set("qty", new BigDecimal(4));
		bill.set("total", new BigDecimal(9));
		return bill;
	}
}
