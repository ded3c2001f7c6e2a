// Stand-in for the platform's function library: the process-wide registry of the functions expressions may call.
package kd.bos.entity.function;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FunctionManage {
	private static final FunctionManage INSTANCE = new FunctionManage();

	/** Keyed by lower-case name: function names are matched in any case. */
	private final Map<String, BOSUDFunction> functions = new ConcurrentHashMap<>();

	public static FunctionManage get() {
		return INSTANCE;
	}

	public void register(BOSUDFunction function) {
		functions.put(function.getName().toLowerCase(), function);
	}

	/** null when no function of that name is registered. */
	public BOSUDFunction getFunction(String name) {
		return name == null ? null : functions.get(name.toLowerCase());
	}
}
