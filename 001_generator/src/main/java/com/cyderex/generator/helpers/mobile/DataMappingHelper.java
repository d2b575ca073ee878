/*
 * Turns a conditional expression attached to a domain class into an immutable tree of filter nodes
 * for mobile code generation. The public entry looks up the expression's parsed info, then
 * recursive builders walk its node tree. Part nodes become leaf terms for key, attributes or role
 * conditions, complex nodes become and/or compounds, and negated parentheticals become "not"
 * wrappers. Each leaf term holds a dotted property path, a short operator code from the static
 * tables, and either a named input or constant values. Only the root carries a Config, and
 * Node.toString prints the tree indented.
 */
package com.cyderex.generator.helpers.mobile;

import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.cyderex.commons.dom4j.Elements2;
import com.cyderex.commons.dom4j.TokenList;
import com.cyderex.commons.transform.groovy.mixin.MixinConverter;
import com.cyderex.commons.transform.groovy.mixin.MixinMethod;
import com.cyderex.generator.helpers.AbstractHelper;
import com.cyderex.model.domain.AttributePredicate;
import com.cyderex.model.domain.BinaryLogicOperator;
import com.cyderex.model.domain.DataKind;
import com.cyderex.model.domain.KeyPredicate;
import com.cyderex.model.elements.AttributeElements;
import com.cyderex.model.elements.AttributesConditionElements;
import com.cyderex.model.elements.DomainClassElements;
import com.cyderex.model.elements.KeyConditionElements;
import com.cyderex.model.elements.MElements;
import com.cyderex.model.elements.RoleConditionElements;
import com.cyderex.model.problems.MalformedModelException;
import com.cyderex.model.query.domain.AttributeExpressionInfo;
import com.cyderex.model.query.domain.ConditionalExpressionInfo;
import com.cyderex.model.query.mixin.OptionalToNullable;
import com.cyderex.model.query.mobile.MobileExplorer;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.dom4j.Element;

public final class DataMappingHelper extends AbstractHelper<MobileExplorer, MobileHelpersBean> {

  /**
   * Maps each logic operator to the token written into compound nodes. A lookup for an operator
   * not in the map returns null, which the asserts below catch when assertions are enabled.
   */
  private static final Map<BinaryLogicOperator, String> BINARY_LOGIC_OPERATOR_STRINGS;
  static {
    ImmutableMap.Builder<BinaryLogicOperator, String> binaryLogicBuilder = ImmutableMap.builder();
    binaryLogicBuilder.put(BinaryLogicOperator.AND, "and");
    binaryLogicBuilder.put(BinaryLogicOperator.OR, "or");
    BINARY_LOGIC_OPERATOR_STRINGS = binaryLogicBuilder.build();
  }

  private static final String NOT_OPERATOR_STRING = "not";

  /**
   * A leading "!" marks the negated form in this table and the attribute table below.
   */
  private static final Map<KeyPredicate, String> KEY_PREDICATE_OPERATOR_STRINGS;
  static {
    ImmutableMap.Builder<KeyPredicate, String> keyPredicateBuilder = ImmutableMap.builder();
    keyPredicateBuilder.put(KeyPredicate.IN, "in");
    keyPredicateBuilder.put(KeyPredicate.NOT_IN, "!in");
    KEY_PREDICATE_OPERATOR_STRINGS = keyPredicateBuilder.build();
  }

  /**
   * Attribute predicates map to short codes, e.g. LESSER_THAN_OR_EQUAL gives "lte" and
   * NOT_CONTAINS gives "!co".
   */
  private static final Map<AttributePredicate, String> ATTRIBUTE_PREDICATE_OPERATOR_STRINGS;
  static {
    ImmutableMap.Builder<AttributePredicate, String> attributePredicateBuilder = ImmutableMap.builder();
    attributePredicateBuilder.put(AttributePredicate.EQUAL, "eq");
    attributePredicateBuilder.put(AttributePredicate.NOT_EQUAL, "!eq");
    attributePredicateBuilder.put(AttributePredicate.LESSER_THAN, "lt");
    attributePredicateBuilder.put(AttributePredicate.LESSER_THAN_OR_EQUAL, "lte");
    attributePredicateBuilder.put(AttributePredicate.GREATER_THAN, "gt");
    attributePredicateBuilder.put(AttributePredicate.GREATER_THAN_OR_EQUAL, "gte");
    attributePredicateBuilder.put(AttributePredicate.BEGINS_WITH, "bw");
    attributePredicateBuilder.put(AttributePredicate.NOT_BEGINS_WITH, "!bw");
    attributePredicateBuilder.put(AttributePredicate.ENDS_WITH, "ew");
    attributePredicateBuilder.put(AttributePredicate.NOT_ENDS_WITH, "!ew");
    attributePredicateBuilder.put(AttributePredicate.CONTAINS, "co");
    attributePredicateBuilder.put(AttributePredicate.NOT_CONTAINS, "!co");
    attributePredicateBuilder.put(AttributePredicate.NULL, "n");
    attributePredicateBuilder.put(AttributePredicate.NOT_NULL, "!n");
    attributePredicateBuilder.put(AttributePredicate.EMPTY, "e");
    attributePredicateBuilder.put(AttributePredicate.NOT_EMPTY, "!e");
    ATTRIBUTE_PREDICATE_OPERATOR_STRINGS = attributePredicateBuilder.build();
  }

