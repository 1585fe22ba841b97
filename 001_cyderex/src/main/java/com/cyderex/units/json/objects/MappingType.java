/*
 * Declares a two-value enum, NORMALIZED_NAMES or MODEL_NAMES, for callers to choose between.
 */
package com.cyderex.units.json.objects;

public enum MappingType {
	NORMALIZED_NAMES, MODEL_NAMES;
}
