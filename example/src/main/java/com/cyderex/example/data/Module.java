package com.cyderex.example.data;

import java.io.Serializable;

/**
 * Entity Module of the example's data model: a protected module a group may access.
 */
public class Module implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer moduleOid;
	private String moduleId;
	private Integer groupOid;

	public Integer getModuleOid() {
		return moduleOid;
	}

	public void setModuleOid(Integer moduleOid) {
		this.moduleOid = moduleOid;
	}

	public String getModuleId() {
		return moduleId;
	}

	public void setModuleId(String moduleId) {
		this.moduleId = moduleId;
	}

	public Integer getGroupOid() {
		return groupOid;
	}

	public void setGroupOid(Integer groupOid) {
		this.groupOid = groupOid;
	}
}
