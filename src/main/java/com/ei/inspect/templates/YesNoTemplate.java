/*
 * Writes to the stream named by elementSourceName only when "this" is a Boolean or a YesNo; any
 * other value, including null, writes nothing.
 */
package com.ei.inspect.templates;

import com.ei.inspect.data.YesNo;
import com.emergentideas.webhandle.Location;
import com.emergentideas.webhandle.output.SegmentedOutput;
import com.emergentideas.webhandle.templates.TemplateDef;
import com.emergentideas.webhandle.templates.TemplateInstance;

/**
 * Renders Boolean values as yes or no and YesNo values
 * as their lower case names
 */
@TemplateDef("yes-no")
public class YesNoTemplate implements TemplateInstance {

	@Override
	public void render(SegmentedOutput output, Location location, String elementSourceName, String... processingHints) {
		Object o = location.get("this");
		// instanceof is false for null, so a missing value skips this branch.
		if(o instanceof Boolean) {
			Boolean val = (Boolean)o;
			String uVal;
			if(val != null) {
				uVal = (val.booleanValue()) ? "yes" : "no";
			} else {
				uVal = "unknown";
			}
			output.getStream(elementSourceName).append(uVal);
		}
		
		if(o instanceof YesNo) {
			// Uses toString rather than name, so an overridden toString changes the printed word.
			output.getStream(elementSourceName).append(o.toString().toLowerCase());
		}
	}

}
