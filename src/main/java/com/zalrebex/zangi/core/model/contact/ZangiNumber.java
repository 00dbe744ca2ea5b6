package com.zalrebex.zangi.core.model.contact;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.io.Serializable;

/** One phone number of a contact, as written and in E.164 form. */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class ZangiNumber implements Serializable {

	private String number;
	private String e164Number;
	private boolean zangi;

	public ZangiNumber() {
	}

	public ZangiNumber(String number, String e164Number) {
		this.number = number;
		this.e164Number = e164Number;
	}

	public ZangiNumber(String number, String e164Number, boolean zangi) {
		this(number, e164Number);
		this.zangi = zangi;
	}

	/** Whether the number uses the app. */
	public boolean isZangi() {
		return zangi;
	}

	public String getNumber() {
		return number;
	}

	public String getE164Number() {
		return e164Number;
	}
}
