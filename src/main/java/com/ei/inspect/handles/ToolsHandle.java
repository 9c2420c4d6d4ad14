/*
 * Handles the management menu, site configuration and one-off data maintenance. Maintenance covers
 * importing records and passwords from files under importSourceDirectory, filling blank passwords,
 * assigning unique logins and deleting duplicate inspections. It also exports logins and passwords
 * as CSV downloads. Each POST action hands its work to ImportService or DataService and then shows
 * /menu or a status page. The export methods instead write directly to the response and return
 * NoResponse.
 */
package com.ei.inspect.handles;

import com.ei.inspect.data.Building;
import com.ei.inspect.services.DataService;
import com.ei.inspect.services.ImportService;
import com.emergentideas.utils.CryptoUtils;
import com.emergentideas.webhandle.Location;
import com.emergentideas.webhandle.assumptions.oak.ParmManipulator;
import com.emergentideas.webhandle.output.NoResponse;
import com.emergentideas.webhandle.output.Show;
import com.emergentideas.webhandle.output.Template;
import com.emergentideas.webhandle.output.Wrap;

import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;
import javax.annotation.security.RolesAllowed;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

@Resource
public class ToolsHandle {

	@Resource
	protected ImportService importService;
	
	@Resource
	protected DataService dataService;
	
	/**
	 * Base directory read by both import actions; setImportSourceDirectory can replace it.
	 */
	protected String importSourceDirectory = "/attic/algonasump-export-2015-02-27";
	
	@Path("/menu")
	@GET
	@Template
	@Wrap("app_page")
	@RolesAllowed({ "administrators", "staff", "city" })
	public Object getMenu(HttpServletRequest request) {
		// Roles are checked in order, so a user in both administrators and city gets the
		// administrator menu, and city is tested before staff.
		if(request.isUserInRole("administrators")) {
			return "mgmt/menu";
		}
		else if(request.isUserInRole("city")) {
			return "mgmt/city-admin";
		}
		else {
			return "mgmt/staff-menu";
		}
	}
	
	@Path("/tools")
	@GET
	@Template
	@Wrap("app_page")
	@RolesAllowed({ "administrators", "staff" })
	public Object getTools() {
		return "mgmt/tools";
	}

	@Path("/configuration")
	@GET
	@Template
	@Wrap("app_page")
	@RolesAllowed({ "administrators" })
	public Object configurationForm(Location location) {
		// Adds the stored configuration object to the Location so the form fields are filled from
		// it.
		location.add(dataService.getConfiguration());
		return "mgmt/configuration";
	}
	
	@Path("/configuration")
	@POST
	@Template
	@Wrap("app_page")
	@RolesAllowed({ "administrators" })
	public Object configurationForm(Location location, ParmManipulator manip) {
		// Copies posted parameters onto the configuration object, skipping "id" so the request
		// cannot overwrite its identifier.
		manip.injectExcept(dataService.getConfiguration(), new String[] { "id" });
		return new Show("/menu");
	}
	
	@Path("/import-old-data")
	@POST
	@RolesAllowed({ "administrators" })
	public Object importOldData() throws Exception {
		importService.importPreviousData(importSourceDirectory, "/tmp/nothing");
		return new Show("/menu");
	}
	
	@Path("/import-password")
	@POST
	@RolesAllowed({ "administrators" })
	public Object importOldPasswords() throws Exception {
		// Reads the password file re-exported-passwords.csv from inside the import directory.
		importService.importOldPasswords(importSourceDirectory + "/re-exported-passwords.csv");
		return new Show("/menu");
	}
	
	@Path("/set-blank-passwords")
	@POST
	@RolesAllowed({ "administrators" })
	public Object setBlankPasswords() throws Exception {
		for(Building b : importService.getBuildingsWithBlankPasswords()) {
			// Each building returned as having a blank password gets a freshly generated one from
			// CryptoUtils.
			b.setPassword(CryptoUtils.genNewPassword(4));
		}
		return new Show("/menu");
	}
	
	@Path("/gen-unique-ids")
	@POST
	@RolesAllowed({ "administrators" })
	public Object generateUniqueIds() throws Exception {
		// Fetches the buildings that need a login first, then hands that list to assignUniqueIds.
		List<Building> buildings = dataService.getBuildingsNeedingUniqueLogin();
		dataService.assignUniqueIds(buildings);
		return new Show("/menu");
	}
	
	
	@Path("/export-passwords")
	@POST
	@RolesAllowed({ "administrators" })
	public Object exportPasswords(HttpServletRequest request, HttpServletResponse response) throws Exception {
		response.addHeader("Content-Type", "text/csv");
		response.addHeader("Content-Disposition", "attachment; filename=\"passwords.csv\"");
		
		// The writer uses the platform default charset. Each output line is "account,password"
		// joined by hand.
		OutputStreamWriter out = new OutputStreamWriter(response.getOutputStream());
		for(Building b : importService.getAllBuildings()) {
			out.append(b.getSanitationAccount() + "," + b.getPassword() + "\n");
		}
		// The writer buffers its output, so without this flush the response could receive nothing.
		out.flush();
		return new NoResponse();
	}
	
	@Path("/export-passwords-mailing")
	@POST
	@RolesAllowed({ "administrators" })
	public Object exportPasswordMailingSheet(HttpServletRequest request, HttpServletResponse response) throws Exception {
		response.addHeader("Content-Type", "text/csv");
		response.addHeader("Content-Disposition", "attachment; filename=\"passwords.csv\"");
		
		OutputStreamWriter responseWriter = new OutputStreamWriter(response.getOutputStream());
		try {
			// Because a header is set, CSVPrinter writes the seven column names as the first row,
			// and records end with "\n".
			CSVFormat csvFileFormat = CSVFormat.DEFAULT.withRecordSeparator("\n")
					.withHeader("First Name", "Last Name", "Street Address", "Sector", "Sanitation Acct", "Login", "Password");
			CSVPrinter csvFilePrinter = new CSVPrinter(responseWriter, csvFileFormat);
			
			
			for(Building b : dataService.getAllBuildings()) {
				List<String> row = new ArrayList<>();
				row.add(b.getOwnerContact().getFirstName());
				row.add(b.getOwnerContact().getLastName());
				row.add(b.getBuildingLocation().getStreet1());
				
				// A null sector becomes an empty cell, so every row keeps seven values matching
				// the header.
				if(b.getSector() != null) {
					row.add(b.getSector().toString());
				}
				else {
					row.add("");
				}
				
				row.add(b.getSanitationAccount());
				row.add(b.getLogin());
				row.add(b.getPassword());
				csvFilePrinter.printRecord(row);
			}
		}
		catch(Exception e) {
			// Any failure while building rows is printed and not rethrown. Flushing still happens,
			// so the client receives whatever rows were written before the error.
			e.printStackTrace();
		}

		responseWriter.flush();
		
		
		return new NoResponse();
	}
	
	@Path("/remove-duplicate-inspections")
	@POST
	@RolesAllowed({ "administrators" })
	@Template
	@Wrap("app_page")
	public Object removeDuplicateInspections(Location location) throws Exception {
		
		// The returned count goes into the status message; for example, 3 produces "Deleted 3
		// duplicate inspections."
		int deleted = dataService.deleteDuplicateInspections();
		
		location.put("statusMessage", "Deleted " + deleted + " duplicate inspections.");
		return "mgmt/status";
	}

	public String getImportSourceDirectory() {
		return importSourceDirectory;
	}

	public void setImportSourceDirectory(String importSourceDirectory) {
		this.importSourceDirectory = importSourceDirectory;
	}
}
