/*
 * Tests for SequencePlanBuilder and Analyzer. Each test wires a small Model of entry gates, Step
 * nodes and exit gates joined by labelled links, asks the Analyzer for the flows between chosen
 * gates, and checks the plans built from them. The checks cover fork vectors, executed nodes,
 * renewed outputs, meta conditions and flow counts.
 */
package com.cyderex.generator.runmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class SequencePlanBuilderTest {

	/**
	 * Storage shared by every datum made through datum(), with all its flags false.
	 */
	private static final Datum.Storage STORAGE = new Datum.Storage() {
		public String getAbbr() {
			return "t";
		}
		public boolean isDurable() {
			return false;
		}
		public boolean isNonBusiness() {
			return false;
		}
		public boolean isPassthroughOnly() {
			return false;
		}
	};

	/**
	 * Empty anonymous ModelRef passed to every Gate the tests create.
	 */
	private static final ModelRef<Model> REF = new ModelRef<Model>() {
	};

	/** A node that renews all its outputs. */
	private static class Step extends Node {
		/**
		 * Outputs are added before the node registers itself with the model.
		 */
		Step(Model m, String id, Datum... outputs) {
			super(id);
			for (Datum d : outputs) {
				addOutput(d);
			}
			m.addNode(this, false);
		}
		@Override
		protected Set<Datum> getRenewedOutputs(NodeSpurs spurs, AnalyzeContext analyzeContext) {
			return getOutputs();
		}
	}

	/**
	 * Exit gates are registered with false and entry gates with true. The given inputs are the
	 * data an exit gate consumes.
	 */
	private static Gate gate(Model m, String id, boolean exit, Datum... inputs) {
		Gate g = new Gate(id, exit, REF);
		for (Datum d : inputs) {
			g.addInput(d);
		}
		m.addNode(g, !exit);
		return g;
	}

	private static Datum datum(String id) {
		return Datum.of(STORAGE, id);
	}

	/** in -> x -[a]-> p -> y, x -[b]-> q -> y, y -[c]-> out, y -[d]-> out2 */
	private static Collection<Plan> buildRejoin(Datum... outInputs) {
		Model m = new Model("m");
		Datum dP = datum("p"), dQ = datum("q"), dY = datum("y");
		Gate in = gate(m, "in", false);
		Node x = new Step(m, "x"), p = new Step(m, "p", dP), q = new Step(m, "q", dQ), y = new Step(m, "y", dY);
		Gate out = gate(m, "out", true, outInputs), out2 = gate(m, "out2", true);
		in.addFollowingNode(Label.NIL, x);
		x.addFollowingNode(Label.of("a"), p);
		x.addFollowingNode(Label.of("b"), q);
		p.addFollowingNode(Label.NIL, y);
		q.addFollowingNode(Label.NIL, y);
		y.addFollowingNode(Label.of("c"), out);
		y.addFollowingNode(Label.of("d"), out2);
		Analyzer analyzer = new Analyzer(m);
		SequencePlanBuilder builder = new SequencePlanBuilder(analyzer.getFlowsBetween(in, out).asCollection(), analyzer);
		builder.setReportExecutedNodes(true);
		return builder.build();
	}

	@Test
	public void rejoinedBranchesWithTheSameExitDataMerge() {
		// out reads only y, and both branches renew y, so their plans collapse into one.
		Plan plan = Iterables.getOnlyElement(buildRejoin(datum("y")));
		// the choice at x made no difference: only the fork after the rejoin is kept
		assertEquals("[y-[c]->]", plan.getForkVectors().toString());
		assertEquals("[Entry:in, x, p, q, y]", plan.getExecutedNodes().toString());
	}

	@Test
	public void branchesRenewingDifferentExitDataStayApart() {
		Map<String, Set<Datum>> outputsByForks = Maps.newHashMap();
		// out now also reads p, which only branch a renews, so the two branches give separate
		// plans, keyed here by their fork vectors.
		for (Plan plan : buildRejoin(datum("y"), datum("p"))) {
			outputsByForks.put(plan.getForkVectors().toString(), plan.getRenewedOutputs());
		}
		assertEquals(ImmutableMap.of(
				"[x-[a]->, y-[c]->]", ImmutableSet.of(datum("y"), datum("p")),
				"[x-[b]->, y-[c]->]", ImmutableSet.of(datum("y"))), outputsByForks);
	}

	@Test
	public void flowsThroughAFailingConditionGiveNoPlan() {
		Model m = new Model("m");
		Datum mode = datum("mode");
		Gate in = gate(m, "in", false);
		Node x = new Step(m, "x");
		// x may run only when the meta value of mode is "on".
		x.addMetaCondition(mode, "on");
		Gate out = gate(m, "out", true);
		in.addFollowingNode(Label.NIL, x);
		x.addFollowingNode(Label.NIL, out);
		Analyzer analyzer = new Analyzer(m);
		PlanBuilder builder = analyzer.newSequencePlanBuilder(analyzer.getFlowsBetween(in, out).asCollection());

		// The same builder is rebuilt after each change: "off" gives no plan, "on" gives one, and
		// null makes build() throw.
		builder.setInitialMetaValue(mode, "off");
		assertEquals(0, builder.build().size());
		builder.setInitialMetaValue(mode, "on");
		assertEquals(1, builder.build().size());
		builder.setInitialMetaValue(mode, null);
		try {
			builder.build();
			fail();
		} catch (IllegalArgumentException expected) {
			// the condition cannot be evaluated without a value
		}
	}

	@Test
	public void flowsBetweenSeveralGatesAreAllLoaded() {
		Model m = new Model("m");
		Gate in1 = gate(m, "in1", false), in2 = gate(m, "in2", false);
		Node x = new Step(m, "x");
		Gate out = gate(m, "out", true);
		in1.addFollowingNode(Label.NIL, x);
		in2.addFollowingNode(Label.NIL, x);
		x.addFollowingNode(Label.NIL, out);
		Analyzer analyzer = new Analyzer(m);
		// Two entry gates feeding one exit give one flow per entry, so two flows.
		FlowCollection flows = analyzer.getFlowsBetween(ImmutableSet.of(in1, in2), ImmutableSet.of(out));
		assertEquals(2, flows.asCollection().size());
	}
}
