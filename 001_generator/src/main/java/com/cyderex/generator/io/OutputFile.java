/*
 * A File that writes its text through the owning OutputManager, either at once or on the manager's
 * writer threads. The text passes through prepareContent only when the write actually runs, so
 * subclasses can rewrite it.
 */
package com.cyderex.generator.io;

import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.base.Throwables;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * A file handled by an {@link OutputManager}.
 */
public class OutputFile extends File {
	private static final long serialVersionUID = -7420092181890369537L;
	
	private final OutputManager manager;

	/**
	 * Only the most recent asynchronous write is kept, so waitForWrites waits on that one alone.
	 */
	private Future<?> lastWriteResult = null;

	OutputFile(OutputManager manager, File parent, String child) {
		super(parent, child);
		this.manager = Preconditions.checkNotNull(manager);
	}

	public final void write(String data) throws IOException {
		write(data, null);
	}

	public final void write(String data, String encoding) throws IOException {
		manager.writeStringToFile(this, new ContentSupplier(data), encoding);
	}
	
	public final void writeAsync(String data) {
		writeAsync(data, null);
	}
	
	public final void writeAsync(String data, String encoding) {
		this.lastWriteResult = manager.writeStringToFileAsync(this, new ContentSupplier(data), encoding);
	}
	
	public void waitForWrites() throws InterruptedException, IOException {
		try {
			this.lastWriteResult.get();
		} catch (ExecutionException e) {
			Throwable cause = e.getCause();
			Throwables.propagateIfInstanceOf(cause, IOException.class);
			Throwables.propagate(cause);
		}
	}
	
	protected String prepareContent(String data) {
		return data;
	}
	
	/**
	 * Being an inner class, it calls prepareContent on the enclosing file, so an override applies
	 * even on a writer thread.
	 */
	private final class ContentSupplier implements Supplier<String> {
		private final String content;
		
		private ContentSupplier(String content) {
			assert content != null;
			this.content = content;
		}

		@Override
		public String get() {
			return prepareContent(content);
		}
	}
}