  /**
   * Appended to an attribute operator for case-insensitive matching, so "bw" becomes "bw.ic".
   */
  private static final String ATTRIBUTE_IGNORE_CASE_OPERATOR_MODIFIER = ".ic";

  /**
   * Package-private, so only classes in this package, such as MobileHelpersBean, can create it.
   */
  DataMappingHelper(MobileHelpersBean helpers) {
    super(helpers);
  }

  /**
   * Returns absent when the explorer has no info for the expression. Otherwise it builds the tree
   * from the info's root and puts a Config holding whether one implied input is required on the
   * root node only, so getConfig on inner nodes returns null. dclass is checked first because key
   * conditions look up its key attribute.
   */
  @MixinMethod
  @MixinConverter(OptionalToNullable.class)
  public Optional<Node> buildConditionalExpressionFilterTree(Element dclass, Element conditionalExpr) {
    DomainClassElements.checkArgument(dclass);
    ConditionalExpressionInfo info = explorer.conditionalExpressions().getInfo(conditionalExpr).orNull();
    if(info == null) {
      return Optional.absent();
    }
    ConditionalExpressionInfo.Node root = info.getRoot();
    Node expressionRoot = buildNodeForExpressionNode(root, dclass);
    expressionRoot.setConfig(new Config(info.isOneImpliedInputRequired()));
    return Optional.of(expressionRoot);
  }

  /**
   * Dispatches on the runtime type of the node. Any other subtype fails with AssertionError rather
   * than a model exception.
   */
  private Node buildNodeForExpressionNode(ConditionalExpressionInfo.Node exprNode, Element dclass) {
    if(exprNode instanceof ConditionalExpressionInfo.PartNode) {
      return buildNodeForExpressionPart((ConditionalExpressionInfo.PartNode)exprNode, dclass);
    }
    if(exprNode instanceof ConditionalExpressionInfo.ComplexNode) {
      return buildNodeForExpressionComplex((ConditionalExpressionInfo.ComplexNode)exprNode, dclass);
    }
    if(exprNode instanceof ConditionalExpressionInfo.ParentheticalNode) {
      return buildNodeForExpressionParenthetical((ConditionalExpressionInfo.ParentheticalNode)exprNode, dclass);
    }
    throw new AssertionError("Unsupported conditional expression node " + exprNode);
  }

  /**
   * Builds each operand recursively in order, so operand order in the output matches the
   * expression. The operator token comes from the AND/OR table.
   */
  private Node buildNodeForExpressionComplex(ConditionalExpressionInfo.ComplexNode exprNode, Element dclass) {
    List<Node> operands = Lists.newArrayListWithExpectedSize(exprNode.getOperands().size());
    for(ConditionalExpressionInfo.Node exprOperand : exprNode.getOperands()) {
      operands.add(buildNodeForExpressionNode(exprOperand, dclass));
    }
    String operatorString = BINARY_LOGIC_OPERATOR_STRINGS.get(exprNode.getOperator());
    assert operatorString != null: "All binary operators are supported";
    return new BinaryCompoundNode(operatorString, operands);
  }

  /**
   * An unnegated group returns its operand directly, with no wrapper node. A negated group is
   * wrapped in a "not" unary node.
   */
  private Node buildNodeForExpressionParenthetical(ConditionalExpressionInfo.ParentheticalNode exprNode, Element dclass) {
    Node operand = buildNodeForExpressionNode(exprNode.getOperand(), dclass);
    if(!exprNode.isNegated()) {
      return operand;
    }
    return new UnaryCompoundNode(NOT_OPERATOR_STRING, operand);
  }

