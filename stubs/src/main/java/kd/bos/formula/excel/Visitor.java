// Stand-in for the platform's expression-tree visitor: called once per node by Expr.accept.
package kd.bos.formula.excel;

public interface Visitor {
	void visit(Expr expr);
}
