/*
 * Shows image posts and ad rows in a RecyclerView, loading each image from the stored base URL
 * plus the post's objectId through Universal Image Loader. Laying out the row 15 from the end
 * posts a task that queries the next database page after the last objectId and appends it; a page
 * shorter than 30 stops further paging until setList is called. A long press opens an action mode
 * and fills checkedItems (position to a ParseObject pointer), and the menu then accepts or deletes
 * every selected message through MessageActions. When enabled, a per-row spinner changes an item's
 * category and updates its selected pointer too.
 */
package com.dalvevio.PicMessages.PagerAdapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.dalvevio.PicMessages.R;
import com.dalvevio.PicMessages.databasesetup.DatabaseManager;
import com.dalvevio.PicMessages.databasesetup.database.DatabaseUtils;
import com.dalvevio.PicMessages.utils.Logger;
import com.dalvevio.PicMessages.utils.MessageActions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class RecycleViewAdapter  extends RecyclerView.Adapter<RecycleViewAdapter.BaseViewHolder> {

    private final Context context;
    private final DisplayImageOptions displayOptions;
    /**
     * One listener is shared by every row, and its record of loaded URLs is static, so it outlives
     * any single adapter.
     */
    private final ImageLoadingListener imageLoadListener=new ImageLoadListener();
    private ArrayList<PostListNews> items;
    private final String baseUrl;
    private String category;
    private OnItemClickListener itemClickListener;
    /**
     * Height in pixels given to each row image on bind: a quarter of the screen width (1080 px
     * wide gives 270) unless setWidth replaces it.
     */
    private int imageWidth;
    /**
     * Non-null only while the selection action mode is shown; onDestroyActionMode sets it back to
     * null.
     */
    private ActionMode actionMode;
    /**
     * Selected rows, keyed by their adapter position at selection time, each mapped to a message
     * pointer that carries a category pointer.
     */
    private final HashMap<Integer,ParseObject> checkedItems=new HashMap<>();
    /**
     * True while a page load is queued, and kept true after a short page so that no more loads
     * start; setList resets it.
     */
    private boolean isLoading;
    /**
     * loadMore appends only while this is true; a normal item click sets it to false.
     */
    private boolean resumed;
    private boolean spinnerEnabled;
    private ArrayAdapter<String> categoryAdapter;
    /**
     * Category id to display name, in database order; the spinner lists the names, so a row's
     * categoryId is turned into a name to find its spinner position.
     */
    private LinkedHashMap<String,String> categoryIds;

    public RecycleViewAdapter(Context context, ArrayList<PostListNews> items, String category, boolean spinnerEnabled) {
        this.spinnerEnabled=spinnerEnabled;
        if (spinnerEnabled) {
            // The database is opened for this one query and closed right after.
            categoryIds = DatabaseUtils.SmsCatHashObjectId(DatabaseManager.getInstance().openDatabase());
            DatabaseManager.getInstance().closeDatabase();
            // Spinner entries are the map's values in iteration order, which matches the map's
            // keys one to one.
            String[] spinnerItems = categoryIds.values().toArray(new String[categoryIds.size()]);
            categoryAdapter = new ArrayAdapter<>(context, R.layout.simple_spinner_dropdown_item_wating_liste, spinnerItems);
        }
        this.context = context;
        this.items = items;
        this.category = category;
        imageWidth = Resources.getSystem().getDisplayMetrics().widthPixels / 4;
        BitmapFactory.Options decodingOptions = new BitmapFactory.Options();
        decodingOptions.inSampleSize = 3;
        decodingOptions.inScaled = true;
        decodingOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder()
                .showImageOnFail(R.drawable.oops_logo)
                .showImageForEmptyUri(R.drawable.oops_logo)
                .showImageOnLoading(R.drawable.transbarent_drwable)
                .cacheInMemory(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .decodingOptions(decodingOptions)
                .postProcessor(new BitmapProcessor() {
                    @Override
                    public Bitmap process(Bitmap bitmap) {
                        // Every loaded bitmap is stretched to 100 by 100 pixels, whatever its
                        // aspect ratio.
                        return Bitmap.createScaledBitmap(bitmap,100,100,true);
                    }
                })
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED);
      // Rounded 8 px corners are applied only below Lollipop; newer versions use the loader's
      // default displayer.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)  optionsBuilder.displayer(new RoundedBitmapDisplayer(8));
        displayOptions = optionsBuilder.build();
        // The base URL is read once, from the default preferences key "url"; onBindViewHolder
        // appends each item's objectId to it.
        baseUrl = PreferenceManager.getDefaultSharedPreferences(context).getString("url", "http://images.example/imagefile/");
	}

    public void setResuemed(boolean resumed) {
        this.resumed = resumed;
    }

    public void setWidth(int width){
        this.imageWidth=width;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view;
        switch (viewType){
            case 0:{
                view = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.simple_list_item_2, viewGroup, false);
                ImageViewHolder imageViewHolder;
                // Above Honeycomb every image row gets a SpinnerViewHolder; it looks up its
                // spinner and enables long press only when spinnerEnabled is true.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) imageViewHolder=new SpinnerViewHolder(view);
                else imageViewHolder=new ImageViewHolder(view);
                 return imageViewHolder;
            }
            case 1:{
                LinearLayout adView=new LinearLayout(context);
                // The ad row is 260 dp tall, turned into pixels: a density of 2.0 gives 520 px.
                AbsListView.LayoutParams params=new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) (260 * Resources.getSystem().getDisplayMetrics().density));
                adView.setLayoutParams(params);
                adView.setGravity(Gravity.CENTER);
                 return new AdViewHolder(adView);
            }
        }
        return null;
    }

    public void displayImage(ImageViewHolder viewHolder,int position){
        // The selection checkmark takes precedence over the yellow "new" badge. Both branches set
        // the image and its visibility because recycled holders keep the previous row's state.
        if (checkedItems.containsKey(position)) {
            viewHolder.newImage.setImageResource(R.drawable.ic_done_red_24dp);
            viewHolder.newImage.setVisibility(View.VISIBLE);
        } else {
            viewHolder.newImage.setImageResource(R.drawable.label_new_yellow);
            if (items.get(position).newFlag != 1) viewHolder.newImage.setVisibility(View.INVISIBLE);
            else viewHolder.newImage.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBindViewHolder(BaseViewHolder baseViewHolder, int i) {
        switch (getItemViewType(i)){
            case 0:{
                ImageLoader.getInstance().displayImage(baseUrl + items.get(i).objectId,((ImageViewHolder) baseViewHolder).loveImage, displayOptions, imageLoadListener);
                ((ImageViewHolder) baseViewHolder).loveImage.getLayoutParams().height=imageWidth;
                displayImage((ImageViewHolder) baseViewHolder,i);
                // The spinner is filled only when category editing is on.
                if (spinnerEnabled)bindSpinner((SpinnerViewHolder)baseViewHolder);
                break;
            }
            case 1:{
                ((AdViewHolder) baseViewHolder).AdVieIfnotAdded();
                break;
            }
        }
	}

    private void bindSpinner(SpinnerViewHolder viewHolder) {
        viewHolder.setUpShouldShowWatingViews();
    }

    public void SetOnItemClickListener(final OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // start loading the next page when 15 items remain
        if (position == items.size() - 15 && !"load".equals(category) && !isLoading) {
            // The flag is set before the load is queued so that laying out the same position again
            // does not queue a second load. With 100 items the trigger is position 85, and the
            // category "load" never pages.
            isLoading = true;
            loadMore();
        }
        // An item whose type is "Adview" becomes an ad row (1); anything else is an image row (0).
        return "Adview".equals(items.get(position).type)?1:0;
    }

    private synchronized void loadMore(){
        // Posting to the current thread's looper moves the query and the insert notification out
        // of getItemViewType, so RecyclerView is not notified while it is computing layout.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                if (items != null && resumed){
                   // The last item's objectId serves as the paging cursor. The result of
                   // appendItems becomes isLoading, so a full page of 30 lets paging continue and
                   // a shorter page ends it. If resumed is false, nothing runs and isLoading stays
                   // true.
                   isLoading=appendItems(DatabaseUtils.SmsMseges(DatabaseManager.getInstance().openDatabase(), category, items.get(items.size() - 1).objectId));
                    DatabaseManager.getInstance().closeDatabase();
                }
            }
        });
    }

    private static class ImageLoadListener extends SimpleImageLoadingListener {
        /**
         * URLs that have finished loading with a bitmap at least once. The list is static, grows
         * with each new URL, and is wrapped to be synchronized.
         */
        static final List<String> loadedUrls = Collections.synchronizedList(new LinkedList<String>());
        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // A null bitmap or a repeat URL skips the fade and leaves the URL unrecorded; any
            // loaded bitmap hides the progress bar.
            if (loadedImage != null && isFirstLoad(imageUri)) {
                // The 700 ms fade plays only the first time a URL loads, not when a row shows a
                // cached image again.
                FadeInBitmapDisplayer.animate((ImageView) view, 700);
                loadedUrls.add(imageUri);
            }
            if (loadedImage != null) setProgressHidden(true,view);
        }

        private boolean isFirstLoad(String url){
            return !loadedUrls.contains(url);
        }

        private void setProgressHidden(boolean hidden,View view) {
            if (view!= null) {
                // The progress bar is looked up in the image view's parent, so it has to sit in
                // the same layout group as the image.
                ViewGroup linearLayout = (ViewGroup) view.getParent();
                if (linearLayout != null)
                    linearLayout.findViewById(R.id.progressBarRecycleView).setVisibility(hidden ? View.GONE : View.VISIBLE);
            }
        }

        @Override
        public void onLoadingStarted(String imageUri, View view) {
            super.onLoadingStarted(imageUri, view);
            // The progress bar is shown only for URLs that have never loaded, so cached images
            // don't make it flicker.
            if (isFirstLoad(imageUri)) {
                setProgressHidden(false, view);
            }
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            super.onLoadingFailed(imageUri, view, failReason);
            // A failed first load hides the spinner so that only the failure drawable remains.
            if (isFirstLoad(imageUri))setProgressHidden(true,view);
        }
    }

    // returns true when a short page means there is nothing more to load
    private synchronized boolean appendItems(ArrayList<PostListNews> page){
        // Example: with 60 items and a 12-row page, rows 60 to 71 are announced as inserted, and
        // the method returns true because 12 is less than 30. An empty page adds nothing and also
        // returns true.
        if (page.size() > 0) {
            int start = getItemCount();
            items.addAll(page);
            notifyItemRangeInserted(start, page.size());
        }
        return page.size() < 30;
    }

    public ArrayList<PostListNews> getList() {
        return items;
    }

    public void setList(ArrayList<PostListNews> items,String category) {
        // A new list or a change in item count triggers a redraw; the same list keeps its rows.
        int size=getItemCount();
        // This compares references: passing the same list object with the same size skips the
        // redraw.
        boolean newList = this.items != items;
        this.items = items;
        this.category=category;
        isLoading=false;
        if (newList || size != this.items.size())notifyDataSetChanged();
    }

    public void allIsReaded(){
        // Each item that was new is cleared and redrawn one at a time, so its badge hides without
        // rebinding the whole list.
        for (PostListNews postListNews:items) {
            if (postListNews.newFlag == 1) {
                postListNews.newFlag=0;
                notifyItemChanged(items.indexOf(postListNews));
            }
        }
    }

    public static class BaseViewHolder extends RecyclerView.ViewHolder {

        public BaseViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Long-press selection is registered only here, in the constructor's spinnerEnabled branch;
     * ImageViewHolder itself registers only the click listener.
     */
    public class SpinnerViewHolder extends ImageViewHolder implements AdapterView.OnItemSelectedListener {

        public Spinner spinner;

        public SpinnerViewHolder(View view) {
            super(view);
            if (spinnerEnabled) {
                spinner = (Spinner) view.findViewById(R.id.spinner);
                view.setOnLongClickListener(this);
            }
        }
        /**
         * This relies on getAdapterPosition during bind to find the row's item, then selects the
         * spinner entry whose name maps from that item's categoryId. The listener is attached
         * after the selection is set.
         */
        public void setUpShouldShowWatingViews() {
                spinner.setVisibility(View.VISIBLE);
                spinner.setAdapter(categoryAdapter);
                spinner.setSelection(categoryAdapter.getPosition(categoryIds.get(items.get(getAdapterPosition()).categoryId)),false);
                spinner.setOnItemSelectedListener(this);
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            Logger.i("PagerAdapter.RecycleViewAdapter","user Change position to ="+position);
            // The chosen display name is turned back into a category id by a database lookup.
            String catId=DatabaseUtils.CatogreyId(DatabaseManager.getInstance().openDatabase(), categoryAdapter.getItem(position));
            DatabaseManager.getInstance().closeDatabase();
            Logger.i("PagerAdapter.RecycleViewAdapter","New catId name is ="+categoryAdapter.getItem(position)+"// CatogreyId is="+catId);
            // Both the row's item and any selected pointer are updated, so an accept sent
            // afterwards carries the new category.
            items.get(getAdapterPosition()).categoryId=catId;
            if (checkedItems.containsKey(getAdapterPosition()))
                checkedItems.get(getAdapterPosition()).put("CATOGREY", ParseObject.createWithoutData("CAT", catId));
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    public static class AdViewHolder extends BaseViewHolder {
        public final LinearLayout adContainer;
        public AdViewHolder(View view) {
            super(view);
            adContainer=(LinearLayout)view;
        }

        public void AdVieIfnotAdded() {
            // Nothing is added for premium users. Otherwise the container gets the large ad once,
            // and its height is set to 260 dp in pixels.
            if (!DatabaseManager.getInstance().getAdmobesviews().isPremium() && adContainer.getChildCount() == 0) {
                DatabaseManager.getInstance().getAdmobesviews().AddAdViewLarge(adContainer);
                DatabaseManager.getInstance().getAdmobesviews().onReuseumeLarge();
                adContainer.getLayoutParams().height=(int)(260 * Resources.getSystem().getDisplayMetrics().density);
            }
        }


    }

    public class ImageViewHolder extends BaseViewHolder implements View.OnClickListener,View.OnLongClickListener{

        public final ImageView newImage;
        public final ImageView loveImage;

        public ImageViewHolder(View view) {
            super(view);
            newImage=(ImageView)view.findViewById(R.id.imageNew);
            loveImage=(ImageView)view.findViewById(R.id.LovePic);
            view.setOnClickListener(this);
        }

        /**
         * Builds a "MSGES" pointer for the row's objectId, with a "CATOGREY" pointer to the row's
         * category, and stores it under the position.
         */
        private void markChecked(int position) {
            newImage.setVisibility(View.VISIBLE);
            newImage.setImageResource(R.drawable.ic_done_red_24dp);
            ParseObject parseObject= ParseObject.createWithoutData("MSGES", items.get(position).objectId);
            parseObject.put("CATOGREY",ParseObject.createWithoutData("CAT",items.get(position).categoryId));
            checkedItems.put(position,parseObject);
        }

        @Override
        public void onClick(View v) {
            // With nothing selected, a click opens the item and turns paging off through resumed.
            // With a selection, a click toggles the row, but only while the action mode exists.
            if (checkedItems.size() == 0) {
                setResuemed(false);
                itemClickListener.onItemClick(v, getAdapterPosition());
            } else {
                if (actionMode != null){
                    toggleChecked(getAdapterPosition());
                }
            }
        }

        @Override
        public boolean onLongClick(View view) {
            if (actionMode != null){
                toggleChecked(getAdapterPosition());
            } else {
                // The first long press opens the action mode and then selects the pressed row.
                actionMode=((AppCompatActivity)context).startSupportActionMode(actionModeCallback);
                markChecked(getAdapterPosition());
            }
            return true;
        }

        private void toggleChecked(int position) {
            if (checkedItems.containsKey(position)){
                checkedItems.remove(position);
                displayImage(this,position);
            } else markChecked(position);
            // Removing the last selection finishes the mode, and onDestroyActionMode then clears
            // the state. If rows remain selected but no mode exists, a new mode is started.
            if (checkedItems.size()==0 ){
                actionMode.finish();
            }else if (actionMode==null){
                actionMode=((AppCompatActivity)context).startSupportActionMode(actionModeCallback);
            }
        }
    }

    private final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.accept_or_delete, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu was not changed on prepare.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.deletItem:
                    // Both actions finish the mode afterwards, which clears the selection through
                    // onDestroyActionMode.
                    acceptOrDeleteItems(false);
                    mode.finish();
                    return true;
                case R.id.AcceptItem:
                    acceptOrDeleteItems(true);
                    mode.finish();
                    return true;
                default:
                    return false;
            }
        }

        private void acceptOrDeleteItems(boolean acept) {
            // Every selected pointer gets the same action in one pass over the map.
            for (Map.Entry<Integer, ParseObject> entry : checkedItems.entrySet()) {
                if (acept) {
                    Logger.i("PagerAdapter.RecycleViewAdapter", "catId added to checked itemes =" + entry.getValue().getParseObject("CATOGREY").getObjectId());
                    MessageActions.Accept(entry.getValue(), null,null, R.id.drawer_layout);
                }
                else MessageActions.delete(entry.getValue(), null,R.id.drawer_layout);
            }
        }
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Each selected row is redrawn before the map is cleared, so displayImage replaces the
            // checkmark with the "new" badge or hides it.
            for (Map.Entry<Integer, ParseObject> entry : checkedItems.entrySet()) {
                notifyItemChanged(entry.getKey());
            }
            checkedItems.clear();
            actionMode=null;
        }
    };

    /**
     * Receives the clicked view and its adapter position when nothing is selected.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int postion);
    }
}
