package com.zalrebex.zangi.core.model.contact;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** The user's contacts as the service keeps them. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ZangiContactsSet {
}
