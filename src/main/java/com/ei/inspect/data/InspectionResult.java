/*
 * The outcome of an inspection; UNINSPECTED marks an appointment that has not been conducted yet.
 */
package com.ei.inspect.data;

public enum InspectionResult {
	UNINSPECTED, PASS, VIOLATION, CITY_FOLLOWUP;
}
