/*
 * Describes a span from a start node to an end node that attaches itself to a builder's path
 * between two indexed vectors.
 */
package com.cyderex.generator.runmodel.analysis;

import com.cyderex.generator.runmodel.Node;

interface FlowAttachment {
  Node getAttachStart();
  Node getAttachEnd();
  void attachToPath(Flow.Builder builder, int startIndex, Node.Vector startVector, int endIndex, Node.Vector endVector);
}
