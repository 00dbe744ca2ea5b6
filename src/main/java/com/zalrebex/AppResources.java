package com.zalrebex;

import com.zalrebex.bipmeapp.R;

/** The app's resources that the engine uses, by their role. */
public final class AppResources {

	private AppResources() {
	}

	/** Texts shown for media messages in notifications. */
	public static final class StringIds {
		public static final int send_location_message = R.string.send_location_message;
		public static final int send_image_message = R.string.send_image_message;
		public static final int send_video_message = R.string.send_video_message;
		public static final int send_audio_message = R.string.send_audio_message;
		public static final int send_sticker = R.string.send_sticker;
	}
}
