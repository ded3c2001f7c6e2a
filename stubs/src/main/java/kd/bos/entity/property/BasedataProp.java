// Stand-in for the platform's base data reference field: its value is the referenced package (a DynamicObject).
package kd.bos.entity.property;

import java.sql.Types;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/** The host sets the referenced entity with setBaseEntityId (e.g. "bos_user"). */
public class BasedataProp extends FieldProp {

	private String baseEntityId;

	public BasedataProp() {
		setPropertyType(DynamicObject.class);
		setDbType(Types.BIGINT);
	}

	public String getBaseEntityId() {
		return baseEntityId;
	}

	public void setBaseEntityId(String baseEntityId) {
		this.baseEntityId = baseEntityId;
	}

	/** The registered type of the referenced entity, or null. */
	public MainEntityType getComplexType() {
		return baseEntityId == null ? null : EntityMetadataCache.getDataEntityType(baseEntityId);
	}

	/** Same as getComplexType(): the type the referenced packages are loaded with. */
	public MainEntityType getDynamicComplexPropertyType() {
		return getComplexType();
	}

	/**
	 * The referenced key as a property of its own ("<name>_id"): a view on this field's value, sharing its ordinal.
	 * Reading gives the referenced package's key; writing an empty key clears the reference, writing another key
	 * puts a reference package of the complex type holding only that key.
	 */
	public DynamicProperty getRefIdProp() {
		return new RefIdProp(this);
	}

	private static class RefIdProp extends DynamicProperty {

		private final BasedataProp owner;

		RefIdProp(BasedataProp owner) {
			this.owner = owner;
			setName(owner.getName() + "_id");
			setPropertyType(Long.class);
		}

		@Override
		public int getOrdinal() {
			return owner.getOrdinal();
		}

		@Override
		public IDataEntityType getParent() {
			return owner.getParent();
		}

		@Override
		public Object getValue(Object dataEntity) {
			Object ref = owner.getValue(dataEntity);
			return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
		}

		@Override
		public void setValue(Object dataEntity, Object value) {
			setValueFast((DynamicObject) dataEntity, value);
		}

		@Override
		public void setValueFast(DynamicObject dataEntity, Object value) {
			if (PK_EMPTY.compareValue(value)) {
				owner.setValueFast(dataEntity, null);
				return;
			}
			if (value.equals(getValue(dataEntity))) {
				return;
			}
			MainEntityType type = owner.getComplexType();
			if (type == null) {
				throw new IllegalStateException("Entity " + owner.getBaseEntityId() + " is not registered");
			}
			DynamicObject ref = new DynamicObject(type);
			ref.setPkValue(value);
			owner.setValueFast(dataEntity, ref);
		}

		@Override
		public void resetDTValue(DynamicObject dataEntity) {
			owner.setValueFast(dataEntity, null);
		}
	}
}
