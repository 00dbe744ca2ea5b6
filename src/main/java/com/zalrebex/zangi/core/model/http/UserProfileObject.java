/*
 * A bean for a user's profile in the service's JSON; Jackson maps its four properties through the
 * getters and setters and ignores any other field.
 */
package com.zalrebex.zangi.core.model.http;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** A user's profile as the service keeps it. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserProfileObject {

	private String username;

	private String firstName;

	private String lastName;

	/**
	 * Stays null when the JSON has no image value; nothing here checks its form.
	 */
	private String img;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}
}
