package com.zalrebex.zangi.core.model.contact;

import java.io.Serializable;

/** A user's profile as the service keeps it: name, avatar image and the avatar's state here. */
public class Profile implements Serializable {

	/** Avatar states: none on the service; a new one to load; loaded. */
	public static final int STATE_NO_IMAGE = 0;
	public static final int STATE_IMAGE_CHANGED = 1;
	public static final int STATE_IMAGE_LOADED = 3;

	private String number;
	private String firstName;
	private String lastName;
	private String img;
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

	/** "First Last", without the missing parts; null without a name. */
	public String getFullName() {
		String name = ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
		return name.length() == 0 ? null : name;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}
}
