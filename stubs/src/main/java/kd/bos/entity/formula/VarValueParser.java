// Stand-in for the platform's variable reader of expressions: the values of an expression's fields on the current row.
package kd.bos.entity.formula;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.validate.ValidateExpressionContext;

public class VarValueParser {

	/** A referenced data package (base data) stands for its primary key in expressions. */
	public static Map<String, Object> getVarValues(BOSExpression expr, ValidateExpressionContext ctx) {
		Map<String, Object> values = new HashMap<>();
		for (String var : expr.getVars()) {
			Object value = ctx.getRowDataModel().getValue(var);
			values.put(var, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
		}
		return values;
	}
}
