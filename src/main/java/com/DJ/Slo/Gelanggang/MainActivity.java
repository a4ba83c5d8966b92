package com.DJ.Slo.Gelanggang;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: lists the playlist screens by title and opens the chosen one. The screens are
 * the items of R.array.launcher_screen_classes, titled by R.array.launcher_screen_titles (same
 * order); each screen adds itself there.
 */
public class MainActivity extends AndromoActivity implements AdapterView.OnItemClickListener {

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_main);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ListView list = (ListView) findViewById(R.id.screen_list);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.launcher_screen_titles)));
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String[] classes = getResources().getStringArray(R.array.launcher_screen_classes);
		startActivity(new Intent().setClassName(this, classes[position]));
	}
}
