/* Stand-in for the webhandle framework. */
package com.emergentideas.webhandle.json;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface JSON {
	String[] value() default {};
}
