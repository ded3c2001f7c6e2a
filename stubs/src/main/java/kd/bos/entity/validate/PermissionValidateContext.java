// Stand-in for the platform's validation context of permission rules checked against another entity.
package kd.bos.entity.validate;

import java.util.List;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;

/** The entity number is the permission entity; its type stands in when no types were set. */
public class PermissionValidateContext extends ValidateContext {

	public PermissionValidateContext(List<Map<String, Object>> validationMeta, String permissionEntityId, String operateKey,
			ExtendedDataEntitySet extendedDataEntitySet) {
		super(validationMeta, permissionEntityId, operateKey, extendedDataEntitySet);
	}

	@Override
	public MainEntityType getBillEntityType() {
		MainEntityType type = super.getBillEntityType();
		return type != null ? type : EntityMetadataCache.getDataEntityType(getEntityNumber());
	}

	@Override
	public MainEntityType getSubEntityType() {
		MainEntityType type = super.getSubEntityType();
		return type != null ? type : getBillEntityType();
	}
}
