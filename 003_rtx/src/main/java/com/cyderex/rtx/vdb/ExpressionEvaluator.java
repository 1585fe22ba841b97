package com.cyderex.rtx.vdb;

import org.apache.commons.lang.StringUtils;

/**
 * This class takes a string representing a logical expression and evaluates it returning true/false.
 * 
 */
public class ExpressionEvaluator {

	/**
	 * Unary operator type.
	 */
	private static final int UNARY_OPERATOR = 1;

	/**
	 * Binary operator type.
	 */
	private static final int BINARY_OPERATOR = 2;

	/**
	 * Operators list, ordered. <br>
	 * The list start from the smallest to the bigger priority. When an expression need to be split, find the operator with
	 * the biggest priority. Should be implemented as a integer in an Operator Object
	 */
	protected static final Operator[] OPERATORS = { new Operator("OR", BINARY_OPERATOR, 0), new Operator("AND", BINARY_OPERATOR, 5),
			new Operator("NOT", UNARY_OPERATOR, 10) };

	/**
	 * Attribute-structure relating to an operator.
	 * 
	 */
	protected static class Operator {
		public final String name;
		public final int type;
		/**
		 * Lower values bind more loosely. A node splits on the top-level operator with the
		 * smallest priority, so OR (0) splits before AND (5), and AND before NOT (10).
		 */
		public final int priority;

		public Operator(String name, int type, int priority) {
			this.name = name;
			this.type = type;
			this.priority = priority;
		}
	}

	/**
	 * Basic class to represent a node.
	 * 
	 */
	private static class Node {
		public Operator nodeOperator = null;
		public Node leftNode = null;
		public Node rightNode = null;
		public boolean nodeValue = false; // Value of the node.

		/**
		 * Initialize Node creating all inner objects.
		 * 
		 * @param parentNode
		 * @param expression
		 * @param level
		 *          Tree level.
		 * @throws ArithmeticException
		 *           If expression contains unbalanced parenthesis.
		 */
		public Node(Node parentNode, String expression, int level) {
			// Outer brackets go first, e.g. "((trueORfalse))" becomes "trueORfalse", so the scan
			// below sees its operators at depth 0.
			expression = removeBrackets(expression);
			if (checkBrackets(expression) != 0)
				throw new ArithmeticException("The expression brackets are unbalanced.");

			// Only the exact text "true" is true, and "false" or any other leaf text is false.
			// Nodes with an operator overwrite this value during evaluation.
			nodeValue = "true".equals(expression); // It is a leaf, evaluate normally.

			int sLength = expression.length();
			int inBrackets = 0;
			int startOperator = 0;
			for (int i = 0; i < sLength; i++) {
				if (expression.charAt(i) == '(')
					inBrackets++;
				else if (expression.charAt(i) == ')')
					inBrackets--;
				else if (inBrackets == 0) {
					// Not inside brackets, exam expression one char at time.
					Operator o = getOperator(expression, i);
					// Strict comparison keeps the leftmost operator on ties, so
					// "trueORfalseORtrue" splits at the first OR into "true" and "falseORtrue".
					if (o != null && (nodeOperator == null || nodeOperator.priority > o.priority)) {
						// Identify operators bigger than null of identify binary operator with lesser priority
						// than the value found. (the smaller is the priority value the deeper is the expression in the evaluation)
						nodeOperator = o;
						startOperator = i;
					}
				}
			}

			if (nodeOperator != null) {
				// NOT is applied only at position 0, and a binary operator only when it has a left
				// operand. Otherwise the node gets no children and keeps its leaf value.
				if ((startOperator == 0) && (nodeOperator.type == UNARY_OPERATOR)) {
					if (checkBrackets(expression.substring(nodeOperator.name.length())) == 0) {
						// Operator is unary and part in '('and ')'.
						leftNode = new Node(this, expression.substring(nodeOperator.name.length()), level + 1);
						rightNode = null;
					} else
						// For example: "NOT true) AND true".
						throw new ArithmeticException("The unary operator '" + nodeOperator.name + "' has missing or unbalanced brackets");
				} else if ((startOperator > 0) && (nodeOperator.type == BINARY_OPERATOR)) {
					// Create a node for each operand.
					leftNode = new Node(this, expression.substring(0, startOperator), level + 1);
					rightNode = new Node(this, expression.substring(startOperator + nodeOperator.name.length()), level + 1);
				}
			}
		}

