/*
 * Creates synthetic flow elements for auto links, validation failures, events and the wildcard
 * star flow, and reuses them on later calls. createSpecialFlow builds each flow in its own
 * detached "Events" element, under an OnSelectEvent with the same id. It marks the flow as special
 * and adds a kind-specific marker, and the is… checks read those markers. Per-owner flows are kept
 * in WeakHashMaps, and each map is also the lock held for its lookup and insert.
 */
package com.cyderex.generator.logic;

import com.google.common.base.Preconditions;
import com.cyderex.model.elements.MElements;

import java.util.Map;
import java.util.WeakHashMap;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

final class ModelDOM {

  private ModelDOM() {}
  
  static Element getAutoFlow(final Element page) {
    Preconditions.checkNotNull(page);
    synchronized (AUTO_FLOWS) {
      Element flow = AUTO_FLOWS.get(page);
      if (flow == null) {
        flow = createSpecialFlow(page.attributeValue("id") + ".auto-link", "_autoFlow");
        // ajaxEnabled is added when the owner is named MasterContainer or its
        // ignoreMasterContainer attribute is anything but "true". Example: a page with
        // ignoreMasterContainer="true" gets none, while one with the attribute missing gets it.
        if ("MasterContainer".equals(page.getName()) || !"true".equals(page.attributeValue("ignoreMasterContainer"))) {
          flow.addAttribute("ajaxEnabled", "true");
        }
        AUTO_FLOWS.put(page, flow);
      }
      return flow;
    }
  }
  
  static boolean isAutoFlow(Element flow) {
    return isSpecialFlow(flow, "_autoFlow");
  }
  
  static Element getValidationFailedFlow(final Element panel) {
    Preconditions.checkNotNull(panel);
    synchronized (VF_FLOWS) {
      Element flow = VF_FLOWS.get(panel);
      if (flow == null) {
        // Every panel's validation-failed flow gets the same id, "validation-failed", yet each
        // panel gets its own element.
        flow = createSpecialFlow("validation-failed", "_validationFailedFlow");
        if ("MasterContainer".equals(panel.getName()) || !"true".equals(panel.attributeValue("ignoreMasterContainer"))) {
          flow.addAttribute("ajaxEnabled", "true");
        }
        VF_FLOWS.put(panel, flow);
      }
      return flow;
    }
  }
  
  static boolean isValidationFailedFlow(Element flow) {
    return isSpecialFlow(flow, "_validationFailedFlow");
  }
  
  static Element getEventFlow(Element event) {
    Preconditions.checkNotNull(event);
    synchronized (EVENT_FLOWS) {
      Element flow = EVENT_FLOWS.get(event);
      if (flow == null) {
        flow = createSpecialFlow(event.attributeValue("id") + ".event", "_eventFlow");
        // The ajax decision for an event is based on its closest top panel, not on the event
        // itself, and the code assumes such a panel exists.
        Element panel = MElements.getClosestTopPanel(event).get();
        if ("MasterContainer".equals(panel.getName()) || !"true".equals(panel.attributeValue("ignoreMasterContainer"))) {
          flow.addAttribute("ajaxEnabled", "true");
        }
        EVENT_FLOWS.put(event, flow);
      }
      return flow;
    }
  }
  
  static boolean isEventFlow(Element flow) {
    return isSpecialFlow(flow, "_eventFlow");
  }
  
  static Element getStarFlow() {
    // The one-slot array serves as both a lazy holder and a lock, so a single star flow is shared
    // by all callers.
    synchronized (STAR_FLOWS) {
      Element flow = STAR_FLOWS[0];
      if (flow == null) {
        flow = createSpecialFlow("*", "_starFlow");
        STAR_FLOWS[0] = flow;
      }
      return flow;
    }
  }
  
  static boolean isStarFlow(Element flow) {
    return isSpecialFlow(flow, "_starFlow");
  }
  
  /**
   * Checks the shared marker that all four kinds carry, whereas the private overload checks one
   * kind's marker.
   */
  static boolean isSpecialFlow(Element flow) {
    return flow != null
      && "true".equals(flow.attributeValue("_specialFlow"));
  }
  
  static boolean isSpecialEvent(Element event) {
    return event != null
      && "true".equals(event.attributeValue("_specialEvent"));
  }
  
  ////////////
  // Helpers
  
  private static final Map<Element, Element> AUTO_FLOWS = new WeakHashMap<Element, Element>();
  /**
   * The keys are held weakly and each flow is built in its own detached element that does not
   * refer back to its owner. An entry can therefore be dropped once its owner element is no longer
   * reachable elsewhere.
   */
  private static final Map<Element, Element> VF_FLOWS = new WeakHashMap<Element, Element>();
  private static final Map<Element, Element> EVENT_FLOWS = new WeakHashMap<Element, Element>();
  private static final Element[] STAR_FLOWS = new Element[1];
  
  
  private static Element createSpecialFlow(String id, String markerAttributeName) {
    Element eventsBag = DocumentFactory.getInstance().createElement("Events");
    // The flow is nested under a matching special event, so code that goes from a flow to its
    // parent event finds one marked with _specialEvent.
    Element event = eventsBag.addElement("OnSelectEvent");
    event.addAttribute("id", id);
    event.addAttribute("_specialEvent", "true");
    Element flow = event.addElement("NavigationFlow");
    flow.addAttribute("id", id);
    flow.addAttribute("_specialFlow", "true");
    flow.addAttribute(markerAttributeName, "true");
    return flow;
  }
  
  private static boolean isSpecialFlow(Element flow, String markerAttributeName) {
    return flow != null
      && "true".equals(flow.attributeValue(markerAttributeName));
  }
}
