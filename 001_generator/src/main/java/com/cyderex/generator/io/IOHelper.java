/*
 * Static file helpers for the generator: name filters for copying style, layout and generated
 * trees, a filtered recursive directory copy and a key=value map file format. copyDirectory checks
 * its arguments and hands off to doCopyDirectory, which recurses and applies the first filter pair
 * only to the source's direct children and the sub filters below them. serializeMap and
 * deserializeMap swallow every exception, which can leave a partial file or return a partial map.
 */
package com.cyderex.generator.io;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.AbstractFileFilter;
import org.apache.commons.io.filefilter.AndFileFilter;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;

public final class IOHelper {
	
	/**
	 * Rejects CVS and .svn directories and accepts everything else.
	 */
	public static final IOFileFilter CVS_AWARE_FILTER = 
		FileFilterUtils.makeCVSAware(FileFilterUtils.makeSVNAware(null));
	
	/**
	 * Rejects only directories named WEB-INF; a plain file of that name passes.
	 */
	public static final IOFileFilter NO_WEB_INF_FILTER = FileFilterUtils
			.notFileFilter(FileFilterUtils.and(FileFilterUtils
					.directoryFileFilter(), FileFilterUtils.nameFileFilter("WEB-INF")));
	
	public static final IOFileFilter CVS_AWARE_NO_WEB_INF_FILTER = 
		FileFilterUtils.makeCVSAware(NO_WEB_INF_FILTER);
	
	/**
	 * Judges by name alone, so the same rules apply to files and directories.
	 */
	public static final IOFileFilter STYLE_DIR_FILTER = new AbstractFileFilter() {
		public boolean accept(File dir, String name) {
			return (!name.equals("Components")
					&& !name.equals("NativePlugins") && !name.equals("META-INF")
					&& !name.equals("CVS") && !name.equals(".svn"));
		}
	};
	
	public static final IOFileFilter STYLE_FILE_FILTER = new AbstractFileFilter() {
		public boolean accept(File dir, String name) {
			return (!name.endsWith(".template") && !name.equals(".project")
					&& !name.equals("Layout.xml") && !name.equals("plugin.xml")
					&& !name.equals("build.properties")
					&& !name.equals("about.html") && !name.endsWith(".xsl")
					&& !name.endsWith(".page") && !name.equals("Licenses.txt"));
		}
	};
	
	public static final IOFileFilter THUMBS_FILE_FILTER = new AbstractFileFilter() {
		public boolean accept(File dir, String name) {
			// wrdefault/css/units.css is rejected, but other/css/units.css falls through to the
			// Thumbs.db check and is accepted.
			if (name.equals("units.css") && dir.getName().equals("css")) {
				File parentDir = dir.getParentFile();
				if (parentDir != null) {
					return !parentDir.getName().equals("wrdefault");
				}
			}
			return !name.equals("Thumbs.db");
		}
	};
	
	public static final IOFileFilter GENERATION_FILE_FILTER = new AbstractFileFilter() {
		public boolean accept(File dir, String name) {
			if (name.equals("units.css") && dir.getName().equals("css")) {
				File parentDir = dir.getParentFile();
				if (parentDir != null) {
					return !parentDir.getName().equals("wrdefault");
				}
			}
			return (!name.equals("Thumbs.db") && !name.equals("web.xml"));
		}
	};
	
	/**
	 * Like GENERATION_FILE_FILTER, but it also drops jar and class files.
	 */
	public static final IOFileFilter LAYOUT_FILE_FILTER = new AbstractFileFilter() {
		public boolean accept(File dir, String name) {
			File parentDir = dir.getParentFile();
			if (name.equals("units.css") && dir.getName().equals("css") && parentDir != null) {
				return !parentDir.getName().equals("wrdefault");
			}
			if (name.equals("Thumbs.db")) {
				return false;
			}			
			return (!name.equals("web.xml") && !name.endsWith(".jar") && !name.endsWith(".class"));
		}
	};
	
	private IOHelper() {
	}
	
	/**
	 * Returns null for a null or empty list, which doCopyDirectory treats as accepting everything.
	 */
	private static IOFileFilter concatFileFilters(List<IOFileFilter> fileFilters) {
		AndFileFilter filter = null;
		if (fileFilters != null && !fileFilters.isEmpty()) {
			filter = new AndFileFilter(fileFilters);
		}
		return filter;
	}
	
	public static void copyDirectory(File srcDir, File destDir, List<IOFileFilter> dirFilters, 
			List<IOFileFilter> fileFilters) throws IOException {
		IOFileFilter dirFilter = concatFileFilters(dirFilters);
		IOFileFilter fileFilter = concatFileFilters(fileFilters);
		// The combined filters serve as both the top-level filters and the sub filters, so they
		// apply at every depth.
		copyDirectory(srcDir, destDir, dirFilter, dirFilter, fileFilter, fileFilter);
	}
	
