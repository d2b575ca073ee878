package com.cyderex.generator.runmodel;

import java.io.IOException;
import java.io.Writer;

/**
 * An element that is able to write its underlying graph in DOT format to an output writer.
 */
public interface GraphHolder {
	/**
	 * Overload of the method below without a NodeGraphOptions argument.
	 */
	void writeGraph(Writer out) throws IOException;

	/**
	 * Write the internal graph in DOT format, with customized drawing options.
	 */
	void writeGraph(Writer out, NodeGraphOptions options) throws IOException;
}
