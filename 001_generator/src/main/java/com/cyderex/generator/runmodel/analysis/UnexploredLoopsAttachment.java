package com.cyderex.generator.runmodel.analysis;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.cyderex.generator.runmodel.Node;

/**
 * A {@link FlowAttachment} that represents a cluster of unexplored loops
 * to be attached.
 */
final class UnexploredLoopsAttachment implements FlowAttachment {

	final Cluster cluster;
	final Node entry;
	final Node exit;

	/**
	 * Instantiates a new unexplored loops attachment.
	 * 
	 * @param cluster the cluster to attach
	 * @param entry   the entry node
	 * @param exit    the exit node
	 */
	UnexploredLoopsAttachment(Cluster cluster, Node entry, Node exit) {
		this.cluster = Preconditions.checkNotNull(cluster);
		this.entry = Preconditions.checkNotNull(entry);
		this.exit = Preconditions.checkNotNull(exit);
	}

	/**
	 * @see
	 * com.cyderex.generator.runmodel.analysis.FlowAttachment#getAttachStart()
	 */
	public Node getAttachStart() {
		// Attachment runs from the loop's exit back to its entry, so start and end are reversed
		// relative to entry and exit.
		return exit;
	}

	/**
	 * @see
	 * com.cyderex.generator.runmodel.analysis.FlowAttachment#getAttachEnd()
	 */
	public Node getAttachEnd() {
		return entry;
	}

	/**
	 * @see
	 * com.cyderex.generator.runmodel.analysis.FlowAttachment#attachToPath(
	 * com.cyderex.generator.runmodel.analysis.Flow.Builder, int,
	 * com.cyderex.generator.runmodel.Node.Vector, int,
	 * com.cyderex.generator.runmodel.Node.Vector)
	 */
	public void attachToPath(Flow.Builder target, int startIndex, Node.Vector startVector, int endIndex, Node.Vector endVector) {
		// Only the vectors decide where the cluster goes; both indices are ignored.
		target.attachCluster(startVector, endVector, cluster);
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return Objects.toStringHelper(this).add("entry", entry).add("exit", exit).add("cluster", cluster).toString();
	}

}
