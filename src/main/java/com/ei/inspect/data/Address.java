/*
 * A persisted postal address; each building has one for its location and one for its owner's
 * mailing address, and only street1, city, state and zip are read and written.
 */
package com.ei.inspect.data;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

@Entity
public class Address {

	/**
	 * The id is generated on persist, so a new address starts with a null id.
	 */
	@Id @GeneratedValue
	protected Integer id;
	protected String street1;
	protected String city;
	protected String state;
	protected String zip;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getStreet1() {
		return street1;
	}

	public void setStreet1(String street1) {
		this.street1 = street1;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getZip() {
		return zip;
	}

	public void setZip(String zip) {
		this.zip = zip;
	}}
