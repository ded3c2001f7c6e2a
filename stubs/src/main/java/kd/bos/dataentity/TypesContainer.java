// Stand-in for the platform's type registry: loads classes by name and creates instances reflectively.
package kd.bos.dataentity;

public class TypesContainer {

	private TypesContainer() {
	}

	public static Class<?> getOrRegister(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException("Class not found: " + className, e);
		}
	}

	public static <T> T createInstance(Class<T> cls) {
		try {
			return cls.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException("Cannot create an instance of " + cls.getName(), e);
		}
	}

	@SuppressWarnings("unchecked")
	public static <T> T createInstance(String className) {
		return (T) createInstance(getOrRegister(className));
	}
}
