/*
 * Holds one file's id, name and length as mutable fields. The constructor sets all three, and the
 * getters and setters read or replace each one on its own.
 */
package com.ei.inspect.wobs;

public class FileReport {

	protected String id;
	protected String name;
	protected long length;

	public FileReport(String id, String name, long length) {
		this.id = id;
		this.name = name;
		this.length = length;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getLength() {
		return length;
	}

	public void setLength(long length) {
		this.length = length;
	}}
