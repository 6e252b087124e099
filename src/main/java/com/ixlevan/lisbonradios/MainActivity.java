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
    static final Class<?>[] STATIONS = {
        Radio173871.class,
    };
    static final int[] TITLES = {
        R.string.Radio173871_activity_title,
    };

    @Override
    protected void setContentView() {
        ListView list = new ListView(this);
        list.setId(android.R.id.list);
        setContentView(list);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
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
                startActivity(new Intent(MainActivity.this, STATIONS[position]));
            }
        });
    }
}
