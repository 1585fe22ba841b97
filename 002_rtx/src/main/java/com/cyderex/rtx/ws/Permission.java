/*
 * Immutable pair of an Operation and a Query. It is created only through the static of factory,
 * which stores both values as given, nulls included.
 */
package com.cyderex.rtx.ws;

import com.cyderex.data.model.query.Query;

public class Permission {
	
	private final Operation operation;
	private final Query query;
	
	private Permission(Operation operation, Query query) {
		this.operation = operation;
		this.query = query;
	}

	public static Permission of(Operation operation, Query query) {
		return new Permission(operation, query);
	}
	public Operation getOperation() {
		return operation;
	}

	public Query getQuery() {
		return query;
	}

}
