// Stand-in for the platform's expression calculator: evaluates a business expression on the current row.
package kd.bos.entity.formula;

import kd.bos.entity.function.ExprFuncCreator;
import kd.bos.entity.function.FunctionManage;
import kd.bos.entity.validate.ValidateExpressionContext;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.FormulaException;

public class CalcExprParser {

	/** null for a blank expression; a syntax or evaluation error throws FormulaException. */
	public static Object getExpressionValue(BOSExpression expr, ValidateExpressionContext ctx, FunctionManage funcLib) {
		if (expr.isError()) {
			throw new FormulaException(expr.getErrMessage());
		}
		if (expr.getExpr() == null) {
			return null;
		}
		return FormulaEngine.execExcelFormula(expr.getExpr(), VarValueParser.getVarValues(expr, ctx),
				ExprFuncCreator.createUDFunctions(expr.getFuncs(), funcLib, ctx));
	}

	/** The field keys an expression uses; none for a blank or unparsable one. */
	public static String[] getExprVariables(String expr) {
		return new BOSExpression(expr).getVars().toArray(new String[0]);
	}
}
