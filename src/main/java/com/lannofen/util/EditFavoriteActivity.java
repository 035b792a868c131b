/*
 * Loads the five stored names into five text fields on create; OK writes all five back and closes,
 * Cancel closes without writing. Field i, counted from 0, is tied to key fav(i+1) both when
 * loading and when saving, so the array order must match the key numbers.
 */
package com.lannofen.util;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.lannofen.ble.R;

/**
 * Edits the five favourite names, fav1 to fav5 of the prefs "favorite" that the main screen lists.
 */
public class EditFavoriteActivity extends Activity implements View.OnClickListener {

    private SharedPreferences sharedPreferences;
    private EditText[] editTexts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editfavorite);
        // The prefs name and keys must match what the main screen reads, or edits made here would
        // not show there.
        sharedPreferences = getSharedPreferences("favorite", MODE_PRIVATE);

        editTexts = new EditText[]{(EditText) findViewById(R.id.tv_fav1), (EditText) findViewById(R.id.tv_fav2),
                (EditText) findViewById(R.id.tv_fav3), (EditText) findViewById(R.id.tv_fav4),
                (EditText) findViewById(R.id.tv_fav5)};
        for (int i = 0; i < editTexts.length; i++) {
            // A missing key shows as an empty field rather than as a default name.
            editTexts[i].setText(sharedPreferences.getString("fav" + (i + 1), ""));
        }
        findViewById(R.id.btn_favEditOK).setOnClickListener(this);
        findViewById(R.id.btn_favEditCancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_favEditOK) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            for (int i = 0; i < editTexts.length; i++) {
                // All five are written, changed or not; an emptied field stores an empty string.
                editor.putString("fav" + (i + 1), editTexts[i].getText().toString());
            }
            // apply writes to disk in the background but updates the in-memory prefs at once, so a
            // screen resumed after this one finishes already reads the new names.
            editor.apply();
        }
        // Every click that reaches here ends the screen: OK after saving, Cancel without.
        finish();
    }
}
