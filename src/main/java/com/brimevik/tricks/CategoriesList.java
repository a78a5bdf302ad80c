/*
 * Shows a fullscreen list whose first two rows are fixed actions and whose remaining rows are
 * active lesson categories, read once from the bundled SQLite database in onCreate. onCreate fills
 * three parallel lists that share an index, and both the inner adapter and the click handler read
 * them at position minus two. Row 0 opens the store's developer page, row 1 switches the enclosing
 * tab host to TAB_INDEX, and any other row starts LesonsList with that category's ident. A
 * RESULT_OK reply whose extra names TAB_INDEX also switches tabs.
 */
package com.brimevik.tricks;

import android.app.ListActivity;
import android.app.TabActivity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class CategoriesList extends ListActivity {
		/**
		 * Tab that row 1, or a matching result from LesonsList, switches the host to.
		 */
		private final int TAB_INDEX = 1;
		private Cursor myCursor;
		private static final int DEFAULT_TAB_INDEX = 0;
		private static final String TAB_INDEX_KEY = "TAB_INDEX";
	
    /**
     * names, items_count and idents are parallel: entry i in each describes the same category,
     * which is shown at list position i+2.
     */
    private List<String> names = new ArrayList<String>();
    private List<Integer> items_count = new ArrayList<Integer>();
    private List<Integer> idents = new ArrayList<Integer>();
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
  
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
  
        setContentView(R.layout.categories_custom_list);
       
        DbOpenHelper dbOpenHelper = new DbOpenHelper(this);
		  // Must run before the read, so that the bundled copy exists where the helper opens it.
		  dbOpenHelper.createDataBase();
		  SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
        	 
		  // Only active categories with at least one item are listed, in whatever order SQLite
		  // returns them.
		  String mySql = " SELECT ident, name, items_count FROM lesson_category WHERE items_count>0 AND is_active=1";
        myCursor = db.rawQuery(mySql,null);
       
     	// The cursor starts before the first row, so moveToNext visits every row; an empty result
     	// leaves the lists empty and the list shows only the two fixed rows.
     	while (myCursor.moveToNext()) {
     		Log.d("IDENTS",""+myCursor.getInt(myCursor.getColumnIndex("ident")));
     		Log.d("ITEMS COUNT",""+myCursor.getString(myCursor.getColumnIndex("items_count")));
    		idents.add(myCursor.getInt(myCursor.getColumnIndex("ident")));
    		names.add(myCursor.getString(myCursor.getColumnIndex("name")));  
    		items_count.add(myCursor.getInt(myCursor.getColumnIndex("items_count")));  
    	}
     	// The rows now live in the lists, so the cursor and helper can be closed before the
     	// adapter is built.
     	myCursor.close();
      dbOpenHelper.close();
     	
		  
       ItemsListAdapter adapter = new ItemsListAdapter(this);
       setListAdapter(adapter);
    }
    
        @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        
      if(position==0){
        	try {
            // Tries the store app's scheme first; if no app handles it, the
            // ActivityNotFoundException falls back to the web page in a browser.
            startActivity(new Intent(Intent.ACTION_VIEW , Uri.parse("market://developer?id=SampleStudio")));
          } catch (ActivityNotFoundException anfe){
        		startActivity(new Intent(Intent.ACTION_VIEW , Uri.parse("http://play.google.com/store/apps/developer?id=SampleStudio")));
        	}
        	
        }else if(position==1){//GET MORE IMAGES
        	
        	// The cast requires this activity to be embedded in a TabActivity.
        	TabActivity parent = (TabActivity) this.getParent(); 
        	TabHost tabhost = parent.getTabHost();
        	tabhost.setCurrentTab(TAB_INDEX);
        }else{
      	// The two fixed rows shift the index: position 2 maps to idents.get(0).
      	Intent myIntent=new Intent(v.getContext(),LesonsList.class);
      	myIntent.putExtra("ident", idents.get(position-2));
      	// Request code 0; the reply is handled in onActivityResult.
      	startActivityForResult(myIntent, 0);
      }
    }
    
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			if(resultCode == RESULT_OK){
			    // A missing extra yields 0, which differs from TAB_INDEX 1, so no switch happens.
			    int currentTabIndex = data.getIntExtra(TAB_INDEX_KEY, DEFAULT_TAB_INDEX);
			    if(currentTabIndex == TAB_INDEX){
			        TabActivity parent = (TabActivity) this.getParent(); 
	        	  TabHost tabhost = parent.getTabHost();
	        	  tabhost.setCurrentTab(TAB_INDEX);
			    }
			}
		}
		

 /**
  * Supplies rows to the list from the activity's parallel lists, placing the two fixed action rows
  * ahead of the categories.
  */
 public class ItemsListAdapter extends BaseAdapter {
      
      private Context myContext;

      public ItemsListAdapter(Context context) {
          myContext = context;
      }
      
      public int getCount() {
          // Two fixed rows plus one per category: 3 categories give 5 rows.
          return names.size()+2;
      }

      public Object getItem(int position) {
          return position;
      }

      public long getItemId(int position) {
          return position;
      }
      
      public View getView(int position, View convertView, ViewGroup parent) {
      	
          LinearLayout rowLayout = null;
          // A recycled row is reused instead of inflating a new layout.
          if (convertView == null) {
            	LayoutInflater li = (LayoutInflater) myContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            	rowLayout = (LinearLayout)li.inflate(R.layout.categories_list, null);
          } else {
            	rowLayout = (LinearLayout) convertView;
          }
          
          TextView firstLine = (TextView)rowLayout.findViewById(R.id.firstLine);
          TextView secondLine = (TextView)rowLayout.findViewById(R.id.secondLine);
          ImageView icon = (ImageView)rowLayout.findViewById(R.id.icon);
          
          if(position==0){
         	  icon.setImageResource(R.drawable.get_more_apps_icon);
    	  		firstLine.setText(R.string.get_more_apps_title);
    	  		// Cleared because a recycled row may still show a category count.
    	  		secondLine.setText("");
          }else if(position==1){
         	  icon.setImageResource(R.drawable.icon_256);
    	  		firstLine.setText(R.string.get_more_images_title);
    	  		secondLine.setText("");           
          }else{
          	// The icon is found by a name built from the ident, e.g. ident 7 gives drawable
          	// cat_7_icon; getIdentifier returns 0 when no such drawable exists.
          	int resId = getResources().getIdentifier("cat_"+idents.get(position-2)+"_icon", "drawable", myContext.getPackageName());
     	  		icon.setImageResource(resId);
	    	  	firstLine.setText(names.get(position-2));
	    	  	secondLine.setText(String.valueOf(items_count.get(position-2)));          	
          }
          return rowLayout;
      }
  }
}
