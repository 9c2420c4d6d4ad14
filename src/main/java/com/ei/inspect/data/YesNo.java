/*
 * A two-valued answer; Building uses YES as its default for inclusion in the inspection program.
 */
package com.ei.inspect.data;

public enum YesNo {
	YES, NO;
}
