package com.zalrebex.zangi.core.events;

/** States of the registration with the call and chat servers. */
public enum ZangiRegistrationEventTypes {
	REGISTRATION_INPROGRESS, REGISTRATION_OK, REGISTRATION_NOK, UNREGISTRATION_INPROGRESS, UNREGISTRATION_OK,
	UNREGISTRATION_NOK, CONNECTION_NOK
}
