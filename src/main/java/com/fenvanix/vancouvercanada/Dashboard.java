package com.fenvanix.vancouvercanada;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The home screen: lists the station screens that the app declares, by their titles, and opens the
 * one that is tapped. The stations return here with Up (R.array.activity_000_classes).
 */
public class Dashboard extends AppCompatActivity implements AdapterView.OnItemClickListener {
	private final List<String> stationClasses = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		List<CharSequence> titles = new ArrayList<CharSequence>();
		try {
			PackageManager pm = getPackageManager();
			// Every activity in the manifest except this one is listed. Each title is the
			// activity's label, or the app's label when it has none.
			for (ActivityInfo info : pm.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
				if (!info.name.equals(getClass().getName())) {
					// Both lists are appended together, so a position means the same station in
					// each.
					stationClasses.add(info.name);
					titles.add(info.loadLabel(pm));
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e); // the app's own package
		}
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<CharSequence>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The list position indexes stationClasses directly, since the adapter shows titles in the
		// same order.
		startActivity(new Intent().setClassName(this, stationClasses.get(position)));
	}
}
