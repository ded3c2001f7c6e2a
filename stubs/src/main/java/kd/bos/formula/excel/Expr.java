// Stand-in for the platform's expression-tree node: a variable, constant, function call or unary operation.
package kd.bos.formula.excel;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Node of the parse tree built by {@code FormulaEngine.parseFormula}. Nodes keep identity equality: every
 * occurrence in a tree is its own object.
 */
public class Expr {
	public static final int VAR = 0;
	public static final int CONST = 1;
	public static final int CALL = 2;
	public static final int NOT = 3;
	public static final int NEG = 4;
	public static final int BINARY = 5;

	private final int kind;
	private final String name;
	private final Object value;
	private final List<Expr> children;

	/** name: the variable or function name; value: the constant. */
	public Expr(int kind, String name, Object value, Expr... children) {
		this.kind = kind;
		this.name = name;
		this.value = value;
		this.children = Collections.unmodifiableList(Arrays.asList(children));
	}

	public int getKind() {
		return kind;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}

	public List<Expr> getChildren() {
		return children;
	}

	/** Visits this node first, then each child's subtree, left to right. */
	public void accept(Visitor v) {
		v.visit(this);
		for (Expr child : children) {
			child.accept(v);
		}
	}
}
