package com.cyderex.commons.transform.groovy.mixin;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ListMultimap;

import groovy.lang.Binding;
import groovy.lang.Closure;
import groovy.lang.MissingMethodException;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.annotation.Nullable;

import org.codehaus.groovy.reflection.CachedMethod;
import org.codehaus.groovy.runtime.MetaClassHelper;

/**
 * A set of {@link MixinMethod} functions that templates call as top-level functions.
 * {@link #addTo(Binding)} binds one closure per function name; the closure chooses among the
 * overloads by the number and the run-time types of the arguments, fills the left out
 * {@link MixinImplied} parameters and applies the {@link MixinConverter}.
 * <p>
 * Instances are immutable and may be shared.
 */
public final class Mixin {

	/** The mixin methods of each scanned class. */
	private static final ConcurrentMap<Class<?>, ImmutableList<MixinFunction>> CLASS_FUNCTIONS =
			new ConcurrentHashMap<Class<?>, ImmutableList<MixinFunction>>();

	private final ImmutableListMultimap<String, BoundFunction> functions;

	private Mixin(ListMultimap<String, BoundFunction> functions) {
		this.functions = ImmutableListMultimap.copyOf(functions);
	}

	/**
	 * Creates the mixin of the static {@link MixinMethod} methods of the given classes.
	 * 
	 * @param classes the classes
	 * @return the mixin
	 */
	public static Mixin ofClasses(Class<?>... classes) {
		ImmutableListMultimap.Builder<String, BoundFunction> builder = ImmutableListMultimap.builder();
		for (Class<?> clazz : classes) {
			for (MixinFunction function : functionsOf(clazz)) {
				if (function.isStatic()) {
					builder.put(function.name, new BoundFunction(null, function));
				}
			}
		}
		return new Mixin(builder.build());
	}

	/**
	 * Defines in the binding one variable per function name, holding a closure that calls the
	 * function. An existing variable of the same name is replaced.
	 * 
	 * @param binding the binding of a script
	 */
	public void addTo(Binding binding) {
		for (String name : functions.keySet()) {
			binding.setVariable(name, new MixinClosure(name, functions.get(name)));
		}
	}

	/**
	 * A builder of mixins of objects.
	 */
	public static final class Builder {
		private final ImmutableListMultimap.Builder<String, BoundFunction> functions =
				ImmutableListMultimap.builder();

		public Builder() {
		}

		/**
		 * Adds the public {@link MixinMethod} methods of the class of the target, inherited and
		 * static ones included. Instance methods are called on the target.
		 * 
		 * @param target the target object
		 * @return this builder
		 */
		public Builder addObject(Object target) {
			Preconditions.checkNotNull(target);
			for (MixinFunction function : functionsOf(target.getClass())) {
				functions.put(function.name, new BoundFunction(function.isStatic() ? null : target,
						function));
			}
			return this;
		}

		/**
		 * Builds the mixin.
		 * 
		 * @return the mixin
		 */
		public Mixin build() {
			return new Mixin(functions.build());
		}
	}

	private static ImmutableList<MixinFunction> functionsOf(Class<?> clazz) {
		ImmutableList<MixinFunction> result = CLASS_FUNCTIONS.get(clazz);
		if (result == null) {
			Method[] methods = clazz.getMethods();
			// a stable order, so that equally good overloads are always chosen alike
			Arrays.sort(methods, new Comparator<Method>() {
				@Override
				public int compare(Method m1, Method m2) {
					return m1.toGenericString().compareTo(m2.toGenericString());
				}
			});
			ImmutableList.Builder<MixinFunction> builder = ImmutableList.builder();
			for (Method method : methods) {
				MixinMethod annotation = method.getAnnotation(MixinMethod.class);
				if (annotation != null && !method.isBridge() && !method.isSynthetic()) {
					builder.add(new MixinFunction(annotation, method));
				}
			}
			result = builder.build();
			CLASS_FUNCTIONS.putIfAbsent(clazz, result);
		}
		return result;
	}

	private static <T> T newInstance(Class<T> clazz) {
		try {
			return clazz.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("Cannot instantiate " + clazz.getName(), e);
		}
	}

