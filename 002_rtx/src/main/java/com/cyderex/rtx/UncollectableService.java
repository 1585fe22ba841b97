package com.cyderex.rtx;

/**
 * Marker interface for service that should not be disposed when in operation
 * mode.
 * <p>
 * These kind of services stores data outside the scope of the current RTX
 * Manager.
 * </p>
 */
public interface UncollectableService {

}
