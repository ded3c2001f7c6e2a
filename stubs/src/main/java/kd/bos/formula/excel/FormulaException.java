// Stand-in for the platform's formula error: a syntax or evaluation error of an expression (unchecked).
package kd.bos.formula.excel;

public class FormulaException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public FormulaException(String message) {
		super(message);
	}
}
