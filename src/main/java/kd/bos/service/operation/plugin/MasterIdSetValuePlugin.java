package kd.bos.service.operation.plugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.property.MasterBasedataProp;

/**
 * 基础资料主数据内码为空时，以自身主键作为主数据内码
 */
public class MasterIdSetValuePlugin extends AbstractOperationServicePlugIn {

	/**
	 * By ids only the asked fields are loaded: the master-id field is read and written.
	 */
	@Override
	public void preparePropertys(PreparePropertysEventArgs e) {
		if (getBillEntityType() instanceof BasedataEntityType) {
			String masteridPropName = ((BasedataEntityType) getBillEntityType()).getMasteridPropName();
			if (StringUtils.isNotBlank(masteridPropName)) {
				e.getFieldKeys().add(masteridPropName);
			}
		}
	}

	/**
	 * Runs inside the transaction before the packages are written: by then new packages have their
	 * keys.
	 */
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		if (!(getBillEntityType() instanceof BasedataEntityType)) {
			return;
		}
		String masteridPropName = ((BasedataEntityType) getBillEntityType()).getMasteridPropName();
		if (StringUtils.isBlank(masteridPropName)) {
			return;
		}
		for (DynamicObject obj : e.getDataEntities()) {
			// Read on the package's own type, which by ids holds the field that preparePropertys
			// asked for.
			IDataEntityProperty prop = obj.getDataEntityType().getProperties().get(masteridPropName);
			// A master-id base data field keeps the id in its reference id property.
			if (prop instanceof MasterBasedataProp) {
				prop = ((MasterBasedataProp) prop).getRefIdProp();
			}
			// Only an empty master id is filled, never overwritten; a package whose key is still
			// empty is skipped.
			if (prop != null && isEmpty(prop.getValue(obj)) && !isEmpty(obj.getPkValue())) {
				// The package's own key becomes its master id, e.g. key 1001 gives master id 1001.
				prop.setValue(obj, obj.getPkValue());
			}
		}
	}

	/**
	 * A reference is judged by its key; null, "", "  ", 0 and "0" count as empty, while 5 does
	 * not.
	 */
	private static boolean isEmpty(Object value) {
		if (value instanceof DynamicObject) {
			value = ((DynamicObject) value).getPkValue();
		}
		return value == null || StringUtils.isBlank(String.valueOf(value)) || "0".equals(String.valueOf(value));
	}
}
