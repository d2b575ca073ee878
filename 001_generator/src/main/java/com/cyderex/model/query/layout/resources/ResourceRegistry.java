package com.cyderex.model.query.layout.resources;

import com.google.common.base.Enums;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.cyderex.model.layout.resources.Type;
import com.cyderex.model.query.StylingProfile;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import org.dom4j.Element;

/**
 * Collects the style resources that the rendered layouts need, each once, in the order they are
 * registered. A resource is described by an element with a {@code @path} and optionally a
 * {@code @type} ({@code javascript}, {@code stylesheet}); without a type, the extension of the
 * path tells it ({@code .js}, {@code .css}).
 */
public final class ResourceRegistry {

	private final StylingProfile profile;

	/** The resources by style and path. */
	private final Map<String, Resource> resources = Maps.newLinkedHashMap();

	private ResourceRegistry(StylingProfile profile) {
		this.profile = profile;
	}

	/**
	 * Creates an empty registry, whose default style is the one of the styling profile.
	 */
	public static ResourceRegistry create(StylingProfile profile) {
		return new ResourceRegistry(Preconditions.checkNotNull(profile));
	}

	/**
	 * Registers a resource of a style, unless the same path is registered for the style.
	 * 
	 * @param style the style declaring the resource; null for the default style
	 * @param element the element describing the resource
	 * @return the registered resource
	 * @throws IllegalArgumentException if the element has no path, or its type is unknown
	 */
	public Resource register(@Nullable String style, Element element) {
		if (style == null) {
			style = profile.getDefaultStyle();
		}
		String path = element.attributeValue("path");
		Preconditions.checkArgument(!Strings.isNullOrEmpty(path), "Resource has no path - %s", element);
		String key = style + "/" + path;
		Resource resource = resources.get(key);
		if (resource == null) {
			resource = new Resource(element, getType(element, path), style);
			resources.put(key, resource);
		}
		return resource;
	}

	private static Type getType(Element element, String path) {
		String typeName = element.attributeValue("type");
		if (Strings.isNullOrEmpty(typeName)) {
			String lowerPath = path.toLowerCase(Locale.ENGLISH);
			if (lowerPath.endsWith(".js")) {
				return Type.JAVASCRIPT;
			}
			if (lowerPath.endsWith(".css")) {
				return Type.STYLESHEET;
			}
			throw new IllegalArgumentException(String.format("Resource has no type - %s", element));
		}
		Optional<Type> type = Enums.getIfPresent(Type.class, typeName.toUpperCase(Locale.ENGLISH));
		Preconditions.checkArgument(type.isPresent(), "Unknown resource type '%s' - %s", typeName, element);
		return type.get();
	}

	/**
	 * Returns the registered resources, in registration order.
	 */
	public List<Resource> getResources() {
		return ImmutableList.copyOf(resources.values());
	}
}
