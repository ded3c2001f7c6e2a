// Stand-in for the platform's BeforeSaveAuditLog event: plugins may edit a bill's changes before they are logged.
package kd.bos.entity.plugin.args;

import kd.bos.log.api.EntityModifyInfo;

public class BeforeSaveAuditLogArg {

	private final EntityModifyInfo entityModifyInfo;

	public BeforeSaveAuditLogArg(EntityModifyInfo entityModifyInfo) {
		this.entityModifyInfo = entityModifyInfo;
	}

	public EntityModifyInfo getEntityModifyInfo() {
		return entityModifyInfo;
	}
}
