package com.zalrebex.zangi.core.model.contact;

import java.io.Serializable;

/** A user's profile as the server keeps it: name, avatar and its state. */
public class Profile implements Serializable {

	private String number;
	private String firstName;
	private String lastName;
	private int state;

	public Profile(String number, String firstName, String lastName) {
		this.number = number;
		this.firstName = firstName;
		this.lastName = lastName;
	}

	public String getNumber() {
		return number;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}
}
