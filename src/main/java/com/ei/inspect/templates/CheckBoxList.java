/*
 * Renders the "check-list" template by taking the InspectionScheduleSet bound as "this" and
 * appending one checkbox and one label for every Sector constant to the output stream named by
 * elementSourceName, pre-checked when the set contains that sector.
 */
package com.ei.inspect.templates;

import com.ei.inspect.data.InspectionScheduleSet;
import com.ei.inspect.data.Sector;
import com.emergentideas.webhandle.Location;
import com.emergentideas.webhandle.output.SegmentedOutput;
import com.emergentideas.webhandle.templates.TemplateDef;
import com.emergentideas.webhandle.templates.TemplateInstance;

@TemplateDef("check-list")
public class CheckBoxList implements TemplateInstance {

	@Override
	public void render(SegmentedOutput output, Location location, String elementSourceName, String... processingHints) {
		// Assumes "this" is a non-null InspectionScheduleSet; any other value makes the cast or
		// getSectors call throw.
		InspectionScheduleSet iss = (InspectionScheduleSet)location.get("this");
		
		StringBuilder sb = output.getStream(elementSourceName);
		for(Sector sector : Sector.values()) {
			// Both id and name are "sector_" plus the constant's toString, so each checkbox posts
			// under its own field name.
			sb.append("<input type=\"checkbox\" id=\"sector_" + sector.toString() + "\" "
					+ "name=\"sector_" + sector.toString() + "\" " 
					+ ((iss.getSectors().contains(sector)) ? "checked=\"checked\" " : "")
					+ "/>");
			// The label's for attribute matches the checkbox id.
			sb.append("<label for=\"sector_" + sector.toString() + "\">" + sector.toString() + "</label><br/>");
		}
	}

}
