package com.cyderex.generator.helpers;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.model.domain.DataKind;
import com.cyderex.model.domain.DataType;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.Text;
import org.dom4j.tree.DefaultText;

/**
 * Shared logic for copying XML module definitions while prefixing the ids found in them. Compiled
 * id patterns are kept per moduleDef id for the life of the instance.
 */
public abstract class AbstractModulesHelper {
	
	/** The cloner which is responsible to recursively build a copy of an {@link Element}*/
	protected static class ElementCloner {
		/** 
		 * The helper which is responsible to convert the identifiers in any attribute
		 * or TEXT node content
		 */
		private final ValueConverter valueConverter;

		/**
		 * The map which contains the ids that will be transformed (keys) and the ids they correspond to 
		 */
		private final Map<String, String> idConversionMap;
		
		/**
		 * Creates a new cloner
		 * 
		 * @param valueConverter The helper which is responsible to convert the identifiers in any attribute
		 * 		  or TEXT node content
		 * @param idConversionMap The map which contains the ids that will be transformed (keys) and the ids they correspond to 
		 */
		public ElementCloner(ValueConverter valueConverter, Map<String, String> idConversionMap) {
			super();
			this.valueConverter = Preconditions.checkNotNull(valueConverter);
			this.idConversionMap = Preconditions.checkNotNull(idConversionMap);
		}
		
		/** @return The helper which is responsible to convert the identifiers in any attribute or TEXT node content */
		public ValueConverter getValueConverter() {
			return valueConverter;
		}

		/**
		 * Returns a clone of the supplied {@link Element}
		 * 
		 * @param toClone The element to clone
		 * @param targetParent The element the clone is added to
		 * @return A clone of the element
		 */
		public Element clone(Element toClone, Element targetParent) {
			// The clone is attached to targetParent before its content is filled in. postUpdate
			// runs only after all children are copied, so nested clones are finished inside-out.
			Element newElement = targetParent.addElement(toClone.getQName());
			this.copyAttributes(toClone, newElement);
			this.copyChildren(toClone, newElement);
			this.postUpdate(newElement);
			return newElement;
		}
		
		/**
		 * Copies the attributes of the source element into the target one. In the
		 * meanwhile it transforms any identifier in the attributes and stores the
		 * updates into {@link #idConversionMap} 
		 *  
		 * @param source The source element 
		 * @param target The target element
		 */
		protected void copyAttributes(Element source, Element target) {
			for (Attribute attr : Elements.attributeIterable(source)) {
				String value = attr.getValue();
				// Transient attributes, matched by qualified name such as "gr:x", are copied
				// unchanged. Every other value goes through the converter.
				String newValue = TRANSIENT_ATTRIBUTES.contains(attr.getQualifiedName()) ? value : valueConverter.convert(value);
				if (attr.getName().equals("id")) {
					// Maps the new id back to the first original id. If the old value was itself a
					// converted id, the chain is followed: cloning "A" to "mA" and then "mA" to
					// "nmA" records nmA -> A. defaultIfEmpty treats a missing or empty entry as
					// "use the old value".
					idConversionMap.put(newValue, StringUtils.defaultIfEmpty(idConversionMap.get(value), value));
				}
				target.addAttribute(attr.getQName(), newValue);
			}
		}
		
		/**
		 * Processes the children of the given {@link Element}. In particular
		 * it keeps only elements and texts (transforming the text content);
		 * Comments, CDATA, Entities, Namespaces, etc. will be ignored.
		 * 
		 * @param source The source element
		 * @param target The target element
		 */
		protected void copyChildren(Element source, Element target) {
			for(Iterator<?> iterator = source.content().iterator(); iterator.hasNext(); ) {
				Object child = iterator.next();
				if (child instanceof Element) {
					Element e = ((Element) child);
					// transient elements are copied as they are, without converting ids
					if (TRANSIENT_ELEMENTS.contains(e.getQualifiedName())) {
						// The transient subtree is copied verbatim. No ids inside it are converted
						// or recorded in idConversionMap, and postUpdate is not called for it.
						target.add((Element) e.clone());
					} else {
						this.clone((Element) child, target);
					}
				} else if (child instanceof Text) {
					String text = ((Text) child).getText();
					// Whitespace-only text is dropped, so indentation is not reproduced. Nodes
					// that are neither elements nor text are never copied.
					if (!StringUtils.isBlank(text)) {
						target.add((Text) new DefaultText(valueConverter.convert(text)));
					}
				}
			}
		}
		
