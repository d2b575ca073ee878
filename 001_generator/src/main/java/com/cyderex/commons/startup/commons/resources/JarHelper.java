package com.cyderex.commons.startup.commons.resources;

import com.google.common.collect.Sets;
import com.google.common.io.ByteStreams;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.annotation.Nullable;

/**
 * Static utilities for reading and writing jar files.
 */
public final class JarHelper {

	private static final String MANIFEST_NAME = JarFile.MANIFEST_NAME;

	private JarHelper() {
	}

	/**
	 * Gets the manifest of a jar.
	 * @param jar the jar file
	 * @return the manifest, or {@code null} if the jar has none
	 * @throws IOException if the file cannot be read as a jar
	 */
	@Nullable
	public static Manifest getManifest(File jar) throws IOException {
		JarFile jarFile = new JarFile(jar);
		try {
			return jarFile.getManifest();
		} finally {
			jarFile.close();
		}
	}

	/**
	 * Extracts every entry of a jar under a directory.
	 * @param jar the jar file
	 * @param destDir the target directory, created if missing
	 * @throws IOException if the jar cannot be read, a file cannot be written, or an entry lies outside {@code destDir}
	 */
	public static void unjarDir(File jar, File destDir) throws IOException {
		File root = destDir.getCanonicalFile();
		JarFile jarFile = new JarFile(jar);
		try {
			Enumeration<JarEntry> entries = jarFile.entries();
			while (entries.hasMoreElements()) {
				JarEntry entry = entries.nextElement();
				File target = new File(root, entry.getName()).getCanonicalFile();
				if (!target.toPath().startsWith(root.toPath())) {
					throw new IOException("Jar entry outside of the target directory: " + entry.getName());
				}
				if (entry.isDirectory()) {
					mkdirs(target);
					continue;
				}
				mkdirs(target.getParentFile());
				InputStream in = jarFile.getInputStream(entry);
				try {
					OutputStream out = new FileOutputStream(target);
					try {
						ByteStreams.copy(in, out);
					} finally {
						out.close();
					}
				} finally {
					in.close();
				}
				if (entry.getTime() != -1) {
					target.setLastModified(entry.getTime());
				}
			}
		} finally {
			jarFile.close();
		}
	}

	/**
	 * Writes a jar of the contents of directories, with entry paths relative to each directory.
	 * An entry already written from an earlier directory is skipped.
	 * @param dirs the directories
	 * @param jar the jar file to write
	 * @param manifest the manifest written first, or {@code null}; when given, any
	 * <code>META-INF/MANIFEST.MF</code> in the directories is skipped
	 * @param verbose whether to print the added entries
	 * @throws IOException if a file cannot be read or the jar cannot be written
	 */
	public static void makeJar(File[] dirs, File jar, @Nullable Manifest manifest, boolean verbose) throws IOException {
		Set<String> written = Sets.newHashSet();
		OutputStream fileOut = new BufferedOutputStream(new FileOutputStream(jar));
		try {
			JarOutputStream out = manifest != null ? new JarOutputStream(fileOut, manifest) : new JarOutputStream(fileOut);
			if (manifest != null) {
				written.add(MANIFEST_NAME);
			}
			for (File dir : dirs) {
				addDirectory(out, dir, "", written, verbose);
			}
			out.finish();
		} finally {
			fileOut.close();
		}
	}

	private static void addDirectory(JarOutputStream out, File dir, String prefix, Set<String> written, boolean verbose)
			throws IOException {
		File[] files = dir.listFiles();
		if (files == null) {
			throw new IOException("Unable to list directory: " + dir);
		}
		Arrays.sort(files);
		for (File file : files) {
			String name = prefix + file.getName() + (file.isDirectory() ? "/" : "");
			if (written.add(name)) {
				JarEntry entry = new JarEntry(name);
				entry.setTime(file.lastModified());
				out.putNextEntry(entry);
				if (!file.isDirectory()) {
					InputStream in = new FileInputStream(file);
					try {
						ByteStreams.copy(in, out);
					} finally {
						in.close();
					}
				}
				out.closeEntry();
				if (verbose) {
					System.out.println("added " + name);
				}
			}
			if (file.isDirectory()) {
				addDirectory(out, file, name, written, verbose);
			}
		}
	}

	private static void mkdirs(File dir) throws IOException {
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Unable to create directory: " + dir);
		}
	}
}
