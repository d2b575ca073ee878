/*
 * Tests IOHelper's filtered directory copy for style plugins and the round trip of a string map
 * through a file.
 */
package com.cyderex.generator.io;

import static org.junit.Assert.assertEquals;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IOHelperTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void copiesStylePluginKeepingOnlyFilteredFiles() throws Exception {
		File plugin = tmp.newFolder("WRDefault");
		// A plugin folder with descriptors, templates, a Thumbs.db, a Components folder, an image
		// and two stylesheets.
		for (String path : ImmutableList.of("Layout.xml", "plugin.xml", "Page.template", "Thumbs.db",
				"Components/List.template", "images/logo.png", "wrdefault/css/units.css", "wrdefault/css/main.css")) {
			// Each file holds its own path as content, which the later check relies on.
			FileUtils.writeStringToFile(new File(plugin, path), path, StandardCharsets.UTF_8);
		}
		File dest = new File(tmp.getRoot(), "out");
		// Directory filters decide which folders are entered and file filters which files are
		// copied; of eight files only the image and main.css remain, so the XML descriptors,
		// templates, Components, units.css and Thumbs.db are all left out.
		IOHelper.copyDirectory(plugin, dest, ImmutableList.of(IOHelper.STYLE_DIR_FILTER),
				ImmutableList.of(IOHelper.STYLE_FILE_FILTER, IOHelper.THUMBS_FILE_FILTER));
		assertEquals(ImmutableSet.of("images/logo.png", "wrdefault/css/main.css"), relativeFiles(dest));
		// Checks the content as well, so the file was really copied and not just created.
		assertEquals("images/logo.png", FileUtils.readFileToString(new File(dest, "images/logo.png"), StandardCharsets.UTF_8));
	}

	@Test
	public void mapSurvivesSerialization() throws Exception {
		// Hex strings serve as sample values; the test needs only that each pair comes back
		// unchanged.
		Map<String, String> map = ImmutableMap.of("css/main.css", "0CC175B9C0F1B6A831C399E269772661", "index.jsp", "92EB5FFEE6AE2FEC3AD71C777531578F");
		File file = new File(tmp.getRoot(), "checksums.txt");
		IOHelper.serializeMap(map, file);
		assertEquals(map, IOHelper.deserializeMap(file));
	}

	/**
	 * Builds forward-slash paths relative to dir from URIs, so the expected set does not depend on
	 * the platform separator.
	 */
	private static Set<String> relativeFiles(File dir) {
		Set<String> result = new TreeSet<>();
		for (File f : FileUtils.listFiles(dir, null, true)) {
			result.add(dir.toURI().relativize(f.toURI()).getPath());
		}
		return result;
	}

}
