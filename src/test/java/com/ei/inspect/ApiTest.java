/*
 * Tests the tablet API end to end over HTTP, against one program started once for the whole class.
 * setUp syncs two buildings, a north appointment tomorrow and two past south inspections. It then
 * writes two schedule sets straight into the program's H2 database. Every test reads that shared
 * data, and syncSavesAndUpdates and picturesAndTabletImages add more to it. For that reason
 * pastInspections checks only a lower bound on its count. Times are built as millisecond offsets
 * from tomorrow's midnight GMT.
 */
package com.ei.inspect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.emergentideas.utils.DateUtils;
import com.fasterxml.jackson.databind.JsonNode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

/** The tablet API: /api/v1 */
public class ApiTest extends ProgramTest {

	/**
	 * Milliseconds in one hour, 3,600,000. The tomorrow field divides the current time by 24 *
	 * HOUR = 86,400,000 to get whole days since the epoch, adds one and multiplies back. At
	 * 90,000,000 ms this gives 1 + 1 = 2 days, so tomorrow is 172,800,000.
	 */
	protected static final long HOUR = 3600000L;
	/** Tomorrow 00:00 GMT */
	protected static long tomorrow = (System.currentTimeMillis() / (24 * HOUR) + 1) * 24 * HOUR;
	/**
	 * Database ids of the north and south buildings and of the north appointment. They are filled
	 * once in setUp and read by every test.
	 */
	protected static int north, south, appointment;

	@BeforeClass
	public static void setUp() throws Exception {
		// A null import folder makes start use the app folder as the import folder.
		start(null);
		// In these bodies ' stands for ". The answer lists the saved buildings with their new ids,
		// and the next two lines read them in the order they were sent: north first, then south.
		JsonNode buildings = api("/building/sync", "[{'sanitationAccount':'N1','sector':'NORTH','buildingLocation':{'street1':'1 Oak'}},"
				+ "{'sanitationAccount':'S1','sector':'SOUTH','buildingLocation':{'street1':'2 Elm'}}]");
		north = buildings.get(0).get("id").asInt();
		south = buildings.get(1).get("id").asInt();
		// The appointment is at tomorrow + 9.5 hours, that is 09:30 GMT. This falls inside the
		// north's 9 to 11 schedule set, so it removes one open slot in
		// openTimesLeaveOutTakenTimesAndOtherSectors.
		appointment = api("/inspection/sync", "[{'buildingId':" + north + ",'inspectionDate':'" + iso(tomorrow + 9 * HOUR + HOUR / 2) + "'}]").get(0).get("id").asInt();
		// The two south inspections use the two date formats the sync accepts, MM/dd/yyyy and ISO
		// with Z. The pass is sent first even though it is dated later, which lets allBuildings
		// check that status follows the inspection date, not the sync order.
		api("/inspection/sync", "[{'buildingId':" + south + ",'inspectionDate':'02/01/2026','inspectionResult':'PASS','inspector':'amy'},"
				+ "{'buildingId':" + south + ",'inspectionDate':'2026-01-10T10:00:00.000Z','inspectionResult':'VIOLATION','inspector':'bob'}]");
		
		// the inspection schedule: 9:00 to 11:00 for the north, 13:00 to 14:00 for the south
		try(Connection db = DriverManager.getConnection("jdbc:h2:file:" + app + "/db/inspect;AUTO_SERVER=TRUE;NON_KEYWORDS=END", "sa", "")) {
			// The H2 URL opens the program's own database file under the app folder.
			// AUTO_SERVER=TRUE lets this second connection share the file while the program holds
			// it. NON_KEYWORDS=END lets the column named end be written unquoted. The sector
			// argument is stored as a plain number.
			addScheduleSet(db, 1, 9, 11, 0);
			addScheduleSet(db, 2, 13, 14, 1);
		}
	}
	
	/**
	 * Inserts one schedule set running from fromHour to toHour tomorrow, plus one row joining it
	 * to a sector. Timestamp.toString writes each bound in the JVM's default zone. For example,
	 * fromHour 9 gives tomorrow + 32,400,000 ms.
	 */
	protected static void addScheduleSet(Connection db, int id, int fromHour, int toHour, int sector) throws Exception {
		db.createStatement().execute("insert into InspectionScheduleSet(id, start, end) values(" + id + ", '"
				+ new Timestamp(tomorrow + fromHour * HOUR) + "', '" + new Timestamp(tomorrow + toHour * HOUR) + "')");
		db.createStatement().execute("insert into InspectionScheduleSet_sectors values(" + id + ", " + sector + ")");
	}

