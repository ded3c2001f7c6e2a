// Stand-in for the platform's formula verifier: lists the variables of a tree that its context cannot resolve.
package kd.bos.formula.excel;

import java.util.ArrayList;
import java.util.List;

public class VerifyVisitor implements Visitor {
	private final MapExecuteContext ctx;
	private final List<String> invalidSymbols = new ArrayList<>();

	public VerifyVisitor(MapExecuteContext ctx) {
		this.ctx = ctx;
	}

	@Override
	public void visit(Expr expr) {
		String name = expr.getName();
		if (expr.getKind() == Expr.VAR && !ctx.containsKey(name) && !invalidSymbols.contains(name)) {
			invalidSymbols.add(name);
		}
	}

	public List<String> getInvalidSymboList() {
		return invalidSymbols;
	}
}
