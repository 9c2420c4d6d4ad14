/*
 * Persistent building record holding account, parcel, location, contact and inspection data, with
 * a current status derived from its inspection history. getBuildingStatus asks getLastInspection
 * for the newest inspection; that method scans the inspection list and uses before to rank each
 * pair. getOrderedInspections sorts a copy of the same list by date. The owned addresses, contacts
 * and inspections are cascaded, so saving or deleting a building carries them along. getLogin
 * picks between the supplementary login and the sanitation account.
 */
package com.ei.inspect.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.apache.commons.lang.StringUtils;

@Entity
public class Building {
	
	@Id @GeneratedValue
	protected Integer id;
	
	protected String sanitationAccount;
	protected String sanitationAccountSecondary;
	@Temporal(TemporalType.DATE)
	protected Date constructed;
	protected BuildingType buildingType;
	
	@Lob
	protected String backupHistory;
	
	@Lob
	protected String specialInstructions;
	
	@Lob
	protected String inspectorNotes;
	
	protected Boolean exteriorGradeTowardsBuilding;
	protected Boolean basement;
	
	protected String primaryParcelNumber;
	protected String secondaryParcelNumber;
	
	protected Sector sector;
	
	protected String password;
	protected String foreignId;
	
	protected String supplementaryLogin;
	
	/**
	 * Created up front so a newly built instance already has address and contact objects to fill
	 * in. CascadeType.ALL persists, merges and removes them together with the building.
	 */
	@OneToOne(cascade={CascadeType.ALL})
	protected Address buildingLocation = new Address();
	
	@OneToOne(cascade={CascadeType.ALL})
	protected Address ownerAddress = new Address();
	
	@OneToOne(cascade={CascadeType.ALL})
	protected ContactInfo ownerContact = new ContactInfo();
	
	@OneToOne(cascade={CascadeType.ALL})
	protected ContactInfo residentContact = new ContactInfo();
	
	/**
	 * Inspections belong to this building, and every cascade operation applied to the building
	 * also applies to them. getLastInspection, getBuildingStatus and getOrderedInspections all
	 * read this list.
	 */
	@OneToMany(cascade={CascadeType.ALL})
	protected List<Inspection> inspections = new ArrayList<Inspection>();
	
	/**
	 * A new building starts with both scheduling flags off and with includeInInspectionProgram set
	 * to YES.
	 */
	protected Boolean userSchedule = false;
	protected Boolean staffSchedule = false;
	protected YesNo includeInInspectionProgram = YesNo.YES;
	
	/**
	 * Returns the account number, or its supplementary login if that is used.
	 * @return
	 */
	public String getLogin() {
		// isNotBlank rejects null, empty and whitespace-only values, so a supplementary login of
		// only spaces falls back to the sanitation account.
		if(StringUtils.isNotBlank(this.supplementaryLogin)) {
			return this.supplementaryLogin;
		}
		return this.sanitationAccount;
	}

	
	/**
	 * Returns the status of the building as determined by its most recent inspection. 
	 * @return
	 */
	public InspectionResult getBuildingStatus() {
		Inspection last = this.getLastInspection();
		// An empty inspection list yields UNINSPECTED rather than null.
		if(last == null) {
			return InspectionResult.UNINSPECTED;
		}
		return last.getInspectionResult();
	}
	
	/**
	 * Returns the most recent inspection
	 * @return
	 */
	public Inspection getLastInspection() {
		Inspection found = null;
		// The first inspection seeds the pick, and each later one replaces it when before reports
		// the current pick as earlier. On equal dates Date.before is false, so the entry seen
		// first is kept. An undated pick is replaced by whatever follows it, but an undated
		// candidate never displaces a dated pick. Example: dates Jan, none, Mar give Jan, still
		// Jan, then Mar.
		for(Inspection i : this.inspections) {
			if(found == null) {
				found = i;
				continue;
			}
			
			if(this.before(found, i)) {
				found = i;
			}
		}
		
		return found;
	}
	
	public List<Inspection> getOrderedInspections() {
		// Sorts a copy, so the persistent inspections list keeps its own order.
		List<Inspection> l = new ArrayList<Inspection>(this.getInspections());
		
		Collections.sort(l, new Comparator<Inspection>() {

			@Override
			public int compare(Inspection o1, Inspection o2) {
				// Undated inspections are placed ahead of dated ones, and dated ones run oldest
				// first.
				if(o1.getInspectionDate() == null) { 
					return -1;
				}
				
				if(o2.getInspectionDate() == null) {
					return 1;
				}
				
				return o1.getInspectionDate().compareTo(o2.getInspectionDate());
			}
		});
		
		return l;
		
	}
	
	

