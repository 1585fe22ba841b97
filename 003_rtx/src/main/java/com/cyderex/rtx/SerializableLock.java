package com.cyderex.rtx;

import java.io.Serializable;

/**
 * A serializable Lock object to setup synchronized method that use
 * a serializable object lock. 
 * 
 */
public class SerializableLock implements Serializable {
	/**
	 * The UID is fixed, and the class has no state of its own; only its identity matters.
	 */
	private static final long serialVersionUID = -3998112690653477314L;
}
