/*
 * Resolves Groovy template tags written as "prefix:name" to files under the locator's
 * "Tags/prefix" directory. isProvidedTagNamespace and every tag file lookup share one per-prefix
 * directory cache, so the locator is consulted at most once per prefix. Start, end and config
 * files differ only in extension. A config file is parsed as XML and its root element returned.
 */
package com.cyderex.generator.mobile;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.collect.Maps;
import com.cyderex.commons.transform.groovy.IGroovyTagProvider;
import com.cyderex.generator.helpers.XMLUtils;
import com.cyderex.model.query.ResourceLocator;

import java.io.File;
import java.util.Map;

import org.dom4j.Element;

class MobileGroovyTagProvider implements IGroovyTagProvider {
	private static final String TAGS_DIR = "Tags";

	private final ResourceLocator locator;

	/** Namespace prefix to tag directory; missing directories are cached as null. */
	private final Map<String, File> nsDirs = Maps.newHashMap();

	MobileGroovyTagProvider(ResourceLocator locator) {
		this.locator = checkNotNull(locator);
	}

	@Override
	public void initExpandVars(Map<String, Object> expandVars) {
	}

	@Override
	public boolean isProvidedTagNamespace(String nsId) {
		// The prefix must be non-empty, so "x" and ":x" both give false.
		int i = nsId.indexOf(':');
		if (i > 0) {
			return getNamespaceDir(nsId.substring(0, i)) != null;
		}
		return false;
	}

	@Override
	public File getStartTagFile(String tag) {
		return getTagFile(tag, getStartTagFileExtension());
	}

	protected String getStartTagFileExtension() {
		return ".start.tag";
	}

	@Override
	public File getEndTagFile(String tag) {
		return getTagFile(tag, getEngTagFileExtension());
	}

	protected String getEngTagFileExtension() {
		return ".end.tag";
	}

	@Override
	public Element getConfig(String tag) {
		File configFile = getTagFile(tag, getConfigFileExtension());
		if (configFile != null) {
			try {
				// A parse failure prints the stack trace and falls through to null, just as a
				// missing config file does.
				return XMLUtils.parseXMLFile(configFile, null).getRootElement();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	protected String getConfigFileExtension() {
		return ".config.tag";
	}

	private File getTagFile(String tag, String extension) {
		int i = tag.indexOf(':');
		if (i > 0) {
			File nsDir = getNamespaceDir(tag.substring(0, i));
			if (nsDir != null) {
				// For example, "ui:button" with ".start.tag" gives Tags/ui/button.start.tag. It is
				// returned only if that regular file exists, otherwise null.
				File tagFile = new File(nsDir, tag.substring(i + 1) + extension);
				if (tagFile.isFile()) {
					return tagFile;
				}
			}
		}
		return null;
	}

	private File getNamespaceDir(String name) {
		// containsKey, not get, is used so that a cached null for a missing prefix is not looked
		// up again.
		if (nsDirs.containsKey(name)) {
			return nsDirs.get(name);
		}
		File nsDir = null;
		try {
			// An IllegalArgumentException from the locator is treated as a missing namespace.
			nsDir = locator.locateResourceFile(TAGS_DIR + "/" + name);
			// A path that exists but is not a directory also counts as missing.
			if (!nsDir.isDirectory()) {
				nsDir = null;
			}
		} catch (IllegalArgumentException ignored) {
		}
		nsDirs.put(name, nsDir);
		return nsDir;
	}
}
