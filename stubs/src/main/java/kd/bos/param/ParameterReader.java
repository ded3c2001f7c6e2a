// Stand-in for the platform's bill parameters: read from system properties "<entity>.<parameter>" or "<parameter>".
package kd.bos.param;

import java.sql.Types;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityType;

public final class ParameterReader {

	private ParameterReader() {
	}

	/**
	 * The entity's bill parameters the code reads: "opexecutelog" (detailed execution log, boolean) and
	 * "mul_lan_input_setting" (comma-separated languages that must be input). Each is the system property
	 * "<entityNumber>.<parameter>", else "<parameter>"; unset reads as false and "".
	 */
	public static DynamicObject getBillParameter(String entityNumber) {
		EntityType type = new EntityType(entityNumber + "_billparameter");
		type.getProperties().add(property("opexecutelog", Boolean.class, Types.BOOLEAN));
		type.getProperties().add(property("mul_lan_input_setting", String.class, Types.VARCHAR));
		DynamicObject param = new DynamicObject(type);
		String log = read(entityNumber, "opexecutelog");
		param.set("opexecutelog", Boolean.valueOf(log != null && Boolean.parseBoolean(log.trim())));
		String langs = read(entityNumber, "mul_lan_input_setting");
		param.set("mul_lan_input_setting", langs == null ? "" : langs);
		return param;
	}

	private static String read(String entityNumber, String name) {
		return System.getProperty(entityNumber + "." + name, System.getProperty(name));
	}

	private static DynamicSimpleProperty property(String name, Class<?> javaType, int dbType) {
		DynamicSimpleProperty prop = new DynamicSimpleProperty();
		prop.setName(name);
		prop.setPropertyType(javaType);
		prop.setDbType(dbType);
		return prop;
	}
}
