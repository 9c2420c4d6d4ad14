/*
 * A persisted record that a building missed an appointment; the unresponsive list collects the
 * building ids from these records.
 */
package com.ei.inspect.data;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
public class NoShow {

	@Id @GeneratedValue
	protected Integer id;
	
	/** The id the tablet gave it */
	protected Integer clientId;
	/**
	 * A plain id rather than a relation; it is matched against building ids.
	 */
	protected Integer buildingId;
	@Temporal(TemporalType.TIMESTAMP)
	protected Date noShowDate;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getClientId() {
		return clientId;
	}

	public void setClientId(Integer clientId) {
		this.clientId = clientId;
	}

	public Integer getBuildingId() {
		return buildingId;
	}

	public void setBuildingId(Integer buildingId) {
		this.buildingId = buildingId;
	}

	public Date getNoShowDate() {
		return noShowDate;
	}

	public void setNoShowDate(Date noShowDate) {
		this.noShowDate = noShowDate;
	}}
