/*
 * Exercises the cache of a context built without an explicit cache. It checks that values are kept
 * per initializer and key, that clear forces recomputation, and that failed computations are not
 * kept. Each initializer increments the shared computations counter, which shows how often init
 * actually ran and so tells hits from misses.
 */
package com.cyderex.model.query.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.cyderex.model.ProjectType;
import com.cyderex.model.query.Context;
import com.google.common.util.concurrent.UncheckedExecutionException;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/**
 * The rules of {@link AbstractCache}, through the plain cache of a context built with none.
 */
public class AbstractCacheTest {

	private final Cache cache = Context.builder(ProjectType.WEBPROJECT, new File(".")).build().getCache();

	/**
	 * JUnit 4 makes a new instance for each test, so the count starts at zero in each.
	 */
	private final AtomicInteger computations = new AtomicInteger();

	private String length(String key) {
		// The empty key maps to null and any other key to itself plus its length, e.g. "ab" gives
		// "ab2".
		return cache.get(key, new Cache.Initializer1<String, String>() {
			@Override
			public String init(String key) {
				computations.incrementAndGet();
				return key.isEmpty() ? null : key + key.length();
			}
		});
	}

	@Test
	public void keepsValuesByInitializerClassAndKey() {
		assertEquals("ab2", length("ab"));
		assertEquals("ab2", length("ab"));
		assertNull(length(""));
		assertNull(length(""));
		// There are four calls but only two computations, so the null result for "" is cached as
		// well.
		assertEquals(2, computations.get());

		cache.clear();
		assertEquals("ab2", length("ab"));
		// clear dropped the entry, so "ab" is computed a third time.
		assertEquals(3, computations.get());
	}

	@Test
	public void keepsNoFailedComputation() {
		for (int i = 0; i < 2; i++) {
			try {
				cache.get(new Cache.Initializer0<String>() {
					@Override
					public String init() throws IOException {
						computations.incrementAndGet();
						throw new IOException("unreadable");
					}
				});
				fail();
			} catch (UncheckedExecutionException e) {
				assertEquals(IOException.class, e.getCause().getClass());
			}
		}
		// Both attempts ran init, so the failure was not kept between them.
		assertEquals(2, computations.get());

		IllegalStateException notReady = new IllegalStateException("not ready");
		try {
			cache.get(1, 2, new Cache.Initializer2<Integer, Integer, String>() {
				@Override
				public String init(Integer key1, Integer key2) {
					throw notReady;
				}
			});
			fail();
		} catch (IllegalStateException e) {
			assertSame(notReady, e);
		}
	}
}
