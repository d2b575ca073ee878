/*
 * Builds a Graphviz DOT digraph in memory and writes it out as text. Callers get or create named
 * nodes, edges and nested groups starting from the root Graph, set attributes on them, then call
 * write. It recurses from the Graph through each Group, emitting attributes, node and edge
 * defaults, nodes, sub-groups and edges, indenting four spaces per level. Get methods return the
 * existing piece for a name or key, so repeated calls add attributes to one object. A cluster gets
 * a hidden point node so that edges can attach to the cluster through ltail and lhead.
 */
package com.cyderex.generator.runmodel;

import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;

public class GraphWriter {

	/**
	 * One DOT edge statement; a null port leaves out the ":port" suffix on that end.
	 */
	public static class Edge extends Piece {
		protected final String fromName;

		protected final String fromPort;

		protected final String toName;

		protected final String toPort;

		private Edge(String fromName, String fromPort, String toName, String toPort) {
			this.fromName = fromName;
			this.fromPort = fromPort;
			this.toName = toName;
			this.toPort = toPort;
		}

		@Override
		protected void write(Writer out, int indent)
				throws IOException {
			out.write(makeIndentString(indent));
			out.write(makeStringLiteral(fromName));
			if (fromPort != null) {
				out.write(":");
				out.write(makeStringLiteral(fromPort));
			}
			out.write(" -> ");
			out.write(makeStringLiteral(toName));
			if (toPort != null) {
				out.write(":");
				out.write(makeStringLiteral(toPort));
			}
			writeAttributesBlock(out, indent, attributes);
		}
	}

	public static class Group extends NamedPiece {
		protected final Map<String, Object> nodeAttributes = Maps.newHashMap();

		protected final Map<String, Object> edgeAttributes = Maps.newHashMap();

		/**
		 * HashMaps, so the written order of nodes, groups and edges follows hash iteration, not
		 * creation order.
		 */
		protected final Map<String, Node> nodes = Maps.newHashMap();

		protected final Map<String, Edge> edges = Maps.newHashMap();

		protected final Map<String, Group> groups = Maps.newHashMap();

		/**
		 * Set only through makeCluster and never cleared.
		 */
		private boolean cluster = false;

		private Group(String name) {
			super(name);
		}

		/**
		 * Mark this group as a cluster in the DOT sense. Otherwise it is a DOT sub-graph.
		 */
		public void makeCluster() {
			this.cluster = true;
			// Make a dummy node for connections among clusters
			Node n = this.getNode("_dummy_" + this.name);
			n.setAttribute("shape", "point");
			n.setAttribute("style", "invis");
		}

		public void setNodeAttribute(String name, Object value) {
			nodeAttributes.put(name, value);
		}

		public void setEdgeAttribute(String name, Object value) {
			edgeAttributes.put(name, value);
		}

		/**
		 * Creates the node on first use and returns that same instance for later calls with the
		 * name.
		 */
		public Node getNode(String name) {
			Node node = nodes.get(name);
			if (node == null) {
				nodes.put(name, node = new Node(name));
			}
			return node;
		}

		public Edge getEdge(String fromName, String toName) {
			return getEdge(fromName, null, toName, null, null);
		}

		public Edge getEdge(String fromName, String toName, String label) {
			return getEdge(fromName, null, toName, null, label);
		}

		public Edge getEdge(String fromName, String fromPort, String toName, String toPort) {
			return getEdge(fromName, fromPort, toName, toPort, null);
		}

		public Edge getEdge(String fromName, String fromPort, String toName, String toPort, String label) {
			// Null ports appear as the text "null" in the key, so getEdge(a, b) and getEdge(a,
			// null, b, null) return the same edge. The label only separates keys and is not stored
			// on the Edge; to appear in output it has to be set as an attribute.
			String key =
					fromName + ":::" + fromPort + "---" + toName + ":::" + toPort +
							(label != null ? "---" + label : "");
			Edge edge = edges.get(key);
			if (edge == null) {
				edges.put(key, edge = new Edge(fromName, fromPort, toName, toPort));
			}
			return edge;
		}

		public Edge getEdgeFromCluster(String fromClusterName, String toName) {
			// Passes a null label, so this returns the same edge as getEdge with the dummy name
			// and toName; ltail names the cluster that the tail end is clipped to.
			Edge e = getEdge("_dummy_" + fromClusterName, toName, null);
			e.setAttribute("ltail", "cluster_" + fromClusterName);
			return e;
		}

