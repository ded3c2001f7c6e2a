// Stand-in for the platform's base-data service: no entity has a verify-org setting here.
package kd.bos.servicehelper.basedata;

public class BaseDataServiceHelper {

	/** The org field an operation verifies, when one is set apart from the main org: none here, so null. */
	public String getVerifyOrgPropertyName(String entityNumber, String operationKey) {
		return null;
	}
}
