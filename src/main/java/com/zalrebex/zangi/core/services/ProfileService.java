package com.zalrebex.zangi.core.services;

import android.util.Base64;

import com.zalrebex.zangi.AppComponents;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.messaging.StoragePaths;
import com.zalrebex.zangi.core.messaging.ZangiServiceClient;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.UserProfileObject;
import com.zalrebex.zangi.core.util.AppLogger;
import com.zalrebex.zangi.core.util.PhoneUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The users' profiles, loaded from the service by number: names, and the avatar (the service's
 * image, base64) saved as StoragePaths.PROFILE_DIR + number + "/avatar.png".
 */
public class ProfileService {

	private static final String TAG = ProfileService.class.getSimpleName();

	private final Map<String, Profile> profiles = new ConcurrentHashMap<String, Profile>();
	private final Set<String> pending = ConcurrentHashMap.newKeySet();

	/** The profile of a number or jid, or null when it has not been loaded. */
	public Profile getProfile(String user) {
		return user == null ? null : profiles.get(PhoneUtils.removeDomain(user));
	}

	/** The own profile; until the service's one is loaded, one without names. */
	public Profile getMyProfile() {
		String me = AppComponents.getInstance().getConfigurationService().getString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", "");
		Profile profile = getProfile(me);
		return profile != null ? profile : new Profile(PhoneUtils.removeDomain(me), null, null);
	}

	/** "First Last" of the number's profile, or null. */
	public String getNameByNumber(String number) {
		Profile profile = getProfile(number == null ? null : number.replace("+", ""));
		return profile == null ? null : profile.getFullName();
	}

	public boolean isRequestPending(String user, boolean any) {
		return pending.contains(PhoneUtils.removeDomain(user));
	}

	public void requestProfile(String user) {
		loadProfile(user);
	}

	/** Loads the profile from the service in the background. */
	public void loadProfile(String user) {
		final String number = PhoneUtils.removeDomain(user).replace("+", "");
		if (!pending.add(number)) {
			return;
		}
		ZangiApplication.getMainExecutorService().execute(new Runnable() {
			@Override
			public void run() {
				try {
					ServiceResult<UserProfileObject> result = ZangiServiceClient.getInstance().getProfile(number, false);
					if (result != null && result.isOk() && result.getBody() != null) {
						UserProfileObject body = result.getBody();
						Profile profile = new Profile(number, body.getFirstName(), body.getLastName());
						profile.setImg(body.getImg());
						profile.setState(body.getImg() != null && body.getImg().length() > 0 ? Profile.STATE_IMAGE_CHANGED : Profile.STATE_NO_IMAGE);
						profiles.put(number, profile);
					}
				} finally {
					pending.remove(number);
				}
			}
		});
	}

	public boolean hasAvatar(String user, boolean any) {
		return avatarFile(user).exists();
	}

	public void loadProfileImage(Profile profile, String user, String name) {
		downloadAvatar(profile, user, name);
	}

	/** Saves the profile's image as the user's avatar file. */
	public void downloadAvatar(Profile profile, String user, String name) {
		if (profile == null || profile.getImg() == null || profile.getImg().length() == 0) {
			return;
		}
		File file = avatarFile(user);
		file.getParentFile().mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(Base64.decode(profile.getImg(), Base64.DEFAULT));
			} finally {
				out.close();
			}
			profile.setState(Profile.STATE_IMAGE_LOADED);
		} catch (Exception e) {
			AppLogger.error(TAG, "avatar of " + user + ": " + e.getMessage());
		}
	}

	private static File avatarFile(String user) {
		return new File(StoragePaths.PROFILE_DIR + PhoneUtils.removeDomain(user).replace("+", ""), "avatar.png");
	}
}
