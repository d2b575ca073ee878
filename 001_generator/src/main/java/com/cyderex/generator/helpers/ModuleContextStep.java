/*
 * Context step identified only by a non-null module id. Two steps are equal, and hash alike,
 * exactly when their ids match, and the id is also the step's string form.
 */
package com.cyderex.generator.helpers;

import com.cyderex.generator.expand.ContextStep;
import com.google.common.base.Preconditions;

/**
 * A context step entering the module with the given id.
 */
public final class ModuleContextStep implements ContextStep {

	public final String moduleId;

	public ModuleContextStep(String moduleId) {
		this.moduleId = Preconditions.checkNotNull(moduleId);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ModuleContextStep && moduleId.equals(((ModuleContextStep) obj).moduleId);
	}

	@Override
	public int hashCode() {
		return moduleId.hashCode();
	}

	@Override
	public String toString() {
		return moduleId;
	}
}
