// Stand-in for the platform's formula engine: the one small parser and evaluator behind every expression entry point.
package kd.bos.formula;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.formula.excel.BinaryExpr;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.FormulaException;
import kd.bos.formula.excel.Operator;
import kd.bos.formula.excel.UDFunction;

/**
 * Grammar: field keys (dotted allowed), numbers, single-quoted strings ('' inside is a quote), true/false/null,
 * ( ), + - * /, = == != &lt;&gt; &gt; &gt;= &lt; &lt;=, and/or/not (any case) and function calls. Precedence from low to
 * high: or, and, not, comparison, + -, * /, unary minus.
 */
public class FormulaEngine {

	/** Parses an expression; a syntax error throws FormulaException. */
	public static Expr parseFormula(String source) {
		if (source == null || source.trim().isEmpty()) {
			throw new FormulaException("empty expression");
		}
		Parser p = new Parser(source);
		Expr expr = p.parseOr();
		if (p.peek() != null) {
			throw p.error("unexpected '" + p.peek() + "'");
		}
		return expr;
	}

	/** Evaluates any node of a parsed tree; variables come from vars, functions from functions by name. */
	public static Object execExcelFormula(Expr expr, Map<String, Object> vars, UDFunction[] functions) {
		switch (expr.getKind()) {
		case Expr.CONST:
			return expr.getValue();
		case Expr.VAR:
			if (vars == null || !vars.containsKey(expr.getName())) {
				throw new FormulaException("unknown variable: " + expr.getName());
			}
			return vars.get(expr.getName());
		case Expr.NOT:
			return !toBoolean(execExcelFormula(expr.getChildren().get(0), vars, functions));
		case Expr.NEG:
			return toNumber(execExcelFormula(expr.getChildren().get(0), vars, functions)).negate();
		case Expr.CALL:
			Object[] args = new Object[expr.getChildren().size()];
			for (int i = 0; i < args.length; i++) {
				args[i] = execExcelFormula(expr.getChildren().get(i), vars, functions);
			}
			return findFunction(expr.getName(), functions).call(args);
		default:
			return binary((BinaryExpr) expr, vars, functions);
		}
	}

	private static UDFunction findFunction(String name, UDFunction[] functions) {
		if (functions != null) {
			for (UDFunction f : functions) {
				if (f != null && name.equalsIgnoreCase(f.getName())) {
					return f;
				}
			}
		}
		throw new FormulaException("unknown function: " + name);
	}

	private static Object binary(BinaryExpr expr, Map<String, Object> vars, UDFunction[] functions) {
		Operator op = expr.getOperator();
		Object left = execExcelFormula(expr.getChildren().get(0), vars, functions);
		if (op == Operator.AND && !toBoolean(left)) {
			return Boolean.FALSE;
		}
		if (op == Operator.OR && toBoolean(left)) {
			return Boolean.TRUE;
		}
		Object right = execExcelFormula(expr.getChildren().get(1), vars, functions);
		boolean ordering = op == Operator.GT || op == Operator.GE || op == Operator.LT || op == Operator.LE;
		if (ordering && (left == null || right == null)) {
			return Boolean.FALSE;
		}
		switch (op) {
		case AND:
		case OR:
			return toBoolean(right);
		case EQ:
			return isEqual(left, right);
		case NE:
			return !isEqual(left, right);
		case GT:
			return compare(left, right) > 0;
		case GE:
			return compare(left, right) >= 0;
		case LT:
			return compare(left, right) < 0;
		case LE:
			return compare(left, right) <= 0;
		case ADD:
			if ((left instanceof String && !isNumeric(left)) || (right instanceof String && !isNumeric(right))) {
				return (left == null ? "" : left.toString()) + (right == null ? "" : right.toString());
			}
			return toNumber(left).add(toNumber(right));
		case SUB:
			return toNumber(left).subtract(toNumber(right));
		case MUL:
			return toNumber(left).multiply(toNumber(right));
		default:
			BigDecimal divisor = toNumber(right);
			if (divisor.signum() == 0) {
				throw new FormulaException("division by zero");
			}
			return toNumber(left).divide(divisor, MathContext.DECIMAL128);
		}
	}

	private static boolean toBoolean(Object v) {
		if (v == null) {
			return false;
		}
		if (v instanceof Boolean) {
			return (Boolean) v;
		}
		throw new FormulaException("not a boolean: " + v);
	}

