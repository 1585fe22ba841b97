/*
 * Declares one operation that turns a query text into another text.
 */
package com.cyderex.rtx.db;

public interface IQueryTextExpander {

    String expand(String text);

}
