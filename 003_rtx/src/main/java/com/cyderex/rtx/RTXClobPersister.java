/*
 * Character large object persister; it adds no members to RTXLobPersister.
 */
package com.cyderex.rtx;

public interface RTXClobPersister extends RTXLobPersister {

}
