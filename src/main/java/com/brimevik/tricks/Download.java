/*
 * An activity that fetches a remote catalogue of items as XML, shows it in a list, and lets the
 * user download a chosen item's step images and store the item in the local SQLite database.
 * onResume starts DownloadItemsListAsync, which parses the list and hands over to
 * downloadItemsImages; that either refreshes the cached icons with one DownloadFileAsync per item
 * or shows the list straight away. A row click runs DownloadItemDetailsAsync, then chains
 * DownloadItemImageAsync tasks step by step, and ends in saveItemToDb. The background tasks and
 * the adapter share itemDetailsList, itemStatuses and the loaded/loading flags, and find a row's
 * view through ItemDetails.getView.
 */
package com.brimevik.tricks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Also the click listener for the items list, which populateList registers.
 */
public class Download extends Activity implements
        AdapterView.OnItemClickListener {

    /**
     * Ids passed to showDialog and matched in onCreateDialog: the first is the horizontal
     * icon-batch dialog, the second is the spinner shown while the list XML is fetched.
     */
    public static final int DIALOG_DOWNLOAD_PROGRESS = 0;
    public static final int DIALOG_DOWNLOAD_ITEMLIST_PROGRESS = 1;
    private ProgressDialog mProgressDialog;
    /**
     * Address of the list XML that onResume hands to DownloadItemsListAsync.
     */
    private String uri = "http://tricks.example/xmlcache/brain-teasers-and-fun-science-tricks/android/list.xml";
    /**
     * Prefix for an item's details XML; onItemClick appends the item ident and ".xml".
     */
    private String uri_details = "http://tricks.example/xmlcache/brain-teasers-and-fun-science-tricks/android/details/ident/";
    private final String IMAGES_PATH_PART_ONE = "/data/";
    /**
     * Folder segment placed after Utils.getStoragePath() and the package name; the icons and the
     * step images are all written there, and the adapter reads the icons back from it.
     */
    private final String IMAGES_PATH_PART_TWO = "/images/";
    private List<ItemDetails> itemDetailsList;
    /**
     * Successful icon downloads in the current batch; DownloadFileAsync finishes the batch once
     * this equals the list size.
     */
    private int itemsCounter = 0;
    private long interval = 84600 * 1000L;

    /**
     * listDataLoaded makes onResume only rebuild the list; listDataLoading keeps onResume from
     * starting a second list download while one is running.
     */
    private boolean listDataLoaded = false;
    private boolean listDataLoading = false;

    /**
     * Keys are the idents of items already stored as active in the database; every put stores 1,
     * and only the keys are read, to show an item as done and to block downloading it again.
     */
    private HashMap<Integer, Integer> itemStatuses = new HashMap<Integer, Integer>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window feature has to be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.download_list);

        DbOpenHelper myDbHelper = new DbOpenHelper(this);
        // Runs before the database is opened, so the query below has a database and tables to
        // read.
        myDbHelper.createDataBase();

        SQLiteDatabase db = myDbHelper.getReadableDatabase();

        // Loads the idents saved by earlier runs, so rows for those items start with the accept
        // icon and ignore clicks.
        String mySql = "SELECT ident FROM lesson_item WHERE is_active=1";
        Cursor myCursor = db.rawQuery(mySql, null);
        int ident;

        while (myCursor.moveToNext()) {

            ident = myCursor.getInt(myCursor.getColumnIndex("ident"));
            itemStatuses.put(ident, 1);

        }

        // The cursor is closed before the helper, once every row has been copied into
        // itemStatuses.
        myCursor.close();

        myDbHelper.close();


    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

        // A download starts only when the item is neither loaded nor loading and is not already
        // stored; for example, a second tap while the first task runs is ignored because isLoading
        // is already true.
        if (( ! itemDetailsList.get(position).getIsLoaded() )
                && ( ! itemDetailsList.get(position).getIsLoading() )
                && ( ! itemStatuses.keySet().contains(itemDetailsList.get(position).getItem().ident)) ) {

            ImageView currentImageView = (ImageView) v.findViewById(R.id.button);
            currentImageView.setBackgroundResource(R.drawable.down);

            ProgressBar currentProgressBar = (ProgressBar) v.findViewById(R.id.progressBar);
            // The real maximum is unknown until the details are parsed, so the bar starts at 0 of
            // 1 and DownloadItemDetailsAsync resets it afterwards.
            currentProgressBar.setMax(1);
            currentProgressBar.setProgress(0);
            currentProgressBar.setVisibility(View.VISIBLE);

            // Set before the task starts, so the adapter draws the row as loading and further
            // clicks are blocked at once.
            itemDetailsList.get(position).setIsLoading(true);

            new DownloadItemDetailsAsync(itemDetailsList, position, v).execute(uri_details + itemDetailsList.get(position).getItem().ident + ".xml");

        }

    }

    @Override
    protected void onResume() {

        super.onResume();

        // Once the list has been loaded, returning to the activity only rebinds the adapter and
        // makes no network calls.
        if (listDataLoaded) {

            this.populateList();

        } else {

            // If the list download or the icon batch is still running, nothing is done; its
            // completion code sets the flags and fills the list.
            if (! listDataLoading) {

                if (!Utils.isOnline(this)) {

                    AlertDialog.Builder bld = new AlertDialog.Builder(this);
                    bld.setTitle("Internet connection is not available.");
                    bld.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog alert = bld.create();
                    alert.show();

                } else {

                    // Set before execute, so a resume that comes before the task ends cannot start
                    // a second one.
                    listDataLoading = true;
                    new DownloadItemsListAsync().execute(uri);

                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_DOWNLOAD_PROGRESS:
                mProgressDialog = new ProgressDialog(this);
                mProgressDialog.setMessage("Downloading images..");
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mProgressDialog.setCancelable(false);
                // Uses the size of itemDetailsList, so this id is shown only after the list has
                // been parsed, from downloadItemsImages.
                mProgressDialog.setMax(itemDetailsList.size());
                mProgressDialog.show();
                return mProgressDialog;
            case DIALOG_DOWNLOAD_ITEMLIST_PROGRESS:
                mProgressDialog = new ProgressDialog(this);
                mProgressDialog.setMessage("Downloading items list..");
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setCancelable(false);
                // Spinner style, so the max of 1 only gives onPostExecute a range for its
                // setProgress call.
                mProgressDialog.setMax(1);
                mProgressDialog.show();
                return mProgressDialog;
            default:
                return null;
        }
    }

    /**
     * Chooses between refreshing the cached icons and showing the list as it is, using the time
     * stored under "lastItemsListImagesDownloaded"; it is called only after the list XML has been
     * parsed into itemDetailsList.
     */
    public void downloadItemsImages() {

        SharedPreferences settings;
        settings = getSharedPreferences(getPackageName(), MODE_PRIVATE);

        // A first run has no stored value, so 0 is returned and the difference always exceeds the
        // interval, which starts a download.
        long lastDownloadedTime = settings.getLong("lastItemsListImagesDownloaded", 0);
        long currentTime = (new Date()).getTime();

        // Both times are in milliseconds, so interval is 84600 seconds, about a day, in milliseconds.
        if ((currentTime - lastDownloadedTime) > interval) {

            // Each batch counts its own icons, so a failed batch does not count toward the next.
            itemsCounter = 0;
            // Shown before the tasks start, so mProgressDialog refers to this horizontal dialog
            // when each DownloadFileAsync reports back.
            showDialog(DIALOG_DOWNLOAD_PROGRESS);

            for (int i = 0; i < itemDetailsList.size(); i++) {
                startDownload(itemDetailsList.get(i));
            }

        } else {

            // The cached icons are recent enough, so the list is shown at once and the loading
            // state ends here rather than in DownloadFileAsync.
            this.populateList();
            listDataLoaded = true;
            listDataLoading = false;

        }

    }

    // Starts a download for every image of the given step of the item
    public void downloadItemImages(List<ItemDetails> itemDetailsList, int position, View v, int step)  {

        // step indexes the list of image maps; in each map the key is the file name and the value
        // is the URL, passed in that order to match filenameAndUri[0] and [1].
        List<HashMap<String, String>> allImages = itemDetailsList.get(position).getAllImages();

        for (Map.Entry<String, String> mapEntry : allImages.get(step).entrySet()) {

            // One task per image of the step; every task that succeeds moves the item's progress
            // forward on its own.
            new DownloadItemImageAsync(itemDetailsList, position, v, step)
                    .execute(mapEntry.getKey(), mapEntry.getValue());

        }

    }

    private void startDownload(ItemDetails itemDetails) {
        new DownloadFileAsync().execute(itemDetails);
    }

    public void saveItemsToDb(List<ItemDetails> items) {



    }

    /**
     * Stores one downloaded item in three tables, then marks it as done in memory and on its row;
     * it is called only from DownloadItemImageAsync once the progress reaches its maximum.
     */
    public void saveItemToDb(int position)  {

        ItemDetails itemDetails = itemDetailsList.get(position);

        Item item = itemDetailsList.get(position).getItem();
        List<ItemStep> itemSteps = itemDetails.getSteps();

        // The row view last bound to this item by the adapter; it may now show another item, which
        // the tag check below handles.
        View currentView = itemDetails.getView();
        ImageView currentImageView = (ImageView) currentView.findViewById(R.id.button);
        ProgressBar currentProgressBar = (ProgressBar) currentView.findViewById(R.id.progressBar);

        ItemStep itemStep;
        StepFrame stepFrame;

        DbOpenHelper myDbHelper = new DbOpenHelper(this);
        myDbHelper.createDataBase();

        SQLiteDatabase db = myDbHelper.getReadableDatabase();

        ContentValues cv = new ContentValues();
        cv.put("ident", item.ident);
        cv.put("name", item.name);
        cv.put("description", item.description);
        cv.put("slug", item.slug);
        cv.put("category_ident", item.category_ident);
        cv.put("alternative_names", item.alternative_names);
        cv.put("sort_order", item.sort_order);
        cv.put("steps_count", item.steps_count);
        cv.put("level", item.level);
        cv.put("is_base", item.is_base);
        cv.put("is_active", item.is_active);
        cv.put("is_paid", item.is_paid);

        // Inserted first, because the returned row id becomes item_id on each step and frame row.
        long itemId = db.insert("lesson_item", null, cv);

        Iterator<ItemStep> itemStepsIterator = itemSteps.iterator();

        while (itemStepsIterator.hasNext()) {

            itemStep = itemStepsIterator.next();

            cv = new ContentValues();

            cv.put("item_id", itemId);
            cv.put("step_number", itemStep.step_number);
            cv.put("description", itemStep.description);
            cv.put("sort_order", itemStep.sort_order);
            cv.put("frames_count", itemStep.frames_count);
            cv.put("is_active", itemStep.is_active);

            // Each step is inserted before its frames, so stepId is available for their step_id
            // column.
            long stepId = db.insert("lesson_step", null, cv);

            Iterator<StepFrame> stepFramesIterator = itemStep.getFrames().iterator();

            while (stepFramesIterator.hasNext()) {

                stepFrame = stepFramesIterator.next();

                cv = new ContentValues();

                // Frames carry both the item id and their step's id.
                cv.put("item_id", itemId);
                cv.put("step_id", stepId);
                cv.put("sort_order", stepFrame.sort_order);
                cv.put("is_active", stepFrame.is_active);

                db.insert("lesson_frame", null, cv);

            }

        }

        // Raises the item count of the item's category by one for each stored item.
        db.execSQL("UPDATE lesson_category SET items_count=items_count+1 WHERE ident=" + item.category_ident);

        myDbHelper.close();

        // From here on the adapter and onItemClick treat the item as stored, as they do for idents
        // loaded in onCreate.
        itemStatuses.put(item.ident, 1);

        // The tag holds the ident of the item the row shows now; the bar is hidden only if the row
        // still belongs to this item.
        if ((Integer) currentProgressBar.getTag() == itemDetailsList.get(position).getItem().ident) {

            currentProgressBar.setVisibility(View.INVISIBLE);

        }

        currentImageView.setBackgroundResource(R.drawable.accept);

        // With isLoaded true and isLoading false, later getView calls show the accept icon and
        // hide the bar.
        itemDetailsList.get(position).setIsLoading(false);
        itemDetailsList.get(position).setIsLoaded(true);

    }

    /**
     * Builds a new adapter over the current itemDetailsList each time, so rows are rebuilt from
     * the item flags and from itemStatuses.
     */
    public void populateList() {

        ListView lv = (ListView) findViewById(R.id.items_list);
        ArrayAdapter<ItemDetails> arrayAdapter = new ItemDetailsListAdapter(this, R.layout.download_list_item, itemDetailsList);
        lv.setAdapter(arrayAdapter);

        ((ListView) findViewById(R.id.items_list)).setOnItemClickListener(this);

    }

    /**
     * Downloads one item's icon to its cache file. The tasks of a batch run in parallel, and each
     * one that succeeds adds one to itemsCounter on the UI thread.
     */
    class DownloadFileAsync extends AsyncTask<ItemDetails, Void, Long> {

        /**
         * Set only once the whole file has been written; onPostExecute reads it to choose between
         * counting the icon and ending the loading state.
         */
        boolean is_success = false;

        protected Long doInBackground(ItemDetails... itemdetails) {
            long total = 0;

            try {

                URL url = new URL(itemdetails[0].getItem().icon);
                URLConnection connection = url.openConnection();
                connection.connect();
                connection.getContentLength();

                InputStream input = new BufferedInputStream(url.openStream());

                // The folder is created on demand, so the first download works on a fresh install.
                File saveDir = new File(Utils.getStoragePath() + getPackageName() + IMAGES_PATH_PART_TWO);
                if (! saveDir.exists()) {
                    saveDir.mkdirs();
                }

                // The name cache_<ident>_icon.jpeg must match the path that
                // ItemDetailsListAdapter.getView decodes.
                OutputStream output = new FileOutputStream(Utils.getStoragePath()
                        + getPackageName()
                        + IMAGES_PATH_PART_TWO
                        + "cache_"
                        + itemdetails[0].getItem().ident
                        + "_icon.jpeg");

                byte data[] = new byte[1024];

                int count = 0;

                // Copies in 1024-byte chunks until read returns -1 at end of stream; total adds up
                // the bytes written.
                while ((count = input.read(data)) != -1) {
                    total += count;
                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();

                is_success = true;


            } catch (Exception e) {

                Utils.notificationAlertDialog(Download.this, "Can not download items images.");
                dismissDialog(DIALOG_DOWNLOAD_PROGRESS);

            }

            return total;
        }

        protected void onPostExecute(Long unused) {

            if (is_success) {

                // The guard keeps the counter from passing the list size, so the check below
                // matches only once.
                if (itemsCounter < itemDetailsList.size()) {
                    itemsCounter++;
                    mProgressDialog.setProgress(itemsCounter);
                }

                // Only the last successful icon of a batch reaches here, for example the third of
                // three, and it ends the batch.
                if (itemsCounter == itemDetailsList.size()) {

                    SharedPreferences settings;
                    SharedPreferences.Editor editor;
                    settings = getSharedPreferences(getPackageName(), MODE_PRIVATE);
                    editor = settings.edit();

                    long currentTime = (new Date()).getTime();

                    // The stored time starts the interval checked by downloadItemsImages, so icons
                    // are not fetched again on the next launch within that interval.
                    editor.putLong("lastItemsListImagesDownloaded", currentTime);
                    editor.commit();

                    dismissDialog(DIALOG_DOWNLOAD_PROGRESS);
                    saveItemsToDb(itemDetailsList);
                    populateList();
                    listDataLoaded = true;
                    // After these flags, onResume only calls populateList.
                    listDataLoading = false;

                }
            } else {

                // With both flags false, the next onResume fetches the list again.
                listDataLoading = false;
            }

        }

    }

    /**
     * Fetches and parses one item's details XML in the background, then on the UI thread puts the
     * result into the list and starts the downloads for step 0.
     */
    class DownloadItemDetailsAsync extends AsyncTask<String, Void, Integer> {

        boolean is_success = false;
        int total = 0;
        ItemDetails itemDetails;
        View currentRowView;
        ItemDetails currentItemDetails;
        int position;

        public DownloadItemDetailsAsync(List<ItemDetails> itemDetailsList, int position, View v) {

            // The row view comes from the item's stored view, which the adapter set, and not from
            // the v argument.
            currentRowView = itemDetailsList.get(position).getView();
            currentItemDetails = itemDetailsList.get(position);
            this.position = position;


        }

        protected void onPreExecute() {


        }

        protected Integer doInBackground(String... uri) {

            try {

                // The parser is given the existing ItemDetails along with the URL; a failure ends
                // in the empty catch, which leaves is_success false.
                XMLItemParser itemParser = new XMLItemParser(uri[0], currentItemDetails);
                itemDetails = itemParser.parse();

                // The parsed object replaces the entry in the list, so it has to carry the loading
                // state and the row view over from the old entry.
                itemDetails.setIsLoading(true);
                itemDetails.setView(currentRowView);

                is_success = true;

            } catch (Exception e) {

            }

            return total;

        }

        protected void onPostExecute(Integer unused) {

            ProgressBar mProgress = (ProgressBar) currentRowView.findViewById(R.id.progressBar);

            if (is_success) {

                // Replaced here, on the UI thread, as the adapter reads the list there.
                itemDetailsList.set(position, itemDetails);

                // The bar is updated only if the row still shows this item; otherwise the adapter
                // draws it from the item's progress values when the row is redrawn.
                if ((Integer) mProgress.getTag() == itemDetailsList.get(position).getItem().ident) {
                    mProgress.setMax(itemDetailsList.get(position).getProgressMaxValue());
                    mProgress.setProgress(0);
                    mProgress.setVisibility(View.VISIBLE);
                }

                // Starts the chain: each finished image calls downloadItemImages for the next
                // step, until saveItemToDb.
                downloadItemImages(itemDetailsList, position, currentRowView, 0);

            } else {
                // On failure the warning icon is set only if the row still shows this item, but the
                // flags are always reset, so a redrawn row shows the warning.
                if ((Integer) mProgress.getTag() == itemDetailsList.get(position).getItem().ident) {

                    mProgress.setMax(0);
                    mProgress.setProgress(0);
                    mProgress.setVisibility(View.INVISIBLE);
                    ImageView currentImageView = (ImageView) currentRowView.findViewById(R.id.button);
                    currentImageView.setBackgroundResource(R.drawable.warning);

                }

                // Clearing isLoading lets the item be clicked again, and isWrongLoading makes
                // getView show the warning icon.
                currentItemDetails.setIsLoading(false);
                currentItemDetails.setIsLoaded(false);
                currentItemDetails.setIsWrongLoading(true);
            }

        }

    }

    /**
     * Downloads one image of a step into the images folder; on success it moves the item's
     * progress forward and either requests the next step or saves the item.
     */
    class DownloadItemImageAsync extends AsyncTask<String, Void, Long> {

        boolean is_success = false;
        List<ItemDetails> itemDetailsList;
        ItemDetails currentItemDetails;
        View currentView;
        int position;

        public DownloadItemImageAsync(List<ItemDetails> itemDetailsList, int position, View v, int step) {

            // The ItemDetails and its row view are read here, at construction, so later changes to
            // the list entry do not affect this task.
            currentItemDetails = itemDetailsList.get(position);
            this.itemDetailsList = itemDetailsList;

            currentView = itemDetailsList.get(position).getView();

            this.position = position;
        }

        protected Long doInBackground(String... filenameAndUri) {

            long total = 0;

            try {

                URL url = new URL(filenameAndUri[1]);
                URLConnection connection = url.openConnection();
                connection.connect();
                connection.getContentLength();
                InputStream input = new BufferedInputStream(url.openStream());

                File saveDir = new File(Utils.getStoragePath() + getPackageName() + IMAGES_PATH_PART_TWO);
                if (! saveDir.exists()) {
                    saveDir.mkdirs();
                }

                // The name comes from the details XML, so it is resolved inside the images folder
                // first.
                File outputFile = new File(saveDir, filenameAndUri[0]);
                String basePath = saveDir.getCanonicalPath() + File.separator;
                // Canonical paths resolve ".." parts and links; a name such as "../x.png" resolves
                // outside basePath, throws, and ends as a failed image with the warning icon.
                if (! outputFile.getCanonicalPath().startsWith(basePath)) {
                    input.close();
                    throw new IOException("Image file name points outside the images folder: " + filenameAndUri[0]);
                }

                OutputStream output = new FileOutputStream(outputFile);


                byte data[] = new byte[1024];

                int count = 0;

                while ((count = input.read(data)) != -1) {
                    total += count;
                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();

                is_success = true;


            } catch (Exception e) {

            }

            return total;
        }

        protected void onPostExecute(Long unused) {

            ProgressBar mProgress = (ProgressBar) currentView.findViewById(R.id.progressBar);

            if (is_success) {

                // Images that finish after the maximum has been reached add nothing, so
                // saveItemToDb runs at most once per item here.
                if (currentItemDetails.getProgressCurrentValue() < currentItemDetails.getProgressMaxValue()) {

                    currentItemDetails.increaseProgressCurrent();

                    if ((Integer) mProgress.getTag() == itemDetailsList.get(position).getItem().ident) {
                        mProgress.setProgress(currentItemDetails.getProgressCurrentValue());
                    }

                    // The new progress value becomes the next step index; with a maximum of 3,
                    // values 1 and 2 request steps 1 and 2, and 3 saves the item.
                    if (currentItemDetails.getProgressCurrentValue() < currentItemDetails.getProgressMaxValue()) {
                        downloadItemImages(itemDetailsList, position, currentView, currentItemDetails.getProgressCurrentValue());
                    } else {

                        saveItemToDb(position);
                    }

                }
            } else {

                // Any failed image ends the whole item's download; images of the same item that
                // are still in flight are not cancelled.
                if ((Integer) mProgress.getTag() == itemDetailsList.get(position).getItem().ident) {
                    mProgress.setMax(0);
                    mProgress.setProgress(0);
                    mProgress.setVisibility(View.INVISIBLE);
                    ImageView currentImageView = (ImageView) currentView.findViewById(R.id.button);
                    currentImageView.setBackgroundResource(R.drawable.warning);
                }

                itemDetailsList.get(position).setIsLoading(false);
                itemDetailsList.get(position).setIsLoaded(false);
                itemDetailsList.get(position).setIsWrongLoading(true);


            }

        }

    }


    /**
     * Fetches and parses the list XML behind the spinner dialog and, on success, hands over to
     * downloadItemsImages.
     */
    class DownloadItemsListAsync extends AsyncTask<String, Void, Integer> {

        boolean is_success = false;
        int total = 0;

        public DownloadItemsListAsync() {

        }

        protected void onPreExecute() {

            // Runs on the UI thread before doInBackground, so the spinner is shown before the
            // network work starts.
            showDialog(DIALOG_DOWNLOAD_ITEMLIST_PROGRESS);

        }

        protected Integer doInBackground(String... uri) {

            try {

                XMLParser handler = new XMLParser(uri[0]);
                // Sets the shared list field, which onCreateDialog, the icon batch and the adapter
                // all read afterwards.
                itemDetailsList = handler.parse();

                is_success = true;

            } catch (Exception e) {

                Utils.notificationAlertDialog(Download.this, "Can not download items list.");
                        dismissDialog(DIALOG_DOWNLOAD_ITEMLIST_PROGRESS);

            }

            return total;

        }

        protected void onPostExecute(Integer unused) {

            if (is_success) {

                // The spinner is dismissed before downloadItemsImages can show the horizontal
                // dialog.
                mProgressDialog.setProgress(itemsCounter);
                dismissDialog(DIALOG_DOWNLOAD_ITEMLIST_PROGRESS);
                downloadItemsImages();

            } else {

                listDataLoading = false;
            }

        }

    }

    /**
     * Draws each row from its ItemDetails and from itemStatuses, and records on each item and each
     * row which view and which item belong together.
     */
    public class ItemDetailsListAdapter extends ArrayAdapter<ItemDetails> {
        private Context context;

        private List<ItemDetails> itemDetailsList;

        public ItemDetailsListAdapter(Context context, int textViewResourceId, List<ItemDetails> objects) {
            super(context, textViewResourceId, objects);
            this.context = context;
            this.itemDetailsList = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout rowLayout;

            LayoutInflater inflater;

            // ListView passes back earlier rows as convertView, so one view can show different
            // items over time.
            if (convertView == null) {
                inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowLayout = (LinearLayout) inflater.inflate(R.layout.download_list_item, null);
            } else {
                rowLayout = (LinearLayout) convertView;
            }

            ItemDetails itemDetails = itemDetailsList.get(position);
            // Binds the item to this row, so background tasks update the row that shows it now.
            itemDetailsList.get(position).setView(rowLayout);

            TextView firstLine = (TextView) rowLayout.findViewById(R.id.firstLine);

            TextView secondLine = (TextView) rowLayout.findViewById(R.id.secondLine);

            ImageView currentImageView = (ImageView) rowLayout.findViewById(R.id.icon);
            ProgressBar currentProgressBar = (ProgressBar) rowLayout.findViewById(R.id.progressBar);
            ImageView currentAddIcon = (ImageView) rowLayout.findViewById(R.id.button);

            // Reads the icon cached by DownloadFileAsync; if the file is missing, decodeFile
            // returns null and the icon is left empty.
            Bitmap bm = BitmapFactory.decodeFile(
                    Utils.getStoragePath()
                    + getPackageName()
                    + IMAGES_PATH_PART_TWO
                    + "cache_"
                    + itemDetails.getItem().ident
                    + "_icon.jpeg"
            );

            currentImageView.setImageBitmap(bm);

            // Icon precedence: loaded or stored in the database gives accept, then loading gives
            // down, then a failed download gives warning, and otherwise add.
            if (itemDetailsList.get(position).getIsLoaded()){

                currentAddIcon.setBackgroundResource(R.drawable.accept);

            } else {

                if (itemStatuses.keySet().contains(itemDetailsList.get(position).getItem().ident)) {

                    currentAddIcon.setBackgroundResource(R.drawable.accept);

                } else  {

                    if (itemDetailsList.get(position).getIsLoading()) {

                        currentAddIcon.setBackgroundResource(R.drawable.down);

                    } else if (itemDetailsList.get(position).getIsWrongLoading()) {

                        currentAddIcon.setBackgroundResource(R.drawable.warning);

                    } else {

                        currentAddIcon.setBackgroundResource(R.drawable.add);

                    }

                }

            }

            firstLine.setText(itemDetails.getItem().name);
            secondLine.setText(itemDetails.getItem().description);

            // The ident tag is what the background tasks compare against to detect that a recycled
            // row now shows another item.
            currentProgressBar.setTag(itemDetailsList.get(position).getItem().ident);

            // An item that is still loading gets its bar redrawn from the progress stored on the
            // item, so scrolling away and back keeps its progress.
            if (itemDetailsList.get(position).getIsLoading()) {

                currentProgressBar.setVisibility(View.VISIBLE);
                currentProgressBar.setMax(itemDetailsList.get(position).getProgressMaxValue());
                currentProgressBar.setProgress(itemDetailsList.get(position).getProgressCurrentValue());

            } else {

                currentProgressBar.setVisibility(View.INVISIBLE);
            }

            return rowLayout;
        }
    }

}
