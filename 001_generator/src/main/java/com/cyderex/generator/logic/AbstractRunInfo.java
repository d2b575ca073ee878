/*
 * Base for run-info objects: it holds the model provider plus the runtime helper, explorer and
 * explorer norms taken from it. It also has static helpers that write a debug string or graph to a
 * file. Subclasses compute their values while the helpers are set, then may call releaseHelpers.
 * dumpDebugInfo does nothing here.
 */
package com.cyderex.generator.logic;

import com.google.common.base.Preconditions;
import com.cyderex.generator.helpers.RuntimeHelper;
import com.cyderex.generator.runmodel.GraphHolder;
import com.cyderex.model.query.Explorer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public abstract class AbstractRunInfo {

	protected ModelProvider modelProvider;
	protected RuntimeHelper<?, ?> runtimeHelper;
	protected Explorer xp;
	protected ExplorerNorms xpn;
	
	protected AbstractRunInfo(ModelProvider modelProvider) {
		this.modelProvider = Preconditions.checkNotNull(modelProvider);
		this.runtimeHelper = modelProvider.getRuntimeHelper();
		this.xp = modelProvider.getExplorer();
		this.xpn = modelProvider.getExplorerNorms();
	}
	
	/**
	 * After this all four fields are null, so any later method that reads xp or xpn throws a
	 * NullPointerException.
	 */
	protected void releaseHelpers() {
		this.modelProvider = null;
		this.runtimeHelper = null;
		this.xp = null;
		this.xpn = null;
	}
	
	public void dumpDebugInfo(File directory) {
		
	}
	
	/**
	 * A null object writes nothing. Parent directories are created first, the text is written with
	 * the platform default charset, and an IOException is rethrown unchecked.
	 */
	protected static void writeStringRep(Object object, File outputFile) {
		if (null == object) return;
		outputFile.getParentFile().mkdirs();
		try {
			FileUtils.writeStringToFile(outputFile, object.toString());
		} catch (IOException e) {
			throw new RuntimeException("Error writing string representation", e);
		}
		
	}
	
	/**
	 * The writer is closed quietly in finally even when writeGraph throws; any IOException,
	 * including from opening the file, is rethrown unchecked.
	 */
	protected static void writeGraph(GraphHolder graphHolder, File outputFile) {
		if (null == graphHolder) return;
		try {
			outputFile.getParentFile().mkdirs();
			FileWriter out = new FileWriter(outputFile);
			try {
				graphHolder.writeGraph(out);
				out.flush();
			} finally {
				IOUtils.closeQuietly(out);
			}
		} catch (IOException e) {
			throw new RuntimeException("Error writing graph", e);
		}
		
	}
	
}