		public Edge getEdgeToCluster(String fromName, String toClusterName) {
			Edge e = getEdge(fromName, "_dummy_" + toClusterName, null);
			e.setAttribute("lhead", "cluster_" + toClusterName);
			return e;
		}

		public Edge getEdgeBetweenClusters(String fromClusterName, String toClusterName) {
			Edge e = getEdge("_dummy_" + fromClusterName, "_dummy_" + toClusterName, null);
			e.setAttribute("ltail", "cluster_" + fromClusterName);
			e.setAttribute("lhead", "cluster_" + toClusterName);
			return e;
		}

		public Group getGroup(String name) {
			Group group = groups.get(name);
			if (group == null) {
				// The map key is the short name, while the child's own name is joined to this
				// group's name with "/".
				groups.put(name, group = new Group(this.name + "/" + name));
			}
			return group;
		}

		@Override
		protected void write(Writer out, int indent)
				throws IOException {
			// Output order is fixed: group attributes, default node attributes, default edge
			// attributes, nodes, sub-groups, then edges. Each section starts on a new line, and
			// items are separated by line breaks with none after the last. An empty group still
			// writes its header, " {", a line break and "}".
			out.write(makeIndentString(indent));
			writeGroupStatement(out);
			out.write(" {");
			if (!attributes.isEmpty()) {
				out.write(SystemUtils.LINE_SEPARATOR);
				writeAttributes(out, indent + 1, attributes);
			}
			if (!nodeAttributes.isEmpty()) {
				out.write(SystemUtils.LINE_SEPARATOR);
				out.write(makeIndentString(indent + 1));
				out.write("node");
				writeAttributesBlock(out, indent + 1, nodeAttributes);
			}
			if (!edgeAttributes.isEmpty()) {
				out.write(SystemUtils.LINE_SEPARATOR);
				out.write(makeIndentString(indent + 1));
				out.write("edge");
				writeAttributesBlock(out, indent + 1, edgeAttributes);
			}
			if (!nodes.isEmpty()) {
				int count = 0;
				out.write(SystemUtils.LINE_SEPARATOR);
				for (Node node : nodes.values()) {
					node.write(out, indent + 1);
					count++;
					if (count < nodes.size()) {
						out.write(SystemUtils.LINE_SEPARATOR);
					}
				}
			}
			if (!groups.isEmpty()) {
				int count = 0;
				out.write(SystemUtils.LINE_SEPARATOR);
				for (Group group : groups.values()) {
					group.write(out, indent + 1);
					count++;
					if (count < groups.size()) {
						out.write(SystemUtils.LINE_SEPARATOR);
					}
				}
			}
			// Edges come after all nodes and sub-groups of this group.
			if (!edges.isEmpty()) {
				int count = 0;
				out.write(SystemUtils.LINE_SEPARATOR);
				for (Edge edge : edges.values()) {
					edge.write(out, indent + 1);
					count++;
					if (count < edges.size()) {
						out.write(SystemUtils.LINE_SEPARATOR);
					}
				}
			}
			out.write(SystemUtils.LINE_SEPARATOR);
			out.write(makeIndentString(indent));
			out.write("}");
		}

		protected void writeGroupStatement(Writer out)
				throws IOException {
			out.write("subgraph ");
			if (this.cluster) {
				out.write(makeStringLiteral("cluster_" + this.name));
			} else {
				out.write(makeStringLiteral(this.name));
			}
		}
	}

	public static abstract class NamedPiece extends Piece {
		protected final String name;

		private NamedPiece(String name) {
			this.name = name;
		}
	}

	public static class Node extends NamedPiece {
		private Node(String name) {
			super(name);
		}

		@Override
		protected void write(Writer out, int indent)
				throws IOException {
			out.write(makeIndentString(indent));
			out.write(makeStringLiteral(name));
			writeAttributesBlock(out, indent, attributes);
		}
	}

	private static abstract class Piece {
		/**
		 * Both setAttribute overloads feed this map, so values are Strings or boxed Doubles, which
		 * makeLiteral can render.
		 */
		protected final Map<String, Object> attributes = Maps.newHashMap();

