package com.cyderex.example.data;

import java.io.Serializable;
import java.sql.Blob;

/**
 * Entity Note of the example's volatile database "vdb": a text (a CLOB kept as a string, as the
 * database has CLOBs off), an attached file in a BLOB, and the id of the session owning the row.
 */
public class Note implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer noteOid;
	private String text;
	private String fileName;
	private Blob fileData;
	private Integer WROWNERID;

	public Integer getNoteOid() {
		return noteOid;
	}

	public void setNoteOid(Integer noteOid) {
		this.noteOid = noteOid;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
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

	public Integer getWROWNERID() {
		return WROWNERID;
	}

	public void setWROWNERID(Integer ownerId) {
		this.WROWNERID = ownerId;
	}
}
