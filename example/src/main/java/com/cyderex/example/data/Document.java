package com.cyderex.example.data;

import java.io.Serializable;
import java.sql.Blob;
import java.sql.Clob;

/**
 * Entity Document of the example's data model, indexed by Lucene: a text kept in a CLOB (body
 * reads it, bodyCLOB writes it) and an attached file kept in a BLOB.
 */
public class Document implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer docOid;
	private String title;
	private String body;
	private Clob bodyCLOB;
	private String fileName;
	private Blob fileData;
	private Long fileSize;
	private Boolean toIndex;

	public Integer getDocOid() {
		return docOid;
	}

	public void setDocOid(Integer docOid) {
		this.docOid = docOid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public Clob getBodyCLOB() {
		return bodyCLOB;
	}

	public void setBodyCLOB(Clob bodyCLOB) {
		this.bodyCLOB = bodyCLOB;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public Blob getFileData() {
		return fileData;
	}

	public void setFileData(Blob fileData) {
		this.fileData = fileData;
	}

	public Long getFileSize() {
		return fileSize;
	}

	public void setFileSize(Long fileSize) {
		this.fileSize = fileSize;
	}

	public Boolean getToIndex() {
		return toIndex;
	}

	public void setToIndex(Boolean toIndex) {
		this.toIndex = toIndex;
	}
}
