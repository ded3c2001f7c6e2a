// Stand-in for the platform's image service: the image store is not rebuilt, so there is nothing to remove.
package kd.bos.service.image;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;

public class ImageOperateServiceStandIn implements IImageOperateService {

	@Override
	public void removeImage(OperateOption option, DynamicObject[] dataEntities) {
	}
}
