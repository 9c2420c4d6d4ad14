/*
 * The kinds of building: single family, multi-family or commercial.
 */
package com.ei.inspect.data;

public enum BuildingType {
	SINGLE_FAMILY, MULTI_FAMILY, COMMERCIAL;
}
