package com.cyderex.model.layout;

import static com.cyderex.model.ElementNames.*;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

import org.dom4j.QName;

import com.cyderex.model.Constants;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;

/**
 * Kinds of layout applied to layout elements and panels. The layout of a kind is named by the
 * attribute {@code layout:<suffix>Layout} (e.g. {@code layout:cellLayout}); its conditional
 * variant, if any, by a child {@code layout:Conditional<Suffix>Layout}.
 */
public enum LayoutType {

	PAGE(false),
	GRID(false),
	CELL(true),
	FRAME(true),
	COMPONENT(true),
	ATTRIBUTE(true),
	FIELD(true),
	EVENT(true);

	private static final ImmutableMap<QName, Set<LayoutType>> TYPES_BY_TARGET = ImmutableMap.<QName, Set<LayoutType>> builder()
			.put(LAYOUT_PAGE, Sets.immutableEnumSet(PAGE))
			.put(LAYOUT_SCREEN, Sets.immutableEnumSet(PAGE))
			.put(LAYOUT_MASTER_CONTAINER, Sets.immutableEnumSet(PAGE))
			.put(LAYOUT_TOOLBAR, Sets.immutableEnumSet(PAGE))
			.put(LAYOUT_GRID, Sets.immutableEnumSet(GRID))
			.put(LAYOUT_CELL, Sets.immutableEnumSet(CELL, FRAME))
			.put(LAYOUT_CUSTOM_LOCATION, Sets.immutableEnumSet(CELL, FRAME))
			.put(LAYOUT_COMPONENT, Sets.immutableEnumSet(COMPONENT, FRAME))
			.put(LAYOUT_SUB_PAGE, Sets.immutableEnumSet(FRAME))
			.put(LAYOUT_ATTRIBUTE, Sets.immutableEnumSet(ATTRIBUTE))
			.put(LAYOUT_FIELD, Sets.immutableEnumSet(FIELD))
			.put(LAYOUT_EVENT, Sets.immutableEnumSet(EVENT))
			.build();

	private final boolean conditional;

	private LayoutType(boolean conditional) {
		this.conditional = conditional;
	}

	/**
	 * The layout types that apply to elements of the given name; empty for any other element.
	 */
	public static Set<LayoutType> forTargetElement(QName elementName) {
		Set<LayoutType> types = TYPES_BY_TARGET.get(elementName);
		return types != null ? types : EnumSet.noneOf(LayoutType.class);
	}

	/**
	 * The suffix of this type in names: {@code cell}, {@code component}...
	 */
	public String getFileSuffix() {
		return name().toLowerCase(Locale.ENGLISH);
	}

	/**
	 * The name of the child element holding the conditional variant of this layout, if any.
	 */
	public Optional<QName> getConditionalElementQName() {
		if (!conditional) {
			return Optional.absent();
		}
		return Optional.of(QName.get("Conditional" + capitalizedName() + "Layout", Constants.LAYOUT_NS));
	}

	String capitalizedName() {
		String suffix = getFileSuffix();
		return Character.toUpperCase(suffix.charAt(0)) + suffix.substring(1);
	}
}
