package com.ei.inspect.wobs;

/** A picture the tablet sends: data is base64, perhaps behind a data: URL prefix */
public class PictureUpload {

	protected String id;
	protected String mimeType;
	/**
	 * Either bare base64 or base64 behind a data: prefix. The test sends one of each.
	 */
	protected String data;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}}
