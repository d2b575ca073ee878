package com.cyderex.generator.runmodel.analysis;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.cyderex.generator.runmodel.Node;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Helper class for the FlowAnalyzer.
 * Defines a term used to represent stream fraction of a data stream.
 * Fork nodes are ordered by their fork depth, so that terms are reduced
 * starting from the most specific fork node.
 */
final class StreamStudy {

  /**
   * Tracks one data stream from its entry gate: fork nodes split it into fractional terms, and
   * merge points add those terms back together.
   */
  private final Stream.Builder stream;
  private final Term initialTerm;
  private final Amount initialAmount;

  private final class DecreasingForkDepthComparator implements Comparator<Node> {
    public int compare(Node lhs, Node rhs) {
      assert forkDepths.containsKey(lhs) : "Depth of " + lhs + " is not known";
      assert forkDepths.containsKey(rhs) : "Depth of " + rhs + " is not known";
      int lhsDepth = forkDepths.get(lhs);
      int rhsDepth = forkDepths.get(rhs);
      // Reversing the operands sorts by decreasing depth. Depths start at 0 and grow by one per
      // nested fork, so the subtraction stays small.
      return rhsDepth - lhsDepth;
    }
  }

  private final Map<Node, Integer> forkDepths = Maps.newHashMap();
  private final Map<Node, Amount> incomingForkAmounts = Maps.newHashMap();
  private final Comparator<Node> decreasingForkDepthComparator = new DecreasingForkDepthComparator();

  StreamStudy(Stream.Builder stream) {
    Preconditions.checkNotNull(stream);
    Node root = stream.getEntryGate();
    this.stream = stream;
    this.initialTerm = new Term(root, 1, 1);
    this.initialAmount = new Amount(ImmutableList.of(initialTerm));
    // The root gets depth 0 and its own initial amount as incoming amount. When the root reduces
    // in a merge, it maps back to itself instead of being queued again.
    this.forkDepths.put(initialTerm.forkNode, 0);
    this.incomingForkAmounts.put(initialTerm.forkNode, initialAmount);
  }

  /**
   * @return The initial amount of data to be sent to the entry gate.
   */
  Amount getInitialAmount() {
    return initialAmount;
  }

  /**
   * Merges multiple stream amounts. The resulting amount is the sum
   * of each contribution, where those that originate from the same node
   * are summed together.
   * For instance, if the incoming amount of three contributions
   * is 1/2s, 1/4s and 1/4s then merge(s) = 1/2s + 1/4s + 1/4s = 1s
   *
   * @param node The node where the amounts are merged
   * @param amounts A list containing at least two amounts to merge.
   * @return The result of the merge
   */
  Amount mergeIncomingAmounts(Node node, List<Amount> amounts) {
    Preconditions.checkNotNull(node);
    Preconditions.checkNotNull(amounts);
    Preconditions.checkArgument(amounts.size() > 1, "Must merge at least two amounts");
    ListMultimap<Node, Term> termsByNode = ArrayListMultimap.create();
    // Collect all incoming terms together with their initial fork points
    for (Amount i : amounts) {
      for (Term j : i.terms) {
        termsByNode.put(j.forkNode, j);
      }
    }
    // The list of fork nodes pending for elimination
    List<Node> forkNodesQueue = Lists.newLinkedList(termsByNode.keySet());
    // The list is sorted in decreasing fork depth order (most specific to less specific)
    Collections.sort(forkNodesQueue, decreasingForkDepthComparator);
    // Once a reduction fails at depth k > 0, reaching any shallower fork node ends the loop. The
    // remaining terms are then returned unreduced.
    int lastFailedReduceDepth = -1;
    while (!forkNodesQueue.isEmpty()) {
      // Take the next fork node from the queue
      Node commonNode = forkNodesQueue.remove(0);
      int depth = forkDepths.get(commonNode);
      if (lastFailedReduceDepth > 0 && depth < lastFailedReduceDepth) {
        // All factor at greater fork depth have been already tried and failed
        // Merge as-is
        break;
      }
      // Get corresponding terms
      List<Term> terms = termsByNode.get(commonNode);
      // Sum the terms and check for a reduction
      Term sum = Term.sum(terms);
      // A fork reduces only when the terms sum to a whole. For example, 1/2 + 1/4 + 1/4 gives 2/4,
      // then 4/4. The fraction is never simplified, so n == d is the test for "whole".
      if (sum.n == sum.d) {
        // Add rejoin edges
        if (commonNode != initialTerm.forkNode) {
          // The root was never split by addFork, so it gets no rejoin edge.
          stream.addRejoin(commonNode, node);
        }
        // Remove the terms of the reduced fork node
        termsByNode.removeAll(commonNode);
        // The sum has been reduced: replace the terms with the incoming amount of the fork node
        Amount commonIncomingAmount = incomingForkAmounts.get(commonNode);
        assert commonIncomingAmount != null : "Common incoming amount for " + commonNode + " is not known";
        Node commonIncomingNode = commonIncomingAmount.terms.get(0).forkNode;
        // If the incoming fork node is not yet pending, consider merge with it
        if (commonIncomingNode != commonNode && !termsByNode.containsKey(commonIncomingNode)) {
          forkNodesQueue.add(commonIncomingNode);
          Collections.sort(forkNodesQueue, decreasingForkDepthComparator);
        }
        // Add incoming terms
        termsByNode.putAll(commonIncomingNode, commonIncomingAmount.terms);
      } else {
        lastFailedReduceDepth = depth;
      }
    }
    // Collect remained terms
    List<Term> reducedTerms = ImmutableList.copyOf(termsByNode.values());
    return new Amount(reducedTerms);
  }

