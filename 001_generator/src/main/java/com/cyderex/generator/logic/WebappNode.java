package com.cyderex.generator.logic;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.cyderex.generator.runmodel.AnalyzeContext;
import com.cyderex.generator.runmodel.Datum;
import com.cyderex.generator.runmodel.Node;
import com.cyderex.generator.runmodel.NodeSpurs;
import com.cyderex.generator.runmodel.OutputPolicy;

import java.util.Collections;
import java.util.Set;

import org.dom4j.Element;

/**
 * Node with optional tracking of source XML elements. It also keeps the inputs that satiate it
 * within a panel, so additional input producers can be restricted to non-intra-panel ones.
 */
class WebappNode extends Node implements TranslatedNode {
  
  /**
   * This flag is read when each node is constructed. Changing it affects only nodes created
   * afterwards.
   */
  static boolean trackSourceElements = false;
  
  private final Set<Element> sourceElements = 
      trackSourceElements ? Sets.<Element>newHashSet() : null;
  
  protected WebappNode(String id) {
    super(id);
  }
  
  @Override
  public final void addSourceElement(Element element) {
    // Null elements are ignored. When tracking is off, every call is a no-op.
    if (sourceElements != null && element != null) {
      sourceElements.add(element);
    }
  }

  @Override
  public final Set<Element> getSourceElements() {
    // Throws IllegalStateException for nodes created while tracking was off.
    Preconditions.checkState(sourceElements != null,
        "Source elements are not being tracked");
    return Collections.unmodifiableSet(sourceElements);
  }
  
  /**
   * Created lazily. Null means no intra-panel satiating input has been added yet.
   */
  private Set<WebappDatum> intraPanelSatiatingInputs = null;
  
  @Override
  protected void handleAddedInput(Datum datum) {
    if (datum instanceof WebappDatum && ((WebappDatum) datum).isIntraPanelSatiating()) {
      if (intraPanelSatiatingInputs == null) {
        intraPanelSatiatingInputs = Sets.newHashSet();
      }
      intraPanelSatiatingInputs.add((WebappDatum) datum);
    }
  }
  
  @Override
  protected void handleRemovedOutput(Datum datum) {
    if (datum instanceof WebappDatum && ((WebappDatum) datum).isIntraPanelSatiating()) {
      if (intraPanelSatiatingInputs != null) {
        intraPanelSatiatingInputs.remove(datum);
      }
    }
  }
  
  @Override
  protected Set<Node> getAdditionalInputProducers(Datum input, NodeSpurs spurs, AnalyzeContext analyzeContext) {
    Set<Datum> renewedInputs = spurs.getRenewedInputs();
    // A null filter keeps every producer.
    Predicate<Node> filter = null;
    // NB: Non-business storages like SPECIAL just don't have additional inputs
    if (input.getStorage().isNonBusiness()) {
      return ImmutableSet.of();
    }
    if (intraPanelSatiatingInputs != null) {
      boolean satiatingInputFound = false;
      for (Datum satiatingInput : intraPanelSatiatingInputs) {
        if (renewedInputs.contains(satiatingInput)) {
          satiatingInputFound = true;
          break;
        }
      }
      if (satiatingInputFound) {
        // This node is intra-panel satiated by a renewed input, so acting
        // as an entry on the intra-panel flow is not possible
        filter = NON_INTRAPANEL_PRODUCER;
      }
    }
    Set<Node> producers = getAdditionalBusinessInputProducers(input, spurs, analyzeContext);
    if (filter != null) {
      // Sets.filter returns a live view over the producer set, not a copy.
      producers = Sets.filter(producers, filter);
    }
    return producers;
  }
  
