/*
 * A single persisted visit to a building. It is an open appointment while its result is
 * UNINSPECTED and a conducted inspection once a result is set. It refers to its building only by
 * id, and its picture ids name the image files that DataService shrinks for tablets.
 */
package com.ei.inspect.data;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
public class Inspection {

	@Id @GeneratedValue
	protected Integer id;
	
	/** The building's id; the building's list of inspections is the relation. */
	protected Integer buildingId;
	/**
	 * Stores date and time; it may be null, and the date-window and scheduling code skip undated
	 * inspections.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	protected Date inspectionDate;
	/**
	 * New inspections start as UNINSPECTED, which the services treat as a booked appointment that
	 * blocks its time slot, not as an inspection that was conducted.
	 */
	protected InspectionResult inspectionResult = InspectionResult.UNINSPECTED;
	/**
	 * A free-text inspector name, collected per sector in the conducted-inspections report.
	 */
	protected String inspector;
	
	/** The ids of the pictures taken, each a file <id>.png or <id>.jpg */
	@ElementCollection
	protected List<String> pictureIds = new ArrayList<String>();

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getBuildingId() {
		return buildingId;
	}

	public void setBuildingId(Integer buildingId) {
		this.buildingId = buildingId;
	}

	public Date getInspectionDate() {
		return inspectionDate;
	}

	public void setInspectionDate(Date inspectionDate) {
		this.inspectionDate = inspectionDate;
	}

	public InspectionResult getInspectionResult() {
		return inspectionResult;
	}

	public void setInspectionResult(InspectionResult inspectionResult) {
		this.inspectionResult = inspectionResult;
	}

	public String getInspector() {
		return inspector;
	}

	public void setInspector(String inspector) {
		this.inspector = inspector;
	}

	public List<String> getPictureIds() {
		return pictureIds;
	}

	public void setPictureIds(List<String> pictureIds) {
		this.pictureIds = pictureIds;
	}}
