/*
 * Lists the mobile generator's output file kinds. Each kind pairs a display label with the naming
 * strategy that places its files, and decides for each XML element whether that element produces
 * such a file. Both kinds are public and use the element itself as the delegate.
 */
package com.cyderex.generator.mobile.output;

import com.google.common.base.Preconditions;
import com.cyderex.generator.output.ArtifactNamingStrategy;
import com.cyderex.model.elements.ActionDefinitionElements;
import com.cyderex.model.elements.ChainComponentElements;
import com.cyderex.model.elements.PanelComponentElements;
import com.cyderex.model.elements.PanelElements;
import com.cyderex.model.mobile.elements.ScreenElements;

import org.dom4j.Element;

public enum FileType implements com.cyderex.generator.output.FileType {

	LOGIC_DESCRIPTOR("Logic Descriptor", new LogicDescriptorNamingStrategy()) {
		@Override
		public boolean appliesTo(Element element) {
			// Since && binds tighter than ||, panels count only when they are top-level, while
			// action definitions, chain components and panel components always qualify.
			return ActionDefinitionElements.is(element) || ChainComponentElements.is(element)
					|| PanelComponentElements.is(element) || PanelElements.is(element) && PanelElements.isTop(element);
		}
	},
	SCREEN_PARTIAL("Screen Layout File", new ViewTemplateNamingStrateg()) {
		@Override
		public boolean appliesTo(Element element) {
			return ScreenElements.is(element);
		}
	};

	private final String label;
	private final ArtifactNamingStrategy namingStrategy;

	private FileType(String label, ArtifactNamingStrategy namingStrategy) {
		// A null label or strategy throws NullPointerException while the enum class initializes.
		this.label = Preconditions.checkNotNull(label);
		this.namingStrategy = Preconditions.checkNotNull(namingStrategy);
	}

	@Override
	public String getLabel() {
		return label;
	}

	@Override
	public boolean isPublic() {
		return true;
	}

	@Override
	public Element findDelegateElement(Element element) {
		return element;
	}

	@Override
	public abstract boolean appliesTo(Element element);

	@Override
	public ArtifactNamingStrategy getNamingStrategy() {
		return namingStrategy;
	}
}