  private Set<Node> getAdditionalBusinessInputProducers(Datum input, NodeSpurs spurs, AnalyzeContext analyzeContext) {
    Set<Node> availableProducers = spurs.getAvailableInputProducers(input);
    if (input instanceof WebappDatum && ((WebappDatum) input).isSelfUpdated()) {
      // This applies only when the node itself is the sole available producer of the input.
      if (availableProducers.equals(ImmutableSet.of(this))) {
        // Self-updated inputs contribute to actual business logic only when they
        // are directly connected to value producers, which is an odd thing to do
      return spurs.getUnavailableInputProducers(input);
      }
    }
    if (input instanceof WebappDatum && ((WebappDatum) input).isClearOnNewInputValues()) {
      if (!spurs.getRenewedInputs().isEmpty()) {
        // Variable is cleared as soon as some other input renewal occurs:
        // actual input determines whether some renewal will occur
        return ImmutableSet.of();
      }
    }
    if (input instanceof WebappDatum && ((WebappDatum) input).isClearOnIncomingFlowClick()) {
      if (spurs.getEntryGate() instanceof WebappGate) {
        Element gateFlow = ((WebappGate) spurs.getEntryGate()).getIntrapanelFlow();
        if (gateFlow != null && getIncomingFlows(analyzeContext).contains(gateFlow)) {
          // Variable is cleared as soon as the user clicks on some flow that
          // may lead to the activation of an input: actual input entry through
          // a gate or gate-equivalent flow determines whether some renewal will occur
          return ImmutableSet.of();
        }
      }
    }
    if (WebappStorage.LOCAL_CONTEXT.equals(input.getStorage())
        && availableProducers.isEmpty()) {
      // Variable is live only insofar as some interaction (like a form submission) occurs:
      // if this actually is not the case we do not resort to additional inputs like
      // business inputs
      return spurs.getUnavailableInputProducers(input);
    }
    if (WebappStorage.LOCAL_CONTEXT.equals(input.getStorage())) {
      // The final condition looks at "local context" inputs which are redundant, as follows:
      //   - node is activated from entry gate, so local context is empty
      //   - there is a producer passing-through the desired local context 
      //     variable from its input
      boolean availableOnlyRedundant = true;
      // Producers that are not PropagationNodes count as redundant here. With no available
      // producers at all, the flag stays true.
      for (Node producer : availableProducers) {
        if (producer instanceof PropagationNode && !((PropagationNode) producer).isRedundantOutput(input)) {
          availableOnlyRedundant = false;
          break;
        }
      }
      if (availableOnlyRedundant) {
        // all available producers re-produce the same value lc variable received in input
        Set<Node> unavailableProducers = spurs.getUnavailableInputProducers(input);
        boolean unavailableNonRedundant = false;
        for (Node producer : unavailableProducers) {
          boolean redundant;
          if (producer instanceof InteractionNode) {
            redundant = ((InteractionNode) producer).isRedundantOutput(input);
          } else if (producer instanceof WebappGate) {
            redundant = ((WebappGate) producer).isRedundantOutput(input);
          } else {
            redundant = false;
          }
          if (!redundant) {
            unavailableNonRedundant = true;
            break;
          }
        }
        if (availableOnlyRedundant && unavailableNonRedundant) {
          // all unavailable producers do not re-produce the same value lc variable received in input:
          // use only them
          return unavailableProducers;
        }
      }
    }
    // By default no additional producers are added.
    return ImmutableSet.of();
  }
  
  /**
   * Keeps producers that can act outside an intra-panel flow. Interactions are dropped, gates are
   * kept only when they have no intra-panel flow, and all other nodes are kept.
   */
  private static final Predicate<Node> NON_INTRAPANEL_PRODUCER = new Predicate<Node>() {
    @Override
    public boolean apply(Node node) {
      if (node instanceof InteractionNode) {
        // Interactions do not belong to panels
        return false;
      }
      if (node instanceof WebappGate) {
        if (((WebappGate) node).getIntrapanelFlow() == null) {
          return true;
        }
        return false;
      }
      return true;
    }
  };
  
  /**
   * Returns an empty set by default, so the clear-on-incoming-flow-click rule never fires unless a
   * subclass overrides this.
   */
  protected Set<Element> getIncomingFlows(AnalyzeContext analyzeContext) {
    return ImmutableSet.of();
  }
  
  @Override
  protected OutputPolicy getUnavailableOutputPolicy(Datum output, Set<Node> consumers, NodeSpurs spurs, AnalyzeContext analyzeContext) {
    // Internal outputs are checked first, so they get a computed value even if they are also
    // confidential.
    if (output instanceof WebappDatum && ((WebappDatum) output).isInternal()) {
      // These variables (like "current" controllers) are not present at runtime
      return OutputPolicy.PROVIDE_COMPUTED_VALUE;
    }
    if (isConfidentialOutput(output, analyzeContext)) {
      return OutputPolicy.DO_NOT_PROVIDE;
    }
    return OutputPolicy.PROVIDE_OLD_VALUE;
  }
  
  /**
   * Returns false by default, so unavailable outputs fall back to PROVIDE_OLD_VALUE.
   */
  protected boolean isConfidentialOutput(Datum output, AnalyzeContext analyzeContext) {
    return false;
  }
  
}
