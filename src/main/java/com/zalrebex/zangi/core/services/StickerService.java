package com.zalrebex.zangi.core.services;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.zalrebex.zangi.AppComponents;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.messaging.ZangiServiceClient;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.StickerListItem;
import com.zalrebex.zangi.core.messaging.StoragePaths;
import com.zalrebex.zangi.core.model.settings.StickerBucket;
import com.zalrebex.zangi.core.model.settings.SettingsItem;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.AppLogger;
import com.zalrebex.zangi.core.util.DeviceUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The sticker groups on this device: one folder each under StoragePaths.stickersDir, named by the
 * group's id, holding per screen density its stickers and its icon (avatar.png), downloaded from
 * the service. Downloads in progress wait in a queue.
 */
public class StickerService {

	private final Context context;
	private final Collection<String> downloadQueue = new ConcurrentLinkedQueue<String>();

	public StickerService(Context context) {
		this.context = context;
	}

	private static final String ORDER_KEY = "com.zalrebex.bipmeapp.STICKER_ORDER";

	/** The groups downloaded so far, in the order the user gave them (else by id). */
	public List<StickerBucket> getBuckets() {
		final List<String> order = Arrays.asList(AppComponents.getInstance().getConfigurationService().getString(ORDER_KEY, "").split(","));
		List<StickerBucket> groups = folders();
		Collections.sort(groups, new Comparator<StickerBucket>() {
			@Override
			public int compare(StickerBucket a, StickerBucket b) {
				int ia = order.indexOf(String.valueOf(a.getBucketId()));
				int ib = order.indexOf(String.valueOf(b.getBucketId()));
				return Integer.compare(ia < 0 ? Integer.MAX_VALUE : ia, ib < 0 ? Integer.MAX_VALUE : ib);
			}
		});
		return groups;
	}

	/** Keeps this order of the groups; the screens hear of it. */
	public void saveOrder(List<StickerBucket> groups) {
		StringBuilder order = new StringBuilder();
		for (StickerBucket group : groups) {
			order.append(group.getBucketId()).append(',');
		}
		AppComponents.getInstance().getConfigurationService().putString(ORDER_KEY, order.toString(), true);
		context.sendBroadcast(new Intent(AppConstants.stickerBucketReadyAction).setPackage(context.getPackageName())
				.putExtra(AppConstants.updateViewAfterDownloadAction, true));
	}

	/** The stickers of a group are in its folder's one for this screen's density. */
	private String suffix() {
		return DeviceUtils.getPathSuffix(context);
	}

	private List<StickerBucket> folders() {
		List<StickerBucket> groups = new ArrayList<StickerBucket>();
		File[] folders = new File(StoragePaths.stickersDir).listFiles();
		if (folders != null) {
			Arrays.sort(folders);
			for (File folder : folders) {
				String[] names = new File(folder, suffix()).list();
				if (folder.isDirectory() && folder.getName().matches("[0-9]+") && names != null) {
					StickerBucket group = new StickerBucket();
					group.setBucketId(Long.parseLong(folder.getName()));
					group.setDownloaded(true);
					group.setNotificationsEnabled(true);
					List<SettingsItem> items = new ArrayList<SettingsItem>();
					Arrays.sort(names);
					for (String name : names) {
						if (!name.equals("avatar.png") && !name.equals("preview.jpg")) {
							items.add(new SettingsItem(name));
						}
					}
					group.setItems(items);
					groups.add(group);
				}
			}
		}
		return groups;
	}

	public Collection<String> getDownloadQueue() {
		return downloadQueue;
	}

	public String getIconPath(String groupId) {
		return StoragePaths.stickersDir + groupId + suffix() + "/avatar.png";
	}

	/** Asks for one file of a group's folder ("id/density"), from the service's sticker files. */
	public void downloadFile(final String dir, final String fileName, String url) {
		final String key = dir + "/" + fileName;
		if (downloadQueue.contains(key)) {
			return;
		}
		downloadQueue.add(key);
		ZangiApplication.getMainExecutorService().execute(new Runnable() {
			@Override
			public void run() {
				fetch(dir, fileName);
				downloaded(key);
			}
		});
	}

	/**
	 * Asks for a whole group: its sticker list from the service, then each sticker and the group's
	 * icon into its folder; the screens hear when it is there.
	 */
	public void downloadBucket(final String dir, String zipName, String url, final long bucketId, Activity activity, Object listener) {
		final String key = dir + "/" + zipName;
		downloadQueue.add(key);
		ZangiApplication.getMainExecutorService().execute(new Runnable() {
			@Override
			public void run() {
				ServiceResult<StickerListItem> result = ZangiServiceClient.getInstance().getStickerPackageItems(String.valueOf(bucketId),
						Locale.getDefault().getLanguage(), false, String.valueOf(Build.VERSION.SDK_INT));
				if (result != null && result.isOk() && result.getBody() != null) {
					for (String sticker : result.getBody().getStickers()) {
						fetch(dir, sticker);
					}
					fetch(dir, "avatar.png");
				}
				downloaded(key);
			}
		});
	}

	/** Writes the service's file "stickers/dir/name" into the folder; false when it can't be had. */
	private boolean fetch(String dir, String name) {
		File file = new File(StoragePaths.stickersDir + dir, name);
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(
					ZangiServiceClient.withServiceHost("https://bms.provider.example/stickers/" + dir + "/" + name)).openConnection();
			try {
				if (connection.getResponseCode() != 200) {
					return false;
				}
				file.getParentFile().mkdirs();
				InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(file);
				byte[] buffer = new byte[8192];
				for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
					out.write(buffer, 0, n);
				}
				out.close();
				in.close();
				return true;
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			AppLogger.error(StickerService.class.getSimpleName(), e.getMessage());
			file.delete();
			return false;
		}
	}

	private void downloaded(String key) {
		downloadQueue.remove(key);
		context.sendBroadcast(new Intent(AppConstants.stickerDownloadBroadcastAction).setPackage(context.getPackageName())
				.putExtra("download_complite", true));
	}
}
