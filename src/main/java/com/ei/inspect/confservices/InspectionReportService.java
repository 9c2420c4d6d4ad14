/*
 * Turns buildings and their inspections into a PDF with one page per building, CSV lists of
 * buildings for follow-up work, and per-sector counts of conducted inspections. DataService
 * supplies all buildings, the configuration and the date-window test, while the entity manager is
 * queried directly for no-shows. The CSV writers share printer and writeBuildings, which takes a
 * filter for each list. Each writer flushes its printer but does not close the caller's stream.
 */
package com.ei.inspect.confservices;

import com.ei.inspect.data.Building;
import com.ei.inspect.data.ContactInfo;
import com.ei.inspect.data.Inspection;
import com.ei.inspect.data.InspectionResult;
import com.ei.inspect.data.InspectionsConductedReport;
import com.ei.inspect.data.NoShow;
import com.ei.inspect.data.SectorReport;
import com.ei.inspect.data.YesNo;
import com.ei.inspect.services.DataService;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Resource;
import javax.persistence.EntityManager;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

public class InspectionReportService {

	/**
	 * Injected by the host; here it is used only for the no-show query.
	 */
	@Resource
	protected EntityManager entityManager;
	
	/**
	 * Injected; supplies the building list, the configuration and the date-window test.
	 */
	@Resource
	protected DataService dataService;

	/**
	 * Writes a PDF with a page for each building: its account, location, owner, status and
	 * inspections, and its inspector notes if includeInspectorNotes is true.
	 */
	public void generateReport(OutputStream out, List<Building> buildings, boolean includeInspectorNotes) throws IOException {
		// Uses a two-digit month and day, a four-digit year and a 24-hour time; a new formatter is
		// created on each call.
		SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm");
		// try-with-resources closes the document after save, and also when writing a page throws.
		try(PDDocument document = new PDDocument()) {
			for(Building b : buildings) {
				PDPage page = new PDPage();
				document.addPage(page);
				// Each page's content stream must be closed before the document is saved; the
				// inner try does that for every page.
				try(PDPageContentStream text = new PDPageContentStream(document, page)) {
					text.beginText();
					text.setFont(PDType1Font.HELVETICA, 11);
					text.setLeading(15);
					// Text starts 50 points from the left edge and 740 up from the bottom of the
					// page; with a leading of 15, each newLine moves down 15 points.
					text.newLineAtOffset(50, 740);
					line(text, "Sanitation Account:", b.getSanitationAccount());
					line(text, "Location:", b.getBuildingLocation().getStreet1(), b.getBuildingLocation().getCity());
					line(text, "Owner:", name(b.getOwnerContact()));
					line(text, "Status:", b.getBuildingStatus().toString());
					if(includeInspectorNotes) {
						line(text, "Notes:", b.getInspectorNotes());
					}
					line(text, "Inspections:");
					for(Inspection i : b.getOrderedInspections()) {
						// A null date prints as empty text, followed by the result and the
						// inspector, all joined by spaces after the indent.
						line(text, "    ", i.getInspectionDate() == null ? "" : format.format(i.getInspectionDate()), i.getInspectionResult().toString(), i.getInspector());
					}
					text.endText();
				}
			}
			document.save(out);
		}
	}
	
	protected void line(PDPageContentStream text, String... parts) throws IOException {
		// Joins the parts with single spaces, then splits at CRLF, LF or CR, because showText does
		// not move to a new line. For example, notes containing a CRLF between two words print on
		// two lines.
		for(String l : StringUtils.join(parts, " ").split("\r?\n|\r")) {
			text.showText(l);
			text.newLine();
		}
	}
	
	protected String name(ContactInfo contact) {
		// StringUtils.join writes a null name as empty, and trim removes the space left over, so a
		// contact with only a first name gives just that name.
		return StringUtils.join(new String[] { contact.getFirstName(), contact.getLastName() }, " ").trim();
	}

	public InspectionsConductedReport getInspectionsEverConductedReport() {
		return getInspectionsConductedReport(null, null);
	}

