package com.cyderex.commons.net;

import com.google.common.base.Preconditions;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Client end of the host's event socket on this machine, for reporting the progress of a task.
 * <p>
 * Every event is one UTF-8 text line of tab-separated fields:
 * <code>DETAILS&lt;tab&gt;taskName&lt;tab&gt;details</code> or
 * <code>WORKED&lt;tab&gt;taskName&lt;tab&gt;work</code>.
 * A failure in sending is logged and the event dropped: reporting never breaks the task.
 */
public class EventSocketClient implements Closeable {

	private final Socket socket;
	private final Writer writer;

	/**
	 * Connects to the host's event socket.
	 * @param port the port of the event socket on the loopback address
	 * @throws IOException if the connection fails
	 */
	public EventSocketClient(int port) throws IOException {
		this.socket = new Socket(InetAddress.getLoopbackAddress(), port);
		this.writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
	}

	/**
	 * Sends the details of the step of a task being worked.
	 * @param taskName the task name
	 * @param details a one-line description of the step
	 */
	public void sendTaskDetails(String taskName, String details) {
		send("DETAILS", taskName, details);
	}

	/**
	 * Sends the units of work done in a task since the last report.
	 * @param taskName the task name
	 * @param work the units of work done
	 */
	public void sendTaskWorked(String taskName, int work) {
		send("WORKED", taskName, String.valueOf(work));
	}

	private synchronized void send(String kind, String taskName, String value) {
		Preconditions.checkNotNull(taskName);
		try {
			writer.write(kind + '\t' + clean(taskName) + '\t' + clean(value) + '\n');
			writer.flush();
		} catch (IOException e) {
			System.err.println("Unable to send event to port " + socket.getPort() + ": " + e);
		}
	}

	private static String clean(String field) {
		return String.valueOf(field).replaceAll("[\t\r\n]", " ");
	}

	/**
	 * Closes the connection.
	 */
	@Override
	public synchronized void close() throws IOException {
		socket.close();
	}
}
