/*
 * Loads the classpath resource json.txt through WeatherUtil.readInputstream, decodes it as UTF-8
 * JSON, and fills a simple list with the object's top-level keys; a tap sends the tapped key back
 * to the caller and closes the screen.
 */
package com.lorverix.lifeclock;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lorverix.lifeclock.util.WeatherUtil;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 城市选择: lists the cities of json.txt (the names WeatherUtil knows) and returns the chosen one
 * as extra "city" with result code 1.
 */
public class CityActivity extends Activity implements
		AdapterView.OnItemClickListener {

	private List<String> cities;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.city);
		cities = new ArrayList<String>();
		try {
			InputStream is = getClass().getClassLoader().getResourceAsStream(
					"json.txt");
			JSONObject obj = new JSONObject(new String(
					WeatherUtil.readInputstream(is), "UTF-8"));
			Iterator<String> it = obj.keys();
			while (it.hasNext()) {
				cities.add(it.next());
			}
		} catch (Exception e) {
			// A missing or malformed json.txt is only logged; the list then shows the keys read
			// before the failure, possibly none.
			e.printStackTrace();
		}
		ListView cityLv = (ListView) findViewById(R.id.city_lv);
		cityLv.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, cities));
		cityLv.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent data = new Intent();
		// The ListView has no header rows, so the clicked position indexes cities directly.
		data.putExtra("city", cities.get(position));
		setResult(1, data);
		finish();
	}
}
