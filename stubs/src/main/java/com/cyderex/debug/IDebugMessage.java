/*
 * Stand-in for the maker's debug library (com.cyderex.debug), which no registry serves: a small
 * working replacement with the members the runtime calls.
 */
package com.cyderex.debug;

/**
 * A message exchanged between the debug agent and a debug client. The wire form of every message
 * is defined by {@link com.cyderex.debug.protocol.DebugProtocol}.
 */
public interface IDebugMessage {
}