	/**
	 * Formats a time in GMT with a literal Z, the ISO form the sync accepts, e.g. tomorrow +
	 * 34,200,000 gives 09:30:00.000Z.
	 */
	protected static String iso(long time) {
		return DateUtils.newDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "GMT").format(time);
	}

	@Test
	public void connectionTest() throws Exception {
		// The user is null, so no Authorization header is sent; this path must answer without a
		// login.
		assertEquals("connection-good", get("/api/v1/connection-test", null).trim());
	}

	@Test
	public void passwordTestAnswersOnlyInspectors() throws Exception {
		// The inspector login is accepted. Both a wrong password and a valid city login are
		// expected to get 403.
		assertEquals("connection-good", get("/api/v1/password-test", INSPECTOR).trim());
		get("/api/v1/password-test", "inspector:wrong");
		assertEquals(403, status);
		get("/api/v1/password-test", CITY);
		assertEquals(403, status);
	}

	/** A building's status and last inspection come from its latest inspection, whatever order they were synced in. */
	@Test
	public void allBuildings() throws Exception {
		// The whole answer is searched as text. This shows that the south's street and the north
		// appointment's id both appear somewhere in the building list.
		JsonNode all = api("/building/all", null);
		assertTrue(all.toString().contains("\"street1\":\"2 Elm\"") && all.toString().contains("\"id\":" + appointment + ","));
		// Index 1 is the south building, which is the second one synced in setUp.
		JsonNode b = all.get(1);
		assertEquals("PASS", b.get("buildingStatus").asText());
		assertEquals("amy", b.get("lastInspection").get("inspector").asText());
		// The expected values show that orderedInspections lists the earlier-dated violation
		// before the later-dated pass.
		assertEquals("VIOLATION", b.get("orderedInspections").get(0).get("inspectionResult").asText());
	}

	@Test
	public void upcomingAppointments() throws Exception {
		JsonNode appointments = api("/inspection-appointments/all", null);
		// Exactly one appointment is expected, the north one made in setUp.
		assertEquals(1, appointments.size());
		assertEquals(north, appointments.get(0).get("buildingId").asInt());
	}

	/** An appointment takes its half hour; the 13:00 set is not open to the north. */
	@Test
	public void openTimesLeaveOutTakenTimesAndOtherSectors() throws Exception {
		// 18, 20 and 21 half-hours are 09:00, 10:00 and 10:30. They are the half-hour starts in
		// the 9 to 11 set, minus 09:30, which the appointment takes. allSectors=true then adds
		// 13:00 and 13:30 from the south's set, 26 and 27 half-hours. The path spelling inpsection
		// is the one the program serves.
		String times = (tomorrow + 18 * HOUR / 2) + "," + (tomorrow + 20 * HOUR / 2) + "," + (tomorrow + 21 * HOUR / 2);
		assertEquals("[" + times + "]", api("/available-inpsection-times/" + north + "?allSectors=false", null).toString());
		times += "," + (tomorrow + 26 * HOUR / 2) + "," + (tomorrow + 27 * HOUR / 2);
		assertEquals("[" + times + "]", api("/available-inpsection-times/" + north + "?allSectors=true", null).toString());
		get("/api/v1/available-inpsection-times/north", INSPECTOR);
		assertEquals(404, status);
	}

	@Test
	public void takenTimesOfADay() throws Exception {
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		// The date is formatted in the JVM's default zone, and noon GMT tomorrow is used for it.
		// That way the day string names tomorrow in any zone within twelve hours of GMT. The
		// 36-hour offset likewise names the day after tomorrow, which has no appointment.
		JsonNode taken = api("/taken-inpsection-times/" + day.format(tomorrow + 12 * HOUR), null);
		assertEquals(1, taken.size());
		assertEquals(appointment, taken.get(0).get("id").asInt());
		assertEquals(0, api("/taken-inpsection-times/" + day.format(tomorrow + 36 * HOUR), null).size());
	}

	@Test
	public void pastInspections() throws Exception {
		JsonNode ids = api("/past-inspections/ids", null);
		assertTrue(ids.size() >= 3);
		// The ids are passed as one comma-separated parameter. The answer is expected to keep the
		// order they were asked in.
		JsonNode two = api("/past-inspections/inspection?ids=" + ids.get(0).asInt() + "," + ids.get(1).asInt(), null);
		assertEquals(2, two.size());
		assertEquals(ids.get(1).asInt(), two.get(1).get("id").asInt());
	}

	@Test
	public void syncSavesAndUpdates() throws Exception {
		// An address sent without an id is created. Sending its id back with a new street updates
		// the same row, and the answer echoes the saved value.
		int id = api("/address/sync", "[{'street1':'5 Ash'},{'street1':'6 Fir'}]").get(1).get("id").asInt();
		assertEquals("7 Fir", api("/address/sync", "[{'id':" + id + ",'street1':'7 Fir'}]").get(0).get("street1").asText());
		assertEquals("Lee", api("/contact/sync", "[{'firstName':'Ann','lastName':'Lee'},{'firstName':'Bo'}]").get(0).get("lastName").asText());
		// The expected value shows that the id sent with each no-show comes back as its clientId.
		JsonNode noShows = api("/noshow/sync", "[{'id':41,'buildingId':" + north + "},{'id':42,'buildingId':" + south + "}]");
		assertEquals(42, noShows.get(1).get("clientId").asInt());
		JsonNode inspections = api("/inspection/sync", "[{'inspectionDate':'03/04/2025'},{'inspectionDate':'2025-03-04T15:00:00.000Z'}]");
		// A MM/dd/yyyy date is read as local midnight in the JVM's zone. An ISO date is read as
		// the exact UTC instant. Both come back as epoch milliseconds.
		assertEquals(new SimpleDateFormat("MM/dd/yyyy").parse("03/04/2025").getTime(), inspections.get(0).get("inspectionDate").asLong());
		assertEquals(Instant.parse("2025-03-04T15:00:00Z").toEpochMilli(), inspections.get(1).get("inspectionDate").asLong());
	}

	/**
	 * Returns an 800 by 400 black image, encoded in the given ImageIO format and then in base64.
	 */
	protected static String picture(String format) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(800, 400, BufferedImage.TYPE_INT_RGB), format, out);
		return Base64.getEncoder().encodeToString(out.toByteArray());
	}

	@Test
	public void picturesAndTabletImages() throws Exception {
		// The PNG is sent behind a data: URL prefix and the JPEG as bare base64. Each picture is
		// saved under inspection-img as its id plus an extension matching its MIME type. An empty
		// list is expected to give 500.
		assertEquals("connection-good", call("POST", "/api/v1/save-picture", INSPECTOR, "[{'id':'a','mimeType':'image/png','data':'data:image/png;base64,"
				+ picture("png") + "'},{'id':'b','mimeType':'image/jpeg','data':'" + picture("jpg") + "'}]").trim());
		JsonNode sizes = api("/picture/sizes", null);
		assertEquals(new File(app, "static_content/inspection-img/a.png").length(), sizes.get("a").get("length").asLong());
		assertEquals(new File(app, "static_content/inspection-img/b.jpg").length(), sizes.get("b").get("length").asLong());
		call("POST", "/api/v1/save-picture", INSPECTOR, "[]");
		assertEquals(500, status);

		// A violation dated one day back that names both pictures makes them needed as tablet
		// images. The tablet images are listed as .jpg even when the source picture is a PNG.
		int building = api("/building/sync", "[{'sanitationAccount':'P1'}]").get(0).get("id").asInt();
		api("/inspection/sync", "[{'buildingId':" + building + ",'inspectionDate':'" + iso(System.currentTimeMillis() - 24 * HOUR)
				+ "','inspectionResult':'VIOLATION','pictureIds':['a','b']}]");
		assertEquals("[\"a.jpg\",\"b.jpg\"]", api("/needed-images", null).toString());
		assertEquals("done", get("/api/v1/gen-tablet-images", INSPECTOR));
		byte[] image = Base64.getDecoder().decode(fetch("GET", "/api/v1/tablet-image/a.jpg", INSPECTOR, null));
		// The tablet image comes back as base64. Its expected width of 640 shows the 800-wide
		// source was scaled down.
		assertEquals(640, ImageIO.read(new ByteArrayInputStream(image)).getWidth());
		File small = new File(app, "static_content/tablet-img/b.jpg");
		// Deleting one tablet image shows that the follow-up generation recreates images that are
		// missing. An id with no image gives 404.
		small.delete();
		assertEquals("done", get("/api/v1/gen-followup-tablet-images", INSPECTOR));
		assertTrue(small.exists());
		get("/api/v1/tablet-image/c.jpg", INSPECTOR);
		assertEquals(404, status);
	}
}
