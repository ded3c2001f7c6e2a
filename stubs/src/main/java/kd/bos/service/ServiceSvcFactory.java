// Stand-in for the platform's second service locator: the same stand-in instances as ServiceFactory.
package kd.bos.service;

public class ServiceSvcFactory {

	public static <T> T getService(Class<T> serviceType) {
		return ServiceFactory.getService(serviceType);
	}
}