	private static boolean isNumeric(Object v) {
		if (v instanceof Number) {
			return true;
		}
		if (v instanceof String) {
			try {
				new BigDecimal(((String) v).trim());
				return true;
			} catch (NumberFormatException e) {
				return false;
			}
		}
		return false;
	}

	private static BigDecimal toNumber(Object v) {
		if (v == null) {
			return BigDecimal.ZERO;
		}
		if (v instanceof BigDecimal) {
			return (BigDecimal) v;
		}
		if (isNumeric(v)) {
			return new BigDecimal(v.toString().trim());
		}
		throw new FormulaException("not a number: " + v);
	}

	/**
	 * null equals null and the empty text (an ordering comparison with null is false); numbers compare by value,
	 * dates by time, the rest by text.
	 */
	private static boolean isEqual(Object a, Object b) {
		if (a == null || b == null) {
			Object other = a == null ? b : a;
			return other == null || "".equals(other);
		}
		if ((a instanceof Number || b instanceof Number) && isNumeric(a) && isNumeric(b)) {
			return toNumber(a).compareTo(toNumber(b)) == 0;
		}
		if (a instanceof Boolean || b instanceof Boolean) {
			return a.toString().equalsIgnoreCase(b.toString());
		}
		if (a instanceof Date && b instanceof Date) {
			return ((Date) a).getTime() == ((Date) b).getTime();
		}
		return a.equals(b) || a.toString().equals(b.toString());
	}

	private static int compare(Object a, Object b) {
		if (isNumeric(a) && isNumeric(b) && (a instanceof Number || b instanceof Number)) {
			return toNumber(a).compareTo(toNumber(b));
		}
		if (a instanceof Date && b instanceof Date) {
			return ((Date) a).compareTo((Date) b);
		}
		return a.toString().compareTo(b.toString());
	}

	private static final class Parser {
		private final String src;
		private final List<String> tokens = new ArrayList<>();
		/** kinds of the tokens: 'n' number, 's' string, 'i' identifier or keyword, 'o' operator or bracket. */
		private final List<Character> kinds = new ArrayList<>();
		private int pos;

		Parser(String src) {
			this.src = src;
			tokenize();
		}

		FormulaException error(String message) {
			return new FormulaException("syntax error in (" + src + "): " + message);
		}

