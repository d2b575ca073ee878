/*
 * Builds a jar from an Eclipse-style project's compiled output folders by assembling an Ant
 * project in memory, with one target holding a configured Jar task, and running it. The output
 * folders come from the output entries of the project's .classpath file, with bin used instead
 * when that file cannot be parsed. Private helpers compute an uppercase MD5 of a file and read a
 * checksums map stored inside a jar.
 */
package com.cyderex.generator.io;

import com.cyderex.generator.GenerationException;
import com.cyderex.generator.helpers.XMLUtils;
import com.cyderex.model.query.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Target;
import org.apache.tools.ant.taskdefs.Jar;
import org.apache.tools.ant.taskdefs.Manifest;
import org.apache.tools.ant.taskdefs.Zip;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.selectors.FilenameSelector;
import org.dom4j.Element;

/**
 * IO-related functions.
 */
public final class JarHelper {
	
	// suppress default constructor, ensuring non-instantiability.
	private JarHelper(){}

	/*
	 * JAVA PACKAGE
	 */
	
	/**
	 * Creates a jar file.
	 * @param projectFolder
	 * @param targetLib
	 * @throws Exception
	 */
	public static void createJar(final File projectFolder, final File targetLib,
			String version, Context context) throws Exception {
		// A null extension filter means every file in each output folder is packed.
		createJar(projectFolder, targetLib, null, version, context);
	}

	/**
	 * Creates a jar file.
	 * @param projectFolder
	 * @param targetLib
	 * @throws Exception
	 */
	public static void createJar(final File projectFolder, final File targetLib,
			String fileExtensions, String version, Context context) throws Exception {
		// The Ant project needs a default target named main so that the final executeTarget call
		// runs the Jar task added to it.
		final Project project = new Project();
		project.setDefault("main");
		Target target = new Target();
		target.setName("main");
		project.addTarget(target);
		final List<File> binDirs = new ArrayList<>();
		final File classpathFile = new File(projectFolder, ".classpath");
		// Without a .classpath file no folders are collected, so the jar would hold only its
		// manifest, and the skip setting below means no archive is written.
		if (classpathFile.exists()) {
			try {
				// Each output entry's path attribute is resolved against the project folder;
				// entries naming folders that do not exist are dropped.
				for (Iterator<?> it = XMLUtils.parseXMLFile(classpathFile, null)
						.selectNodes("//classpathentry[@kind='output']").iterator(); it.hasNext();) {
					File binFolder = new File(projectFolder, ((Element) it.next()).valueOf("@path"));
					if (binFolder.exists()) {
						binDirs.add(binFolder);
					}
				}
			} catch (Exception e) {
				// A parse failure is not thrown: it is recorded in the context's
				// generationExceptions collection, which must already exist, and the bin folder is
				// used instead. Folders added before the failure stay in the list.
				GenerationException genExc = new GenerationException("Lib errors", 
						"Unable to compute output classpath entries for '" + classpathFile + "'", null, e);
				genExc.setTargetId("Project");
				((Collection<GenerationException>) context.get("generationExceptions")).add(genExc);
				File binFolder = new File(projectFolder, "bin");
				if (binFolder.exists()) {
					binDirs.add(binFolder);
				}
			}
		}
		// Bundle-Version takes the caller's version and Bundle-Name the project folder's name.
		Manifest manifest = new Manifest();
		manifest.addConfiguredAttribute(new Manifest.Attribute("Bundle-Vendor", "Example Vendor s.r.l."));
		manifest.addConfiguredAttribute(new Manifest.Attribute("Bundle-Version", version));
		manifest.addConfiguredAttribute(new Manifest.Attribute("Bundle-Name", projectFolder.getName()));
		Jar jar = new Jar();
		// With skip, Ant writes no archive when the only content would be the manifest.
		Zip.WhenEmpty we = new Zip.WhenEmpty();
		we.setValue("skip");
		jar.setWhenmanifestonly(we);
		jar.setProject(project);
		jar.setDestFile(targetLib);
		jar.addConfiguredManifest(manifest);
		for (File binFolder : binDirs) {
			FileSet fileSet = new FileSet();
			fileSet.setDir(binFolder);
			if (!StringUtils.isBlank(fileExtensions)) {
				for (String ext : StringUtils.split(fileExtensions, "|")) {
					fileSet.createInclude().setName("**/*." + ext);
				}
			} else {
				FilenameSelector filenameSelector = new FilenameSelector();
				filenameSelector.setName("**/*");
				fileSet.addFilename(filenameSelector);
			}
			// Negated selectors leave out files whose relative paths match CVS or svn; every
			// selector in a file set must match, so these apply on top of the include patterns.
			FilenameSelector filenameSelector = new FilenameSelector();
			filenameSelector.setName("CVS");
			filenameSelector.setNegate(true);
			fileSet.addFilename(filenameSelector);
			filenameSelector = new FilenameSelector();
			filenameSelector.setName("svn");
			filenameSelector.setNegate(true);
			fileSet.addFilename(filenameSelector);
			
			jar.add(fileSet);
		}
		// The task is initialised before it is added, and the project before the target runs.
		jar.init();
		target.addTask(jar);
		project.init();
		project.executeTarget(project.getDefaultTarget());
	}
	
	/*
	 * UPDATE ANALYZER
	 */
	
	/**
	 * Computes the checksum string of a file.
	 * @param file the file.
	 * @return the checksum string
	 */
	private static String computeChecksum(File file) {
		// Returns null instead of throwing when the file cannot be read.
		InputStream is = null;
		try {
			is = new FileInputStream(file);
			// Hex digits are upper-cased so that sums can be compared as plain strings.
			return DigestUtils.md5Hex(is).toUpperCase();
		} catch (Throwable th) {
			return null;
		} finally {
			IOUtils.closeQuietly(is);
		}
	}
	
	/**
	 * Retrieves the checksums from a jar archive.
	 * @param file the jar archive 
	 * @return the checksums map, never <code>null</code>
	 */
	private static Map<String, String> getChecksumsFromJar(File file) {
		ZipFile zipFile = null;
		try {
			zipFile = new ZipFile(file);
			// The entry is copied to a temporary file, removed at JVM exit, because the map reader
			// takes a file rather than a stream.
			ZipEntry entry = zipFile.getEntry("META-INF/CHECKSUMS.txt");
			if (entry != null) {
				File checksumsFile = File.createTempFile("checksums", "txt");
				checksumsFile.deleteOnExit();
				InputStream zipInputStream = null;
				OutputStream outputStream = null;
				try {
					zipInputStream = zipFile.getInputStream(entry);
					outputStream = new FileOutputStream(checksumsFile);
					IOUtils.copy(zipInputStream, outputStream);
				} finally {
					IOUtils.closeQuietly(zipInputStream);
					IOUtils.closeQuietly(outputStream);
				}
				return IOHelper.deserializeMap(checksumsFile);
			}
		} catch (Throwable th) {
			
		} finally {
			if (zipFile != null) {
				try {
					zipFile.close();
				} catch (Throwable th) {
				}
			}
		}
		// Reached when the entry is missing or any step fails, so callers always get a map.
		return Collections.emptyMap();
	}
}
