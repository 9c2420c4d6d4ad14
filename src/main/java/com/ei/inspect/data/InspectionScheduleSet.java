/*
 * A persisted block of time in which appointments can be booked for buildings of the listed
 * sectors. DataService cuts it into appointment-length slots from start, keeping only slots that
 * end by end.
 */
package com.ei.inspect.data;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
public class InspectionScheduleSet {

	@Id @GeneratedValue
	protected Integer id;
	
	/** A block of appointment times from start to end, open to buildings of these sectors */
	@Temporal(TemporalType.TIMESTAMP)
	protected Date start;
	/**
	 * Stored in a column named end; the H2 URL's NON_KEYWORDS=END setting lets that name be used.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	protected Date end;
	/**
	 * Fetched eagerly, so the sectors can be read after the query that loaded the set.
	 */
	@ElementCollection(fetch = FetchType.EAGER)
	protected Set<Sector> sectors = new HashSet<Sector>();

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Date getStart() {
		return start;
	}

	public void setStart(Date start) {
		this.start = start;
	}

	public Date getEnd() {
		return end;
	}

	public void setEnd(Date end) {
		this.end = end;
	}

	public Set<Sector> getSectors() {
		return sectors;
	}

	public void setSectors(Set<Sector> sectors) {
		this.sectors = sectors;
	}}
