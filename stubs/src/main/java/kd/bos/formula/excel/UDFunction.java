// Stand-in for the platform's user-defined formula function: called by name with the evaluated arguments.
package kd.bos.formula.excel;

public interface UDFunction {
	String getName();

	Object call(Object[] args);
}
