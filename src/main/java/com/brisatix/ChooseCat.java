/*
 * Lists the picture categories by name and opens MainLazyMenu for the one tapped. CATS holds the
 * string resources for the row names and IDCATS the server ids, index for index, so a list
 * position picks the matching entry in both. The tapped row's name, query and position go to
 * MainLazyMenu as extras.
 */
package com.brisatix;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The list of categories; a tap opens MainLazyMenu on that category.
 */
public class ChooseCat extends ActionBarActivity {

	/**
	 * Row order: position i in the list shows CATS[i] and sends IDCATS[i], so adding or moving an
	 * entry here needs the same change in IDCATS.
	 */
	static final int[] CATS = new int[] {
			R.string.cat_nature,
			R.string.cat_love,
			R.string.cat_birthday,
			R.string.cat_holidays,
			R.string.cat_sport,
			R.string.cat_abstract,
			R.string.cat_space,
			R.string.cat_texture
			};

	/** The ids the server knows the categories by, sent as ?cat=. */
	static final String[] IDCATS = { "1", "2", "3", "4", "5", "6", "7", "8" };

	/**
	 * Resolves each resource id with the given context, so the names follow its locale; the result
	 * has one name per CATS entry, in the same order.
	 */
	public static String[] getCatNames(Context c) {
		String[] names = new String[CATS.length];
		for (int i = 0; i < CATS.length; i++)
			names[i] = c.getString(CATS[i]);
		return names;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.categories);

		// Final because the click listener below reads it to pass the tapped row's name.
		final String[] names = getCatNames(this);
		ListView lv = new ListView(this);
		lv.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				Intent myIntent = new Intent(ChooseCat.this, MainLazyMenu.class);
				myIntent.putExtra("chosenCat", MainChoose.CHOOSE_CAT);
				// The third row (position 2) gives the query "?cat=3".
				myIntent.putExtra("chosenSubcatQuery", "?cat=" + IDCATS[position]);
				myIntent.putExtra("chosenSubcatName", names[position]);
				myIntent.putExtra("chosenSubcatPosition", position);
				startActivity(myIntent);
			}
		});
		setContentView(lv);
	}
}