		/**
		 * A hook method which is called at the end of the processing for any {@link Element}.
		 * The intention here is to provide an easy method for {@link ElementCloner}s to extend 
		 * their {@link #getValueConverter() converter}s to deal with special cases. If such special
		 * cases involve conversions that are safe at each and every level, this method can be used.
		 * 
		 * For nested {@link Element}s all operations are executed only once from the inside 
		 * to the outside (i.e. first children, then parent)  
		 * 
		 * @param target The recently completed clone
		 */
		protected void postUpdate(Element target) {};
	}
	
	/**
	 * Keyed by element local name. For these types the id also implies derived ids: a Query with
	 * id "q1" adds "q1Block", "q1First", "q1Last", "q1Next" and "q1Previous", so references to
	 * them are prefixed too.
	 */
	private static final Map<String, IdTransformer> ID_TRANSFORMERS;
	private static final Set<String> TRANSIENT_ELEMENTS;
	private static final Set<String> TRANSIENT_ATTRIBUTES;
	private static final Set<String> TRANSIENT_VALUES;
	static {
        ImmutableMap.Builder<String, IdTransformer> idTransformers = ImmutableMap.builder();
		idTransformers.put("Hierarchy",  new SuffixIdTransformer("Block", "First", "Last", "Next", "Previous"));
		idTransformers.put("HierarchyLevel",  new SuffixIdTransformer("data"));	
		idTransformers.put("ProcessDiagramUnit",  new SuffixIdTransformer("parentLevel", "subLevel"));	
		idTransformers.put("List",  new SuffixIdTransformer("Block", "First", "Last", "Next", "Previous"));
		idTransformers.put("Query",  new SuffixIdTransformer("Block", "First", "Last", "Next", "Previous"));
		idTransformers.put("Scroller",  new SuffixIdTransformer("Block", "First", "Last", "Next", "Previous"));		
		ID_TRANSFORMERS = idTransformers.build();
        
        ImmutableSet.Builder<String> transientElements = ImmutableSet.builder();
        transientElements.add("Comment");
        TRANSIENT_ELEMENTS = transientElements.build();
		
        // Attributes whose values should not be converted, because they are
		// either float values or we don't want them to be recognized as valid ids
		ImmutableSet.Builder<String> transientAttributes = ImmutableSet.builder();
		transientAttributes.add("_sel");
		transientAttributes.add("name");
		transientAttributes.add("label");
		transientAttributes.add("gr:x");
		transientAttributes.add("gr:y");
		transientAttributes.add("gr:bendpoints");
		transientAttributes.add("booleanOperator");
		transientAttributes.add("defaultPolicy");
		transientAttributes.add("predicate");
		transientAttributes.add("displayAttributes");
		transientAttributes.add("entity");
		transientAttributes.add("attribute");
		transientAttributes.add("attributes");
		transientAttributes.add("contextParameters");
		transientAttributes.add("role");
		transientAttributes.add("layout:style");
		transientAttributes.add("layout:attributeLayout");
		transientAttributes.add("layout:cellLayout");
		transientAttributes.add("layout:fieldLayout");
		transientAttributes.add("layout:frameLayout");
		transientAttributes.add("layout:gridLayout");
		transientAttributes.add("layout:eventLayout");
		transientAttributes.add("layout:pageLayout");
		transientAttributes.add("layout:componentLayout");
		transientAttributes.add("layout:errorPage");  
		transientAttributes.add("layout:expirePage");
		transientAttributes.add("layout:loginPage");
		transientAttributes.add("manualAttributeOrder");
		transientAttributes.add("styleClass");
		
		transientAttributes.add("xmlns:gr");
		transientAttributes.add("xmlns:bpm");
		transientAttributes.add("xmlns:layout");
		transientAttributes.add("xmlns:db");
		transientAttributes.add("ajaxEventType");
		transientAttributes.add("ajaxAutocompleteType");
		transientAttributes.add("ajaxAutocompleteTokens");
		transientAttributes.add("ajaxAutocompleteMinChars");
		transientAttributes.add("ajaxAutocompleteUpdateElement");
		transientAttributes.add("ajaxAutocompleteAfterUpdateElement");
		transientAttributes.add("ajaxUploadPageWidth");
		transientAttributes.add("ajaxUploadPageHeight");
		transientAttributes.add("ajaxOnFailureCallback");
		transientAttributes.add("ajaxWindowTitle");
		transientAttributes.add("ajaxWindowWidth");
		transientAttributes.add("ajaxWindowHeight");
		transientAttributes.add("ajaxWindowClassName");
		transientAttributes.add("ajaxWindowShowEffect");
		transientAttributes.add("ajaxWindowHideEffect");
		TRANSIENT_ATTRIBUTES = transientAttributes.build();
		
		// Values that should NOT be converted (and in any case they are unlikely to match any id pattern)
		ImmutableSet.Builder<String> transientValues = ImmutableSet.builder();
		// Every ValueConverter seeds its cache with these, so they map to themselves without being
		// run through the pattern.
		transientValues.add("");
		transientValues.add("true");
		transientValues.add("false");
		transientValues.add("normal");
		transientValues.add("transport");
		transientValues.add("automatic");
		transientValues.add("ascending");
		transientValues.add("descending");
		transientValues.add("unit");
		transientValues.add("field");
		transientValues.add("attribute");
		transientValues.add("event");
		transientValues.add("top");
		transientValues.add("right");
		transientValues.add("left");
		transientValues.add("bottom");
		transientValues.add("icon");
		transientValues.add("img");
		transientValues.add("text");
		transientValues.add("icon & text");
		transientValues.add("text & icon");
		transientValues.add("normal");
		transientValues.add("javascript");
		// Also localized, date/time and numeric type values should be exempt
		for (DataType dataType : DataType.values()) {
			if (dataType.isLocalized() || 
				dataType.getKind() == DataKind.DATE_TIME ||
				dataType.getKind() == DataKind.NUMERIC) {
				transientValues.add(dataType.getAttributeValue());
			}
		}
		TRANSIENT_VALUES = transientValues.build();
	}