	/**
	 * Counts, a sector report a sector, the buildings in the program and those excluded, and the
	 * conducted inspections of the buildings in the program from start to end (null: no bound): a
	 * building's first is initial, the others are reinspections; a pass after a violation corrects
	 * it, a pass after a city follow-up completes it.
	 */
	public InspectionsConductedReport getInspectionsConductedReport(Date start, Date end) {
		InspectionsConductedReport report = new InspectionsConductedReport();
		for(Building b : dataService.getAllBuildings()) {
			// Buildings without a sector are counted under the key none; the others are counted
			// under their enum name, such as NORTH.
			SectorReport sector = report.getSectorReport(b.getSector() == null ? "none" : b.getSector().toString());
			// Only an explicit NO excludes a building; a null flag still counts it as in the
			// program.
			if(b.getIncludeInInspectionProgram() == YesNo.NO) {
				sector.setExcludedBuildingCount(sector.getExcludedBuildingCount() + 1);
				continue;
			}
			sector.setBuildingCount(sector.getBuildingCount() + 1);
			
			// previous holds this building's last conducted result in the order
			// getOrderedInspections gives, including results outside the window. So an inspection
			// inside the window is initial only if the building has no earlier conducted one.
			InspectionResult previous = null;
			for(Inspection i : b.getOrderedInspections()) {
				InspectionResult result = i.getInspectionResult();
				// Appointments not yet conducted are not counted and do not become previous.
				if(result == InspectionResult.UNINSPECTED) {
					continue;
				}
				// Results outside the window still update previous below. Example: a VIOLATION
				// before start and a PASS inside the window count as one reinspection and one
				// violation corrected, with no violation detected.
				if(DataService.isConductedWithin(i, start, end)) {
					if(previous == null) {
						sector.setInitialInspections(plusOne(sector.getInitialInspections()));
					}
					else {
						sector.setReinspections(plusOne(sector.getReinspections()));
					}
					sector.setTotalInspections(plusOne(sector.getTotalInspections()));
					sector.addInspector(i.getInspector());
					
					if(result == InspectionResult.VIOLATION) {
						sector.setViolationDetected(sector.getViolationDetected() + 1);
					}
					if(result == InspectionResult.CITY_FOLLOWUP) {
						sector.setFollowupDetected(sector.getFollowupDetected() + 1);
					}
					if(result == InspectionResult.PASS && previous == InspectionResult.VIOLATION) {
						sector.setViolationCorrected(sector.getViolationCorrected() + 1);
					}
					if(result == InspectionResult.PASS && previous == InspectionResult.CITY_FOLLOWUP) {
						sector.setFollowupComplete(sector.getFollowupComplete() + 1);
					}
				}
				previous = result;
			}
		}
		return report;
	}
	
	protected int plusOne(Integer count) {
		// Treats a count that is still null as zero, so null becomes 1 and 4 becomes 5.
		return count == null ? 1 : count + 1;
	}

	/**
	 * Writes the owner's name and mailing address of each building.
	 */
	public void writeMailingLabels(OutputStream out, List<Building> buildings) throws IOException {
		// The columns are the owner's name, then the owner's mailing address rather than the
		// building's location.
		CSVPrinter printer = printer(out, "Name", "Street Address", "City", "State", "Zip");
		for(Building b : buildings) {
			printer.printRecord(name(b.getOwnerContact()), b.getOwnerAddress().getStreet1(), b.getOwnerAddress().getCity(),
					b.getOwnerAddress().getState(), b.getOwnerAddress().getZip());
		}
		printer.flush();
	}

	/**
	 * Writes the buildings in the program that were never inspected and did not show for an appointment.
	 */
	public void writeUnresponsive(OutputStream out, List<Building> buildings) throws IOException {
		// The ids of buildings with any recorded no-show are loaded once, not once per building.
		Set<Integer> noShows = new HashSet<Integer>();
		for(NoShow noShow : entityManager.createQuery("select n from NoShow n", NoShow.class).getResultList()) {
			noShows.add(noShow.getBuildingId());
		}
		// A building with no inspections passes the allMatch test, because allMatch on an empty
		// stream is true.
		writeBuildings(out, buildings, b -> b.getIncludeInInspectionProgram() != YesNo.NO && noShows.contains(b.getId())
				&& b.getInspections().stream().allMatch(i -> i.getInspectionResult() == InspectionResult.UNINSPECTED));
	}

	/**
	 * Writes the buildings whose last inspection is a violation; if pastDue, only those
	 * whose violation is older than the configuration's days to correct.
	 */
	public void writeViolation(OutputStream out, List<Building> buildings, boolean pastDue) throws IOException {
		// The cutoff is now minus daysToCorrect days. With 30, a violating building counts only if
		// its last inspection was more than 30 days ago.
		Date due = DateUtils.addDays(new Date(), -dataService.getConfiguration().getDaysToCorrect());
		writeBuildings(out, buildings, b -> b.getBuildingStatus() == InspectionResult.VIOLATION
				&& (!pastDue || b.getLastInspection().getInspectionDate().before(due)));
	}

	/**
	 * Writes the buildings whose last inspection needs a city follow-up or, if not currentOnly,
	 * any of whose inspections did.
	 */
	public void writeFollowUpRequired(OutputStream out, List<Building> buildings, boolean currentOnly) throws IOException {
		// If currentOnly is true, only the building status is checked; otherwise a follow-up
		// anywhere in the building's history counts, even if it has been resolved.
		writeBuildings(out, buildings, b -> currentOnly ? b.getBuildingStatus() == InspectionResult.CITY_FOLLOWUP
				: b.getInspections().stream().anyMatch(i -> i.getInspectionResult() == InspectionResult.CITY_FOLLOWUP));
	}
	
	protected void writeBuildings(OutputStream out, List<Building> buildings, Predicate<Building> include) throws IOException {
		CSVPrinter printer = printer(out, "Sanitation Acct", "Street Address", "Owner", "Status", "Last Inspection");
		for(Building b : buildings) {
			if(include.test(b)) {
				Inspection last = b.getLastInspection();
				printer.printRecord(b.getSanitationAccount(), b.getBuildingLocation().getStreet1(), name(b.getOwnerContact()),
						b.getBuildingStatus(), last == null ? "" : last.getInspectionDate());
			}
		}
		printer.flush();
	}

	protected CSVPrinter printer(OutputStream out, String... header) throws IOException {
		// The header row is written as soon as the printer is created, and records end with LF
		// instead of the default CRLF.
		return new CSVPrinter(new OutputStreamWriter(out), CSVFormat.DEFAULT.withRecordSeparator("\n").withHeader(header));
	}
}
