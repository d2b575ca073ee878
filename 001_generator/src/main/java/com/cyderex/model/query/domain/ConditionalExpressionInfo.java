package com.cyderex.model.query.domain;

import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.cyderex.model.domain.BinaryLogicOperator;

import java.util.List;

import org.dom4j.Element;

/**
 * The parse tree of a conditional expression: its parts (key, attributes and role conditions)
 * combined by AND/OR operators and parentheses, possibly negated.
 */
public final class ConditionalExpressionInfo {

	private final Node root;

	private final boolean oneImpliedInputRequired;

	/**
	 * @param root the root node of the tree
	 * @param oneImpliedInputRequired whether at least one input of the implied parts must be
	 *            provided
	 */
	public ConditionalExpressionInfo(Node root, boolean oneImpliedInputRequired) {
		this.root = Preconditions.checkNotNull(root);
		this.oneImpliedInputRequired = oneImpliedInputRequired;
	}

	public Node getRoot() {
		return root;
	}

	/**
	 * Returns whether at least one input of the implied parts must be provided.
	 */
	public boolean isOneImpliedInputRequired() {
		return oneImpliedInputRequired;
	}

	@Override
	public String toString() {
		return root.toString();
	}

	/**
	 * A node of the tree.
	 */
	public static abstract class Node {
		private Node() {
		}
	}

	/**
	 * Two or more operands joined by the same binary operator.
	 */
	public static final class ComplexNode extends Node {
		private final BinaryLogicOperator operator;
		private final List<Node> operands;

		public ComplexNode(BinaryLogicOperator operator, List<? extends Node> operands) {
			Preconditions.checkArgument(operands.size() > 1, "A complex node needs two operands at least");
			this.operator = Preconditions.checkNotNull(operator);
			this.operands = ImmutableList.copyOf(operands);
		}

		public BinaryLogicOperator getOperator() {
			return operator;
		}

		public List<Node> getOperands() {
			return operands;
		}

		@Override
		public String toString() {
			return "(" + Joiner.on(" " + operator.name().toLowerCase() + " ").join(operands) + ")";
		}
	}

	/**
	 * A parenthesized operand, possibly negated.
	 */
	public static final class ParentheticalNode extends Node {
		private final Node operand;
		private final boolean negated;

		public ParentheticalNode(Node operand, boolean negated) {
			this.operand = Preconditions.checkNotNull(operand);
			this.negated = negated;
		}

		public Node getOperand() {
			return operand;
		}

		public boolean isNegated() {
			return negated;
		}

		@Override
		public String toString() {
			return (negated ? "not" : "") + "(" + operand + ")";
		}
	}

	/**
	 * A leaf: one condition element of the expression.
	 */
	public static final class PartNode extends Node {
		private final Element part;
		private final Optional<Boolean> impliedResult;

		/**
		 * @param part the condition element
		 * @param impliedResult the result the part takes when its input is not provided, if the
		 *            part is implied
		 */
		public PartNode(Element part, Optional<Boolean> impliedResult) {
			this.part = Preconditions.checkNotNull(part);
			this.impliedResult = Preconditions.checkNotNull(impliedResult);
		}

		public Element getPart() {
			return part;
		}

		/**
		 * Returns the result the part takes when its input is not provided, if the part is
		 * implied.
		 */
		public Optional<Boolean> getImpliedResult() {
			return impliedResult;
		}

		@Override
		public String toString() {
			return part.attributeValue("id") + (impliedResult.isPresent() ? "[" + impliedResult.get() + "]" : "");
		}
	}
}
