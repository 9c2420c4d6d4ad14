/* Stand-in for the webhandle framework. */
package com.emergentideas.webhandle.templates;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface TemplateDef {
	String value();
}
