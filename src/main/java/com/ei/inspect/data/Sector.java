/*
 * The areas that group buildings for schedule sets and sector reports.
 */
package com.ei.inspect.data;

public enum Sector {
	NORTH, SOUTH, EAST, WEST;
}
