// Stand-in for the platform's attachment service: the file service is not rebuilt, so there is nothing to persist.
package kd.bos.service.attachment;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;

public class AttachmentOperateServiceStandIn implements IAttachmentOperateService {

	@Override
	public void persistAttachments(OperateOption option, DynamicObject[] dataEntities) {
	}
}
