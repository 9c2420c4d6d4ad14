/* Stand-in for the webhandle framework. */
package com.emergentideas.webhandle.output;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ResponsePackage {
	String value();
}
