/*
 * Lists the stations by their localized titles in a ListView built in code, and opens the matching
 * station activity on a tap. STATIONS and TITLES are parallel arrays: the tapped position indexes
 * TITLES for the row label and STATIONS for the class to start.
 */
package com.ixlevan.lisbonradios;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: the stations listed by name; a tap opens the station.
 */
public class MainActivity extends AndromoActivity {
    /**
     * Must keep the same order and length as TITLES: entry i is started when row i, labelled
     * TITLES[i], is tapped, and a row with no entry here throws ArrayIndexOutOfBoundsException on
     * its tap.
     */
    static final Class<?>[] STATIONS = {
        Radio173871.class,
        Radio173872.class,
        Radio173873.class,
        Radio173874.class,
        Radio173875.class,
        Radio173876.class,
        Radio173877.class,
        Radio173878.class,
        Radio173879.class,
        Radio173880.class,
        Radio173881.class,
        Radio173882.class,
        Radio173883.class,
        Radio173884.class,
        Radio173885.class,
        Radio173886.class,
        Radio173887.class,
        Radio173888.class,
        Radio173889.class,
        Radio173890.class,
        Radio173891.class,
        Radio173892.class,
        Radio173893.class,
        Radio173894.class,
        Radio173895.class,
        Radio173896.class,
        Radio173897.class,
        Radio173898.class,
        Radio173899.class,
    };
    /**
     * Resolved with getString in onCreate, so the row labels follow the device's language
     * resources.
     */
    static final int[] TITLES = {
        R.string.Radio173871_activity_title,
        R.string.Radio173872_activity_title,
        R.string.Radio173873_activity_title,
        R.string.Radio173874_activity_title,
        R.string.Radio173875_activity_title,
        R.string.Radio173876_activity_title,
        R.string.Radio173877_activity_title,
        R.string.Radio173878_activity_title,
        R.string.Radio173879_activity_title,
        R.string.Radio173880_activity_title,
        R.string.Radio173881_activity_title,
        R.string.Radio173882_activity_title,
        R.string.Radio173883_activity_title,
        R.string.Radio173884_activity_title,
        R.string.Radio173885_activity_title,
        R.string.Radio173886_activity_title,
        R.string.Radio173887_activity_title,
        R.string.Radio173888_activity_title,
        R.string.Radio173889_activity_title,
        R.string.Radio173890_activity_title,
        R.string.Radio173891_activity_title,
        R.string.Radio173892_activity_title,
        R.string.Radio173893_activity_title,
        R.string.Radio173894_activity_title,
        R.string.Radio173895_activity_title,
        R.string.Radio173896_activity_title,
        R.string.Radio173897_activity_title,
        R.string.Radio173898_activity_title,
        R.string.Radio173899_activity_title,
    };

    /**
     * The whole layout is one ListView carrying android.R.id.list, the id onCreate looks it up by.
     */
    @Override
    protected void setContentView() {
        ListView list = new ListView(this);
        list.setId(android.R.id.list);
        setContentView(list);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate must have set the content view before the lookup below, or findViewById
        // returns null.
        super.onCreate(savedInstanceState);
        String[] names = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            names[i] = getString(TITLES[i]);
        }
        ListView list = (ListView) findViewById(android.R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position is the row index in names, which equals the index in TITLES and
                // therefore in STATIONS.
                startActivity(new Intent(MainActivity.this, STATIONS[position]));
            }
        });
    }
}
