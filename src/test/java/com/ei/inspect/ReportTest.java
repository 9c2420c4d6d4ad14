/*
 * Tests the report pages. setUp syncs seven buildings, R1 to R7, over four sectors, then gives six
 * of them inspections and R4 a no-show, once for the class. The expected pages, PDF page counts,
 * totals rows and CSV lists all follow from that data. R7's inspection is dated on the day the
 * test runs.
 */
package com.ei.inspect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.BeforeClass;
import org.junit.Test;

/** The reports: /report */
public class ReportTest extends ProgramTest {

	@BeforeClass
	public static void setUp() throws Exception {
		start(null);
		// Index i of the answer is building R(i+1). Only R1 has an owner contact and address,
		// which the PDF text and the mailing labels check for. R2 is the one marked out of the
		// inspection program.
		JsonNode b = api("/building/sync", "[{'sanitationAccount':'R1','sector':'NORTH','ownerContact':{'firstName':'Ann','lastName':'Lee'},"
				+ "'ownerAddress':{'street1':'9 Box','zip':'49001'}},{'sanitationAccount':'R2','sector':'NORTH','includeInInspectionProgram':'NO'},"
				+ "{'sanitationAccount':'R3','sector':'SOUTH'},{'sanitationAccount':'R4','sector':'EAST'},{'sanitationAccount':'R5','sector':'WEST'},"
				+ "{'sanitationAccount':'R6','sector':'WEST'},{'sanitationAccount':'R7','sector':'EAST'}]");
		// Each row gives a building index into b, a MM/dd/yyyy date, a result and an inspector.
		// Index 3, R4, gets no inspection. Index 6, R7, is inspected on the current date.
		String[][] inspections = { { "0", "01/10/2026", "VIOLATION", "bob" }, { "0", "02/10/2026", "PASS", "amy" }, { "1", "01/15/2026", "PASS", "bob" },
				{ "2", "06/01/2025", "CITY_FOLLOWUP", "bob" }, { "2", "03/01/2026", "PASS", "bob" }, { "4", "01/01/2025", "VIOLATION", "amy" },
				{ "5", "01/01/2024", "CITY_FOLLOWUP", "amy" }, { "6", new SimpleDateFormat("MM/dd/yyyy").format(new Date()), "VIOLATION", "amy" } };
		for(String[] i : inspections) {
			api("/inspection/sync", "[{'buildingId':" + b.get(Integer.parseInt(i[0])).get("id") + ",'inspectionDate':'" + i[1]
					+ "','inspectionResult':'" + i[2] + "','inspector':'" + i[3] + "'}]");
		}
		// R4 has a no-show and no inspection, which is why it is the only unresponsive building in
		// buildingLists.
		api("/noshow/sync", "[{'id':1,'buildingId':" + b.get(3).get("id") + "}]");
	}

	@Test
	public void forms() throws Exception {
		// Each form page is checked only for posting to its report. The totals form is fetched
		// with the city login.
		assertTrue(get("/report/all-pdfs-form", ADMIN).contains("action=\"/report/all-pdfs\""));
		assertTrue(get("/report/all-mailing-labels-form", ADMIN).contains("action=\"/report/all-mailing-labels\""));
		assertTrue(get("/report/inspection-totals-form", CITY).contains("action=\"/report/inspection-totals\""));
	}

	@Test
	public void pdfOfTheBuildingsInspectedInTheRange() throws Exception {
		try(PDDocument pdf = PDDocument.load(fetch("GET", "/report/all-pdfs?startDate=2026-01-01&endDate=2026-01-31", ADMIN, null))) {
			// Two pages match the two buildings, R1 and R2, that have inspections in that range.
			// R2 shows here even though it is out of the program. Empty bounds give six pages, one
			// for each building with any inspection, since R4 has none.
			assertEquals(2, pdf.getNumberOfPages());
			String text = new PDFTextStripper().getText(pdf);
			assertTrue(text.contains("R1") && text.contains("Ann Lee") && text.contains("VIOLATION bob") && text.contains("R2"));
		}
		try(PDDocument pdf = PDDocument.load(fetch("GET", "/report/all-pdfs?startDate=&endDate=", ADMIN, null))) {
			assertEquals(6, pdf.getNumberOfPages());
		}
	}

	/** In the range, the north's first inspection is initial, the pass reinspects and corrects its violation; R2 is excluded. */
	@Test
	public void inspectionTotals() throws Exception {
		String page = get("/report/inspection-totals?startDate=2026-01-01&endDate=2026-06-30", CITY);
		// row builds the exact run of td cells, so each assert fixes a row's values in their
		// order. The south row is expected to hold one empty cell.
		assertTrue(page.contains(row("NORTH", "1", "1", "1", "1", "2", "1", "1", "0", "0")));
		assertTrue(page.contains(row("SOUTH", "1", "0", "", "1", "1", "0", "0", "0", "1")));
		assertTrue(page.contains("<th>All</th>" + row("6", "1", "1", "2", "3", "1", "1", "0", "1")));
		// In the range bob has three inspections, R1, R2 and R3, but a count of 2 is expected.
		// This matches R2 being left out.
		assertTrue(page.contains(row("bob", "2")) && page.contains(row("amy", "1")));
		page = get("/report/all-time-inspection-totals", CITY);
		assertTrue(page.contains(row("SOUTH", "1", "0", "1", "1", "2", "0", "0", "1", "1")));
	}

	@Test
	public void mailingLabels() throws Exception {
		// The CSV holds one line for R1's owner. City and state are empty because setUp sent only
		// street and zip.
		assertEquals("Name,Street Address,City,State,Zip\nAnn Lee,9 Box,,,49001\n", get("/report/all-mailing-labels?startDate=2026-02-01&endDate=2026-02-28", ADMIN));
	}

	/**
	 * For example, row("bob", "2") gives <td>bob</td><td>2</td>.
	 */
	protected static String row(String... cells) {
		return "<td>" + String.join("</td><td>", cells) + "</td>";
	}

	protected static String accounts(String list) throws Exception {
		// With (?m), $ matches at each line end, so everything from a line's first comma is
		// dropped. The lines are then joined by spaces. For example, "Sanitation Acct,x\nR4,y\n"
		// becomes "Sanitation Acct R4".
		return get("/report/" + list, CITY).replaceAll("(?m),.*$", "").replace("\n", " ").trim();
	}

	@Test
	public void buildingLists() throws Exception {
		assertEquals("Sanitation Acct R4", accounts("unresponsive-buildings"));
		// R5 and R7 have a violation as their latest inspection, while R1's violation was followed
		// by a pass. Only R5 is past due, since R7's violation is from the day of the run.
		assertEquals("Sanitation Acct R5 R7", accounts("current-violations"));
		assertEquals("Sanitation Acct R5", accounts("violations-past-due"));
		// R6's latest result is a city follow-up. R3 had one before a later pass, so R3 appears
		// only in the list of follow-ups that were required.
		assertEquals("Sanitation Acct R6", accounts("follow-up-required"));
		assertEquals("Sanitation Acct R3 R6", accounts("follow-up-was-required"));
	}
}
