// Stand-in for the platform's business-app service: reads a stored row of bos_devportal_bizapp.
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class BizAppServiceHelp {

	private BizAppServiceHelp() {
	}

	/** The app stored under that id, or null. */
	public static DynamicObject getBizAppByID(String appId) {
		return BusinessDataServiceHelper.loadSingleFromCache(appId, "bos_devportal_bizapp");
	}
}