	private interface IdTransformer {
		Set<String> getIds(String id);
	}
	
	private static final class SuffixIdTransformer implements IdTransformer {
		private final List<String> suffixes;

		public SuffixIdTransformer(String... suffixes) {
			this.suffixes = ImmutableList.copyOf(suffixes);
		}

		@Override
		public Set<String> getIds(String id) {
			Set<String> ids = Sets.newHashSetWithExpectedSize(suffixes.size());
			for (String suffix : suffixes) {
				ids.add(new StringBuilder().append(id).append(suffix).toString());
			}
			return ids;
		}
	}
	
	

	/**
	 * A helper which contains a cache to store the replacements of occurrences of identifiers. 
	 * Must be used like this
	 * <pre>
	 *   ValueConverter replacer = new ValueConverter("newPrefix", idPattern);
	 *   String newValue = replacer.convert("a value to replace");
	 * </pre>
	 */
	public static final class ValueConverter {
		/** 
		 * The cache of values already converted.
		 * Initially it holds also those values that will not be accepted/recognized by the converter.
		 * For more details see {@link #TRANSIENT_VALUES}  
		 */
		private final Map<String, String> cache; 
		
		/** The new prefix to substitute to ids */
		private final String moduleId;
		
		/** The regex pattern used for capturing the Ids to replace in the source */
		private Pattern idPattern;
	
