package com.cyderex.example.data;

/**
 * Entity Tool of the example's data model, a sub-entity of Module: a module with the URL of the
 * tool it opens, kept in a table of its own joined on the module's key.
 */
public class Tool extends Module {

	private static final long serialVersionUID = 1L;

	private String url;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
