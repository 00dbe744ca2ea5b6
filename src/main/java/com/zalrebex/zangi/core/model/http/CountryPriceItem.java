package com.zalrebex.zangi.core.model.http;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/** The call rates of a country, one for each of its prefixes. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CountryPriceItem {

	private String country;

	private List<RateRequestItem> rates;

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public List<RateRequestItem> getRates() {
		return rates;
	}

	public void setRates(List<RateRequestItem> rates) {
		this.rates = rates;
	}
}
