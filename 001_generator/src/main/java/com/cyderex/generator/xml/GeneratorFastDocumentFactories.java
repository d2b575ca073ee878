package com.cyderex.generator.xml;

import com.google.common.base.Supplier;
import com.cyderex.commons.dom4j.FastDocumentFactory;
import com.cyderex.model.Constants;

import org.dom4j.Namespace;

/**
 * Utility class to build optimized {@link FastDocumentFactory} suppliers.
 */
public final class GeneratorFastDocumentFactories {
  
  /**
   * Create a new {@link Supplier} of {@link FastDocumentFactory} that uses a thread
   * local container.
   * <p>
   * Note that a returned document factory contains a tuned name table which includes
   * the mapping, temp, layout, BPM and XSD namespaces.
   *
   * @return an optimized {@link Supplier} of {@link FastDocumentFactory}.
   */
  public static Supplier<FastDocumentFactory> newFastDocumentFactorySupplier() {
    return new FastDocumentFactorySupplier();
  }
  
  private GeneratorFastDocumentFactories() {
  }
  
  /**
   * Every supplier owns its own ThreadLocal. Two suppliers therefore return different factories on
   * the same thread.
   */
  private static final class FastDocumentFactorySupplier implements Supplier<FastDocumentFactory> {

    private final ThreadLocalFastDocumentFactory threadLocal;

    public FastDocumentFactorySupplier() {
      this.threadLocal = new ThreadLocalFastDocumentFactory();
    }

    @Override
    public FastDocumentFactory get() {
      // The first call on each thread builds that thread's factory; later calls on the same thread
      // return that same instance.
      return threadLocal.get();
    }
  }

  private static final class ThreadLocalFastDocumentFactory extends ThreadLocal<FastDocumentFactory> {

    @Override
    protected FastDocumentFactory initialValue() {
      FastDocumentFactory.Builder factoryBuilder = new FastDocumentFactory.Builder();
      // Each namespace is registered by its prefix and URI in the factory's name table.
      addNamespace(factoryBuilder, Constants.MAPPING_NS);
      addNamespace(factoryBuilder, Constants.TEMP_NS);
      addNamespace(factoryBuilder, Constants.LAYOUT_NS);
      addNamespace(factoryBuilder, Constants.BPM_NS);
      addNamespace(factoryBuilder, Constants.XSD_NS);
      return factoryBuilder.build();
    }
    
    private static void addNamespace(FastDocumentFactory.Builder factoryBuilder , Namespace ns) {
      factoryBuilder.namespace(ns.getPrefix(), ns.getURI());
    }
  }

}
