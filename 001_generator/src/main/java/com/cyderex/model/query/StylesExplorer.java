package com.cyderex.model.query;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.cyderex.model.layout.LayoutType;

import java.io.File;
import java.util.Map;

import javax.annotation.Nullable;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Queries on the style plugins of the context. A layout path names a layout of a style,
 * {@code <style>/<name>}. A style plugin directory describes its layouts in {@code Layout.xml}:
 * {@code <Style><Layout type="cell" name="Frame" independentChildren="true" default="true"/>...</Style>},
 * where {@code type} is the {@linkplain LayoutType#getFileSuffix() suffix} of the layout type,
 * {@code independentChildren} tells that the layout renders its children independently and
 * {@code default} makes it the default layout of its type in the style.
 */
public class StylesExplorer {

	static final String DESCRIPTOR_NAME = "Layout.xml";

	private final Explorer explorer;

	/** The descriptor roots by style directory; absent when there is no descriptor. */
	private final Map<File, Optional<Element>> descriptors = Maps.newHashMap();

	public StylesExplorer(Explorer explorer) {
		this.explorer = Preconditions.checkNotNull(explorer);
	}

	/**
	 * Returns the plugin directory of a style.
	 * 
	 * @throws IllegalArgumentException if no plugin is registered for the style
	 */
	public File getDirectory(String style) {
		File dir = explorer.getContext().getStylePlugins().get(style);
		Preconditions.checkArgument(dir != null, "Unknown style '%s'", style);
		return dir;
	}

	/**
	 * Returns whether the layout at a path renders its children independently; false for an
	 * empty path, or a layout that its style does not describe.
	 */
	public boolean hasIndependentlyRenderedChildren(@Nullable String layoutPath, LayoutType type) {
		Element layout = getLayoutDescriptor(layoutPath, type);
		return layout != null && "true".equals(layout.attributeValue("independentChildren"));
	}

	/**
	 * Returns the path of the default layout of a type in a style, or null.
	 */
	@Nullable
	String getDefaultLayoutPath(String style, LayoutType type) {
		Element descriptor = getDescriptor(style);
		if (descriptor != null) {
			for (Object child : descriptor.elements("Layout")) {
				Element layout = (Element) child;
				if (type.getFileSuffix().equals(layout.attributeValue("type")) && "true".equals(layout.attributeValue("default"))) {
					return style + "/" + layout.attributeValue("name");
				}
			}
		}
		return null;
	}

	@Nullable
	private Element getLayoutDescriptor(@Nullable String layoutPath, LayoutType type) {
		int slash = Strings.nullToEmpty(layoutPath).indexOf('/');
		if (slash < 0) {
			return null;
		}
		Element descriptor = getDescriptor(layoutPath.substring(0, slash));
		if (descriptor == null) {
			return null;
		}
		String name = layoutPath.substring(slash + 1);
		for (Object child : descriptor.elements("Layout")) {
			Element layout = (Element) child;
			if (type.getFileSuffix().equals(layout.attributeValue("type")) && name.equals(layout.attributeValue("name"))) {
				return layout;
			}
		}
		return null;
	}

	/**
	 * Returns the root of the descriptor of a style; null for a style without plugin or
	 * descriptor.
	 */
	@Nullable
	private synchronized Element getDescriptor(String style) {
		File dir = explorer.getContext().getStylePlugins().get(style);
		if (dir == null) {
			return null;
		}
		Optional<Element> descriptor = descriptors.get(dir);
		if (descriptor == null) {
			File file = new File(dir, DESCRIPTOR_NAME);
			try {
				descriptor = file.isFile() ? Optional.of(new SAXReader().read(file).getRootElement()) : Optional.<Element> absent();
			} catch (DocumentException e) {
				throw new IllegalStateException("Cannot read the style descriptor " + file, e);
			}
			descriptors.put(dir, descriptor);
		}
		return descriptor.orNull();
	}
}