		public void setAttribute(String name, String value) {
			attributes.put(name, value);
		}

		public void setAttribute(String name, double value) {
			attributes.put(name, value);
		}

		protected abstract void write(Writer out, int indent)
				throws IOException;
	}

	/**
	 * Writes nothing for empty attributes; otherwise " [", one "key = value" per line at indent +
	 * 1, and "]" at the caller's indent.
	 */
	private static void writeAttributesBlock(Writer out, int indent, Map<String, Object> attributes)
			throws IOException {
		if (!attributes.isEmpty()) {
			out.write(" [");
			out.write(SystemUtils.LINE_SEPARATOR);
			writeAttributes(out, indent + 1, attributes);
			out.write(SystemUtils.LINE_SEPARATOR);
			out.write(makeIndentString(indent));
			out.write("]");
		}
	}

	private static void writeAttributes(Writer out, int indent, Map<String, Object> attributes)
			throws IOException {
		int size = attributes.size();
		int count = 0;
		for (Map.Entry<String, Object> entry : attributes.entrySet()) {
			out.write(makeIndentString(indent));
			out.write(entry.getKey());
			out.write(" = ");
			out.write(makeLiteral(entry.getValue()));
			if (++count < size) {
				out.write(SystemUtils.LINE_SEPARATOR);
			}
		}
	}

	private static String makeLiteral(Object value) {
		// Strings containing one of the listed tags followed by whitespace or ">" are written as
		// HTML-like labels, e.g. "<b>x</b>" becomes "<<b>x</b>>"; a null value becomes an empty
		// quoted string.
		if (value == null || value instanceof String) {
			if (value != null
					&& Pattern
					.matches("(?i).*?<(?:br|font|i|b|u|sup|sub|table|tr|td|img)[\\s>].*", (String) value)) {
				return makeHtmlStringLiteral((String) value);
			} else {
				return makeStringLiteral((String) value);
			}
		} else if (value instanceof Float) {
			return makeDoubleLiteral(((Float) value).doubleValue());
		} else if (value instanceof Double) {
			return makeDoubleLiteral(((Double) value).doubleValue());
		} else {
			throw new IllegalArgumentException("Unknown literal value type: "
					+ value.getClass());
		}
	}

	private static String makeHtmlStringLiteral(String s) {
		return "<" + s + ">";
	}

	private static String makeStringLiteral(String s) {
		if (s != null) {
			// Puts a backslash before each double quote, so a"b is written as "a\"b".
			return "\"" + s.replaceAll("\"", "\\\\$0") + "\"";
		} else {
			return "\"\"";
		}
	}

	private static String makeDoubleLiteral(double d) {
		// Double.toString form, e.g. 1.5 gives 1.5 and 2 gives 2.0.
		return Double.toString(d);
	}

	private static String makeIndentString(int size) {
		// Four spaces per level; indent 2 gives eight spaces.
		return StringUtils.repeat("    ", size);
	}

	private final Graph graph;

	/**
	 * The root Graph takes the given name and is the Group that getRootGroup returns.
	 */
	GraphWriter(String name) {
		this.graph = new Graph(name);
	}

	public Group getRootGroup() {
		return graph;
	}

	public Group getGroup(String name) {
		return graph.getGroup(name);
	}

	void write(Writer out) throws IOException {
		graph.write(out, 0);
	}

	public static class Graph extends Group {

		private Graph(String name) {
			super(name);
		}

		/**
		 * Writes the root's header as a digraph and ignores the cluster flag, so the root is never
		 * prefixed with "cluster_".
		 */
		@Override
		protected void writeGroupStatement(Writer out)
				throws IOException {
			out.write("digraph ");
			out.write(makeStringLiteral(name));
		}

	}

	/**
	 * Matches backslash, braces, angle brackets and vertical bar, which DOT record labels treat as
	 * structure.
	 */
	private static final Pattern RECORD_LABEL_SPECIAL_CHAR = Pattern.compile("[\\\\{}<>|]");

	/**
	 * Escape the given string so that it can be included as a record label piece.
	 */
	public static String escapeRecordLabelPiece(String s) {
		// Puts a backslash before each special character, e.g. a|b becomes a\|b and {x} becomes
		// \{x\}.
		return RECORD_LABEL_SPECIAL_CHAR.matcher(s).replaceAll("\\\\$0");
	}
}
