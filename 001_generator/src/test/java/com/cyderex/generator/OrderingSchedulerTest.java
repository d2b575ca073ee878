/*
 * Tests OrderingScheduler, which processes model elements in groups and reports progress over an
 * event socket. A small model of pages and units is wired so that a page relates to the units it
 * shows and a unit to the page it links to. Each group's closure records the id of the element it
 * processes. The first test runs a loopback server that collects the client's tab-separated lines
 * and checks both the processing order and the reported progress; the second runs with no client.
 */
package com.cyderex.generator;

import static org.junit.Assert.assertEquals;

import com.cyderex.commons.net.EventSocketClient;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import groovy.lang.Closure;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Test;

public class OrderingSchedulerTest {

	/** Pages show units, units link to pages: each page's units come right after the page. */
	private static final String MODEL = "<Project>"
			+ "<Page id='p1' units='u2'/><Page id='p2' units='u3'/>"
			+ "<Unit id='u1' page='p2'/><Unit id='u2'/><Unit id='u3' page='p1'/><Unit id='u4'/>"
			+ "</Project>";

	/**
	 * Synchronized list of ids in processing order, shared by both group closures.
	 */
	private final List<String> processed = Collections.synchronizedList(Lists.<String>newArrayList());

	@Test
	public void processesRelatedElementsInOrderAndReportsProgress() throws Exception {
		// Port 0 picks a free port, and a backlog of 1 is enough for the single loopback client.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			final List<String> received = Lists.newArrayList();
			// Collects every line until the client closes the connection; an error is recorded as
			// a line, so the assertions below fail instead of the problem going unseen.
			Thread listener = new Thread(() -> {
				try (Socket socket = server.accept();
						BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
					for (String line = in.readLine(); line != null; line = in.readLine()) {
						received.add(line);
					}
				} catch (Exception e) {
					received.add("ERROR " + e);
				}
			});
			listener.start();
			// Closing the client ends the stream, which lets the listener's read loop finish
			// before the join.
			try (EventSocketClient client = new EventSocketClient(server.getLocalPort())) {
				newScheduler().process(client, "Generate", 12);
			}
			// Waits at most ten seconds so that a stuck listener cannot hang the test.
			listener.join(10000);

			// Each page is followed by the units it shows, p1 then u2 and p2 then u3, and the
			// remaining units u1 and u4 follow.
			assertEquals(ImmutableList.of("p1", "u2", "p2", "u3", "u1", "u4"), processed);
			int worked = 0;
			List<String> details = Lists.newArrayList();
			for (String line : received) {
				// Each line holds a kind, the task name and a value separated by tabs: WORKED
				// lines carry an amount, DETAILS lines a text.
				String[] fields = line.split("\t");
				assertEquals("Generate", fields[1]);
				if (fields[0].equals("WORKED")) {
					worked += Integer.parseInt(fields[2]);
				} else {
					assertEquals("DETAILS", fields[0]);
					details.add(fields[2]);
				}
			}
			// Details appear only for p1, p2, u1 and u4, the elements not reached through a
			// relationship, each numbered within the size of its group.
			assertEquals(ImmutableList.of("Page (1 of 2): p1", "Page (2 of 2): p2", "Unit (3 of 4): u1", "Unit (4 of 4): u4"), details);
			// The WORKED amounts must add up to the 12 passed to process.
			assertEquals(12, worked);
		}
	}

	@Test
	public void processesEverythingWithoutClient() throws Exception {
		// Null client, null task name and zero work: the processing order must be the same without
		// any reporting.
		newScheduler().process(null, null, 0);
		assertEquals(ImmutableList.of("p1", "u2", "p2", "u3", "u1", "u4"), processed);
	}

	private OrderingScheduler newScheduler() throws Exception {
		final Document model = DocumentHelper.parseText(MODEL);
		Element project = model.getRootElement();
		OrderingScheduler scheduler = new OrderingScheduler("Test");
		// Both groups record the element id, so processed shows how the two groups interleave.
		scheduler.addGroup("page", closure(e -> processed.add(e.attributeValue("id"))));
		scheduler.addGroup("unit", closure(e -> processed.add(e.attributeValue("id"))));
		// A page's related units come from its space-separated units attribute, and a unit's
		// related page from its page attribute.
		scheduler.addGroupRelationship("page", "unit", closure(e -> byIds(model, e.attributeValue("units"))));
		scheduler.addGroupRelationship("unit", "page", closure(e -> byIds(model, e.attributeValue("page"))));
		scheduler.addElements("page", project.elements("Page"));
		scheduler.addElements("unit", project.elements("Unit"));
		return scheduler;
	}

	/**
	 * Looks up each id with an XPath over the whole document; a missing attribute yields an empty
	 * list.
	 */
	private static List<Element> byIds(Document model, String ids) {
		List<Element> elements = Lists.newArrayList();
		if (ids != null) {
			for (String id : ids.split(" ")) {
				elements.add((Element) model.selectSingleNode("//*[@id='" + id + "']"));
			}
		}
		return elements;
	}

	/**
	 * Adapts a Java function to a Groovy Closure with a null owner, using only the first argument
	 * cast to Element.
	 */
	private static Closure<Object> closure(final java.util.function.Function<Element, Object> f) {
		return new Closure<Object>(null) {
			@Override
			public Object call(Object... args) {
				return f.apply((Element) args[0]);
			}
		};
	}
}
