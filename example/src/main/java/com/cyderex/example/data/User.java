/*
 * Holds one user row: its key, login name, password, email and a reference to one Group, through
 * getters and setters that check nothing. DataServicesTest creates users with these fields, logs
 * in with userName and password, and sets the group through the User2Group role.
 */
package com.cyderex.example.data;

import java.io.Serializable;

/**
 * Entity User of the example's data model: a user who logs in, member of one group.
 */
public class User implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer userOid;
	private String userName;
	private String password;
	private String email;
	private Group group;

	public Integer getUserOid() {
		return userOid;
	}

	public void setUserOid(Integer userOid) {
		this.userOid = userOid;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public Group getGroup() {
		return group;
	}

	public void setGroup(Group group) {
		this.group = group;
	}
}
