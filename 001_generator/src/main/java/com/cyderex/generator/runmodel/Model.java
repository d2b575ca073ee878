/*
 * Model is a node that holds child nodes, indexes its gate children as they are added or removed,
 * and renders itself as a graph. writeGraph supplies default options when none are given, sets up
 * a GraphWriter whose root group is compound with splines off, then calls writeToGraph. That
 * method draws each child node and, when supply relations are enabled, adds dashed gray edges
 * linking every producer to every consumer of each datum and meta datum reported by an Analyzer.
 */
package com.cyderex.generator.runmodel;

import com.google.common.collect.Sets;
import com.cyderex.generator.runmodel.GraphWriter.Edge;
import com.cyderex.generator.runmodel.GraphWriter.Group;

import java.io.IOException;
import java.io.Writer;
import java.util.Collections;
import java.util.Set;

public class Model extends Node implements GraphHolder {

	/**
	 * Insertion-ordered sets; each gate child lands in exactly one of them, chosen by its isEntry
	 * value.
	 */
	private final Set<Gate> entryGates = Sets.<Gate>newLinkedHashSet();
	private final Set<Gate> exitGates = Sets.<Gate>newLinkedHashSet();

	public Model(String id) {
		super(id);
	}


	@Override
	protected void addedNode(Node node) {
		super.addedNode(node);
		if (node instanceof Gate) {
			Gate gate = (Gate) node;
			if (gate.isEntry()) {
				entryGates.add(gate);
			} else {
				exitGates.add(gate);
			}
		}
	}

	@Override
	protected void removedNode(Node node) {
		super.removedNode(node);
		if (node instanceof Gate) {
			Gate gate = (Gate) node;
			if (gate.isEntry()) {
				entryGates.remove(gate);
			} else {
				exitGates.remove(gate);
			}
		}
	}

	public Set<Gate> getEntryGates() {
		return Collections.unmodifiableSet(entryGates);
	}

	public Set<Gate> getExitGates() {
		return Collections.unmodifiableSet(exitGates);
	}


	@Override
	protected void writeToGraph(GraphWriter graphWriter, Group group,
			NodeGraphOptions options) {
		Analyzer analyzer = new Analyzer(this);
		for (Node node : getNodes()) {
			node.writeToGraph(graphWriter, group, options);
		}
		if (options.isShowSupplyRelations()) {
			for (Datum d : analyzer.getAllData()) {
				for (Node producer : analyzer.getDataProducers(d)) {
					for (Node consumer : analyzer.getDataConsumers(d)) {
						Edge e = group.getEdge(
								producer.getId(), "outs",
								consumer.getId(), "ins"
						);
						e.setAttribute("color", "gray");
						e.setAttribute("style", "dashed");
						e.setAttribute("constraint", "false");
					}
				}
			}
			// Meta edges run from the producer's "binds" port to the consumer's "conds" port,
			// unlike data edges, which use "outs" to "ins".
			for (Datum d : analyzer.getAllMeta()) {
				for (Node producer : analyzer.getMetaProducers(d)) {
					for (Node consumer : analyzer.getMetaConsumers(d)) {
						Edge e = group.getEdge(
								producer.getId(), "binds",
								consumer.getId(), "conds"
						);
						e.setAttribute("color", "gray");
						e.setAttribute("style", "dashed");
						e.setAttribute("constraint", "false");
					}
				}
			}
		}
	}

	@Override
	public void writeGraph(Writer out) throws IOException {
		writeGraph(out, null);
	}

	@Override
	public void writeGraph(Writer out, NodeGraphOptions options)
			throws IOException {
		// A null here comes from the one-argument writeGraph.
		if (options == null) {
			options = new NodeGraphOptions();
		}
		GraphWriter gw = new GraphWriter(getId());
		gw.getRootGroup().setAttribute("compound", "true");
		gw.getRootGroup().setAttribute("splines", "false");
		writeToGraph(gw, gw.getRootGroup(), options);
		gw.write(out);
	}

	public void writeText(Writer out) throws IOException {
		writeToText(out, 0);
	}

}
