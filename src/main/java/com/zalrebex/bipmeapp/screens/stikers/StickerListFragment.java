/*
 * Builds a header and an empty list, then fetches the sticker packages for the device's language,
 * country and SDK level on an AsyncTask. Back on the main thread, each package that accepts() lets
 * through is added to both packages and the adapter, so their indexes match for the click handler.
 * A failed or empty answer shows a not-connected toast instead. Subclasses narrow the list through
 * accepts() and change the header through title(). A tap starts the download of the tapped package
 * by its id.
 */
package com.zalrebex.bipmeapp.screens.stikers;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrebex.bipmeapp.R;
import com.zalrebex.bipmeapp.screens.BaseScreenFragment;
import com.zalrebex.zangi.core.messaging.ZangiServiceClient;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.StickerListItem;
import com.zalrebex.zangi.core.model.http.StickersServiceResultItem;
import com.zalrebex.zangi.core.util.DeviceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The sticker market's list: the service's packages for the user's language; a tap downloads one. */
public class StickerListFragment extends BaseScreenFragment {

	/**
	 * Holds only accepted packages, in the order shown, so a row's position indexes into it.
	 */
	private final List<StickerListItem> packages = new ArrayList<StickerListItem>();

	/** Whether the package is listed here. */
	protected boolean accepts(StickerListItem item) {
		// The base list takes every package.
		return true;
	}

	/** The list's own header (the market hides its action bar for it). */
	protected int title() {
		return R.string.sticker_pac;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout screen = new LinearLayout(getContext());
		screen.setOrientation(LinearLayout.VERTICAL);
		TextView header = new TextView(getContext());
		header.setText(title());
		header.setTextSize(20);
		final ListView list = new ListView(getContext());
		list.setId(R.id.list_view);
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				long bucket = packages.get(position).getId();
				// Both download arguments come from the package id: the id plus the device's path
				// suffix, and the id plus ".zip". For example, id 7 gives "7.zip".
				getStickerService().downloadBucket(bucket + DeviceUtils.getPathSuffix(getContext()), bucket + ".zip", "", bucket, getActivity(), null);
			}
		});
		screen.addView(header);
		screen.addView(list);
		// The request runs off the main thread, and onPostExecute runs back on it, where adapter
		// changes are allowed.
		new AsyncTask<Void, Void, ServiceResult<StickersServiceResultItem>>() {
			@Override
			protected ServiceResult<StickersServiceResultItem> doInBackground(Void... voids) {
				return ZangiServiceClient.getInstance().getStickerPackageByLanguage(Locale.getDefault().getLanguage(),
						Locale.getDefault().getCountry(), String.valueOf(android.os.Build.VERSION.SDK_INT), false);
			}

			@Override
			protected void onPostExecute(ServiceResult<StickersServiceResultItem> result) {
				// The fragment may have been detached while the request ran, leaving getContext
				// null, so the result is dropped.
				if (getContext() == null) {
					return;
				}
				// A null result, a status that is not ok and a missing body are all treated as no
				// connection.
				if (result != null && result.isOk() && result.getBody() != null) {
					for (StickerListItem item : result.getBody().getPackages()) {
						if (accepts(item)) {
							packages.add(item);
							adapter.add(item.getName());
						}
					}
				} else {
					Toast.makeText(getContext(), R.string.not_connected, Toast.LENGTH_LONG).show();
				}
			}
		}.execute();
		return screen;
	}
}
