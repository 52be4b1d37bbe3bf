/*
 * Shows the "D" board as a pull-to-refresh list of two-item rows, with an ad banner on every third
 * row, and pages in more results as the user scrolls. InitView and onRefresh fetch page 1 on a
 * worker thread and hand the result to the main thread through mHandler, replacing json_array; the
 * scroll listener starts LoadDataTask, which fetches the next page and appends it. json_array,
 * total, page and mIsLoadingMore are shared by these paths and the adapter. The host must be a
 * MainActivity, whose json_post does the fetching and runs the loading dialog.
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

public class DivideLayout extends RelativeLayout implements View.OnClickListener,SwipeRefreshLayout.OnRefreshListener {
	Activity mActivity;
	LayoutInflater mInflater;
	JSONArray json_array;
	JSONObject json_object;
	ListAdapter adapter;

	SwipeRefreshLayout swipe_refresh_layout;
	ListView list_View;
	Handler mHandler = new Handler();
	SharedPreferences preference;
	SharedPreferences preference_inapp;
	SharedPreferences.Editor editor;
	/**
	 * Set while a page load runs, and also left set once every item is loaded, so the scroll
	 * listener starts no further load until InitView or onRefresh clears it.
	 */
	boolean mIsLoadingMore = false;
	/**
	 * total is the server's item Count; page is the last page fetched, starting at 1.
	 */
	int mCurrentScrollState,total = 0, page = 1;
	boolean tablet = false;
	
	public DivideLayout(Activity acticity) {
		super(acticity);
		mActivity = acticity;
		mInflater = LayoutInflater.from(acticity);
		mInflater.inflate(R.layout.d_main_item, this, true);
		preference = mActivity.getSharedPreferences("SaveLast", Activity.MODE_PRIVATE);
		preference_inapp = mActivity.getSharedPreferences("InApp", Activity.MODE_PRIVATE);
		
		// Large and extra-large screens set tablet, which makes rows use the item2 layout instead
		// of item.
		int mask = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		switch ( mask ) {
			case Configuration.SCREENLAYOUT_SIZE_XLARGE:
				tablet = true;
				break;
		    case Configuration.SCREENLAYOUT_SIZE_LARGE:
		    tablet = true;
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
            	// Top edge of the first child, or 0 when no rows exist; pull-to-refresh is enabled
            	// only when the list sits at its very top, so a downward drag in mid-list scrolls
            	// instead of refreshing.
            	int topRowVerticalPosition = (list_View == null || list_View.getChildCount() == 0) ? 0 : list_View.getChildAt(0).getTop();
    	        swipe_refresh_layout.setEnabled((firstVisibleItem == 0 && topRowVerticalPosition >= 0));
                // True once the last visible row reaches the end, e.g. rows 5 to 7 visible of 8
                // gives 5 + 3 >= 8.
                boolean loadMore = (firstVisibleItem + visibleItemCount) >= totalItemCount;
                if (json_array.length() != 0) {
	                // onScroll also runs on layout while the state is still idle, and the idle
	                // check keeps that from starting a load; the flag keeps a second task from
	                // starting while one runs.
	                if (!mIsLoadingMore && loadMore && mCurrentScrollState != SCROLL_STATE_IDLE) {
	        			mIsLoadingMore = true;
	        			((MainActivity) mActivity).json_post.LoadDialog_start("Loading..");
	        			new LoadDataTask().execute();
	        		}
                }
            }
        });
	}
	
	/**
	 * Reloads page 1 from scratch; unlike onRefresh it shows no loading dialog and simply keeps
	 * the current list if the fetch returns null.
	 */
	public void InitView(){
		total = 0;
		page = 1;
		mIsLoadingMore = false;
		list_View.setSelection(0);
		new Thread(new Runnable() {
			public void run() {
				// The fetch runs off the main thread; only the posted Runnable touches views, the
				// adapter and json_array.
				json_object = ((MainActivity) mActivity).json_post.List("D", page);
				mHandler.post(new Runnable() {
					public void run() {
						try {
							if (json_object==null) {
								return;
							}
							total = json_object.getInt("Count");
							// Replaces the list rather than appending, so pages loaded earlier are
							// dropped until scrolled to again.
							json_array = json_object.getJSONArray("List");
				            if(json_array.length()>0){
				            	// Saves the first item's creation value as "divide" in SaveLast;
				            	// FirebaseDialogActivity reads it back for its unseen-count
				            	// request.
				            	editor = preference.edit();
				    			editor.putString("divide", json_array.getJSONObject(0).getString("creation"));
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
	
	@Override
    public void onClick(View v) {
        switch (v.getId()) {
			default:
			        break;
        }
    }
	
	@Override
	public void onRefresh() {
    	total = 0;
		page = 1;
		mIsLoadingMore = false;
    	// The dialog is shown only for an empty list, since otherwise the swipe spinner already
    	// shows progress; the posted Runnable stops it under the same test, which still holds then
    	// because json_array is replaced only after that check.
    	if (json_array.length() == 0) {
    		((MainActivity) mActivity).json_post.LoadDialog_start("Loading..");
        }
		new Thread(new Runnable() {
			public void run() {
				json_object = ((MainActivity) mActivity).json_post.List("D", page);
				mHandler.post(new Runnable() {
					public void run() {
						if (json_array.length() == 0) {
							((MainActivity) mActivity).json_post.LoadDialog_stop();
						}
						// A failed fetch still ends the spinner and keeps the items already shown.
						if (json_object == null) {
							swipe_refresh_layout.setRefreshing(false);
							return;
						}
						try {
							total = json_object.getInt("Count");
							json_array = json_object.getJSONArray("List");
				            if(json_array.length()>0){
				            	editor = preference.edit();
				    			editor.putString("divide", json_array.getJSONObject(0).getString("creation"));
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
	 * 어댑터 클래스
	 * 
	 */
	private class ListAdapter extends BaseAdapter {
		private RelativeLayout banner_layout;
		private LinearLayout item_01,item_02;
		private ImageView item_img_01, item_img_02;
		private TextView item_text_01, item_text_02;
		private AdView mAdView;
		private LayoutInflater inflater = LayoutInflater.from(mActivity);
		public ListAdapter() {
			inflater = (LayoutInflater) mActivity.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		public void Add_list(JSONArray jsonarray) throws JSONException {
			for (int i = 0; i < jsonarray.length(); i++) {
				json_array.put(jsonarray.get(i));
			}
		}
		
		/**
		 * For example 5 items give ceil(2.5) = 3 rows, the last holding only one item.
		 */
		public int getCount() {
			// two items per row
			return (int) Math.ceil(json_array.length() / 2.0);
		}
		public Object getItem(int position) {
			return position;
		}
		public long getItemId(int position) {
			return position;
		}
		/**
		 * Row position covers items position*2 and position*2+1. The views are looked up again on
		 * every call because rows are recycled and these fields hold only the row being bound.
		 */
		public View getView(int position, View itemView, final ViewGroup parent) {
			if (itemView == null) {
				if(tablet){
					itemView = inflater.inflate(R.layout.item2, parent, false);
				}else{
					itemView = inflater.inflate(R.layout.item, parent, false);
				}
			}
			item_img_01 = itemView.findViewById(R.id.item_img_01);
			item_img_02 = itemView.findViewById(R.id.item_img_02);
			item_text_01 = itemView.findViewById(R.id.item_text_01);
			item_text_02 = itemView.findViewById(R.id.item_text_02);
			item_01 = itemView.findViewById(R.id.item_01);
			item_02 = itemView.findViewById(R.id.item_02);
			
			banner_layout = itemView.findViewById(R.id.banner_layout);
			mAdView = itemView.findViewById(R.id.ad_view);
			
			// * and % bind left to right, so this is ((position+1)*2) % 3, which is zero exactly
			// when position+1 is a multiple of 3: rows 2, 5, 8 and so on, e.g. row 2 gives 6 % 3 =
			// 0. The else branch hides the banner again on a recycled row.
			if((position+1) *2 % 3 == 0){
				// A true InApp flag in the InApp preferences hides the banner and loads no ad.
				if(preference_inapp.getBoolean("InApp", false)){
					banner_layout.setVisibility(View.GONE);
		        }else{
		        	banner_layout.setVisibility(View.VISIBLE);
		        	AdRequest adRequest = new AdRequest.Builder().build();
		        	mAdView.loadAd(adRequest);
		        }
			}else{
				banner_layout.setVisibility(View.GONE);
			}
			
			try {
				
				// The tag carries the item's index to the click listener set below.
				item_01.setTag(json_array.getJSONObject(position*2).getString("index"));
				Picasso.with(mActivity).load(((MainActivity) mActivity).json_post.domain_url + json_array.getJSONObject(position*2).getString("img")).into(item_img_01);
				item_text_01.setText(json_array.getJSONObject(position*2).getString("title"));
				
				// isNull is also true past the end of the array, which is how an odd item count
				// leaves the second slot of the last row empty.
				if(!json_array.isNull(position*2+1)){
        			item_02.setVisibility(View.VISIBLE);
        			item_02.setTag(json_array.getJSONObject(position*2+1).getString("index"));
        			Picasso.with(mActivity).load(((MainActivity) mActivity).json_post.domain_url + json_array.getJSONObject(position*2+1).getString("img")).into(item_img_02);
        			item_text_02.setText(json_array.getJSONObject(position*2+1).getString("title"));
        		} else {
        			// INVISIBLE rather than GONE keeps the slot's space, so the single item keeps
        			// its place in the row.
        			item_02.setVisibility(View.INVISIBLE);
        		}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}

			item_01.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					((MainActivity) mActivity).DetailView(v.getTag().toString(), "D", false); // 세부 화면 이동
				}
			});
			
			if(!json_array.isNull(position*2+1)){
				item_02.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						((MainActivity) mActivity).DetailView(v.getTag().toString(), "D", false); // 세부 화면 이동
					}
				});
			}else{
				// Cleared so the empty slot of a recycled row does not open the item it showed
				// before.
				item_02.setOnClickListener(null);
			}

			return itemView;
		}
	}
	
	private class LoadDataTask extends AsyncTask<Void, Void, Void> {
        // The fetched page. onPostExecute appends it on the main thread, where the adapter reads.
        private JSONArray list;

        /**
         * Fetches only while some items are shown and fewer than total are loaded; otherwise list
         * stays null and onPostExecute just resets the flag. The one-second sleep comes before the
         * request, and on a null response or parse error page is rolled back so the next scroll
         * asks for the same page again.
         */
        @Override
        protected Void doInBackground(Void... arg0) {
            if (json_array.length() != 0 && json_array.length() < total) {
            	try {
            		Thread.sleep(1000);
            		page ++;
            		json_object = ((MainActivity) mActivity).json_post.List("D", page);
            		if (json_object == null) throw new JSONException("no response");
        			list = json_object.getJSONArray("List");
        			total = json_object.getInt("Count");
        		} catch (InterruptedException ee) {
            		page --;
					((MainActivity) mActivity).json_post.LoadDialog_stop();
					ee.printStackTrace();
				} catch (JSONException e) {
					page --;
					((MainActivity) mActivity).json_post.LoadDialog_stop();
					e.printStackTrace();
				}
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            ((MainActivity) mActivity).json_post.LoadDialog_stop();
            mIsLoadingMore = false;
            if (list != null) {
            	try {
            		adapter.Add_list(list);
            	} catch (JSONException e) {
            		e.printStackTrace();
            	}
            }
            adapter.notifyDataSetChanged();
            // Once all total items are loaded the flag stays set, so reaching the end starts no
            // more tasks; e.g. with 40 of 40 loaded, paging stops until a refresh.
            if(json_array.length() != 0 && json_array.length() >= total) mIsLoadingMore = true;
        }
    }
	
	/**
	 * Sets share_count on each item whose index matches and redraws; get returns the stored
	 * object, so a match needs the index stored as a String equal to the argument.
	 */
	public void ItemRefresh(String index, String type, String sh){
		for(int i=0;i<json_array.length();i++){
			try {
				if(json_array.getJSONObject(i).get("index").equals(index)){
					json_array.getJSONObject(i).put("share_count", sh);
					adapter.notifyDataSetChanged();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
