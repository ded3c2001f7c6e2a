// Stand-in for the platform's business function of expressions: a named function registered in FunctionManage.
package kd.bos.entity.function;

import kd.bos.formula.excel.UDFunction;

public abstract class BOSUDFunction implements UDFunction {
	private final String name;

	protected BOSUDFunction(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}
}
