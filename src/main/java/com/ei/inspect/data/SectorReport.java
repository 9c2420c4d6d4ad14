/*
 * Per-sector figures for the inspections-conducted report. Callers fill them through setters, and
 * InspectionsConductedReport.createSummary reads and sums them. The inherited inspector map holds
 * per-inspector counts that the summary merges.
 */
package com.ei.inspect.data;

public class SectorReport extends ReportBase {
	
	protected String sectorName;
	
	/**
	 * These plain counters start at zero and are summed exactly as they stand.
	 */
	protected int buildingCount = 0;
	protected int excludedBuildingCount = 0;
	protected int violationDetected = 0;
	protected int violationCorrected = 0;
	protected int followupDetected = 0;
	protected int followupComplete = 0;

	/**
	 * These stay null until set, and createSummary treats null as zero.
	 */
	protected Integer initialInspections;
	protected Integer reinspections;
	protected Integer totalInspections;
	
	/**
	 * Leaves sectorName null; InspectionsConductedReport.getSectorReport uses the named
	 * constructor instead.
	 */
	public SectorReport() {
		
	}
	
	public SectorReport(String sectorName) {
		this.sectorName = sectorName;
	}

	public String getSectorName() {
		return sectorName;
	}
	
	public void setSectorName(String sectorName) {
		this.sectorName = sectorName;
	}

	public Integer getInitialInspections() {
		return initialInspections;
	}

	public void setInitialInspections(Integer initialInspections) {
		this.initialInspections = initialInspections;
	}

	public Integer getReinspections() {
		return reinspections;
	}

	public void setReinspections(Integer reinspections) {
		this.reinspections = reinspections;
	}

	public Integer getTotalInspections() {
		return totalInspections;
	}

	public void setTotalInspections(Integer totalInspections) {
		this.totalInspections = totalInspections;
	}

	public int getBuildingCount() {
		return buildingCount;
	}

	public void setBuildingCount(int buildingCount) {
		this.buildingCount = buildingCount;
	}

	/**
	 * Named in the singular here; createSummary adds this value into the report's
	 * violationsDetected.
	 */
	public int getViolationDetected() {
		return violationDetected;
	}

	public void setViolationDetected(int violationDetected) {
		this.violationDetected = violationDetected;
	}

	public int getViolationCorrected() {
		return violationCorrected;
	}

	public void setViolationCorrected(int violationCorrected) {
		this.violationCorrected = violationCorrected;
	}

	public int getFollowupDetected() {
		return followupDetected;
	}

	public void setFollowupDetected(int followupDetected) {
		this.followupDetected = followupDetected;
	}

	public int getFollowupComplete() {
		return followupComplete;
	}

	public void setFollowupComplete(int followupComplete) {
		this.followupComplete = followupComplete;
	}

	public int getExcludedBuildingCount() {
		return excludedBuildingCount;
	}

	public void setExcludedBuildingCount(int excludedBuildingCount) {
		this.excludedBuildingCount = excludedBuildingCount;
	}

}
