/*
 * Holds one mutable pair of key and value strings, set together by the constructor and replaced
 * separately by the setters.
 */
package com.ei.inspect.wobs;

public class KeyValue {

	protected String key;
	protected String value;

	public KeyValue(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}}
