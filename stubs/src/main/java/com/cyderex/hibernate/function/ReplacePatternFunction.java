/*
 * Stand-in for the maker's Hibernate function library (com.cyderex.hibernate.function), which no
 * registry serves: a small working replacement with the members the runtime calls.
 */
package com.cyderex.hibernate.function;

import org.hibernate.dialect.function.SQLFunctionTemplate;
import org.hibernate.engine.Mapping;
import org.hibernate.type.Type;

/**
 * An HQL function rendered from a configured SQL pattern in which ?1, ?2... stand for the
 * arguments, e.g. format_date with "to_char(?1, 'YYYY-MM-DD')"; the pattern "?1" renders the first
 * argument unchanged. The result has the type of the first argument.
 */
public class ReplacePatternFunction extends SQLFunctionTemplate {

	public ReplacePatternFunction(String pattern) {
		super(null, pattern);
	}

	public Type getReturnType(Type columnType, Mapping mapping) {
		return columnType;
	}
}
