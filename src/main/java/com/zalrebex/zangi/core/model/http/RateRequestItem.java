package com.zalrebex.zangi.core.model.http;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** A result of the service client (see ZangiServiceClient). */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RateRequestItem {
}
