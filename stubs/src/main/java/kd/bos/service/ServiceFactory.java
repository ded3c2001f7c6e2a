// Stand-in for the platform's service locator: one stand-in instance per service interface.
package kd.bos.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.TypesContainer;

public class ServiceFactory {

	private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

	/**
	 * The stand-in of a service interface: the class beside it named after it without its leading "I",
	 * plus "StandIn" (ICodeRuleService -> CodeRuleServiceStandIn, PermissionService -> PermissionServiceStandIn),
	 * created once.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getService(Class<T> serviceType) {
		return (T) SERVICES.computeIfAbsent(serviceType, ServiceFactory::createStandIn);
	}

	private static Object createStandIn(Class<?> serviceType) {
		String name = serviceType.getSimpleName();
		if (name.length() > 1 && name.charAt(0) == 'I' && Character.isUpperCase(name.charAt(1))) {
			name = name.substring(1);
		}
		String packageName = serviceType.getPackage().getName();
		return TypesContainer.createInstance(packageName + "." + name + "StandIn");
	}
}
