package com.zalrebex.zangi.core.services;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.zalrebex.zangi.AppComponents;
import com.zalrebex.zangi.core.messaging.StoragePaths;
import com.zalrebex.zangi.core.model.settings.Settings2;
import com.zalrebex.zangi.core.model.settings.SettingsItem;
import com.zalrebex.zangi.core.util.AppConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The sticker groups on this device: one folder each under StoragePaths.stickersDir, named by the
 * group's id, holding its stickers and its icon (avatar.png). Downloads wait in a queue.
 */
public class StickerService {

	private final Context context;
	private final Collection<String> downloadQueue = new ConcurrentLinkedQueue<String>();

	public StickerService(Context context) {
		this.context = context;
	}

	private static final String ORDER_KEY = "com.zalrebex.bipmeapp.STICKER_ORDER";

	/** The groups downloaded so far, in the order the user gave them (else by id). */
	public List<Settings2> getBuckets() {
		final List<String> order = Arrays.asList(AppComponents.getInstance().getConfigurationService().getString(ORDER_KEY, "").split(","));
		List<Settings2> groups = folders();
		Collections.sort(groups, new Comparator<Settings2>() {
			@Override
			public int compare(Settings2 a, Settings2 b) {
				int ia = order.indexOf(String.valueOf(a.getRole()));
				int ib = order.indexOf(String.valueOf(b.getRole()));
				return Integer.compare(ia < 0 ? Integer.MAX_VALUE : ia, ib < 0 ? Integer.MAX_VALUE : ib);
			}
		});
		return groups;
	}

	/** Keeps this order of the groups. */
	public void saveOrder(List<Settings2> groups) {
		StringBuilder order = new StringBuilder();
		for (Settings2 group : groups) {
			order.append(group.getRole()).append(',');
		}
		AppComponents.getInstance().getConfigurationService().putString(ORDER_KEY, order.toString(), true);
	}

	private List<Settings2> folders() {
		List<Settings2> groups = new ArrayList<Settings2>();
		File[] folders = new File(StoragePaths.stickersDir).listFiles();
		if (folders != null) {
			Arrays.sort(folders);
			for (File folder : folders) {
				if (folder.isDirectory() && folder.getName().matches("[0-9]+")) {
					Settings2 group = new Settings2();
					group.setRole(Long.parseLong(folder.getName()));
					group.setId(true);
					group.setNotificationsEnabled(true);
					List<SettingsItem> items = new ArrayList<SettingsItem>();
					String[] names = folder.list();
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
		return StoragePaths.stickersDir + groupId + "/avatar.png";
	}

	/** Asks for one file of a group's folder. */
	public void downloadFile(String dir, String fileName, String url) {
		downloadQueue.add(dir + "/" + fileName);
	}

	/** Asks for a whole group; the screens hear when it is there. */
	public void downloadBucket(String dir, String zipName, String url, long bucketId, Activity activity, Object listener) {
		downloadQueue.add(dir + "/" + zipName);
		context.sendBroadcast(new Intent(AppConstants.stickerDownloadBroadcastAction).setPackage(context.getPackageName()));
	}
}
