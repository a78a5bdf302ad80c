/*
 * Loads one lesson from the local database by the ident in the starting intent, then shows its
 * steps on a single screen that is redrawn for each step. onCreate reads the lesson_item row (id,
 * name, is_base) and then the active lesson_step rows for that id in sort_order. Each step fills
 * the steps list, and showStep draws the entry at currentStep: the title, an "n/total" counter,
 * the description and an image. The onClick handler for the next button is the only place that
 * moves currentStep forward.
 */
package com.brimevik.tricks;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a lesson's active steps one at a time; next after the last step closes the screen.
 */
public class LesonStep extends Activity implements View.OnClickListener {

	/**
	 * Goes between the package name and the cached file name to form the images folder.
	 */
	private final String IMAGES_PATH_PART_TWO = "/images/";

	private List<ItemStep> steps = new ArrayList<ItemStep>();
	private int ident;
	private String name;
	/**
	 * Only the value 1 takes images from drawables; any other value reads cached files.
	 */
	private int is_base;
	/**
	 * Index into steps; it starts at 0, so the first step is shown first.
	 */
	private int currentStep = 0;
	/**
	 * Both queries reuse this field, and each cursor is closed before the next query or before the
	 * database helper is closed.
	 */
	private Cursor myCursor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.step);

		Intent intent = getIntent();
		// A missing extra gives 0 and then matches no lesson, unless a row has ident 0.
		this.ident = intent.getIntExtra("ident", 0);
		findViewById(R.id.next).setOnClickListener(this);

		DbOpenHelper dbOpenHelper = new DbOpenHelper(this);
		// Makes sure the database file exists before it is opened.
		dbOpenHelper.createDataBase();
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();

		// If no lesson row matches, itemId stays 0, name stays null and is_base stays 0.
		int itemId = 0;
		myCursor = db.rawQuery("SELECT id, name, is_base FROM lesson_item WHERE ident=?",
				new String[] { String.valueOf(this.ident) });
		if (myCursor.moveToFirst()) {
			itemId = myCursor.getInt(myCursor.getColumnIndex("id"));
			this.name = myCursor.getString(myCursor.getColumnIndex("name"));
			this.is_base = myCursor.getInt(myCursor.getColumnIndex("is_base"));
		}
		myCursor.close();

		myCursor = db.rawQuery("SELECT step_number, description, frames_count FROM lesson_step"
				+ " WHERE is_active=1 AND item_id=? ORDER BY sort_order",
				new String[] { String.valueOf(itemId) });
		while (myCursor.moveToNext()) {
			ItemStep step = new ItemStep();
			step.step_number = myCursor.getInt(myCursor.getColumnIndex("step_number"));
			step.description = myCursor.getString(myCursor.getColumnIndex("description"));
			step.frames_count = myCursor.getInt(myCursor.getColumnIndex("frames_count"));
			this.steps.add(step);
		}
		myCursor.close();
		dbOpenHelper.close();

		showStep();
	}

	public void onClick(View v) {
		// With 5 steps, a click on step index 4 makes currentStep 5, which is not below 5, so the
		// screen finishes.
		currentStep++;
		if (currentStep < steps.size()) {
			showStep();
		} else {
			finish();
		}
	}

	private void showStep() {
		// Needs at least one step: the list must hold an entry at currentStep.
		ItemStep step = steps.get(currentStep);
		((TextView) findViewById(R.id.title)).setText(name);
		((TextView) findViewById(R.id.steps_counter)).setText((currentStep + 1) + "/" + steps.size());
		((TextView) findViewById(R.id.description)).setText(step.description);

		// For ident 7, step 2 with 3 frames: drawable i_7_2_3 for a base lesson, else the file
		// cache_7_2_3.jpeg that Download stored in the images folder.
		String imageName = ident + "_" + step.step_number + "_" + step.frames_count;
		ImageView image = (ImageView) findViewById(R.id.tech_img);
		if (is_base == 1) {
			image.setImageResource(getResources().getIdentifier("i_" + imageName, "drawable", getPackageName()));
		} else {
			image.setImageBitmap(BitmapFactory.decodeFile(
					Utils.getStoragePath() + getPackageName() + IMAGES_PATH_PART_TWO + "cache_" + imageName + ".jpeg"));
		}
	}
}
