/*
 * Rejects entries of a directory named "descr" whose names are in the given ids; a null collection
 * accepts everything.
 */
package com.cyderex.generator.io;

import java.io.File;
import java.util.Collection;

import org.apache.commons.io.filefilter.AbstractFileFilter;

public class DescriptorFileFilter extends AbstractFileFilter {

	private final Collection<?> ids;

	public DescriptorFileFilter(Collection<?> ids) {
		this.ids = ids;
	}

	public boolean accept(File dir, String name) {
		if (ids != null && "descr".equals(dir.getName())) {
			return !ids.contains(name);
		}
		return true;
	}

}
