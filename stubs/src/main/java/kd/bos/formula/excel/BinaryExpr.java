// Stand-in for the platform's binary expression node: and/or, comparisons and arithmetic over two operands.
package kd.bos.formula.excel;

public class BinaryExpr extends Expr {
	private final Operator operator;

	public BinaryExpr(Operator operator, Expr left, Expr right) {
		super(BINARY, operator.name(), null, left, right);
		this.operator = operator;
	}

	public Operator getOperator() {
		return operator;
	}
}
