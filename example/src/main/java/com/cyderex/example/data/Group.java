/*
 * A serializable bean of a group: its key, name, module id and set of users, each with a getter
 * and setter.
 */
package com.cyderex.example.data;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * Entity Group of the example's data model: its users and its default module.
 */
public class Group implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer groupOid;
	private String groupName;
	private String moduleId;
	/**
	 * Starts as an empty set, so getUsers gives null only after setUsers(null); the set itself is
	 * handed out and replaced, not copied.
	 */
	private Set users = new HashSet();

	public Integer getGroupOid() {
		return groupOid;
	}

	public void setGroupOid(Integer groupOid) {
		this.groupOid = groupOid;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getModuleId() {
		return moduleId;
	}

	public void setModuleId(String moduleId) {
		this.moduleId = moduleId;
	}

	public Set getUsers() {
		return users;
	}

	public void setUsers(Set users) {
		this.users = users;
	}
}
