// Stand-in for the platform's attachment service contract: moves a bill's temp attachments to lasting storage.
package kd.bos.service.attachment;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;

public interface IAttachmentOperateService {

	void persistAttachments(OperateOption option, DynamicObject[] dataEntities);
}