		public ValueConverter(String moduleId, Pattern idPattern) {
			// The cache belongs to one converter. It grows with every distinct value converted and
			// is never cleared.
			this.cache = Maps.newHashMap();
			this.moduleId = Preconditions.checkNotNull(moduleId);
			this.idPattern = Preconditions.checkNotNull(idPattern);
			// Populate the cache with the TRANSIENT_VALUES, which should not be converted
			for (String value : TRANSIENT_VALUES) {
				cache.put(value, value);
			}
		}
		
		/**
		 * Converts the occurrences of every p in the pattern into moduleId + p.
		 * If any new replacement is needed it is stored in the <code>cache</code> for optimization.
		 * 
		 * @param value The value to convert
		 * @return The new value
		 */
		public @Nullable String convert(@Nullable  String value) {
			if (value == null) {
				return null;
			}
			
			// A cache hit skips matching, so a seeded value stays unchanged even if its text
			// equals a collected id.
			String newValue = cache.get(value); 
			if (newValue != null) {
				return newValue;
			}
			
			Matcher matcher = this.idPattern.matcher(value);
			StringBuffer sb = new StringBuffer();
			boolean result = matcher.find();
			if (result) {
				while(result) {
					// Example: with moduleId "m2_" and id "a1", "a1 b" becomes "m2_a1 b".
					// appendReplacement treats '$' and '\' in the replacement as special, so
					// moduleId and ids must not contain them.
					matcher.appendReplacement(sb, new StringBuilder().append(moduleId).append(matcher.group()).toString());
					result = matcher.find();
				}
				matcher.appendTail(sb);
				newValue = sb.toString();
			} else {
				// Values with no match are cached too, so they are not scanned again.
				newValue = value;
			}
			cache.put(value, newValue);
			return newValue;
		}
	}
	
	private final Map<String, Pattern> patternsByModuleId;

    /** Creates the helper */
	public AbstractModulesHelper() {
		super();
		this.patternsByModuleId = Maps.newHashMap();
	}
	
	/**
	 * Collects all the identifiers included in the {@link Element} provided.
	 * Identifiers are taken from the {@code id} attribute, plus the ids derived
	 * from it for some element types.
	 * 
	 * @param element The xml to traverse
	 * @param ids The set of identifiers that are updated recursively
	 */
	protected final void collectIds(Element element, Set<String> ids) {
		String id = element.attributeValue("id", null);
		if (id != null) {
			ids.add(id);
			// Derived ids are looked up by local name, unlike the qualified names used for
			// transient sets.
			IdTransformer idTransformer = ID_TRANSFORMERS.get(element.getName());
			if (idTransformer != null) {
				ids.addAll(idTransformer.getIds(id));
			}	
		}
		
		for (Iterator<?> iterator = element.content().iterator(); iterator.hasNext(); ) {
			Object obj = iterator.next();
			if (obj instanceof Element) {
				this.collectIds((Element) obj, ids);
			} 
		}
	}
	
