package com.lannofen.util;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lannofen.ble.R;
import com.lannofen.demo.App;
import com.lannofen.demo.DebugActivity;

import java.util.List;

/**
 * Lists the .clx files DebugActivity gathered into App.stringList before it finished. Picking one
 * starts the main screen again to load it; Back starts it without a file.
 */
public class FileListActivity extends Activity {

    private List<String> names;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filelist);
        names = App.getInstance().stringList;

        ListView listView = (ListView) findViewById(R.id.lv_file);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DebugActivity.actionStart(FileListActivity.this, names.get(position), true);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        DebugActivity.actionStart(this, null, false);
        finish();
    }

    /**
     * The next Load gathers the names anew.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        names.clear();
    }
}
