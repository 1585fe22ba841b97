package com.cyderex.rtx;

/**
 * Identifies all the services that cannot be collected by the cache. These services are collected only in disposing or
 * resetting the RTX manager.
 * This is generally applied to all the services providing indirect access to a full content of data.
 * If unique update lock for these services can be guaranteed replies for them can be cached into request/session scope.
 * If this is applied to a transaction provider service this disable the possible dead locks because when the update has
 * finished all the shared read locks are realized by force.
 * 
 */
public interface RTXUncollectableService {
	// tag interface
}
