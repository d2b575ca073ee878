package com.cyderex.data.model.query;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

/**
 * Builder of a query descriptor, starting from the domain class the query runs on.
 */
public final class QueryDescriptorBuilder {

	private final String domainClassId;

	private QueryDescriptorBuilder(String domainClassId) {
		this.domainClassId = domainClassId;
	}

	/**
	 * Starts a query on a domain class.
	 * 
	 * @param domainClassId the id of the domain class
	 * @throws IllegalArgumentException if the id is null or empty
	 */
	public static QueryDescriptorBuilder from(String domainClassId) {
		Preconditions.checkArgument(!Strings.isNullOrEmpty(domainClassId), "No domain class id");
		return new QueryDescriptorBuilder(domainClassId);
	}

	/**
	 * Returns the id of the domain class the query runs on.
	 */
	public String getDomainClassId() {
		return domainClassId;
	}

	@Override
	public String toString() {
		return Objects.toStringHelper(this).add("from", domainClassId).toString();
	}
}
