/*
 * Stand-in for the maker's web-service library (com.cyderex.ws.rest.Method), which no registry
 * serves: a small working replacement with the members the runtime calls.
 */
package com.cyderex.ws.rest;

/**
 * The HTTP methods a REST operation answers to.
 */
public enum Method {
	GET, POST, PUT, DELETE
}
