package com.cyderex.model.query;

import com.google.common.base.Enums;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.cyderex.model.domain.BinaryLogicOperator;
import com.cyderex.model.elements.AttributesConditionElements;
import com.cyderex.model.elements.KeyConditionElements;
import com.cyderex.model.elements.MElements;
import com.cyderex.model.elements.RoleConditionElements;
import com.cyderex.model.problems.MalformedModelException;
import com.cyderex.model.query.domain.ConditionalExpressionInfo;
import com.cyderex.model.query.domain.ConditionalExpressionInfo.ComplexNode;
import com.cyderex.model.query.domain.ConditionalExpressionInfo.Node;
import com.cyderex.model.query.domain.ConditionalExpressionInfo.ParentheticalNode;
import com.cyderex.model.query.domain.ConditionalExpressionInfo.PartNode;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Element;

/**
 * Queries on conditional expressions. A conditional expression element holds its parts
 * ({@code KeyCondition}, {@code AttributesCondition}, {@code RoleCondition} children, each with
 * an {@code @id}). They are combined:
 * <ul>
 * <li>by its {@code @expression}, over the part ids, with {@code and} (binding tighter),
 * {@code or}, {@code not} and parentheses: {@code kc1 and not (ac1 or rc1)};</li>
 * <li>otherwise all by its {@code @booleanOperator} ({@code and}, the default, or {@code or}).</li>
 * </ul>
 * A part with {@code @implied="true"} is ignored when its input is not provided: it then takes
 * the result that leaves its enclosing operator unaffected. With {@code @defaultPolicy="empty"},
 * at least one input of the implied parts must be provided.
 */
public class ConditionalExpressionsExplorer {

	private static final Pattern TOKEN = Pattern.compile("\\s*(\\(|\\)|[^\\s()]+)");

	public ConditionalExpressionsExplorer(Explorer explorer) {
		Preconditions.checkNotNull(explorer);
	}

	/**
	 * Returns the parse tree of a conditional expression; absent when it has no part.
	 * 
	 * @throws MalformedModelException if its expression is malformed
	 */
	public Optional<ConditionalExpressionInfo> getInfo(Element conditionalExpr) {
		Map<String, Element> parts = Maps.newLinkedHashMap();
		for (Object child : conditionalExpr.elements()) {
			Element e = (Element) child;
			if (isPart(e)) {
				parts.put(MElements.getId(e), e);
			}
		}
		if (parts.isEmpty()) {
			return Optional.absent();
		}
		String expression = conditionalExpr.attributeValue("expression");
		Node root;
		if (!Strings.isNullOrEmpty(expression)) {
			root = new Parser(conditionalExpr, expression, parts).parse();
		} else {
			List<Node> operands = Lists.newArrayList();
			for (Element part : parts.values()) {
				operands.add(new PartNode(part, Optional.<Boolean> absent()));
			}
			root = operands.size() == 1 ? operands.get(0)
					: new ComplexNode(getBooleanOperator(conditionalExpr), operands);
		}
		root = withImpliedResults(root, true);
		boolean oneImpliedInputRequired = "empty".equals(conditionalExpr.attributeValue("defaultPolicy"));
		return Optional.of(new ConditionalExpressionInfo(root, oneImpliedInputRequired));
	}

	private static boolean isPart(Element e) {
		return KeyConditionElements.is(e) || AttributesConditionElements.is(e) || RoleConditionElements.is(e);
	}

	private static BinaryLogicOperator getBooleanOperator(Element conditionalExpr) {
		String value = conditionalExpr.attributeValue("booleanOperator");
		if (Strings.isNullOrEmpty(value)) {
			return BinaryLogicOperator.AND;
		}
		Optional<BinaryLogicOperator> operator = Enums.getIfPresent(BinaryLogicOperator.class,
				value.toUpperCase(Locale.ENGLISH));
		if (!operator.isPresent()) {
			throw new MalformedModelException(String.format("Unknown booleanOperator '%s' - %s", value, conditionalExpr));
		}
		return operator.get();
	}

