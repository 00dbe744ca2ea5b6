package com.zalrebex.zangi.core.model.contact;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.zalrebex.zangi.core.util.PhoneUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A contact: name, the phone book's id and its numbers (the service keeps them as JSON). */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ZangiContact implements Serializable {

	private Long extId = 0L;
	private String name;
	private List<ZangiNumber> numbers = new ArrayList<ZangiNumber>();

	public ZangiContact() {
	}

	public ZangiContact(Long extId, String name) {
		this.extId = extId;
		this.name = name;
	}

	public Long getExtId() {
		return extId;
	}

	public void setExtId(Long extId) {
		this.extId = extId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<ZangiNumber> getNumbers() {
		return numbers;
	}

	/** The first number, shown with its "+". */
	@JsonIgnore
	public String getDisplayNumber() {
		return numbers.isEmpty() ? null : "+" + PhoneUtils.toDigitsWithoutPlus(numbers.get(0).getNumber(), PhoneUtils.getZipCode());
	}

	/**
	 * The contact's own spelling of the given number (matched on its digits), or null when the
	 * contact has no such number.
	 */
	public String getRealNumber(String number, String zipCode) {
		String digits = PhoneUtils.toDigitsWithoutPlus(number, zipCode);
		for (ZangiNumber n : numbers) {
			if (digits != null && digits.equals(PhoneUtils.toDigitsWithoutPlus(n.getNumber(), zipCode))) {
				return n.getNumber();
			}
		}
		return null;
	}
}
