/*
 * Stand-in for the maker's debug library (com.cyderex.debug), which no registry serves: a small
 * working replacement with the members the runtime calls.
 */
package com.cyderex.debug.profile;

/** A kind of managed thread, sent to the client by its protocol code. */
public interface IThreadType {

	String name();

	String getProtocolCode();
}
