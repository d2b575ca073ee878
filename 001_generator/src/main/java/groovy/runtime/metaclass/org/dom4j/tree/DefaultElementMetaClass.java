package groovy.runtime.metaclass.org.dom4j.tree;

import groovy.lang.DelegatingMetaClass;
import groovy.lang.MetaClass;

/**
 * The metaclass of dom4j elements in templates. Groovy applies it to
 * {@code org.dom4j.tree.DefaultElement} by its name; the project's own element classes register
 * it explicitly. It delegates every call to the standard metaclass.
 */
public class DefaultElementMetaClass extends DelegatingMetaClass {

	public DefaultElementMetaClass(MetaClass delegate) {
		super(delegate);
	}
}
