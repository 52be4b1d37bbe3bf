/*
 * Shows a two-column, endlessly scrolling list of "W" items fetched page by page through
 * MainActivity's json_post.List, with pull-to-refresh and banner ads on some rows. InitView and
 * onRefresh reset paging and load page 1 on a worker thread, then post the result to the main
 * thread through mHandler. There the result replaces json_array, and the first item's "creation"
 * value is saved in "SaveLast" under "word". While the user scrolls, reaching the last row starts
 * a LoadDataTask that fetches the next page and appends it. json_array, total, page and
 * mIsLoadingMore are shared by these paths; mIsLoadingMore stays true once all total items are
 * held, blocking further loads until a reset.
 */
package com.fenrebex.korean365;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WordLayout extends RelativeLayout implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    Activity mActivity;

    LayoutInflater mInflater;

    /**
     * preference keeps the saved "word" value, and preference_inapp's "InApp" flag decides whether
     * banners are hidden.
     */
    SharedPreferences preference, preference_inapp;
    SharedPreferences.Editor editor;

    ListView list_View;
    ListAdapter adapter;
    SwipeRefreshLayout swipe_refresh_layout;
    JSONArray json_array;
    JSONObject json_object;
    /**
     * The last state reported by onScrollStateChanged. Loading more fires only while this is not
     * idle, so onScroll calls that come from layout passes alone do not start a load.
     */
    int mCurrentScrollState;
    Handler mHandler = new Handler();
    /**
     * Keeps a second LoadDataTask from starting while one runs. It is cleared on reset and after
     * each task, and set again for good once the list is complete.
     */
    boolean mIsLoadingMore = false;
    /**
     * total holds the server's "Count"; page is the last page requested, starting at 1.
     */
    int total = 0;
    int page = 1;
    boolean tablet = false;

    public WordLayout(Activity activity) {
        super(activity);

        mActivity = activity;
        mInflater = LayoutInflater.from(activity);
        mInflater.inflate(R.layout.w_main_item, this, true);

        preference = mActivity.getSharedPreferences("SaveLast", Activity.MODE_PRIVATE);
        preference_inapp = mActivity.getSharedPreferences("InApp", Activity.MODE_PRIVATE);

        // 태블릿 버전 체크
        int screenSize = this.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK;
        // The screenLayout value above is masked to its size bits, and both large and xlarge count
        // as a tablet, which selects the item2 row layout.
        switch(screenSize) {
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                tablet = true; //tablet
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                tablet = true; //tablet
                break;
            default:
                break;
        }

        json_array = new JSONArray();

        swipe_refresh_layout = findViewById(R.id.swipe_refresh_layout);
        swipe_refresh_layout.setOnRefreshListener(this);

        list_View = findViewById(R.id.list_View);
        list_View.setCacheColorHint(Color.alpha(0));
        list_View.setSelector(android.R.color.transparent);
        list_View.setDividerHeight(0);

        adapter = new ListAdapter();
        list_View.setAdapter(adapter);
        list_View.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                mCurrentScrollState = scrollState;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Pull-to-refresh is enabled only when the first row is at the very top, so a
                // downward swipe in mid-list scrolls the list instead of refreshing it.
                int topRowVerticalPosition = (list_View == null || list_View.getChildCount() == 0) ? 0 : list_View.getChildAt(0).getTop();
                swipe_refresh_layout.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
                // True once the last adapter row is visible. totalItemCount counts rows of two
                // items each, not items.
                boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;

                // Skips while nothing is loaded, leaving the first page to InitView or onRefresh.
                if((json_array.length() != 0) && !mIsLoadingMore && loadMore && mCurrentScrollState != SCROLL_STATE_IDLE) {
                    mIsLoadingMore = true;
                    ((MainActivity)mActivity).json_post.LoadDialog_start("Loading..");
                    new LoadDataTask().execute();
                }
            }
        });

    }

    /**
     * Resets paging and requests page 1 off the main thread. Parsing and the adapter update are
     * posted back through mHandler, because views may only change on the main thread. A null
     * response leaves the current list as it was.
     */
    public void InitView () {
        total = 0;
        page = 1;
        mIsLoadingMore = false;

        // Jumps to the top before the replacement data arrives.
        list_View.setSelection(0);
        new Thread(new Runnable() {
            public void run() {
                json_object = ((MainActivity)mActivity).json_post.List("W", page);
                mHandler.post(new Runnable() {
                    public void run() {
                        try {
                            if(json_object == null) {

                            } else {

                                total = json_object.getInt("Count");
                                // Replaces the array instead of appending to it, dropping any
                                // later pages loaded before.
                                json_array = json_object.getJSONArray("List");
                                if( json_array.length() > 0 ) {
                                    //----- 마지막 json 데이터 저장(갱신시 필요)
                                    editor = preference.edit();
                                    editor.putString("word", json_array.getJSONObject(0).getString("creation"));
                                    editor.commit();
                                }
                                adapter.notifyDataSetChanged();
                                swipe_refresh_layout.setRefreshing(false);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                });
            }
        }).start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        }
    }

    /**
     * Does the same reset and page-1 load as InitView. The loading dialog is shown only when the
     * list is empty, since otherwise the swipe spinner already shows progress. The spinner is also
     * stopped when the response is null.
     */
    @Override
    public void onRefresh() {
        total = 0;
        page = 1;
        mIsLoadingMore = false;
        if( json_array.length() == 0 ) {
            ((MainActivity)mActivity).json_post.LoadDialog_start("Loading..");
        }

        new Thread(new Runnable() {
            public void run() {
                json_object = ((MainActivity)mActivity).json_post.List("W", page);
                mHandler.post(new Runnable() {
                    public void run() {
                        // json_array is still the old array at this point, so this check matches
                        // the earlier one and stops the dialog only if it was started.
                        if( json_array.length() == 0 ) {
                            ((MainActivity) mActivity).json_post.LoadDialog_stop();
                        }
                        if(json_object == null) {
                            swipe_refresh_layout.setRefreshing(false);
                            return;
                        }
                        try {
                            total = json_object.getInt("Count");
                            json_array = json_object.getJSONArray("List");
                            if( json_array.length() > 0 ) {
                                //----- 마지막 json 데이터 저장(갱신시 필요)
                                editor = preference.edit();
                                editor.putString("word", json_array.getJSONObject(0).getString("creation"));
                                editor.commit();
                            }
                            adapter.notifyDataSetChanged();
                            swipe_refresh_layout.setRefreshing(false);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                });
            }
        }).start();

    }

    /**
     * Sets share_count to sh on every element whose "index" equals index. equals compares against
     * the stored object, so a number stored in the JSON does not match a String. Only the data
     * changes; nothing here redraws the list.
     */
    public void ItemRefresh(String index, String type, String sh) {
        String count_str = "";

        for (int i = 0; i < json_array.length(); i++) {
            try {
                if (json_array.getJSONObject(i).get("index").equals(index)) {
                    count_str = sh;
                    json_array.getJSONObject(i).put("share_count", count_str);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each row shows two items, with row p using entries 2p and 2p+1, and some rows also carry a
     * banner. The view fields are reassigned in every getView, so they always point at the row
     * currently being bound.
     */
    private class ListAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private ImageView item_img_01;
        private ImageView item_img_02;
        private TextView item_text_01;
        private TextView item_text_02;
        private LinearLayout item_01;
        private LinearLayout item_02;
        private RelativeLayout banner_layout;
        private AdView mAdView;

        public ListAdapter() {
            inflater = LayoutInflater.from(mActivity);

            // Replaces the inflater from the line above with one taken from the application
            // context.
            inflater = (LayoutInflater) mActivity.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Appends each element of a fetched page to json_array; the caller must then notify the
         * adapter.
         */
        public void Add_list(JSONArray jsonarray) throws JSONException{
            for(int i=0; i<jsonarray.length(); i++) {
                json_array.put(jsonarray.get(i));
            }
        }

        public int getCount() {
            // Two items per row, rounded up. For example, 5 items give ceil(2.5) = 3 rows, and the
            // last row holds one item.
            return (int) Math.ceil(json_array.length() / 2.0);
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses convertView when one is given. All rows share one view type, so a recycled
            // view keeps whichever layout was chosen when it was first inflated.
            if(convertView == null) {
                if (tablet) {
                    convertView = inflater.inflate(R.layout.item2, parent, false);
                } else {
                    convertView = inflater.inflate(R.layout.item, parent, false);
                }
            }

            item_img_01 = convertView.findViewById(R.id.item_img_01);
            item_img_02 = convertView.findViewById(R.id.item_img_02);
            item_text_01 = convertView.findViewById(R.id.item_text_01);
            item_text_02 = convertView.findViewById(R.id.item_text_02);
            item_01 = convertView.findViewById(R.id.item_01);
            item_02 = convertView.findViewById(R.id.item_02);

            banner_layout = convertView.findViewById(R.id.banner_layout);
            mAdView = convertView.findViewById(R.id.ad_view);

            // Multiplication binds before %, so this is ((position+1)*2) % 3 == 0, which holds
            // when position+1 is a multiple of 3. For example, position 2 gives 6 % 3 = 0, so rows
            // 2, 5, 8 and so on get a banner.
            if ((position + 1) * 2 % 3 == 0) {
                // Users with the InApp flag set get no banner; for everyone else a new AdRequest
                // is loaded each time this row is bound.
                if (preference_inapp.getBoolean("InApp", false)) {
                    banner_layout.setVisibility(View.GONE);
                } else {
                    banner_layout.setVisibility(View.VISIBLE);
                    AdRequest adRequest = new AdRequest.Builder().build();
                    mAdView.loadAd(adRequest);
                }
            } else {
                banner_layout.setVisibility(View.GONE);
            }

            try {
                // The item's index is stored in the view tag, and the click listener below passes
                // that tag to DetailView.
                item_01.setTag(json_array.getJSONObject(position * 2).getString("index"));
                Picasso.with(mActivity).load(((MainActivity)mActivity).json_post.domain_url + json_array.getJSONObject(position * 2).getString("img")).into(item_img_01);
                item_text_01.setText(json_array.getJSONObject(position * 2).getString("title"));

                // isNull returns true past the end of the array, so with an odd count the last
                // row's second cell becomes invisible but still keeps its space.
                if (!json_array.isNull(position * 2 + 1)) {
                    item_02.setVisibility(View.VISIBLE);

                    item_02.setTag(json_array.getJSONObject(position * 2 + 1).getString("index"));
                    Picasso.with(mActivity).load(((MainActivity)mActivity).json_post.domain_url + json_array.getJSONObject(position * 2 + 1).getString("img")).into(item_img_02);
                    item_text_02.setText(json_array.getJSONObject(position * 2 + 1).getString("title"));

                } else {
                    item_02.setVisibility(View.INVISIBLE);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            item_01.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity) mActivity).DetailView(v.getTag().toString(), "W", false);
                }
            });

            // The listener is cleared for an empty second cell so that a recycled view cannot open
            // an item from a previous binding.
            if (!json_array.isNull(position * 2 + 1)) {
                item_02.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((MainActivity) mActivity).DetailView(v.getTag().toString(), "W", false);
                    }
                });
            }else{
                item_02.setOnClickListener(null);
            }

            return convertView;
        }

    }

    /**
     * Waits one second, fetches the next page in the background, and appends it on the main
     * thread.
     */
    private class LoadDataTask extends AsyncTask<Void, Void, Void> {
        // The fetched page. onPostExecute appends it on the main thread, where the adapter reads.
        private JSONArray list;

        @Override
        protected Void doInBackground(Void... params) {
            // Does nothing while the list is empty or once it holds total items or more; list then
            // stays null, so nothing is appended.
            if ( (json_array.length() != 0) && (json_array.length() < total) ) {
                try {
                    Thread.sleep(1000);
                    // page is advanced before the request and rolled back on failure, so the next
                    // attempt asks for the same page again.
                    page++;
                    json_object = ((MainActivity)mActivity).json_post.List("W", page);
                    // A null response is turned into a JSONException so it takes the same rollback
                    // path as a parse error.
                    if(json_object == null) throw new JSONException("no response");
                    list = json_object.getJSONArray("List");
                    // total is refreshed from every page's Count.
                    total = json_object.getInt("Count");
                } catch (InterruptedException e) {
                    page--;
                    ((MainActivity)mActivity).json_post.LoadDialog_stop();
                    e.printStackTrace();
                } catch (JSONException e) {
                    page--;
                    ((MainActivity)mActivity).json_post.LoadDialog_stop();
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            ((MainActivity)mActivity).json_post.LoadDialog_stop();
            // Clearing the flag lets the next scroll to the end start another task.
            mIsLoadingMore = false;
            if(list != null) {
                try {
                    adapter.Add_list(list);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            adapter.notifyDataSetChanged();
            // For example, with total 30 and 30 items held, the flag stays true and scrolling no
            // longer loads; only onRefresh or InitView clears it.
            if( (json_array.length() != 0) && (json_array.length() >= total) ) {
                mIsLoadingMore = true; //끝에 닿으면 다시 로딩될수 없도록 true 처리함.
            }
        }
    }

}
