package com.cyderex.generator.runmodel;

import java.util.Map;
import java.util.Set;

/**
 * Information about the input suppliers of a node.
 */
public interface NodeSpurs {

	/**
	 * Returns the entry gate of the node.
	 */
	Gate getEntryGate();

	/**
	 * Returns the set of renewed input data.
	 */
	Set<Datum> getRenewedInputs();

	/**
	 * Returns the producers of an available input.
	 */
	Set<Node> getAvailableInputProducers(Datum input);

	/**
	 * Returns the producers of an unavailable input.
	 */
	Set<Node> getUnavailableInputProducers(Datum input);

	/**
	 * Returns the meta values coming to this node.
	 */
	Map<Datum, String> getMetaValues();
}