  /**
   * An absent implied result becomes null and is passed unchanged to the leaf term. A part that is
   * none of the three condition kinds is rejected with IllegalArgumentException.
   */
  private Node buildNodeForExpressionPart(ConditionalExpressionInfo.PartNode exprNode, Element dclass) {
    Element part = exprNode.getPart();
    Boolean impliedResult = exprNode.getImpliedResult().orNull();
    if(KeyConditionElements.is(part)) {
      return buildNodeForKeyCondition(part, dclass, impliedResult);
    }
    if(AttributesConditionElements.is(part)) {
      return buildNodeForAttributesCondition(part, impliedResult);
    }
    if(RoleConditionElements.is(part)) {
      return buildNodeForRoleCondition(part, impliedResult);
    }
    throw new IllegalArgumentException(String.format("Invalid conditional expression part - %s", part));
  }

  private Node buildNodeForKeyCondition(Element keyCondition, Element dclass, @Nullable Boolean impliedResult) {
    assert KeyConditionElements.is(keyCondition);

    assert DomainClassElements.is(dclass);
    // A key condition compares the class's single key attribute, and more than one key attribute
    // is reported as a malformed model.
    List<Element> keyAttributes = explorer.domainModel().getKeyAttributes(dclass);
    if(keyAttributes.size() > 1) {
      throw new MalformedModelException(String.format("Class has multiple key attributes - %s", dclass));
    }
    Element keyAttriubte = keyAttributes.get(0);

    String inputName = explorer.conditionalExpressions().getPartInputName(keyCondition, keyAttriubte);
    String property = MElements.getId(keyAttriubte);
    KeyPredicate predicate = KeyConditionElements.getPredicate(keyCondition);
    String operator = KEY_PREDICATE_OPERATOR_STRINGS.get(predicate);
    assert operator != null: "All key predicates are supported";
    // Key terms always read a variable input and have no value operator, so valueOperator is null.
    return new VariableConditionTermNode(property, operator, null, inputName, impliedResult);
  }

  private Node buildNodeForAttributesCondition(Element attrCondition, @Nullable Boolean impliedResult) {
    assert AttributesConditionElements.is(attrCondition);

    // The "attributes" token list may name several attributes, and each is resolved to its
    // attribute plus the roles reaching it.
    List<AttributeExpressionInfo> attributesExpressionInfo = Lists.newArrayList();
    TokenList attributeTokens = Elements2.attributeTokens(attrCondition, "attributes");
    for(String attributeToken : attributeTokens) {
      attributesExpressionInfo.add(explorer.domainModel().getAttributeExpressionInfo(attributeToken));
    }

    if(attributesExpressionInfo.isEmpty()) {
      throw new MalformedModelException(String.format("Attributes condition has no attributes - %s", attrCondition));
    }
    // One attribute yields a single term. Several yield an "or" compound over terms that share the
    // same predicate, value and implied result, e.g. tokens for name and code give or(eq(name, …),
    // eq(code, …)).
    if(attributesExpressionInfo.size() == 1) {
      return buildNodeForAttributesCondition(attrCondition, attributesExpressionInfo.get(0), impliedResult);
    }

    List<Node> terms = Lists.newArrayListWithExpectedSize(attributesExpressionInfo.size());
    for(AttributeExpressionInfo attributeExpression : attributesExpressionInfo) {
      terms.add(buildNodeForAttributesCondition(attrCondition, attributeExpression, impliedResult));
    }
    String operator = BINARY_LOGIC_OPERATOR_STRINGS.get(BinaryLogicOperator.OR);
    return new BinaryCompoundNode(operator, terms);
  }

