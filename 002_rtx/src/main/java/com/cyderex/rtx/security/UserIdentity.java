package com.cyderex.rtx.security;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * User information.
 *
 */
public class UserIdentity extends ObjectNode {

	/**
	 * Kept as a plain Java field rather than a JSON property, so it is not part of the node's
	 * content.
	 */
	private String defaultModule;
	
	public UserIdentity() {
		super(JsonNodeFactory.instance);
	}
	
	/**
	 * Every value goes through its setter, so userName, token and roles become JSON properties of
	 * this node.
	 */
	public UserIdentity(String username, String token, String defaultModule, String[] roleNames) {
		super(JsonNodeFactory.instance);
		setUsername(username);
		setToken(token);
		setDefaultModule(defaultModule);
		setRoleNames(roleNames);
	}
	

	/**
     * Returns the user name.
     * 
     * @return the user name.
     */
	public String getUsername() {
		// Reads the "userName" property; the no-arg constructor never sets it, so the result is null
		// until setUsername is called.
		return path("userName").textValue();
	}
	
    /**
     * Sets the user name.
     * 
     * @param username 
     *            the new username.
     */
	public void setUsername(String username) {
		put("userName", username);
	}
	
    /**
     * Returns the token value.
     * 
     * @return the token value.
     */
	public String getToken() {
		return path("token").textValue();
	}
	
    /**
     * Sets the token value.
     * 
     * @param token 
     *            the new token.
     */
	public void setToken(String token) {
		put("token", token);
	}

	/**
     * Returns the default module.
     * 
     * @return the user default module.
     */
	public String getDefaultModule() {
		return defaultModule;
	}
	
    /**
     * Sets the default module.
     * 
     * @param defaultModule 
     *            the new default module.
     */
	public void setDefaultModule(String defaultModule) {
		this.defaultModule = defaultModule;
	}
	
	/**
     * Returns the roles names of the user.
     * 
     * @return the roles names of the user.
     */
	public String[] getRoleNames() {
		// The cast assumes "roles" was written by setRoleNames as an array node.
		ArrayNode roleNames = (ArrayNode) get("roles");
		// A missing "roles" property yields an empty array, never null.
		if(roleNames == null) return new String[0];
		String[] names = new String[roleNames.size()];
		for(int i = 0 ; i < roleNames.size(); i++) names[i] = roleNames.get(i).asText();
		return names;
	}
	
    /**
     * Sets the roles names of the user.
     * 
     * @param roleNames 
     *            the roles names of the user.
     */
	public void setRoleNames(String[] roleNames) {
		// Replaces any earlier roles as a whole; a null array throws NullPointerException in the
		// loop.
		ArrayNode roles = JsonNodeFactory.instance.arrayNode();
		for(String roleName: roleNames) 
			roles.add(roleName);
		set("roles", roles);
	}
}
