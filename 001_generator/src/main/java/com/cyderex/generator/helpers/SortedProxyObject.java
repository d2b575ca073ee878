/*
 * Wraps an object as a Groovy proxy so that method calls and property reads on it give collections
 * in a set order. Unsorted sets and maps become tree-based copies in natural order, other
 * collections become sorted lists, and other results are wrapped again, so sorting reaches the
 * whole object graph. Results of methods or getters annotated SemanticSorted keep their own order
 * in linked copies. Items nested inside any collection are always transformed with sorting on.
 */
package com.cyderex.generator.helpers;

import groovy.lang.MetaBeanProperty;
import groovy.lang.MetaMethod;
import groovy.lang.MetaProperty;
import groovy.util.Proxy;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.codehaus.groovy.runtime.InvokerHelper;

/**
 * Groovy proxy returning sorted collections from the wrapped object.
 * Results of methods annotated as {@link SemanticSorted} keep their
 * own iteration order.
 */
public class SortedProxyObject extends Proxy implements Comparable<SortedProxyObject>{
	/**
	 * Results of these calls are returned untransformed, so identity, equality and text come
	 * straight from the adaptee.
	 */
	private static final Set<String> METHODS_TO_SKIP = new HashSet<String>();
	/**
	 * Matched by exact class, so these values are returned as they are; other boxed types such as
	 * Long or Double are still wrapped.
	 */
	private static final Set<Class<?>> UNPROXABLE_TYPES = new HashSet<Class<?>>();
	static{
		METHODS_TO_SKIP.add("toString");
		METHODS_TO_SKIP.add("equals");
		METHODS_TO_SKIP.add("hashCode");
		
		UNPROXABLE_TYPES.add(String.class);
		UNPROXABLE_TYPES.add(Boolean.class);
		UNPROXABLE_TYPES.add(Integer.class);
		UNPROXABLE_TYPES.add(Float.class);
	}
	
	
	@Override
	public Object invokeMethod(String name, Object args) {
		MetaMethod metaMethod = null;
		boolean semanticSorted = false;
		try {
			// Groovy passes either an argument array or a single argument, and the meta method
			// lookup needs an array in both cases.
			if(args instanceof Object[]){
				metaMethod = InvokerHelper.getMetaClass(getAdaptee()).getMetaMethod(name, (Object[])args);
			} else {
				metaMethod = InvokerHelper.getMetaClass(getAdaptee()).getMetaMethod(name, new Object[]{args});
			}
			// A missing meta method or a method not declared on its declaring class throws here,
			// which the catch turns into keeping the result's order.
			semanticSorted = (getAnnotation(metaMethod, SemanticSorted.class) != null);
		} catch (Exception e) {
			/* When the method cannot be inspected, its result keeps its own order */
			semanticSorted = true;
			e.printStackTrace();
		}
		
		// The call runs even when inspection failed, so a failed lookup never blocks the result.
		Object result = InvokerHelper.getMetaClass(getAdaptee()).invokeMethod(getAdaptee(), name, args);
		if(METHODS_TO_SKIP.contains(name)){
			return result;
		}
		return transform(result, semanticSorted);
	}
	
	@Override
	public String toString() {
		return getAdaptee().toString();
	}
	
	public Object getProperty(String property) {
		boolean semanticSorted = false;
		try {
			MetaProperty metaProperty = InvokerHelper.getMetaClass(getAdaptee()).getMetaProperty(property);
			// Only bean properties with a getter are inspected; other properties keep
			// semanticSorted false and are sorted.
			if(metaProperty instanceof MetaBeanProperty){
				semanticSorted = (getAnnotation(((MetaBeanProperty)metaProperty).getGetter(), SemanticSorted.class) != null);
			}
		} catch (Exception e) {
			/* When the getter cannot be inspected, its result keeps its own order */
			semanticSorted = true;
			e.printStackTrace();
		}
		Object obj = InvokerHelper.getMetaClass(getAdaptee()).getProperty(getAdaptee(), property);
		return transform(obj, semanticSorted);
	}

	@Override
	public int compareTo(SortedProxyObject o) {
		// Unwraps the other proxy and uses the adaptee's compareTo, which lets TreeSet, TreeMap
		// and Collections.sort order wrapped items.
		return (Integer)InvokerHelper.getMetaClass(getAdaptee()).invokeMethod(getAdaptee(), "compareTo", new Object[]{o.getAdaptee()});
	}

	private static Object transform(Object object, boolean semanticSorted) {
		if(object == null){
			return null;
		}
		// A SortedSet or SortedMap is returned unchanged, and its items are not wrapped.
		if(object instanceof Set){
			if(!(object instanceof SortedSet)){
				Set<?> set = (Set<?>)object;
				Set<Object> resultSet = semanticSorted ? new LinkedHashSet<Object>() : new TreeSet<Object>();
				for (Object item : set) {
					// Two items whose compareTo returns 0 would merge in the TreeSet, so a
					// duplicate throws instead of being dropped.
					if(!resultSet.add(transform(item, false))){
						throw new UnsupportedOperationException("The object " + item + " is already present in collection");
					}
				}
				object = resultSet;
			}
		} else if(object instanceof Map){
			if(!(object instanceof SortedMap)){
				Map<?, ?> map = (Map<?, ?>)object;
				Map<Object, Object> resultMap = semanticSorted ? new LinkedHashMap<Object, Object>() : new TreeMap<Object, Object>();
				for (Map.Entry<?, ?> entry : map.entrySet()) {
					Object key = transform(entry.getKey(), false);
					// Keys are checked after transformation for the same reason, because TreeMap
					// equality follows compareTo.
					if(resultMap.containsKey(key)){
							throw new UnsupportedOperationException("The object " + entry.getKey() + " is already present in collection");
					} else {
						resultMap.put(key, transform(entry.getValue(), false));
					}
				}
				object = resultMap;
			}
		} else if(object instanceof Collection){
			Collection<?> collection = (Collection<?>)object;
			if(semanticSorted){
				List<Object> resultList = new ArrayList<Object>();
				for (Object item : collection) {
					resultList.add(transform(item, false));	
				}
				object = resultList;
			} else {
				List<Comparable<Object>> resultList = new ArrayList<Comparable<Object>>();
				for (Object item : collection) {
					// Each transformed item must be Comparable here; wrapped items are, through
					// compareTo.
					resultList.add((Comparable)transform(item, false));
				}
				Collections.sort(resultList);
				object = resultList;
			}
		} else if(isProxableType(object.getClass())){
			SortedProxyObject sortedProxyObject = new SortedProxyObject();
			object = sortedProxyObject.wrap(object);
		}
		return object;
	}
	
	private static boolean isProxableType(Class<?> clazz){
		if(UNPROXABLE_TYPES.contains(clazz)){
			return false;
		}
		if(clazz.isPrimitive()){
			return false;
		}
		return true;
	}
	
	/**
	 * Finds the Java method by name and native parameter types on the declaring class only, so a
	 * method inherited from further up throws NoSuchMethodException.
	 */
	private <T extends Annotation> T getAnnotation(MetaMethod meta, Class<T> annotationClass) throws SecurityException, NoSuchMethodException{
		Class<?> theClass = meta.getDeclaringClass().getCachedClass().getTheClass();
		String name = meta.getName();
		Class[] parameterTypes = meta.getNativeParameterTypes();
		Method method = theClass.getDeclaredMethod(name, parameterTypes);
		return method.getAnnotation(annotationClass);
	}
}
