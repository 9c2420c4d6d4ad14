/*
 * Serves the report pages and downloads under /report. Form methods return a template name wrapped
 * in app_page. Download methods set CSV or PDF headers, have InspectionReportService write
 * straight to the response stream, and return NoResponse. DataService supplies the buildings each
 * download covers: either all buildings, or those with inspections between the posted dates. The
 * totals pages load an InspectionsConductedReport, place it with its date bounds in the Location
 * for the template, and then build its summary.
 */
package com.ei.inspect.handles;

import com.ei.inspect.confservices.InspectionReportService;
import com.ei.inspect.data.InspectionsConductedReport;
import com.ei.inspect.services.DataService;
import com.emergentideas.webhandle.Location;
import com.emergentideas.webhandle.output.NoResponse;
import com.emergentideas.webhandle.output.Template;
import com.emergentideas.webhandle.output.Wrap;

import java.util.Date;

import javax.annotation.Resource;
import javax.annotation.security.RolesAllowed;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.Path;

import org.apache.commons.lang.time.DateUtils;

/**
 * Role applied to every method without its own RolesAllowed; methods that declare one, such as the
 * totals pages, widen access to the city role as well.
 */
@RolesAllowed("administrators")
@Path("/report")
public class ReportsHandle {

	@Resource
	protected InspectionReportService inspectionReportService;
	@Resource
	protected DataService dataService;
	
	@Path("/all-pdfs")
	public Object getAllBuildingsPDF(HttpServletResponse response, Date startDate, Date endDate) throws Exception {
		
		// Headers are added before anything is written, because once the servlet response is
		// committed its headers can no longer change.
		response.addHeader("Content-Type", "application/pdf");
		response.addHeader("Content-Disposition", "attachment; filename=\"all-buildings.pdf\"");
		inspectionReportService.generateReport(response.getOutputStream(), dataService.getAllBuildingsWithInspections(startDate, endDate), false);
		response.getOutputStream().flush();
		// NoResponse tells the framework the body is already written, so no template is rendered
		// on top of the PDF bytes.
		return new NoResponse();
	}
	
	@Path("/all-pdfs-form")
	@Template
	@Wrap("app_page")
	public Object getAllBuildingsPDFForm() {
		return "mgmt/report/all-pdfs";
	}

	@Path("/all-mailing-labels-form")
	@Template
	@Wrap("app_page")
	public Object getAllMailingLabelsForm() {
		return "mgmt/report/all-mailing-labels";
	}

	@Path("/inspection-totals-form")
	@Template
	@GET
	@Wrap("app_page")
	@RolesAllowed({"administrators", "city"})
	public Object getReportTotalsForm(Location location) throws Exception {
		return "mgmt/report/totals-form";
	}

	@Path("/inspection-totals")
	@Template
	@Wrap("app_page")
	@RolesAllowed({"administrators", "city"})
	public Object getReportTotals(Location location, Date startDate, Date endDate) throws Exception {
		// A missing bound defaults to ten years back from now and ten years ahead at 73. A request
		// with no dates therefore covers a twenty-year window centred on the current time.
		if(startDate == null) {
			startDate = DateUtils.addYears(new Date(), -10);
		}
		if(endDate == null) {
			endDate = DateUtils.addYears(new Date(), 10);
		}
		
		InspectionsConductedReport icr = inspectionReportService.getInspectionsConductedReport(startDate, endDate);
		location.put("start", startDate);
		location.put("end", endDate);
		location.put("fullReport", icr);
		// The summary is built after the report is stored in the Location. This still works
		// because the same object is shared and the template renders only after this method
		// returns.
		icr.createSummary();
		
		return "mgmt/report/inspection-count";
	}
	