	/** A mixin method with its implied parameters and its converter. */
	private static final class MixinFunction {
		final String name;
		final Method method;
		final CachedMethod cachedMethod;
		/** The supplier of each parameter, null where the parameter is not implied. */
		final Supplier<?>[] implied;
		/** The number of arguments that a call must give at least. */
		final int minArguments;
		@Nullable
		final Function<Object, ?> converter;

		@SuppressWarnings("unchecked")
		MixinFunction(MixinMethod annotation, Method method) {
			this.name = annotation.name().isEmpty() ? method.getName() : annotation.name();
			this.method = method;
			// public methods of non-public classes need this
			method.setAccessible(true);
			this.cachedMethod = new CachedMethod(method);
			Annotation[][] annotations = method.getParameterAnnotations();
			this.implied = new Supplier<?>[annotations.length];
			for (int i = 0; i < annotations.length; i++) {
				for (Annotation a : annotations[i]) {
					if (a instanceof MixinImplied) {
						implied[i] = newInstance(((MixinImplied) a).value());
					}
				}
			}
			int min = implied.length;
			while (min > 0 && implied[min - 1] != null) {
				min--;
			}
			this.minArguments = min;
			MixinConverter converterAnnotation = method.getAnnotation(MixinConverter.class);
			this.converter = converterAnnotation == null ? null
					: (Function<Object, ?>) newInstance(converterAnnotation.value());
		}

		boolean isStatic() {
			return Modifier.isStatic(method.getModifiers());
		}

		/**
		 * Completes the arguments of a call with the implied values.
		 * 
		 * @return the complete arguments, or null if the number of arguments does not fit
		 */
		@Nullable
		Object[] complete(Object[] arguments) {
			int count = implied.length;
			if (arguments.length >= count || method.isVarArgs()) {
				return arguments;
			}
			if (arguments.length < minArguments) {
				return null;
			}
			Object[] result = Arrays.copyOf(arguments, count);
			for (int i = arguments.length; i < count; i++) {
				result[i] = implied[i].get();
			}
			return result;
		}
	}

	/** A mixin method with its target; the target is null for static methods. */
	private static final class BoundFunction {
		@Nullable
		final Object target;
		final MixinFunction function;

		BoundFunction(@Nullable Object target, MixinFunction function) {
			this.target = target;
			this.function = function;
		}
	}

	/** The closure that a binding holds for a function name. */
	private static final class MixinClosure extends Closure<Object> {
		private static final long serialVersionUID = 1L;

		private final String name;
		private final List<BoundFunction> overloads;

		MixinClosure(String name, List<BoundFunction> overloads) {
			super(null);
			this.name = name;
			this.overloads = overloads;
		}

		@Override
		public Object call(Object... arguments) {
			return doCall(arguments);
		}

		/**
		 * Calls the overload that best fits the arguments.
		 * 
		 * @param arguments the arguments of the call
		 * @return the converted result
		 */
		public Object doCall(Object... arguments) {
			Object[] args = arguments == null ? new Object[] {null} : arguments;
			BoundFunction best = null;
			Object[] bestArgs = null;
			long bestDistance = Long.MAX_VALUE;
			for (BoundFunction candidate : overloads) {
				Object[] complete = candidate.function.complete(args);
				if (complete == null) {
					continue;
				}
				Class<?>[] types = MetaClassHelper.convertToTypeArray(complete);
				CachedMethod method = candidate.function.cachedMethod;
				if (method.isValidMethod(types)) {
					long distance = MetaClassHelper.calculateParameterDistance(types, method);
					if (best == null || distance < bestDistance) {
						best = candidate;
						bestArgs = complete;
						bestDistance = distance;
					}
				}
			}
			if (best == null) {
				throw new MissingMethodException(name,
						overloads.get(0).function.method.getDeclaringClass(), args);
			}
			MixinFunction function = best.function;
			Object result;
			try {
				result = function.method.invoke(best.target,
						function.cachedMethod.coerceArgumentsToClasses(bestArgs));
			} catch (InvocationTargetException e) {
				throw Mixin.<RuntimeException>sneakyThrow(e.getCause());
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
			return function.converter == null ? result : function.converter.apply(result);
		}
	}

	/** Throws the exception of a method unchanged, also when it is checked. */
	@SuppressWarnings("unchecked")
	private static <E extends Throwable> E sneakyThrow(Throwable e) throws E {
		throw (E) e;
	}
}
