/*
 * Shows the active lessons of one category as a full-screen list and opens a lesson's steps when a
 * row is tapped. onCreate reads the category ident from the launching intent, queries lesson_item
 * once and copies each row into an Item. The inner adapter renders rows from that in-memory list.
 * The download button hands a tab index back to the caller and finishes.
 */
package com.brimevik.tricks;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class LesonsList extends ListActivity implements View.OnClickListener {

	/**
	 * The download button's result intent carries TAB_INDEX under this key.
	 */
	private static final String TAB_INDEX_KEY = "TAB_INDEX";
	private final int TAB_INDEX = 1;

	private ImageButton downloadButton;
	private List<Item> items = new ArrayList<Item>();
	private int ident;
	private Cursor myCursor;

	private final String IMAGES_PATH_PART_ONE = "/data/";
	private final String IMAGES_PATH_PART_TWO = "/images/";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires the title feature to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.custom_list);

		Intent intent = getIntent();
		// Without the extra the category is 0, so the query filters on category_ident=0.
		this.ident = intent.getIntExtra("ident", 0);
		// объект нащей кнопки
		downloadButton = (ImageButton) findViewById(R.id.button_download_more);
		// устанавливаем обработчик нажатия кнопки
		this.downloadButton.setOnClickListener(this);

		DbOpenHelper dbOpenHelper = new DbOpenHelper(this);
		dbOpenHelper.createDataBase();

		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		// The int ident is concatenated into the SQL, e.g. ident 3 gives "...AND
		// category_ident=3".
		String mySql = " SELECT ident, name, description, is_base, level FROM lesson_item WHERE is_active=1 AND category_ident="
				+ this.ident;
		myCursor = db.rawQuery(mySql, null);

		// Each row becomes one Item, in cursor order, which is also the on-screen row order.
		while (myCursor.moveToNext()) {
			Item item = new Item();
			item.ident = myCursor.getInt(myCursor.getColumnIndex("ident"));
			item.name = myCursor.getString(myCursor.getColumnIndex("name"));
			item.description = myCursor.getString(myCursor
					.getColumnIndex("description"));
			item.is_base = myCursor.getInt(myCursor.getColumnIndex("is_base"));
			item.level = myCursor.getString(myCursor.getColumnIndex("level"));
			this.items.add(item);
		}

		// All rows are already copied into items, so the cursor and helper can be closed before
		// the adapter is built.
		myCursor.close();
		dbOpenHelper.close();

		ItemsListAdapter adapter = new ItemsListAdapter(this);
		setListAdapter(adapter);
	}

	// обработка нажатия кнопки
	public void onClick(View v) {

		// Returns RESULT_OK with the tab index to the activity that started this one for a result,
		// then closes this screen.
		Intent resultIntent = new Intent();
		resultIntent.putExtra(TAB_INDEX_KEY, TAB_INDEX);
		setResult(Activity.RESULT_OK, resultIntent);
		finish();

	}

	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Intent myIntent = new Intent(v.getContext(), LesonStep.class);
		// position indexes items directly because the adapter shows the same list in the same
		// order; LesonStep gets the lesson ident, not the position.
		myIntent.putExtra("ident", this.items.get(position).ident);
		startActivity(myIntent);
	}

	public class ItemsListAdapter extends BaseAdapter {
		private Context myContext;

		public ItemsListAdapter(Context c) {
			myContext = c;
		}

		public int getCount() {
			return items.size();
		}

		/**
		 * Returns the position, not the Item; onListItemClick reads items by position instead.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			LinearLayout rowLayout;
			// A recycled row keeps old content, so the text and icon below are set again for every
			// position.
			if (convertView == null) { // not recycled, inflate a new row
				LayoutInflater inflater = (LayoutInflater) myContext
						.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
				rowLayout = (LinearLayout) inflater.inflate(
						R.layout.list_item, null);
			} else {
				rowLayout = (LinearLayout) convertView;
			}
			TextView firstLine = (TextView) rowLayout
					.findViewById(R.id.firstLine);
			TextView secondLine = (TextView) rowLayout
					.findViewById(R.id.secondLine);
			ImageView icon = (ImageView) rowLayout.findViewById(R.id.icon);

			// Bundled lessons use a drawable named by ident, e.g. ident 12 looks up "i_12_icon".
			if(items.get(position).is_base == 1) {
				int resID = getResources().getIdentifier("i_" + items.get(position).ident + "_icon", "drawable", myContext.getPackageName());
				icon.setImageResource(resID);
			}
			else {
	            // The path is storage root, package name, then "/images/cache_12_icon.jpeg" for
	            // ident 12.
	            Bitmap bm = BitmapFactory.decodeFile(
	            			Utils.getStoragePath() + getPackageName() + IMAGES_PATH_PART_TWO + "cache_" + items.get(position).ident + "_icon.jpeg"
	            ); 
	            icon.setImageBitmap(bm);
			}
			
			firstLine.setText(items.get(position).name);
			secondLine.setText(items.get(position).description);

		    return rowLayout;

		}
	}

}