	/**
	 * Gets the {@link ValueConverter} intended to be used to replace the identifiers of a component
     * into another element definition
	 * 
  	 * @param moduleId The new prefix for identifiers
     * @param moduleDef The copy from which the ids are to be collected
	 * @return A converter
     * @throws Exception If an error occurs during the operation
	 */
	public final ValueConverter getValueConverter(String moduleId, Element moduleDef) throws Exception {
		// Patterns are cached by the moduleDef's id attribute, not by element. Definitions sharing
		// an id, or all those without one (null key), reuse the first pattern built.
		String moduleDefId = moduleDef.attributeValue("id");
		
		Pattern pattern = patternsByModuleId.get(moduleDefId); 
		if (pattern == null) {
			Set<String> ids = Sets.newHashSet();
            collectIds(moduleDef, ids);
			
			// reverse order, so that longer ids sharing a prefix are tried first
			List<String> idList = Lists.newArrayList(ids);
			// Case-insensitive descending order puts "a_b" before "a". The lookarounds only reject
			// neighbouring letters and digits, so with "a" first, "a_b" would be matched as just
			// "a".
			Collections.sort(idList, new Comparator<String>() {
				@Override
				public int compare(String o1, String o2) {
					return -o1.compareToIgnoreCase(o2);
				}
			});
            try{
                // A match must not touch an ASCII letter or digit on either side: "a1" is replaced
                // in "a1_x" but not in "xa1" or "a11". Ids are joined unquoted, so they are read
                // as regex syntax. With no ids the alternation is empty and matches the empty
                // string at every such boundary.
                pattern = Pattern.compile("(?<![a-zA-Z0-9])(" + Joiner.on("|").join(idList) + ")(?![a-zA-Z0-9])"); 
            } catch(StackOverflowError e) {
                // A very large alternation can overflow the stack while compiling. It is reported
                // as a checked Exception naming the module and its id count.
                throw new Exception("Unable to expand the module '" + getNameAndId(moduleDef) + "', ( the module is too big, '" + ids.size() + "' ids detected)", e);
            }
			patternsByModuleId.put(moduleDefId, pattern);
		}
		// A new converter is returned on every call, so converted values are not shared between
		// calls even when the pattern is.
		return new ValueConverter(moduleId, pattern);
	}

    /**
     * Traverses recursively the supplied {@link Element} and adds the attribute {@code _sel="t"}
     * to it
     *
     * @param e The element to mark as 'generable'. Children will be marked as well.
     */
    protected final void markForGeneration(Element e) {
        // Descent stops at an element already marked (case-insensitive "t"). Its unmarked
        // descendants are left as they are.
        if ("t".equalsIgnoreCase(e.attributeValue("_sel"))) {
            return;
        }
        e.addAttribute("_sel", "t");
        for (Element child : Elements.elementIterable(e)) {
            markForGeneration(child);
        }
    }

    /**
     * Replaces the old element with the new one
     *
     * @param oldOne The old element
     * @param newOne The new element
     */
    protected final void replace(Element oldOne, Element newOne) {
        List<Node> parentChildren = oldOne.getParent().content();
        // newOne takes oldOne's exact position among the siblings. oldOne must have a parent
        // element.
        parentChildren.set(parentChildren.indexOf(oldOne), newOne);
        oldOne.detach();
    }

    /**
     * Removes the attribute with the given name from the element.
     *
     * @param element The element
     * @param name The attribute name
     */
    protected final void removeAttribute(Element element, String name) {
        Attribute attribute = element.attribute(name);
        if (attribute != null) {
            attribute.detach();
        }
    }

	protected String getNameAndId(@Nullable Element element) {
		if (element == null) {
			return "<NULL_ELEMENT>";
		}
		String name = element.attributeValue("name", "");
		String id = element.attributeValue("id", "");
		
		if (StringUtils.isBlank(name)) {
			// Example: name "Home", id "p1" gives 'Home[p1]'. With no name it gives 'p1'.
			return new StringBuilder().append("'").append(id).append("'").toString();
		} else {
			return new StringBuilder().append("'").append(name).append("[").append(id).append("]'").toString();
		}		
	}
	
    /**
     * Collects any element of type 'moduleDef' starting from the given element
     *
     * @param element The element to explore
     * @param elements The list of moduleDef elements collected
     * @param moduleDefTags The wanted moduleDef tags
     * @return The list passed as parameter
     */
    protected final Collection<Element> collectModules(Element element, Collection<Element> elements, String... moduleDefTags) {
        return _collectModules(element, elements, ImmutableSet.copyOf(moduleDefTags));
    }

    private Collection<Element> _collectModules(Element element, Collection<Element> elements, Set<String> moduleDefTags) {
    	// Matched by qualified name. A matching element is not searched further, so module
    	// definitions nested in it are not collected.
    	if (moduleDefTags.contains(element.getQualifiedName())) {
    		elements.add(element);
    	} else {
            for(Element e : Elements.elementIterable(element)) {
                this._collectModules(e,  elements, moduleDefTags);
            }
        }
        return elements;
    }
}
