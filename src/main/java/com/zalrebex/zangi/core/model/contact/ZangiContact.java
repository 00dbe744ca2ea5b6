package com.zalrebex.zangi.core.model.contact;

import com.zalrebex.zangi.core.util.PhoneUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A contact: name, the phone book's id and its numbers. */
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

	public String getName() {
		return name;
	}

	public List<ZangiNumber> getNumbers() {
		return numbers;
	}

	/** The first number, shown with its "+". */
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