  /**
   * Builds a single leaf term for one attribute of the condition.
   */
  private Node buildNodeForAttributesCondition(Element attrCondition, AttributeExpressionInfo attributeExpressionInfo, @Nullable Boolean impliedResult) {
    assert AttributesConditionElements.is(attrCondition);
    assert attributeExpressionInfo instanceof AttributeExpressionInfo;

    Element attribute = attributeExpressionInfo.getAttribute();
    List<Element> roles = attributeExpressionInfo.getRoles();

    String inputName = explorer.conditionalExpressions().getPartInputName(attrCondition, attribute);
    // An empty or missing value attribute means no constant, so the term reads from the named
    // input instead.
    String value = Strings.emptyToNull(attrCondition.attributeValue("value"));

    // The property is the role ids followed by the attribute id, joined by dots, e.g. roles owner
    // and address with attribute city give "owner.address.city".
    String property;
    if(!roles.isEmpty()) {
      StringBuilder s = new StringBuilder();
      for(Element role : roles) {
        s.append(MElements.getId(role) + ".");
      }
      s.append(MElements.getId(attribute));
      property = s.toString();
    } else {
      property = MElements.getId(attribute);
    }

    AttributePredicate predicate = AttributesConditionElements.getPredicate(attrCondition);
    String operator = ATTRIBUTE_PREDICATE_OPERATOR_STRINGS.get(predicate);
    assert operator != null: "All attribute predicates are supported";
    // Case-insensitive matching applies only when the predicate supports it, the condition sets
    // ignoreCase to exactly "true", and the attribute's type is textual. In every other case the
    // flag has no effect.
    if(predicate.isIgnoreCaseSupported()
        && "true".equals(attrCondition.attributeValue("ignoreCase"))
        && AttributeElements.getType(attribute).getKind() == DataKind.TEXTUAL) {
      operator += ATTRIBUTE_IGNORE_CASE_OPERATOR_MODIFIER;
    }

    // The condition's boolean operator is stored on the term as its value operator, "and" or "or".
    BinaryLogicOperator binaryLogicOperator = AttributesConditionElements.getBooleanOperator(attrCondition);
    String valueOperator = BINARY_LOGIC_OPERATOR_STRINGS.get(binaryLogicOperator);
    assert operator != null: "All boolean operators are supported";

    // A constant value is split on '|', so "a|b" becomes the two values a and b.
    if(value != null) {
      return new ConstantConditionTermNode(property, operator, valueOperator, Splitter.on('|').splitToList(value), impliedResult);
    }
    return new VariableConditionTermNode(property, operator, valueOperator, inputName, impliedResult);
  }

  private Node buildNodeForRoleCondition(Element roleCondition, @Nullable Boolean impliedResult) {
    assert RoleConditionElements.is(roleCondition);

    List<Element> roles = Lists.newArrayList();
    // Each dotted role id is replaced by its opposite role, which is inserted at the front, so the
    // path is reversed: "r1.r2" gives [opposite of r2, opposite of r1].
    for(String roleId : Splitter.on('.').split(roleCondition.attributeValue("role"))) {
      Element role = explorer.getById(roleId);
      Element oppositeRole = explorer.domainModel().getOppositeRole(role);
      roles.add(0, oppositeRole);
    }
    Preconditions.checkArgument(!roles.isEmpty(), "No roles specified on condition - %s", roleCondition);

    // The last role in the reversed list picks the class whose single key attribute ends the
    // property path.
    Element targetDclass = explorer.domainModel().getTargetDomainClass(roles.get(roles.size() - 1));
    List<Element> keyAttributes = explorer.domainModel().getKeyAttributes(targetDclass);
    if(keyAttributes.size() > 1) {
      throw new MalformedModelException(String.format("Class has multiple key attributes - %s", targetDclass));
    }
    Element keyAttriubte = keyAttributes.get(0);

    String inputName = explorer.conditionalExpressions().getPartInputName(roleCondition, keyAttriubte);
    // The property is the opposite-role ids followed by the key attribute id, e.g.
    // "oppR2.oppR1.id".
    StringBuilder s = new StringBuilder();
    for(Element role : roles) {
      s.append(MElements.getId(role) + ".");
    }
    s.append(MElements.getId(keyAttriubte));
    String property = s.toString();
    KeyPredicate predicate = RoleConditionElements.getPredicate(roleCondition);
    String operator = KEY_PREDICATE_OPERATOR_STRINGS.get(predicate);
    assert operator != null: "All key predicates are supported";
    return new VariableConditionTermNode(property, operator, null, inputName, impliedResult);
  }

  /**
   * Base of the filter tree. Children come from getNodes, which is empty for leaf terms.
   */
  public static abstract class Node {

    /**
     * Set only on the root, by buildConditionalExpressionFilterTree.
     */
    private @Nullable Config config;

    private void setConfig(Config config) {
      assert config != null;
      this.config = config;
    }

    public Config getConfig() {
      return config;
    }

    public abstract List<Node> getNodes();

    /**
     * Prints one node per line, indented two spaces per depth, e.g. "or", then "  eq(name, ?q)"
     * and "  lt(age, '5')".
     */
    @Override
    public final String toString() {
      StringBuilder s = new StringBuilder();
      appendToString(s, this, 0);
      return s.toString();
    }

