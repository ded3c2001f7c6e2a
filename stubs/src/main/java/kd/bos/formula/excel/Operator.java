// Stand-in for the platform's formula operators: the logical, comparison and arithmetic operators of a BinaryExpr.
package kd.bos.formula.excel;

public enum Operator {
	AND, OR, EQ, NE, GT, GE, LT, LE, ADD, SUB, MUL, DIV
}
