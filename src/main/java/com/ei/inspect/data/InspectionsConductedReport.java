/*
 * Summary of conducted inspections across sectors. Callers fill one SectorReport per sector name
 * through getSectorReport, then call createSummary to add the sector counts and per-inspector
 * tallies into this report's totals. The tallies go through the inherited addInspector, so they
 * share that map and its blank-name handling, which files blank names under "unknown".
 */
package com.ei.inspect.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InspectionsConductedReport extends ReportBase {
	
	/**
	 * These three totals stay null until createSummary runs, which first sets them to zero and
	 * then adds the sector figures.
	 */
	protected Integer initialInspections;
	protected Integer reinspections;
	protected Integer totalInspections;
	/**
	 * createSummary does not reset these counters. Each call adds the sector figures on top of
	 * whatever they already hold, and the inspector tallies grow the same way.
	 */
	protected int buildingCount = 0;
	protected int violationsDetected = 0;
	protected int violationsCorrected = 0;
	protected int followupDetected = 0;
	protected int followupComplete = 0;
	protected int excludedBuildingCount = 0;
	
	protected Map<String, SectorReport> sectorReports = new HashMap<String, SectorReport>();
	
	/**
	 * Returns the sector report for the given sector name, creating the object
	 * if necessary.
	 */
	public SectorReport getSectorReport(String sector) {
		// Reports are keyed by sector name. A name seen for the first time gets a fresh report, so
		// repeated calls with the same name return the same object.
		SectorReport sr = this.sectorReports.get(sector);
		if(sr == null) {
			sr = new SectorReport(sector);
			this.sectorReports.put(sector, sr);
		}
		
		return sr;
	}
	
	/**
	 * After the sector reports have been filled this report can be
	 * made to sum up its counts as required.
	 */
	public void createSummary() {
		this.initialInspections = 0;
		this.reinspections = 0;
		this.totalInspections = 0;
		
		for(SectorReport report : this.sectorReports.values()) {
			Integer init = report.getInitialInspections();
			Integer reinsp = report.getReinspections();
			Integer total = report.getTotalInspections();
			
			// A sector whose inspection totals were never set counts as zero. For example, sectors
			// with initial counts of 3 and null give 3.
			if(init == null) {
				init = 0;
			}
			if(reinsp == null) {
				reinsp = 0;
			}
			if(total == null) {
				total = 0;
			}
			
			this.initialInspections += init;
			this.reinspections += reinsp;
			this.totalInspections += total;
			this.buildingCount += report.getBuildingCount();
			this.excludedBuildingCount += report.getExcludedBuildingCount();
			
			this.violationsDetected += report.getViolationDetected();
			this.violationsCorrected += report.getViolationCorrected();
			
			this.followupDetected += report.getFollowupDetected();
			this.followupComplete += report.getFollowupComplete();
			
			// Each inspector's count from the sector is added to this report's own tally. An
			// inspector listed in two sectors with 2 and 5 ends up with 7.
			for(String inspectorName : report.getByInspectorCount().keySet()) {
				this.addInspector(inspectorName, report.getByInspectorCount().get(inspectorName));
			}
		}
	}
	
	public List<SectorReport> getSectorReportList() {
		// Builds a new list from the map's values. Its order follows the HashMap and is not sorted
		// by sector name.
		return new ArrayList<SectorReport>(this.sectorReports.values());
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

	public Map<String, SectorReport> getSectorReports() {
		return sectorReports;
	}

	public void setSectorReports(Map<String, SectorReport> sectorReports) {
		this.sectorReports = sectorReports;
	}


	public int getBuildingCount() {
		return buildingCount;
	}


	public void setBuildingCount(int buildingCount) {
		this.buildingCount = buildingCount;
	}


	public int getViolationsDetected() {
		return violationsDetected;
	}


	public void setViolationsDetected(int violationsDetected) {
		this.violationsDetected = violationsDetected;
	}


	public int getViolationsCorrected() {
		return violationsCorrected;
	}


	public void setViolationsCorrected(int violationsCorrected) {
		this.violationsCorrected = violationsCorrected;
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
