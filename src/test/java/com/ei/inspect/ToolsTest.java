/*
 * Tests the management pages and tools against a program started with a folder of CSV exports as
 * its import folder. setUp writes the exports, starts the program and posts /import-old-data once.
 * The tests then check the menus for each group, the tools and configuration pages, the imported
 * data, the password and login tools, duplicate removal and template rendering. All tests share
 * one database, so the passwords, uniqueLogins and duplicateInspections tests change state the
 * others can see. templates calls host.render directly, without going through HTTP.
 */
package com.ei.inspect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ei.inspect.data.BuildingUser;
import com.ei.inspect.data.InspectionScheduleSet;
import com.ei.inspect.data.Sector;
import com.ei.inspect.data.YesNo;
import com.emergentideas.webhandle.Location;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/** The management pages and tools, and the parts the host joins */
public class ToolsTest extends ProgramTest {

	@BeforeClass
	public static void setUp() throws Exception {
		File export = Files.createTempDirectory("inspect-export").toFile();
		// Buildings b1 and b2 share account S1, which gives the two rows that uniqueLogins splits
		// into separate logins. b2 has a blank sector, and the sector names are lowercase.
		FileUtils.write(new File(export, "buildings.csv"), "id,account,sector,street,city,state,zip,owner_first_name,owner_last_name,"
				+ "owner_street,owner_city,owner_state,owner_zip,resident_first_name,resident_last_name\n"
				+ "b1,S1,north,1 Oak,Town,MI,49001,Ann,Lee,9 Box,Town,MI,49001,Sam,Lee\n"
				+ "b2,S1,,2 Oak,Town,MI,49001,Bo,Ray,2 Oak,Town,MI,49001,,\n"
				+ "b3,S3,south,3 Oak,Town,MI,49001,Cy,Fox,3 Oak,Town,MI,49001,,\n", "UTF-8");
		// The first b1 inspection row appears twice, giving the one duplicate that
		// duplicateInspections removes.
		FileUtils.write(new File(export, "inspections.csv"), "building_id,date,result,inspector\nb1,2025-05-01,violation,bob\n"
				+ "b1,2025-05-01,violation,bob\nb2,2025-06-01,pass,amy\n", "UTF-8");
		// Gives S3 an imported password, which the set-blank tool is expected to keep.
		FileUtils.write(new File(export, "re-exported-passwords.csv"), "S3,secret3\n", "UTF-8");
		start(export);
		// The import runs as admin before any test reads the data.
		call("POST", "/import-old-data", ADMIN, null);
	}

	@Test
	public void menus() throws Exception {
		assertTrue(get("/menu", ADMIN).contains("href=\"/configuration\""));
		String city = get("/menu", CITY);
		// The city menu must offer the totals form but no link to the tools page. The inspector is
		// expected to get 401 from the menu.
		assertTrue(city.contains("href=\"/report/inspection-totals-form\"") && !city.contains("href=\"/tools\""));
		assertTrue(get("/menu", STAFF).contains("<h1>Staff</h1>"));
		get("/menu", INSPECTOR);
		assertEquals(401, status);
	}

	@Test
	public void toolsPage() throws Exception {
		// split returns one more piece than there are separators, so 8 pieces means seven post
		// forms.
		assertEquals(8, get("/tools", STAFF).split("<form method=\"post\"").length);
	}

	@Test
	public void configuration() throws Exception {
		assertTrue(get("/configuration", ADMIN).contains("name=\"daysToCorrect\" value=\"30\""));
		// The new value and an id are sent as query parameters. A 302 redirect is expected, and
		// reading the page again shows 45.
		call("POST", "/configuration?daysToCorrect=45&id=99", ADMIN, null);
		assertEquals(302, status);
		assertTrue(get("/configuration", ADMIN).contains("name=\"daysToCorrect\" value=\"45\""));
	}

	@Test
	public void importOldData() throws Exception {
		JsonNode all = api("/building/all", null);
		assertEquals("Sam", all.get(0).get("residentContact").get("firstName").asText());
		// b1's status comes from its imported lowercase violation. b2's blank sector becomes null.
		assertEquals("VIOLATION", all.get(0).get("buildingStatus").asText());
		assertTrue(all.get(1).get("sector").isNull());
		assertEquals("3 Oak", all.get(2).get("buildingLocation").get("street1").asText());
	}

	/** Imported passwords stay; the buildings with none get one. */
	@Test
	public void passwords() throws Exception {
		call("POST", "/import-password", ADMIN, null);
		call("POST", "/set-blank-passwords", ADMIN, null);
		// Both S1 buildings get a new four-character password. S3 keeps secret3, and its login
		// column still equals its account.
		assertTrue(call("POST", "/export-passwords", ADMIN, null).matches("S1,\\w{4}\nS1,\\w{4}\nS3,secret3\n"));
		assertTrue(call("POST", "/export-passwords-mailing", ADMIN, null).contains("\nCy,Fox,3 Oak,SOUTH,S3,S3,secret3\n"));
	}

	/** Two buildings of one account get logins of their own, and each signs in with its login. */
	@Test
	public void uniqueLogins() throws Exception {
		call("POST", "/set-blank-passwords", ADMIN, null);
		call("POST", "/gen-unique-ids", ADMIN, null);
		String[] rows = call("POST", "/export-passwords-mailing", ADMIN, null).split("\n");
		// Row 0 is the header. Columns 5 and 6 hold the login and the password.
		String[] first = rows[1].split(","), second = rows[2].split(",");
		assertTrue(first[5].startsWith("S1-") && second[5].startsWith("S1-") && !first[5].equals(second[5]));
		assertEquals("[residents]", ((BuildingUser)host.authenticate(second[5], second[6])).getGroupNames().toString());
		// After the logins are split, signing in with the bare account and a valid password finds
		// no user.
		assertNull(host.authenticate("S1", second[6]));
	}

	@Test
	public void duplicateInspections() throws Exception {
		// The first run deletes the repeated b1 inspection, and the second run finds none left.
		assertTrue(call("POST", "/remove-duplicate-inspections", ADMIN, null).contains("Deleted 1 duplicate inspections."));
		assertTrue(call("POST", "/remove-duplicate-inspections", ADMIN, null).contains("Deleted 0 duplicate inspections."));
	}

	@Test
	public void templates() throws Exception {
		Location location = new Location();
		location.put("this", YesNo.NO);
		// The yes-no template renders both the enum NO and the boolean true.
		assertEquals("no", host.render("yes-no", location));
		location.put("this", true);
		assertEquals("yes", host.render("yes-no", location));
		InspectionScheduleSet set = new InspectionScheduleSet();
		set.getSectors().add(Sector.EAST);
		location.put("this", set);
		String list = host.render("check-list", location);
		// check-list renders one checkbox per sector, marked checked only for the sectors in the
		// set.
		assertTrue(list.contains("name=\"sector_EAST\" checked=\"checked\"") && list.contains("name=\"sector_WEST\" />"));
	}
}