	public static void copyDirectory(File srcDir, File destDir, 
			IOFileFilter dirFilter, IOFileFilter fileFilter)
			throws IOException {
		copyDirectory(srcDir, destDir, dirFilter, dirFilter, fileFilter, fileFilter);
	}
	
	public static void copyDirectory(File srcDir, File destDir, 
			IOFileFilter dirFilter, IOFileFilter subDirFilter,
			IOFileFilter fileFilter, IOFileFilter subFileFilter)
			throws IOException {
		if (srcDir == null) {
			throw new NullPointerException("Source must not be null");
		} else if (destDir == null) {
			throw new NullPointerException("Destination must not be null");
		}
		if (!srcDir.exists()) {
			throw new FileNotFoundException("Source '" + srcDir
					+ "' does not exist");
		}
		if (!srcDir.isDirectory()) {
			throw new IOException("Source '" + srcDir
					+ "' exists but is not a directory");
		}
		// Comparing canonical paths catches the same directory reached through different spellings
		// or links.
		if (srcDir.getCanonicalPath().equals(destDir.getCanonicalPath())) {
			throw new IOException("Source '" + srcDir + "' and destination '"
					+ destDir + "' are the same");
		}
		doCopyDirectory(srcDir, destDir, 
				dirFilter, subDirFilter, fileFilter, subFileFilter);
	}
	
	private static void doCopyDirectory(File srcDir, File destDir, 
			IOFileFilter dirFilter, IOFileFilter subDirFilter,
			IOFileFilter fileFilter, IOFileFilter subFileFilter)
			throws IOException {
		if (destDir.exists()) {
			if (destDir.isDirectory() == false) {
				throw new IOException("Destination '" + destDir
						+ "' exists but is not a directory");
			}
		} else {
			if (!destDir.mkdirs()) {
				throw new IOException("Destination '" + destDir
						+ "' directory cannot be created");
			}
			// A newly created directory takes the source directory's timestamp.
			destDir.setLastModified(srcDir.lastModified());
		}
		if (!destDir.canWrite()) {
			throw new IOException("Destination '" + destDir
					+ "' cannot be written to");
		}
		File[] files = srcDir.listFiles();
		if (files == null) { // null if the directory cannot be listed
			throw new IOException("Failed to list contents of " + srcDir);
		}
		for (int i = 0; i < files.length; i++) {
			File destFile = new File(destDir, files[i].getName());
			if (files[i].isDirectory()) {
				if (dirFilter == null || dirFilter.accept(files[i])) {
					// A subdirectory passes the sub filters into both slots, so the top-level
					// filters never reach deeper levels.
					doCopyDirectory(files[i], destFile, subDirFilter, subDirFilter, 
							subFileFilter, subFileFilter);
				}
			} else if (fileFilter == null || fileFilter.accept(files[i])) {
				// A file is copied only when it is missing or its timestamp differs.
				// FileUtils.copyFile keeps the source date, so an unchanged file is skipped on the
				// next run.
				if (!destFile.exists()
						|| (destFile.lastModified() != files[i].lastModified())) {
					FileUtils.copyFile(files[i], destFile);
				}				
			}
		}
	}
	
	/**
	 * Writes the map entries to the file as key=value lines.
	 */
	public static void serializeMap(Map<String, String> map, File file) {
		// The old file is deleted first, so a failed write leaves no file or a partial one.
		file.delete();		
		BufferedWriter out = null;
		try {
			FileWriter fstream = new FileWriter(file);
			out = new BufferedWriter(fstream);
			Iterator<? extends Map.Entry<String, String>> iterator = map.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, String> entry = iterator.next();				
				// Lines follow the map's iteration order and use the platform line separator.
				out.write(entry.getKey() + "=" + entry.getValue() + SystemUtils.LINE_SEPARATOR);
			}
		} catch (Exception e) {
			// ignore
		} finally {
			IOUtils.closeQuietly(out);
		}
	}
	
	public static Map<String, String> deserializeMap(File file) {
		Map<String, String> result = new HashMap<String, String>();
		BufferedReader input = null;
		try {
			input = new BufferedReader(new FileReader(file));
			String line = null;
			while ((line = input.readLine()) != null) {
				if (!StringUtils.isBlank(line)) {
					// StringUtils.split drops empty tokens, so "a=b=c" stores "b" under "a". A
					// line without "=" throws inside the loop, and the catch then returns the
					// entries read so far.
					String[] entry = StringUtils.split(line.trim(), "=");
					result.put(entry[0], entry[1]);
				}
			}
		} catch (Exception e) {
			// ignore
		} finally {
			IOUtils.closeQuietly(input);
		}
		return result;
	}
}
