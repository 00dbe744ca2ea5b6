/*
 * Wraps one registration state so it can travel in a broadcast as a Parcelable, writing only the
 * state.
 */
package com.zalrebex.zangi.core.events;

import android.os.Parcel;

/** A change of the registration state, broadcast as "com.zalrebex.bipmeapp.ACTION_REGISTRATION_CHANGED". */
public class ZangiRegistrationEventArgs extends ZangiEventArgs {

	private final ZangiRegistrationEventTypes eventType;

	public ZangiRegistrationEventArgs(ZangiRegistrationEventTypes eventType) {
		this.eventType = eventType;
	}

	public ZangiRegistrationEventTypes getEventType() {
		return eventType;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(eventType.ordinal());
	}

	public static final Creator<ZangiRegistrationEventArgs> CREATOR = new Creator<ZangiRegistrationEventArgs>() {
		@Override
		public ZangiRegistrationEventArgs createFromParcel(Parcel in) {
			// Rebuilds the state by indexing values() with the ordinal that writeToParcel wrote,
			// so both ends must share the enum's constant order; for example, ordinal 1 maps to
			// REGISTRATION_OK.
			return new ZangiRegistrationEventArgs(ZangiRegistrationEventTypes.values()[in.readInt()]);
		}

		@Override
		public ZangiRegistrationEventArgs[] newArray(int size) {
			return new ZangiRegistrationEventArgs[size];
		}
	};
}
