/*
 * Builds JavaScript call expressions, as strings, for generated mobile screens. One fetches the
 * view of the component that a layout element shows. The other throws an event from either an
 * event element or a layout-event element. Identifiers are escaped as JavaScript string content
 * before they are embedded between quotes.
 */
package com.cyderex.generator.helpers.mobile;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.cyderex.commons.transform.groovy.mixin.MixinImplied;
import com.cyderex.commons.transform.groovy.mixin.MixinMethod;
import com.cyderex.generator.helpers.HtmlHelper;
import com.cyderex.generator.helpers.mixin.NullValue;
import com.cyderex.model.elements.BoundaryEventElements;
import com.cyderex.model.elements.LayoutEventElements;
import com.cyderex.model.elements.MElements;
import com.cyderex.model.query.mobile.MobileExplorer;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringEscapeUtils;
import org.dom4j.Element;

/**
 * The <code>AjsHtmlHelper</code> builds the script expressions used by the generated screen
 * templates to access component views and to throw events.
 */
public final class AjsHtmlHelper extends HtmlHelper<MobileExplorer, MobileHelpersBean> {

  AjsHtmlHelper(final MobileHelpersBean helpers) {
    super(helpers);
  }

  @MixinMethod(documented = true, name = "getView")
  public String getViewExpression(final Element layoutElement) {
    // A layout element with no view component fails the check with IllegalArgumentException.
    // Otherwise, for component id c1, the result is screen.getComponentView('c1').
    Element viewComp =
        explorer.layoutModel().getViewComponent(layoutElement).orNull();
    Preconditions.checkArgument(viewComp != null,
        "Layout element is not associated with a view component - %s",
        layoutElement);
    String componentId = MElements.getId(viewComp);
    StringBuilder s = new StringBuilder("screen.getComponentView('");
    s.append(StringEscapeUtils.escapeJavaScript(componentId));
    s.append("')");
    return s.toString();
  }

  @MixinMethod(documented = true)
  public String getEventThrowExpression(final Element eventOrLayoutEvent,
      final @MixinImplied(NullValue.class) @Nullable String parameters) {
    Element panel = (Element) wr.get("currentTopScreen");
    if (panel == null) {
      panel = (Element) MElements.getClosestTopPanel(eventOrLayoutEvent).get();
    }
    Optional<Element> event;
    String eventType;
    // A layout event takes its type from its eventType attribute and its id from the linked
    // interaction element, which may be absent. Any other element must be a boundary event, and
    // its element name serves as the type.
    if (LayoutEventElements.is(eventOrLayoutEvent)) {
      event = LayoutEventElements.getInteractionElement(eventOrLayoutEvent);
      Preconditions.checkArgument(event != null,
          "Layout event is not associated with an event - %s", eventOrLayoutEvent);
      eventType = eventOrLayoutEvent.attributeValue("eventType");
    } else {
      Preconditions.checkArgument(BoundaryEventElements.is(eventOrLayoutEvent),
          "Not an event nor a layout event - %s", eventOrLayoutEvent);
      event = Optional.of(eventOrLayoutEvent);
      eventType = eventOrLayoutEvent.getName();
    }

    StringBuilder s = new StringBuilder("screen.throwEvent($event, '");
    s.append(StringEscapeUtils.escapeJavaScript(eventType)).append("', ");
    // An absent interaction element passes a literal null as the id. Example: type click, id e1
    // and parameters {x:1} give screen.throwEvent($event, 'click', 'e1', {x:1}). Parameters are
    // appended unescaped, as script text.
    if (event.isPresent()) {
      s.append("'")
          .append(StringEscapeUtils.escapeJavaScript(MElements.getId(event.get())))
          .append("'");
    } else {
      s.append("null");
    }
    if (parameters != null) {
      s.append(", ").append(parameters);
    }
    s.append(")");
    return s.toString();
  }

}