  /**
   * Consider the given amount as input of a generic fork-gate node.
   * @param node The fork-gate node that splits the input
   * @param amount The amount to consider
   * @param count The number of branches
   * @return The amount of each branch of the fork.
   */
  Amount splitIncomingAmount(Node node, Amount amount, int count) {
    Preconditions.checkNotNull(node);
    Preconditions.checkArgument(count > 1, "Must split at least in two amounts");
    // Each fork node may be split only once. The root is exempt because the constructor already
    // recorded its incoming amount.
    assert node == initialTerm.forkNode
        || !incomingForkAmounts.containsKey(node) : "Incoming amount of " + node + " is already known";
    stream.addFork(node);
    incomingForkAmounts.put(node, amount);
    int maxIncomingDepth = 0;
    for (Term i : amount.terms) {
      assert forkDepths.containsKey(i.forkNode) : "Depth of " + node + " is not known";
      maxIncomingDepth = Math.max(maxIncomingDepth, forkDepths.get(i.forkNode));
    }
    // A fork sits one level deeper than every fork feeding it. For example, input terms at depths
    // 1 and 2 give depth 3.
    forkDepths.put(node, maxIncomingDepth + 1);
    // Each branch carries 1/count of the fork's input, measured against this fork node.
    return new Amount(new Term(node, 1, count));
  }

  /**
   * Defines the flow amount, that is the contribution of forks to the final stream.
   * It is defined as a vector of terms.
   */
  static final class Amount {
    final List<Term> terms;

    /**
     * Initializes an amount of the given term
     * @param term the only term of the amount
     */
    Amount(Term term) {
      this.terms = ImmutableList.of(term);
    }

    /**
     * Initializes an amount from the specified terms
     *
     * @param terms The terms composing the amount
     */
    Amount(List<Term> terms) {
      assert !terms.isEmpty() : "At least one term is required";
      this.terms = ImmutableList.copyOf(terms);
    }

    /**
     * @return A string representation of this amount.
     */
    @Override
    public String toString() {
      return Joiner.on(" + ").join(terms);
    }
  }

  /**
   * Represent the contribution of a single fork point to a stream, that is a fraction.
   * A term defines a simple fraction of data sent to the exit node(s)
   */
  private static final class Term {

    final Node forkNode;
    final int n;
    final int d;

    /**
     * Instantiates a new term.
     *
     * @param forkNode The fork node
     * @param n        Fraction numerator
     * @param d        Fraction denominator
     */
    Term(Node forkNode, int n, int d) {
      assert forkNode != null;
      assert n >= 1;
      // Terms always satisfy 1 <= n <= d, so n == d means the whole fork input.
      assert n <= d;
      this.forkNode = forkNode;
      this.n = n;
      this.d = d;
    }

    /**
     * @param terms A collection of terms to sum
     * @return The sum of the fractions
     * @throws AssertionError if any of the terms has a different fork node
     */
    static Term sum(List<Term> terms) {
      assert terms != null;
      assert !terms.isEmpty();
      Term firstTerm = terms.get(0);
      Node forkNode = firstTerm.forkNode;
      int n = firstTerm.n;
      int d = firstTerm.d;
      for (int i = 1; i < terms.size(); i++) {
        Term otherTerm = terms.get(i);
        assert otherTerm.forkNode == forkNode : "Terms have incompatible fork nodes";
        int lcm = computeLCM(d, otherTerm.d);
        // Both fractions are rescaled to the common denominator. For example, 1/2 + 1/3: lcm 6, n
        // = 1*3 + 1*2 = 5, giving 5/6.
        n = n * (lcm / d) + otherTerm.n * (lcm / otherTerm.d);
        d = lcm;
      }
      return new Term(forkNode, n, d);
    }

    private static int computeLCM(int a, int b) {
      // Dividing before multiplying keeps the intermediate value small. For example, lcm(4, 6) = 4
      // * (6 / 2) = 12.
      return a * (b / computeGCD(a, b));
    }

    private static int computeGCD(int a, int b) {
      // Euclid's algorithm; it expects positive inputs. For example, gcd(4, 6): (6, 4), then (4,
      // 2), then (2, 0), which returns 2.
      while (b > 0) {
        int temp = b;
        b = a % b;
        a = temp;
      }
      return a;
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
      return String.format("(%d/%d)%s", n, d, forkNode);
    }
  }
}