		private void tokenize() {
			int i = 0;
			int n = src.length();
			while (i < n) {
				char c = src.charAt(i);
				if (Character.isWhitespace(c)) {
					i++;
				} else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(src.charAt(i + 1)))) {
					int s = i;
					while (i < n && (Character.isDigit(src.charAt(i)) || src.charAt(i) == '.')) {
						i++;
					}
					add(src.substring(s, i), 'n');
				} else if (c == '\'') {
					StringBuilder sb = new StringBuilder();
					i++;
					while (true) {
						if (i >= n) {
							throw error("unterminated string");
						}
						if (src.charAt(i) == '\'') {
							if (i + 1 < n && src.charAt(i + 1) == '\'') {
								sb.append('\'');
								i += 2;
								continue;
							}
							i++;
							break;
						}
						sb.append(src.charAt(i++));
					}
					add(sb.toString(), 's');
				} else if (Character.isLetter(c) || c == '_' || c == '$') {
					int s = i;
					while (i < n && (Character.isLetterOrDigit(src.charAt(i)) || "_$.".indexOf(src.charAt(i)) >= 0)) {
						i++;
					}
					String id = src.substring(s, i);
					if (id.endsWith(".")) {
						throw error("bad name '" + id + "'");
					}
					add(id, 'i');
				} else {
					String two = i + 1 < n ? src.substring(i, i + 2) : "";
					if ("==".equals(two) || "!=".equals(two) || "<>".equals(two) || ">=".equals(two) || "<=".equals(two)) {
						add(two, 'o');
						i += 2;
					} else if ("=<>+-*/(),".indexOf(c) >= 0) {
						add(String.valueOf(c), 'o');
						i++;
					} else {
						throw error("unexpected character '" + c + "'");
					}
				}
			}
		}

		private void add(String token, char kind) {
			tokens.add(token);
			kinds.add(kind);
		}

		String peek() {
			return pos < tokens.size() ? tokens.get(pos) : null;
		}

		private boolean isOp(String op) {
			return pos < tokens.size() && kinds.get(pos) == 'o' && tokens.get(pos).equals(op);
		}

		private boolean isKeyword(String word) {
			return pos < tokens.size() && kinds.get(pos) == 'i' && tokens.get(pos).equalsIgnoreCase(word);
		}

		Expr parseOr() {
			Expr left = parseAnd();
			while (isKeyword("or")) {
				pos++;
				left = new BinaryExpr(Operator.OR, left, parseAnd());
			}
			return left;
		}

		private Expr parseAnd() {
			Expr left = parseNot();
			while (isKeyword("and")) {
				pos++;
				left = new BinaryExpr(Operator.AND, left, parseNot());
			}
			return left;
		}

		private Expr parseNot() {
			if (isKeyword("not")) {
				pos++;
				return new Expr(Expr.NOT, "not", null, parseNot());
			}
			return parseComparison();
		}

		private Expr parseComparison() {
			Expr left = parseAdditive();
			while (true) {
				Operator op = comparison();
				if (op == null) {
					return left;
				}
				pos++;
				left = new BinaryExpr(op, left, parseAdditive());
			}
		}

		private Operator comparison() {
			if (pos >= tokens.size() || kinds.get(pos) != 'o') {
				return null;
			}
			switch (tokens.get(pos)) {
			case "=":
			case "==":
				return Operator.EQ;
			case "!=":
			case "<>":
				return Operator.NE;
			case ">":
				return Operator.GT;
			case ">=":
				return Operator.GE;
			case "<":
				return Operator.LT;
			case "<=":
				return Operator.LE;
			default:
				return null;
			}
		}

		private Expr parseAdditive() {
			Expr left = parseMultiplicative();
			while (isOp("+") || isOp("-")) {
				Operator op = isOp("+") ? Operator.ADD : Operator.SUB;
				pos++;
				left = new BinaryExpr(op, left, parseMultiplicative());
			}
			return left;
		}

		private Expr parseMultiplicative() {
			Expr left = parseUnary();
			while (isOp("*") || isOp("/")) {
				Operator op = isOp("*") ? Operator.MUL : Operator.DIV;
				pos++;
				left = new BinaryExpr(op, left, parseUnary());
			}
			return left;
		}

		private Expr parseUnary() {
			if (isOp("-")) {
				pos++;
				return new Expr(Expr.NEG, "-", null, parseUnary());
			}
			if (isOp("+")) {
				pos++;
				return parseUnary();
			}
			return parsePrimary();
		}

		private Expr parsePrimary() {
			if (pos >= tokens.size()) {
				throw error("unexpected end");
			}
			String token = tokens.get(pos);
			char kind = kinds.get(pos);
			pos++;
			if (kind == 'n') {
				try {
					return new Expr(Expr.CONST, token, new BigDecimal(token));
				} catch (NumberFormatException e) {
					throw error("bad number '" + token + "'");
				}
			}
			if (kind == 's') {
				return new Expr(Expr.CONST, token, token);
			}
			if (kind == 'i') {
				if ("true".equalsIgnoreCase(token) || "false".equalsIgnoreCase(token)) {
					return new Expr(Expr.CONST, token, Boolean.valueOf(token.toLowerCase()));
				}
				if ("null".equalsIgnoreCase(token)) {
					return new Expr(Expr.CONST, token, null);
				}
				if ("and".equalsIgnoreCase(token) || "or".equalsIgnoreCase(token) || "not".equalsIgnoreCase(token)) {
					throw error("unexpected '" + token + "'");
				}
				if (!isOp("(")) {
					return new Expr(Expr.VAR, token, null);
				}
				pos++;
				List<Expr> args = new ArrayList<>();
				if (!isOp(")")) {
					args.add(parseOr());
					while (isOp(",")) {
						pos++;
						args.add(parseOr());
					}
				}
				expect(")");
				return new Expr(Expr.CALL, token, null, args.toArray(new Expr[0]));
			}
			if ("(".equals(token)) {
				Expr inner = parseOr();
				expect(")");
				return inner;
			}
			throw error("unexpected '" + token + "'");
		}

		private void expect(String op) {
			if (!isOp(op)) {
				throw error("'" + op + "' expected" + (peek() == null ? " at the end" : " before '" + peek() + "'"));
			}
			pos++;
		}
	}
}