	/**
	 * Rebuilds a tree giving each implied part the result that is neutral for its closest
	 * enclosing operator ({@code true} for AND and at the root, {@code false} for OR), inverted
	 * by each negation in between.
	 */
	private static Node withImpliedResults(Node node, boolean neutral) {
		if (node instanceof ComplexNode) {
			ComplexNode complex = (ComplexNode) node;
			List<Node> operands = Lists.newArrayList();
			for (Node operand : complex.getOperands()) {
				operands.add(withImpliedResults(operand, complex.getOperator() == BinaryLogicOperator.AND));
			}
			return new ComplexNode(complex.getOperator(), operands);
		}
		if (node instanceof ParentheticalNode) {
			ParentheticalNode parenthetical = (ParentheticalNode) node;
			return new ParentheticalNode(withImpliedResults(parenthetical.getOperand(), neutral ^ parenthetical.isNegated()),
					parenthetical.isNegated());
		}
		Element part = ((PartNode) node).getPart();
		boolean implied = "true".equals(part.attributeValue("implied"));
		return new PartNode(part, implied ? Optional.of(neutral) : Optional.<Boolean> absent());
	}

	/**
	 * Returns the name of the input that supplies the value compared by a part for an
	 * attribute: {@code <partId>.<attributeId>} for the key (or role) attributes of key and role
	 * conditions, {@code <partId>} for an attributes condition, whose attributes all compare one
	 * value.
	 */
	public String getPartInputName(Element part, Element attribute) {
		Preconditions.checkArgument(isPart(part), "Not a conditional expression part - %s", part);
		Preconditions.checkNotNull(attribute);
		if (AttributesConditionElements.is(part)) {
			return MElements.getId(part);
		}
		return MElements.getId(part) + "." + MElements.getId(attribute);
	}

	/**
	 * A recursive descent parser of {@code @expression}.
	 */
	private static final class Parser {
		private final Element conditionalExpr;
		private final String expression;
		private final Map<String, Element> parts;
		private final List<String> tokens = Lists.newArrayList();
		private int position;

		Parser(Element conditionalExpr, String expression, Map<String, Element> parts) {
			this.conditionalExpr = conditionalExpr;
			this.expression = expression;
			this.parts = parts;
			Matcher m = TOKEN.matcher(expression);
			while (m.lookingAt()) {
				tokens.add(m.group(1));
				m.region(m.end(), expression.length());
			}
		}

		Node parse() {
			Node root = parseOr();
			if (position < tokens.size()) {
				throw malformed("unexpected '" + tokens.get(position) + "'");
			}
			return root;
		}

		private Node parseOr() {
			return parseBinary(BinaryLogicOperator.OR);
		}

		private Node parseBinary(BinaryLogicOperator operator) {
			List<Node> operands = Lists.newArrayList();
			do {
				operands.add(operator == BinaryLogicOperator.OR ? parseBinary(BinaryLogicOperator.AND) : parseUnary());
			} while (accept(operator.name()));
			return operands.size() == 1 ? operands.get(0) : new ComplexNode(operator, operands);
		}

		private Node parseUnary() {
			if (accept("not")) {
				Node operand = parseUnary();
				if (operand instanceof ParentheticalNode && !((ParentheticalNode) operand).isNegated()) {
					operand = ((ParentheticalNode) operand).getOperand();
				}
				return new ParentheticalNode(operand, true);
			}
			if (accept("(")) {
				Node operand = parseOr();
				if (!accept(")")) {
					throw malformed("missing ')'");
				}
				return new ParentheticalNode(operand, false);
			}
			if (position == tokens.size()) {
				throw malformed("missing operand");
			}
			String id = tokens.get(position++);
			Element part = parts.get(id);
			if (part == null) {
				throw malformed("unknown part '" + id + "'");
			}
			return new PartNode(part, Optional.<Boolean> absent());
		}

		private boolean accept(String token) {
			if (position < tokens.size() && tokens.get(position).equalsIgnoreCase(token)) {
				position++;
				return true;
			}
			return false;
		}

		private MalformedModelException malformed(String reason) {
			return new MalformedModelException(String.format("Malformed conditional expression '%s' (%s) - %s",
					expression, reason, conditionalExpr));
		}
	}
}
