/*
 * Finds packages that are marked as read from the database but whose key no longer matches any
 * stored row. Each such package gets a fatal error naming its bill number, or its key when the
 * number is blank. Keys are matched by their string form, so keys of different types with the same
 * text count as equal.
 */
package kd.bos.service.operation.validate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 单据存在性校验：来自数据库的数据包，库中已没有对应数据（已被删除）时报错
 */
public class BillExistsValidator extends AbstractValidator {

	@Override
	public void validate() {
		Map<String, ExtendedDataEntity> fromDb = new LinkedHashMap<>();
		List<Object> pkValues = new ArrayList<>();
		for (ExtendedDataEntity dataEntity : getDataEntities()) {
			Object pkValue = dataEntity.getBillPkId();
			// New packages are not stored yet, so only packages read from the database are checked.
			if (pkValue != null && dataEntity.getDataEntity().getDataEntityState().getFromDatabase()) {
				fromDb.put(String.valueOf(pkValue), dataEntity);
				pkValues.add(pkValue);
			}
		}
		if (fromDb.isEmpty()) {
			return;
		}
		// One query with an "in" filter fetches only the primary key column for all checked keys
		// at once.
		String pkName = getValidateContext().getBillEntityType().getPrimaryKey().getName();
		QFilter[] filters = new QFilter[] { new QFilter(pkName, "in", pkValues) };
		for (DynamicObject stored : QueryServiceHelper.query(getEntityKey(), pkName, filters)) {
			// Each key found is removed, so whatever remains in fromDb was not found.
			fromDb.remove(String.valueOf(stored.get(pkName)));
		}
		for (ExtendedDataEntity dataEntity : fromDb.values()) {
			String billNo = StringUtils.isNotBlank(dataEntity.getBillNo()) ? dataEntity.getBillNo()
					: String.valueOf(dataEntity.getBillPkId());
			addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("数据“%s”已不存在，可能已被删除，请刷新后再操作。",
					"BillExistsValidator_0", "bos-mservice-operation"), billNo));
		}
	}
}
