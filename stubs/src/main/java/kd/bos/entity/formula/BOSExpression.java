// Stand-in for the platform's business expression: a parsed expression with its variables and function names.
package kd.bos.entity.formula;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.FormulaException;

/**
 * A blank source gives no tree (getExpr() is null) and no variables; a syntax error sets isError() and
 * getErrMessage() instead of throwing.
 */
public class BOSExpression {
	private Expr expr;
	private final Set<String> vars = new LinkedHashSet<>();
	private final Set<String> funcs = new LinkedHashSet<>();
	private String errMessage;

	public BOSExpression(String source) {
		if (source == null || source.trim().isEmpty()) {
			return;
		}
		try {
			expr = FormulaEngine.parseFormula(source);
		} catch (FormulaException e) {
			errMessage = e.getMessage();
			return;
		}
		expr.accept(node -> {
			if (node.getKind() == Expr.VAR) {
				vars.add(node.getName());
			} else if (node.getKind() == Expr.CALL) {
				funcs.add(node.getName());
			}
		});
	}

	public boolean isError() {
		return errMessage != null;
	}

	public String getErrMessage() {
		return errMessage;
	}

	public Expr getExpr() {
		return expr;
	}

	/** Field keys as written (may be dotted), in order of first use. */
	public Set<String> getVars() {
		return Collections.unmodifiableSet(vars);
	}

	public Set<String> getFuncs() {
		return Collections.unmodifiableSet(funcs);
	}
}
