package com.cyderex.model.query;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.io.File;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Queries on the view component types, as described by the components plugins of the context.
 * A components plugin directory describes its types in {@code Components.xml}:
 * {@code <Components><Component name="Form" formBased="true" layout="true"/>...</Components>}.
 * The first plugin describing a type wins; a type that no plugin describes is neither form
 * based nor laid out.
 */
public class ViewComponentTypesExplorer {

	static final String DESCRIPTOR_NAME = "Components.xml";

	private final Explorer explorer;

	private Map<String, Element> descriptors;

	public ViewComponentTypesExplorer(Explorer explorer) {
		this.explorer = Preconditions.checkNotNull(explorer);
	}

	/**
	 * Returns whether the components of a type are forms, whose events submit their fields.
	 */
	public boolean isFormBased(String viewComponentTypeName) {
		Element descriptor = getDescriptors().get(viewComponentTypeName);
		return descriptor != null && "true".equals(descriptor.attributeValue("formBased"));
	}

	/**
	 * Returns whether the components of a type have a layout of their own.
	 */
	public boolean hasLayout(String viewComponentTypeName) {
		Element descriptor = getDescriptors().get(viewComponentTypeName);
		return descriptor != null && "true".equals(descriptor.attributeValue("layout"));
	}

	private synchronized Map<String, Element> getDescriptors() {
		if (descriptors == null) {
			Map<String, Element> found = Maps.newHashMap();
			for (File pluginDir : explorer.getContext().getComponentsPlugins()) {
				File file = new File(pluginDir, DESCRIPTOR_NAME);
				if (!file.isFile()) {
					continue;
				}
				Document document;
				try {
					document = new SAXReader().read(file);
				} catch (DocumentException e) {
					throw new IllegalStateException("Cannot read the components descriptor " + file, e);
				}
				for (Object child : document.getRootElement().elements("Component")) {
					Element component = (Element) child;
					String name = component.attributeValue("name");
					if (name != null && !found.containsKey(name)) {
						found.put(name, component);
					}
				}
			}
			descriptors = ImmutableMap.copyOf(found);
		}
		return descriptors;
	}
}
