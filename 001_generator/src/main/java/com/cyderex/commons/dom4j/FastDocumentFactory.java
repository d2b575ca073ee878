package com.cyderex.commons.dom4j;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.annotation.Nullable;

import org.dom4j.DocumentFactory;
import org.dom4j.Namespace;
import org.dom4j.tree.QNameCache;

/**
 * A {@link DocumentFactory} with a concurrent name table, pre-seeded with the namespaces
 * given to its {@link Builder}. Those namespace prefixes may also be used in XPaths.
 * Safe for concurrent use.
 */
public class FastDocumentFactory extends DocumentFactory {

	private static final long serialVersionUID = 1L;

	private FastDocumentFactory(ImmutableMap<String, String> namespaces) {
		for (Map.Entry<String, String> ns : namespaces.entrySet()) {
			((FastQNameCache) cache).seed(Namespace.get(ns.getKey(), ns.getValue()));
		}
		if (!namespaces.isEmpty()) {
			setXPathNamespaceURIs(namespaces);
		}
	}

	@Override
	protected QNameCache createQNameCache() {
		return new FastQNameCache(this);
	}

	/**
	 * Builder of {@link FastDocumentFactory}.
	 */
	public static final class Builder {

		private final Map<String, String> namespaces = Maps.newLinkedHashMap();

		/**
		 * Registers a namespace.
		 * @param prefix the namespace prefix
		 * @param uri the namespace URI
		 * @return this builder
		 */
		public Builder namespace(String prefix, String uri) {
			namespaces.put(Preconditions.checkNotNull(prefix), Preconditions.checkNotNull(uri));
			return this;
		}

		/**
		 * Builds a factory with the registered namespaces.
		 * @return a new factory
		 */
		public FastDocumentFactory build() {
			return new FastDocumentFactory(ImmutableMap.copyOf(namespaces));
		}
	}

	/**
	 * Name table backed by concurrent maps.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	private static final class FastQNameCache extends QNameCache {

		FastQNameCache(DocumentFactory factory) {
			super(factory);
			noNamespaceCache = new ConcurrentHashMap();
			namespaceCache = new ConcurrentHashMap();
		}

		void seed(Namespace namespace) {
			getNamespaceCache(namespace);
		}

		@Override
		protected Map getNamespaceCache(@Nullable Namespace namespace) {
			if (namespace == null || namespace == Namespace.NO_NAMESPACE) {
				return noNamespaceCache;
			}
			ConcurrentMap<Namespace, Map> caches = (ConcurrentMap<Namespace, Map>) namespaceCache;
			Map answer = caches.get(namespace);
			if (answer == null) {
				Map created = createMap();
				answer = caches.putIfAbsent(namespace, created);
				if (answer == null) {
					answer = created;
				}
			}
			return answer;
		}

		@Override
		protected Map createMap() {
			return new ConcurrentHashMap();
		}
	}
}
