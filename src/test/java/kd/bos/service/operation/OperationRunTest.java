package kd.bos.service.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

/**
 * Runs operations end to end through {@link OperationServiceImpl}.
 */
class OperationRunTest {

	@BeforeEach
	void setUp() {
		Fixture.host();
	}

	@Test
	void submitStoresNewBillsAndStampsStatusFields() {
		Fixture.registerBill(Fixture.op("submit", "submit", "B"));
		DynamicObject a = Fixture.newBill("N1", 1);
		DynamicObject b = Fixture.newBill("N2", 2);

		OperationResult result = Fixture.run("submit", a, b);

		assertTrue(result.isSuccess(), result.getMessage());
		assertEquals(2, result.getSuccessPkIds().size());
		DynamicObject stored = Fixture.stored(a.getPkValue());
		assertEquals("B", stored.getString("billstatus"));
		assertEquals(1L, stored.getDynamicObject("submitter").getPkValue());
		assertNotNull(stored.getDate("submitdate"));
		assertEquals(1L, stored.getDynamicObject("modifier").getPkValue());
		assertNotNull(stored.getDate("modifytime"));
		assertTrue(result.getSuccessPkIds().contains(b.getPkValue()));
	}
}