	@Path("/all-time-inspection-totals")
	@Template
	@Wrap("app_page")
	@RolesAllowed({"administrators", "city"})
	public Object getAllTimeReportTotals(Location location, Date startDate, Date endDate) throws Exception {
		// These defaults only feed the start and end values shown by the template; the all-time
		// query at 97 takes no dates.
		if(startDate == null) {
			startDate = DateUtils.addYears(new Date(), -10);
		}
		if(endDate == null) {
			endDate = DateUtils.addYears(new Date(), 10);
		}
		
		InspectionsConductedReport icr = inspectionReportService.getInspectionsEverConductedReport();
		location.put("start", startDate);
		location.put("end", endDate);
		location.put("fullReport", icr);
		icr.createSummary();
		
		return "mgmt/report/all-time-inspection-count";
	}

	@Path("/all-mailing-labels")
	public Object getAllBuildingsMailingLabels(HttpServletResponse response, Date startDate, Date endDate) throws Exception {
		response.addHeader("Content-Type", "text/csv");
		response.addHeader("Content-Disposition", "attachment; filename=\"mailing-labels.csv\"");
		// Same building selection as the PDF download at 36, but written as mailing-label CSV.
		inspectionReportService.writeMailingLabels(response.getOutputStream(), dataService.getAllBuildingsWithInspections(startDate, endDate));
		response.getOutputStream().flush();
		return new NoResponse();
	}

	@Path("/unresponsive-buildings")
	@RolesAllowed({"administrators", "city"})
	public Object getUnresponsiveBuildings(HttpServletResponse response) throws Exception {
		response.addHeader("Content-Type", "text/csv");
		response.addHeader("Content-Disposition", "attachment; filename=\"unresponsive-buildings.csv\"");
		inspectionReportService.writeUnresponsive(response.getOutputStream(), dataService.getAllBuildings());
		response.getOutputStream().flush();
		return new NoResponse();
	}

	@Path("/current-violations")
	@RolesAllowed({"administrators", "city"})
	public Object getCurrentViolationsBuildings(HttpServletResponse response) throws Exception {
		response.addHeader("Content-Type", "text/csv");
		response.addHeader("Content-Disposition", "attachment; filename=\"violations.csv\"");
		// Differs from violations-past-due at 140 only in the final flag, whose effect lies inside
		// writeViolation.
		inspectionReportService.writeViolation(response.getOutputStream(), dataService.getAllBuildings(), false);
		response.getOutputStream().flush();
		return new NoResponse();
	}

	@Path("/violations-past-due")
	@RolesAllowed({"administrators", "city"})
	public Object getViolationsPastDueBuildings(HttpServletResponse response) throws Exception {
		response.addHeader("Content-Type", "text/csv");
		response.addHeader("Content-Disposition", "attachment; filename=\"violations-past-due.csv\"");
		inspectionReportService.writeViolation(response.getOutputStream(), dataService.getAllBuildings(), true);
		response.getOutputStream().flush();
		return new NoResponse();
	}

	@Path("/follow-up-required")
	@RolesAllowed({"administrators", "city"})
	public Object getFollowUpRequiredBuildings(HttpServletResponse response) throws Exception {
		response.addHeader("Content-Type", "text/csv");
		response.addHeader("Content-Disposition", "attachment; filename=\"follow-up-required.csv\"");
		// Passes true where follow-up-was-required at 160 passes false; both downloads use the
		// same file name.
		inspectionReportService.writeFollowUpRequired(response.getOutputStream(), dataService.getAllBuildings(), true);
		response.getOutputStream().flush();
		return new NoResponse();
	}
	
	@Path("/follow-up-was-required")
	@RolesAllowed({"administrators", "city"})
	public Object getFollowUpWasRequiredBuildings(HttpServletResponse response) throws Exception {
		response.addHeader("Content-Type", "text/csv");
		response.addHeader("Content-Disposition", "attachment; filename=\"follow-up-required.csv\"");
		inspectionReportService.writeFollowUpRequired(response.getOutputStream(), dataService.getAllBuildings(), false);
		response.getOutputStream().flush();
		return new NoResponse();
	}
}
