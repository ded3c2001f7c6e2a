// Stand-in for the platform's expression function factory: the library functions an expression names.
package kd.bos.entity.function;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.entity.validate.ValidateExpressionContext;

public class ExprFuncCreator {

	/** Names the library does not know are left out; evaluating a call to them then fails. */
	public static BOSUDFunction[] createUDFunctions(Collection<String> funcs, FunctionManage funcLib, ValidateExpressionContext ctx) {
		List<BOSUDFunction> list = new ArrayList<>();
		FunctionManage lib = funcLib != null ? funcLib : FunctionManage.get();
		if (funcs != null) {
			for (String name : funcs) {
				BOSUDFunction f = lib.getFunction(name);
				if (f != null) {
					list.add(f);
				}
			}
		}
		return list.toArray(new BOSUDFunction[0]);
	}
}
