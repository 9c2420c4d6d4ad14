/*
 * Loads buildings and their inspections from CSV exports into the database, and copies passwords
 * onto buildings by account. Buildings from buildings.csv are persisted first and kept in a map by
 * foreign id, then the rows of inspections.csv are attached to them by building_id. The map is
 * rebuilt for each folder, so an inspection only reaches buildings from its own folder. read loads
 * each file into memory in full and then closes it.
 */
package com.ei.inspect.services;

import com.ei.inspect.data.Address;
import com.ei.inspect.data.Building;
import com.ei.inspect.data.ContactInfo;
import com.ei.inspect.data.Inspection;
import com.ei.inspect.data.InspectionResult;
import com.ei.inspect.data.Sector;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.persistence.EntityManager;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang.StringUtils;

/**
 * Reads the previous system's export (its columns are in the README) and its passwords.
 */
public class ImportService {

	@Resource
	protected EntityManager entityManager;
	
	@Resource
	protected DataService dataService;

	/**
	 * Imports the buildings, with their location, owner, resident and inspections, of the export
	 * in folder, then of the one in second where there is one.
	 */
	public void importPreviousData(String folder, String second) throws IOException, ParseException {
		// The two folders are tried in turn; a folder without buildings.csv is skipped, and so is
		// its inspections.csv.
		for(String source : new String[] { folder, second }) {
			File buildings = new File(source, "buildings.csv");
			if(!buildings.exists()) {
				continue;
			}
			
			Map<String, Building> byForeignId = new HashMap<String, Building>();
			// withFirstRecordAsHeader lets r.get look up values by column name; a missing column
			// throws IllegalArgumentException.
			for(CSVRecord r : read(buildings, CSVFormat.DEFAULT.withFirstRecordAsHeader())) {
				Building b = new Building();
				b.setForeignId(r.get("id"));
				b.setSanitationAccount(r.get("account"));
				if(StringUtils.isNotBlank(r.get("sector"))) {
					// Matched by enum name after trimming and upper-casing, so " north " becomes
					// NORTH; an unknown name throws and stops the import.
					b.setSector(Sector.valueOf(r.get("sector").trim().toUpperCase()));
				}
				// Location columns have no prefix (street, city, state, zip). setAddress and
				// setContact write into the objects the getters return, so those objects must be
				// non-null on a new Building.
				setAddress(b.getBuildingLocation(), r, "");
				setAddress(b.getOwnerAddress(), r, "owner_");
				setContact(b.getOwnerContact(), r, "owner_");
				setContact(b.getResidentContact(), r, "resident_");
				// The building is persisted before the inspections are read, so its generated id
				// can be copied into each inspection's buildingId below.
				entityManager.persist(b);
				// If a foreign id repeats, the later building replaces the earlier one in the map,
				// so later inspections attach only to it; both buildings are still saved.
				byForeignId.put(b.getForeignId(), b);
			}
			
			File inspections = new File(source, "inspections.csv");
			// A missing inspections.csv gives an empty list, so the folder's buildings are kept
			// without inspections.
			for(CSVRecord r : inspections.exists() ? read(inspections, CSVFormat.DEFAULT.withFirstRecordAsHeader()) : List.<CSVRecord>of()) {
				Building b = byForeignId.get(r.get("building_id"));
				// Rows whose building_id is not among this folder's buildings are skipped without
				// an error.
				if(b == null) {
					continue;
				}
				Inspection i = new Inspection();
				if(StringUtils.isNotBlank(r.get("date"))) {
					// Dates are year-month-day. A blank date leaves the inspection undated; text
					// that cannot be read throws ParseException.
					i.setInspectionDate(new SimpleDateFormat("yyyy-MM-dd").parse(r.get("date")));
				}
				// Results are matched the same way as sectors: trimmed and upper-cased, and an
				// unknown value throws IllegalArgumentException.
				i.setInspectionResult(InspectionResult.valueOf(r.get("result").trim().toUpperCase()));
				i.setInspector(r.get("inspector"));
				i.setBuildingId(b.getId());
				entityManager.persist(i);
				// Both the id link and the building's list entry are set, as
				// DataService.updateInspection also does.
				b.getInspections().add(i);
			}
		}
	}
	
	protected void setAddress(Address address, CSVRecord r, String prefix) {
		address.setStreet1(r.get(prefix + "street"));
		address.setCity(r.get(prefix + "city"));
		address.setState(r.get(prefix + "state"));
		address.setZip(r.get(prefix + "zip"));
	}

	protected void setContact(ContactInfo contact, CSVRecord r, String prefix) {
		contact.setFirstName(r.get(prefix + "first_name"));
		contact.setLastName(r.get(prefix + "last_name"));
	}
	
	/**
	 * Reads every record into a list before the reader closes; FileReader uses the platform's
	 * default charset.
	 */
	protected List<CSVRecord> read(File file, CSVFormat format) throws IOException {
		try(Reader in = new FileReader(file)) {
			return format.parse(in).getRecords();
		}
	}

	/**
	 * Sets the password of the buildings of each account in the file's lines: account,password
	 */
	public void importOldPasswords(String csv) throws IOException {
		// The file has no header row: column 0 is the account and column 1 the password, both
		// trimmed. Every building with that account gets the password, a row with no matching
		// building changes nothing, and a later row for the same account overwrites an earlier
		// one.
		for(CSVRecord r : read(new File(csv), CSVFormat.DEFAULT)) {
			for(Building b : entityManager.createQuery("select b from Building b where b.sanitationAccount = :a", Building.class)
					.setParameter("a", r.get(0).trim()).getResultList()) {
				b.setPassword(r.get(1).trim());
			}
		}
	}

	public List<Building> getBuildingsWithBlankPasswords() {
		// Null passwords and passwords made only of spaces both count as blank.
		return entityManager.createQuery("select b from Building b where b.password is null or trim(b.password) = ''", Building.class).getResultList();
	}

	/**
	 * Returns the same list as DataService.getAllBuildings, ordered by id.
	 */
	public List<Building> getAllBuildings() {
		return dataService.getAllBuildings();
	}
}