	/**
	 * Returns true if the first inspection is to be treated as earlier than
	 * the second. A missing first inspection or a first inspection without a
	 * date always counts as earlier; a missing second date never does.
	 * 
	 * @param first
	 * @param second
	 * @return
	 */
	protected boolean before(Inspection first, Inspection second) {
		// A null first argument counts as earlier, so a caller with no current pick always takes
		// the second.
		if(first == null) {
			return true;
		}
		
		if(first.getInspectionDate() == null) {
			return true;
		}
		
		// This check comes after the check on first's date. As a result, a dated first is never
		// ranked behind an undated or missing second.
		if(second == null || second.getInspectionDate() == null) {
			return false;
		}
		
		return first.getInspectionDate().before(second.getInspectionDate());
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getSanitationAccount() {
		return sanitationAccount;
	}

	public void setSanitationAccount(String sanitationAccount) {
		this.sanitationAccount = sanitationAccount;
	}

	public Date getConstructed() {
		return constructed;
	}

	public void setConstructed(Date constructed) {
		this.constructed = constructed;
	}

	public BuildingType getBuildingType() {
		return buildingType;
	}

	public void setBuildingType(BuildingType buildingType) {
		this.buildingType = buildingType;
	}

	public String getBackupHistory() {
		return backupHistory;
	}

	public void setBackupHistory(String backupHistory) {
		this.backupHistory = backupHistory;
	}

	public String getSpecialInstructions() {
		return specialInstructions;
	}

	public void setSpecialInstructions(String specialInstructions) {
		this.specialInstructions = specialInstructions;
	}

	public String getInspectorNotes() {
		return inspectorNotes;
	}

	public void setInspectorNotes(String inspectorNotes) {
		this.inspectorNotes = inspectorNotes;
	}

	public Boolean getExteriorGradeTowardsBuilding() {
		return exteriorGradeTowardsBuilding;
	}

	public void setExteriorGradeTowardsBuilding(Boolean exteriorGradeTowardsBuilding) {
		this.exteriorGradeTowardsBuilding = exteriorGradeTowardsBuilding;
	}

	public Boolean getBasement() {
		return basement;
	}

	public void setBasement(Boolean basement) {
		this.basement = basement;
	}

	public Address getBuildingLocation() {
		return buildingLocation;
	}

	public void setBuildingLocation(Address buildingLocation) {
		this.buildingLocation = buildingLocation;
	}

	public Address getOwnerAddress() {
		return ownerAddress;
	}

	public void setOwnerAddress(Address ownerAddress) {
		this.ownerAddress = ownerAddress;
	}

	public ContactInfo getOwnerContact() {
		return ownerContact;
	}

	public void setOwnerContact(ContactInfo ownerContact) {
		this.ownerContact = ownerContact;
	}

	public ContactInfo getResidentContact() {
		return residentContact;
	}

	public void setResidentContact(ContactInfo residentContact) {
		this.residentContact = residentContact;
	}

	public String getPrimaryParcelNumber() {
		return primaryParcelNumber;
	}

	public void setPrimaryParcelNumber(String primaryParcelNumber) {
		this.primaryParcelNumber = primaryParcelNumber;
	}

	public String getSecondaryParcelNumber() {
		return secondaryParcelNumber;
	}

	public void setSecondaryParcelNumber(String secondaryParcelNumber) {
		this.secondaryParcelNumber = secondaryParcelNumber;
	}


	public Sector getSector() {
		return sector;
	}

	public void setSector(Sector sector) {
		this.sector = sector;
	}


	public String getPassword() {
		return password;
	}


	public void setPassword(String password) {
		this.password = password;
	}


	public String getForeignId() {
		return foreignId;
	}


	public void setForeignId(String foreignId) {
		this.foreignId = foreignId;
	}


	/**
	 * Returns the field itself rather than a copy, so a caller that adds to this list changes the
	 * building's inspections directly.
	 */
	public List<Inspection> getInspections() {
		return inspections;
	}


	public void setInspections(List<Inspection> inspections) {
		this.inspections = inspections;
	}


	public String getSanitationAccountSecondary() {
		return sanitationAccountSecondary;
	}


	public void setSanitationAccountSecondary(String sanitationAccountSecondary) {
		this.sanitationAccountSecondary = sanitationAccountSecondary;
	}


	public String getSupplementaryLogin() {
		return supplementaryLogin;
	}


	public void setSupplementaryLogin(String supplementaryLogin) {
		this.supplementaryLogin = supplementaryLogin;
	}


	public Boolean getUserSchedule() {
		return userSchedule;
	}


	public void setUserSchedule(Boolean userSchedule) {
		this.userSchedule = userSchedule;
	}


	public Boolean getStaffSchedule() {
		return staffSchedule;
	}


	public void setStaffSchedule(Boolean staffSchedule) {
		this.staffSchedule = staffSchedule;
	}


	public YesNo getIncludeInInspectionProgram() {
		return includeInInspectionProgram;
	}


	public void setIncludeInInspectionProgram(YesNo includeInInspectionProgram) {
		this.includeInInspectionProgram = includeInInspectionProgram;
	}
	
}
