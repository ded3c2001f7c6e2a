// Stand-in for the platform's formula variable context: variable values by name (empty when created).
package kd.bos.formula.excel;

import java.util.HashMap;

public class MapExecuteContext extends HashMap<String, Object> {
	private static final long serialVersionUID = 1L;
}
