package com.zalrebex.bipmeapp.screens.stikers;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zalrebex.bipmeapp.AbstractZangiActivity;
import com.zalrebex.bipmeapp.R;
import com.zalrebex.zangi.AppComponents;
import com.zalrebex.zangi.core.messaging.ZangiServiceClient;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.StickerListItem;
import com.zalrebex.zangi.core.model.http.StickersServiceResultItem;
import com.zalrebex.zangi.core.util.DeviceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The sticker store: the service's packages for the user's language; a tap downloads one. */
public class StickersTabActivity extends AbstractZangiActivity {

	private final List<StickerListItem> packages = new ArrayList<StickerListItem>();
	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ListView list = new ListView(this);
		list.setId(R.id.list_view);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				long bucket = packages.get(position).getId();
				AppComponents.getInstance().getStickerService().downloadBucket(bucket + DeviceUtils.getPathSuffix(StickersTabActivity.this), bucket + ".zip", "", bucket, StickersTabActivity.this, null);
			}
		});
		setContentView(list);
		new AsyncTask<Void, Void, ServiceResult<StickersServiceResultItem>>() {
			@Override
			protected ServiceResult<StickersServiceResultItem> doInBackground(Void... voids) {
				return ZangiServiceClient.getInstance().getStickerPackageByLanguage(Locale.getDefault().getLanguage(),
						Locale.getDefault().getCountry(), String.valueOf(android.os.Build.VERSION.SDK_INT), false);
			}

			@Override
			protected void onPostExecute(ServiceResult<StickersServiceResultItem> result) {
				if (result != null && result.isOk() && result.getBody() != null) {
					for (StickerListItem item : result.getBody().getPackages()) {
						packages.add(item);
						adapter.add(item.getName());
					}
				} else {
					showCustomAlert(R.string.not_connected);
				}
			}
		}.execute();
	}
}
