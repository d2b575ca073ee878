/*
 * Creates output files under a base folder and performs their writes, either synchronously on the
 * caller's thread or on a small thread pool created on the first asynchronous write. Asynchronous
 * writes require an exception handler closure to be set first. waitForAllWrites drains and drops
 * the current pool, and later writes start a new one. After dispose, getFile, getDescriptorFile,
 * the write methods and waitForAllWrites throw IllegalStateException.
 */
package com.cyderex.generator.io;

import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.cyderex.model.query.Context;

import groovy.lang.Closure;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

public final class OutputManager {
	private static final int WRITE_THREADS = 2;

	private final File base;

	private ExecutorService writesExecutor = null;

	private Closure<?> writeExceptionCallback = null;
	
	private volatile boolean disposed = false;
	
	/**
	 * Passed to each descriptor file when it is created, so changing it later does not affect
	 * files already handed out.
	 */
	private boolean forceChanges = true;
	
	public OutputManager(final File base, Context context) {
		this.base = Preconditions.checkNotNull(base);
	}

	public void setWriteExceptionHandler(Closure<?> exceptionHandler) {
		this.writeExceptionCallback = exceptionHandler;
	}
	
	public void setForceChanges(boolean forceChanges) {
		this.forceChanges = forceChanges;
	}

	public OutputFile getFile(String path) {
		checkDisposed();
		return new OutputFile(this, base, path);
	}
	
	public DescriptorFile getDescriptorFile(String path) {
		checkDisposed();
		return new DescriptorFile(this, base, path, forceChanges);
	}

	void writeStringToFile(File file, Supplier<String> dataSupplier, String encoding) throws IOException {
		checkDisposed();
		doWriteStringToFile(file, dataSupplier, encoding);
	}
	
	Future<?> writeStringToFileAsync(File file, Supplier<String> dataSupplier, String encoding) {
		Preconditions.checkNotNull(file);
		Preconditions.checkNotNull(dataSupplier);
		checkDisposed();
		// The handler is checked here because failures of pooled writes have no caller to throw
		// to.
		if (writeExceptionCallback == null) {
			throw new UnsupportedOperationException(
					"Asynchronous writes are not supported");
		}
		synchronized (this) {
			// The pool is created lazily and under the lock, so concurrent first writes share one
			// pool.
			if (writesExecutor == null) {
				writesExecutor = Executors.newFixedThreadPool(WRITE_THREADS);
			}
			// The handler is captured now; replacing it later does not affect queued tasks.
			FileWriteTask task = new FileWriteTask(file, dataSupplier, encoding, writeExceptionCallback);
			return writesExecutor.submit(task);
		}
	}

	public void waitForAllWrites() throws InterruptedException {
		checkDisposed();
		ExecutorService executor = null;
		// The pool is detached under the lock so that new writes go to a fresh pool instead of one
		// being shut down.
		synchronized (this) {
			executor = this.writesExecutor;
			this.writesExecutor = null;
		}
		if (executor != null) {
			executor.shutdown();
			// Waits up to one hour; on timeout it returns without reporting that writes are still
			// running.
			executor.awaitTermination(3600L, TimeUnit.SECONDS);
		}
	}
	
	private void checkDisposed() {
		Preconditions.checkState(!disposed, "Output manager is disposed");
	}
	
	public void dispose() {
		if (disposed) {
			return;
		}
		disposed = true;
		// Queued writes still run after shutdown, but nothing waits for them.
		synchronized (this) {
			if (writesExecutor != null) {
				writesExecutor.shutdown();
				writesExecutor = null;
			}
		}
	}

	private static final class FileWriteTask implements Runnable {
		private final File file;
		private final Supplier<String> dataSupplier;
		private final String encoding;
		private final Closure<?> writeExceptionCallback;

		private FileWriteTask(File file, Supplier<String> dataSupplier, String encoding, Closure<?> failureCallback) {
			assert file != null; 
			assert dataSupplier != null;
			assert failureCallback != null;
			this.file = file;
			this.dataSupplier = dataSupplier;
			this.encoding = encoding;
			this.writeExceptionCallback = failureCallback;
		}

		@Override
		public void run() {
			try {
				// Only Exception subclasses go to the handler, with the file and the exception as
				// arguments. The future then completes normally, and only errors reach
				// waitForWrites.
				doWriteStringToFile(file, dataSupplier, encoding);
			} catch (Exception e) {
				writeExceptionCallback.call(new Object[] { file, e });
			}
		}
	}
	
	private static void doWriteStringToFile(File file, Supplier<String> dataSupplier, String encoding) throws IOException {
		// The content is computed just before writing, on the thread doing the write; a null
		// encoding makes Commons IO use the platform default.
		String data = dataSupplier.get();
		FileUtils.writeStringToFile(file, data, encoding);
	}
}
