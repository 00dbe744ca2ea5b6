package com.zalrebex.bipmeapp.extended.dragndrop;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zalrebex.bipmeapp.AbstractZangiActivity;
import com.zalrebex.bipmeapp.R;
import com.zalrebex.zangi.AppComponents;
import com.zalrebex.zangi.core.model.settings.Settings2;

import java.util.List;

/** Orders the sticker groups: a tap moves a group one place up; the order is kept. */
public class DragNDropListActivity extends AbstractZangiActivity {

	private List<Settings2> groups;
	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ListView list = new ListView(this);
		list.setId(R.id.list_view);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		list.setAdapter(adapter);
		groups = AppComponents.getInstance().getStickerService().getBuckets();
		show();
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position > 0) {
					groups.add(position - 1, groups.remove(position));
					AppComponents.getInstance().getStickerService().saveOrder(groups);
					show();
				}
			}
		});
		setContentView(list);
	}

	private void show() {
		adapter.clear();
		for (Settings2 group : groups) {
			adapter.add(String.valueOf(group.getRole()));
		}
	}
}
