/*
 * Builds the JavaScript that JSP pages use to send an event through ajaxRequest. Both public
 * methods resolve the page, unwrap a layout event to its interaction element, require a followed
 * navigation flow, and decide whether the event submits a form. doGetAjaxRequestOptions then
 * assembles the option map, adding waiting-dialog settings from doGetAjaxWaitingWindowOptions. Two
 * static formatters turn strings and maps into JavaScript literal text.
 */
package com.cyderex.generator.helpers.webold;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.cyderex.commons.transform.groovy.mixin.MixinImplied;
import com.cyderex.commons.transform.groovy.mixin.MixinMethod;
import com.cyderex.generator.helpers.HtmlHelper;
import com.cyderex.generator.helpers.mixin.NullValue;
import com.cyderex.model.elements.BoundaryEventElements;
import com.cyderex.model.elements.EventElements;
import com.cyderex.model.elements.LayoutEventElements;
import com.cyderex.model.elements.MElements;
import com.cyderex.model.elements.NavigationFlowElements;
import com.cyderex.model.query.webold.OldWebExplorer;
import com.cyderex.model.web.elements.PageElements;

import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringEscapeUtils;
import org.dom4j.Element;

public final class JspHtmlHelper
	extends HtmlHelper<OldWebExplorer, OldWebHelpersBean> {
	JspHtmlHelper(OldWebHelpersBean helpers) {
		super(helpers);
	}

	@MixinMethod(documented = true)
	@Nullable
	public String getAjaxRequestCall(
		Element eventOrLayoutEvent, @Nullable String position, @MixinImplied(NullValue.class) @Nullable Map<String, String> additionalOptions) {
		// The page currently being generated takes precedence. Only without one is the event's own
		// top panel used, and get() throws if there is none.
		Element panel = (Element) wr.get("currentTopPage");
		if (panel == null) {
			panel = MElements.getClosestTopPanel(eventOrLayoutEvent).get();
		}

		// Validate request

		Element event;

		// A layout event stands for its interaction element, which is the event used from here on,
		// so a layout event with no interaction element is rejected.
		if (LayoutEventElements.is(eventOrLayoutEvent)) {
			event =
				(Element) LayoutEventElements.getInteractionElement(eventOrLayoutEvent)
				.orNull();
			Preconditions.checkArgument(event != null,
				"Layout event is not associated with an event - %s", eventOrLayoutEvent);
		}
		else {
			Preconditions.checkArgument(BoundaryEventElements.is(eventOrLayoutEvent),
				"Not an event nor a layout event - %s", eventOrLayoutEvent);
			event = eventOrLayoutEvent;
		}

		Element navFlow = (Element) EventElements.getFollowedFlow(event).orNull();
		Preconditions.checkArgument(navFlow != null, "Event has no flow - %s", event);

		// Validation runs before this check, so bad arguments fail even for non-Ajax events.
		// Non-Ajax events then get null instead of a call.
		if (!helpers.getRuntime().isAjaxEvent(event))
			return null;

		// Obtain options

		Element viewComp = MElements.getClosestFloating(event);

		String eventId = MElements.getId(event);
		// The event is form-based when its id is among the submit layout event ids of its closest
		// floating component. This flag decides both the URL and the options.
		boolean formBased =
			explorer.layoutModel().getSubmitLayoutEventIds(viewComp).contains(eventId);

		// Write call

		String url;
		// Form-based calls pass the quoted form bean name. Otherwise the URL is a single-quoted
		// cyderex:Link tag with the event runtime id, the position if given, and selectiveRefresh
		// only for selective refresh events.
		if (formBased) {
			url = toJavaScriptString(helpers.getMVC().getFormBeanName(panel));
		}
		else {
			StringBuilder s = new StringBuilder("'<cyderex:Link link=\"");
			s.append(helpers.getMVC().getEventRuntimeId(event));
			s.append("\"");
			if (position != null) {
				s.append(" position=\"");
				s.append(position);
				s.append("\"");
			}
			if (explorer.webModel().isSelectiveRefreshEvent(event)) {
				s.append(" selectiveRefresh=\"true\"");
			}
			s.append("/>'");
			url = s.toString();
		}

		Map<String, String> options =
			doGetAjaxRequestOptions(event, navFlow, panel, formBased);
		// Caller options are merged last, so they override computed keys of the same name.
		if (additionalOptions != null) {
			options.putAll(additionalOptions);
		}

		// The result has the shape ajaxRequest(url, $H({isForm: true, pressedLink: '...', ...})).
		return new StringBuilder("ajaxRequest(").append(url).append(", $H(").append(
			toJavaScriptObject(options)).append("))").toString();
	}

	/**
	 * Same validation and form detection as getAjaxRequestCall, but without the isAjaxEvent check
	 * and without caller options.
	 */
	@MixinMethod(documented = true)
	public Map<String, String> getAjaxRequestOptions(
		Element eventOrLayoutEvent, @Nullable String position) {
		Element panel = (Element) wr.get("currentTopPage");
		if (panel == null) {
			panel = MElements.getClosestTopPanel(eventOrLayoutEvent).get();
		}

		// Validate request

		Element event;

		if (LayoutEventElements.is(eventOrLayoutEvent)) {
			event =
				(Element) LayoutEventElements.getInteractionElement(eventOrLayoutEvent)
				.orNull();
			Preconditions.checkArgument(event != null,
				"Layout event is not associated with an event - %s", eventOrLayoutEvent);
		}
		else {
			Preconditions.checkArgument(BoundaryEventElements.is(eventOrLayoutEvent),
				"Not an event nor a layout event - %s", eventOrLayoutEvent);
			event = eventOrLayoutEvent;
		}

		Element navFlow = (Element) EventElements.getFollowedFlow(event).orNull();
		Preconditions.checkArgument(navFlow != null, "Event has no flow - %s", event);

		// Obtain options

		Element viewComp = MElements.getClosestFloating(event);

		String eventId = MElements.getId(event);
		boolean formBased =
			explorer.layoutModel().getSubmitLayoutEventIds(viewComp).contains(eventId);

		return doGetAjaxRequestOptions(event, navFlow, panel, formBased);
	}

	/**
	 * Values are stored as ready-made JavaScript expressions: strings are quoted through
	 * toJavaScriptString, while booleans and the nested $H(...) object stay raw. The linked map
	 * keeps insertion order, which becomes the key order of the generated object. For form-based
	 * events, pressedLink is "button:" plus the runtime id.
	 */
	private Map<String, String> doGetAjaxRequestOptions(
		Element event, Element navFlow, Element page, boolean formBased) {
		assert NavigationFlowElements.is(navFlow);
		assert PageElements.isTop(page);

		String eventId = helpers.getMVC().getEventRuntimeId(event);
		Map<String, String> options = Maps.newLinkedHashMap();

		if (formBased) {
			options.put("isForm", "true");
			options.put("pressedLink", toJavaScriptString("button:" + eventId));
			options.put("selectiveRefresh", Boolean.toString(
				explorer.webModel().isSelectiveRefreshEvent(event)));
		}
		else {
			options.put("pressedLink", toJavaScriptString(eventId));
		}

		options
		.put("sourcePage", toJavaScriptString(helpers.getMVC().getPageRuntimeId(page)));

		// An empty callback attribute is treated like a missing one.
		String onFailureCallback =
			Strings.emptyToNull(navFlow.attributeValue("ajaxOnFailureCallback"));
		if (onFailureCallback != null) {
			options.put("onFailureCallback", toJavaScriptString(onFailureCallback));
		}

		// Only the exact value "true" turns on the waiting dialog.
		if ("true".equals(navFlow.attributeValue("ajaxOpenWaitingDialog"))) {
			options.put("waitingWindow", new StringBuilder("$H(").append(
				toJavaScriptObject(doGetAjaxWaitingWindowOptions(navFlow))).append(")")
			.toString());
		}

		return options;
	}

	/**
	 * Each absent attribute falls back to a default: width 200, height 100, message key
	 * ajax.computingRequest, minimum duration 1000 and an empty class name. An attribute present
	 * but empty stays empty. The message becomes a single-quoted spring:message tag, while width,
	 * height and duration are inserted as bare values.
	 */
	private Map<String, String> doGetAjaxWaitingWindowOptions(Element navFlow) {
		assert NavigationFlowElements.is(navFlow);

		String width = MoreObjects.firstNonNull(navFlow.attributeValue("ajaxWaitingDialogWidth"),
			"200");
		String height = MoreObjects.firstNonNull(navFlow.attributeValue("ajaxWaitingDialogHeight"),
			"100");
		String message =
			MoreObjects.firstNonNull(navFlow.attributeValue("ajaxWaitingDialogMessage"),
				"ajax.computingRequest");
		String duration =
			MoreObjects.firstNonNull(navFlow.attributeValue("ajaxWaitingDialogMinDuration"),
				"1000");
		String className =
			MoreObjects.firstNonNull(navFlow.attributeValue("ajaxWaitingDialogClassName"), "");

		Map<String, String> options = Maps.newLinkedHashMap();
		options.put("message", new StringBuilder("'<spring:message code=\"").append(
			message).append("\"/>'").toString());
		options.put("width", width);
		options.put("height", height);
		options.put("duration", duration);
		options.put("className", toJavaScriptString(className));

		return options;
	}

	/**
	 * Escapes with commons-lang escapeJavaScript and wraps the result in single quotes, so O'Neil
	 * becomes 'O\'Neil'.
	 */
	private static String toJavaScriptString(String string) {
		return new StringBuilder("'").append(StringEscapeUtils.escapeJavaScript(string)).append("'")
			.toString();
	}

	/**
	 * Joins entries as key: value, separated by ", ", inside braces, quoting neither keys nor
	 * values. An empty map yields {}, and {a=1, b='x'} gives {a: 1, b: 'x'}.
	 */
	private static String toJavaScriptObject(Map<String, String> properties) {
		StringBuilder s = new StringBuilder("{");
		boolean first = true;
		for (Map.Entry<String, String> property : properties.entrySet()) {
			if (first) {
				first = false;
			}
			else {
				s.append(", ");
			}
			s.append(property.getKey());
			s.append(": ");
			s.append(property.getValue());
		}
		s.append("}");
		return s.toString();
	}
}
