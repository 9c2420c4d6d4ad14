package com.ei.inspect.data;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

/**
 * Only one row is used: getConfiguration takes the lowest id and creates one with these defaults
 * if none exists.
 */
@Entity
public class Configuration {

	@Id @GeneratedValue
	protected Integer id;
	
	/** How many minutes an inspection appointment takes */
	protected Integer appointmentMinutes = 30;
	
	/** How many days an owner has to correct a violation */
	protected Integer daysToCorrect = 30;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getAppointmentMinutes() {
		return appointmentMinutes;
	}

	public void setAppointmentMinutes(Integer appointmentMinutes) {
		this.appointmentMinutes = appointmentMinutes;
	}

	public Integer getDaysToCorrect() {
		return daysToCorrect;
	}

	public void setDaysToCorrect(Integer daysToCorrect) {
		this.daysToCorrect = daysToCorrect;
	}}