		/**
		 * Check if the string is an operator.
		 * 
		 * @param str
		 * @param posStr
		 * @return null for no operator.
		 */
		private Operator getOperator(String str, int posStr) {
			// This is called at every character and matches by prefix. Operator names are
			// therefore found even when glued to operands, as they are once spaces are removed.
			String piece = str.substring(posStr);
			piece = getNextWord(piece);
			for (int i = 0; i < OPERATORS.length; i++)
				if (piece.startsWith(OPERATORS[i].name))
					return OPERATORS[i];
			return null;
		}

		/**
		 * Get next character sequence [a-Z0-9].
		 * 
		 * @param str
		 * @return
		 */
		private String getNextWord(String str) {
			int sLength = str.length();
			// The loop starts at 1, so the first character is always kept even when it is not a
			// letter or digit.
			for (int i = 1; i < sLength; i++) {
				char c = str.charAt(i);
				if (!Character.isLetterOrDigit(c))
					return str.substring(0, i);
			}
			return str;
		}

		/**
		 * Check all the brackets are closed.
		 * 
		 * @param str
		 * @return 0 for ok, !=0 if there are unbalanced parenthesis (for example "(" and/or ")" depend on return value)
		 */
		protected int checkBrackets(String str) {
			int sLength = str.length();
			int inBracket = 0;
			for (int i = 0; i < sLength; i++) {
				// Once a ')' has driven the count negative, later '(' are ignored, so ")(" gives
				// -1 rather than 0. removeBrackets relies on this.
				if (str.charAt(i) == '(' && inBracket >= 0) {
					inBracket++;
				} else if (str.charAt(i) == ')') {
					inBracket--;
				}
			}
			return inBracket;
		}

		/**
		 * True if Node is not leaf.
		 * 
		 * @return
		 */
		protected boolean hasChild() {
			return (leftNode != null || rightNode != null);
		}

		protected Node getLeft() {
			return leftNode;
		}

		protected Node getRight() {
			return rightNode;
		}

		protected Operator getOperator() {
			return nodeOperator;
		}

		protected boolean getValue() {
			return nodeValue;
		}

		protected void setValue(boolean val) {
			nodeValue = val;
		}

		/**
		 * This method remove the brackets wrapping a string.
		 * 
		 * @param str
		 * @return
		 */
		public String removeBrackets(String str) {
			String res = str;
			// One pair is stripped only when its inside is balanced. "(a)OR(b)" has inside
			// "a)OR(b", which yields -1, so it is kept. "()" is never stripped.
			if (str.length() > 2 && res.startsWith("(") && res.endsWith(")"))
				if (checkBrackets(str.substring(1, str.length() - 1)) == 0)
					res = res.substring(1, res.length() - 1);
			// Stripping repeats until nothing more is removed.
			if (!res.equals(str))
				return removeBrackets(res);

			return res;
		}

	}

	/**
	 * Evalulate the expression.
	 * 
	 * @param expression
	 * @return The boolean value
	 * @throws ArithmeticException
	 *           Throw an ArithmeticException if the expression is not in the correct format.
	 */
	public static boolean evalulate(String expression) {
		// A blank expression is true. Only spaces are removed, not tabs or other whitespace.
		if (StringUtils.isBlank(expression))
			return true;

		// Remove ALL spaces.
		expression = StringUtils.replace(expression, " ", "");

		// Start evaluation.
		return evalulate(new Node(null, expression, 0));
	}

	/**
	 * Evaluate a node, recursively travel the tree.
	 * 
	 * @param n
	 * @return
	 */
	private static boolean evalulate(Node n) {
		Operator operator = n.getOperator();
		// A node without operator or children returns its leaf value. For NOT the second operand
		// is unused.
		if (operator != null && n.hasChild()) {
			if (operator.type == UNARY_OPERATOR)
				n.setValue(evaluateExpression(operator, evalulate(n.getLeft()), true));
			else if (operator.type == BINARY_OPERATOR)
				n.setValue(evaluateExpression(operator, evalulate(n.getLeft()), evalulate(n.getRight())));
		}
		return n.getValue();
	}

	/**
	 * Calculate logic operations. A = [true|false] operator B = [true|false], return true|false
	 * 
	 * @param a
	 * @param b
	 * @param operator
	 * @return
	 */
	private static boolean evaluateExpression(Operator operator, boolean a, boolean b) throws ArithmeticException {
		// Any operator other than OR, AND and NOT yields true.
		if ("OR".equals(operator.name)) {
			if (!a && !b)
				return false;
			else
				return true;
		} else if ("AND".equals(operator.name)) {
			if (a && b)
				return true;
			else
				return false;
		} else if ("NOT".equals(operator.name)) {
			return !a;
		} else
			return true;
	}
}
