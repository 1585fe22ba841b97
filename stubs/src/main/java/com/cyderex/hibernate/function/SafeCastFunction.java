/*
 * Stand-in for the maker's Hibernate function library (com.cyderex.hibernate.function), which no
 * registry serves: a small working replacement with the members the runtime calls.
 */
package com.cyderex.hibernate.function;

import java.util.List;

import org.hibernate.QueryException;
import org.hibernate.dialect.function.CastFunction;
import org.hibernate.engine.SessionFactoryImplementor;

/**
 * HQL safe_cast(value, hibernateType). When enabled (databases such as DB2 that cannot infer the
 * type of a parameter or literal) it renders as Hibernate's cast(value as sqlType); otherwise it
 * renders the bare value, so the same query runs on databases that need no cast.
 */
public class SafeCastFunction extends CastFunction {

	private final boolean cast;

	public SafeCastFunction(boolean cast) {
		this.cast = cast;
	}

	public String render(List args, SessionFactoryImplementor factory) throws QueryException {
		if (cast) {
			return super.render(args, factory);
		}
		if (args.size() != 2) {
			throw new QueryException("safe_cast() requires two arguments");
		}
		return (String) args.get(0);
	}
}
