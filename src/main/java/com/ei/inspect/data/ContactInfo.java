/*
 * A persisted name and phone number for a person linked to a building, such as its owner or
 * resident; the report joins the first and last names, and import fills only those two fields.
 */
package com.ei.inspect.data;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

@Entity
public class ContactInfo {

	@Id @GeneratedValue
	protected Integer id;
	protected String firstName;
	protected String lastName;
	protected String phone;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}}
