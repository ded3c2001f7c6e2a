// Stand-in for the platform's image service contract: removes the pictures of deleted bills.
package kd.bos.service.image;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;

public interface IImageOperateService {

	void removeImage(OperateOption option, DynamicObject[] dataEntities);
}