    /**
     * Walks the tree depth-first, printing each parent before its children. The root gets no
     * leading line separator.
     */
    private void appendToString(StringBuilder s, Node node, int depth) {
      if(depth > 0) {
        s.append(System.getProperty("line.separator"));
        s.append(Strings.repeat("  ", depth));
      }
      s.append(node.toNodeString());
      for(Node childNode : node.getNodes()) {
        appendToString(s, childNode, depth + 1);
      }
    }

    protected abstract String toNodeString();
  }

  /**
   * A compound node prints only its operator token, and its operands appear as indented children.
   */
  public static abstract class AbstractCompoundNode extends Node {
    private final String operator;
    private AbstractCompoundNode(String operator) {
      this.operator = Preconditions.checkNotNull(operator);
    }
    public String getOperator() {
      return operator;
    }
    @Override
    public String toNodeString() {
      return operator;
    }
  }

  public static final class UnaryCompoundNode extends AbstractCompoundNode {
    private final Node operand;
    private UnaryCompoundNode(String operator, Node operand) {
      super(operator);
      this.operand = Preconditions.checkNotNull(operand);
    }
    public Node getOperand() {
      return operand;
    }
    @Override
    public List<Node> getNodes() {
      return ImmutableList.of(operand);
    }
  }

  public static final class BinaryCompoundNode extends AbstractCompoundNode {
    private final List<Node> operands;
    /**
     * Operands are copied into an immutable list, so later changes to the caller's list do not
     * affect the node.
     */
    private BinaryCompoundNode(String operator, List<? extends Node> operands) {
      super(operator);
      this.operands = ImmutableList.copyOf(operands);
    }
    public List<Node> getOperands() {
      return operands;
    }
    @Override
    public List<Node> getNodes() {
      return operands;
    }
  }

  /**
   * Property and operator must be non-null. The value operator and the implied result may be null.
   */
  public static abstract class AbstractConditionTermNode extends Node {
    private final String property;
    private final String operator;
    private final @Nullable String valueOperator;
    private final @Nullable Boolean impliedResult;
    private AbstractConditionTermNode(String property, String operator, @Nullable String valueOperator, @Nullable Boolean impliedResult) {
      this.property = Preconditions.checkNotNull(property);
      this.operator = Preconditions.checkNotNull(operator);
      this.valueOperator = valueOperator;
      this.impliedResult = impliedResult;
    }
    @Override
    public List<Node> getNodes() {
      return ImmutableList.of();
    }
    public String getProperty() {
      return property;
    }
    public String getOperator() {
      return operator;
    }
    public @Nullable String getValueOperator() {
      return valueOperator;
    }
    public Boolean getImpliedResult() {
      return impliedResult;
    }
    @Override
    public String toNodeString() {
      // Renders a term such as "in(id, ?key)" for a variable term or "eq(code, 'a','b')" for a
      // constant term.
      return operator + "(" + property + ", " + toRightValueString() + ")";
    }
    protected abstract String toRightValueString();
  }

  public static final class VariableConditionTermNode extends AbstractConditionTermNode {
    private final String inputName;
    private VariableConditionTermNode(String property, String operator, @Nullable String valueOperator, String inputName, @Nullable Boolean impliedResult) {
      super(property, operator, valueOperator, impliedResult);
      this.inputName = Preconditions.checkNotNull(inputName);
    }
    public String getInputName() {
      return inputName;
    }
    @Override
    protected String toRightValueString() {
      return "?" + inputName;
    }
  }

  public static final class ConstantConditionTermNode extends AbstractConditionTermNode {
    private final List<String> values;
    private ConstantConditionTermNode(String property, String operator, @Nullable String valueOperator, List<String> values, @Nullable Boolean impliedResult) {
      super(property, operator, valueOperator, impliedResult);
      this.values = ImmutableList.copyOf(values);
    }
    public List<String> getValues() {
      return values;
    }
    /**
     * Several values are joined as 'a','b', and a single value is shown as 'a'.
     */
    @Override
    protected String toRightValueString() {
      if(values.size() > 1) {
        return "'" + Joiner.on("','").join(values) + "'";
      }
      return "'" + values.get(0) + "'";
    }
  }

  /**
   * Holds settings for the whole tree, attached to the root node.
   */
  public static final class Config {
    private final boolean oneImpliedInputRequired;
    private Config(boolean oneImpliedInputRequired) {
      this.oneImpliedInputRequired = oneImpliedInputRequired;
    }
    public boolean isOneImpliedInputRequired() {
      return oneImpliedInputRequired;
    }
  }
}
