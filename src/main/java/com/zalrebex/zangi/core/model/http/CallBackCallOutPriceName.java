package com.zalrebex.zangi.core.model.http;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** The prices a minute of a call to a number: direct (call out) and by callback, with the destination's name. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CallBackCallOutPriceName {

	private String name;

	private Double callOutPrice;

	private Double callBackPrice;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Double getCallOutPrice() {
		return callOutPrice;
	}

	public void setCallOutPrice(Double callOutPrice) {
		this.callOutPrice = callOutPrice;
	}

	public Double getCallBackPrice() {
		return callBackPrice;
	}

	public void setCallBackPrice(Double callBackPrice) {
		this.callBackPrice = callBackPrice;
	}
}
