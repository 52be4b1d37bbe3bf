/*
 * Panel inside MainActivity that shows the "P" list as a grid of two items per row, with a banner
 * slot on some rows, and loads further pages as the user scrolls. InitView and onRefresh reset
 * paging and fetch page 1 on a worker thread, then replace json_array on the main thread. Near the
 * end of the list, the scroll listener starts LoadDataTask, which fetches the next page and
 * appends it to json_array. total, page and mIsLoadingMore are shared by these paths and decide
 * whether another page is requested. mActivity must be a MainActivity, because its json_post and
 * DetailView are used throughout.
 */
package com.fenrebex.korean365;

import android.app.Activity;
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

public class PrayerLayout extends RelativeLayout implements View.OnClickListener,SwipeRefreshLayout.OnRefreshListener
{
	ListView list_View;
	ListAdapter adapter;
	JSONArray json_array;
	SwipeRefreshLayout swipe_refresh_layout;
	Activity mActivity;
	LayoutInflater mInflater;
	Handler mHandler = new Handler();
	
	JSONObject json_object;
	/**
	 * Last state reported by onScrollStateChanged; paging starts only while it is not idle.
	 */
	int mCurrentScrollState;
	/**
	 * Blocks a second LoadDataTask from starting. It also stays true once every item is loaded,
	 * until InitView or onRefresh resets it.
	 */
	boolean mIsLoadingMore = false;
	/**
	 * Item count reported by the server in "Count"; page below is the last page number requested.
	 */
	int total = 0;
	int page = 1;

	boolean tablet = false;

	/**
	 * SaveLast keeps the first item's creation value under "prayer". InApp holds the flag
	 * LoadingActivity writes, which hides the banners.
	 */
	SharedPreferences preference;
	SharedPreferences preference_inapp;

	SharedPreferences.Editor editor;
	
	public PrayerLayout(Activity acticity)
	{
		super(acticity);
		mActivity = acticity;
		mInflater = LayoutInflater.from(mActivity);
		mInflater.inflate(R.layout.p_main_item, this, true);

		preference = mActivity.getSharedPreferences("SaveLast", Activity.MODE_PRIVATE);
		//인앱결제 여부
		preference_inapp = mActivity.getSharedPreferences("InApp", Activity.MODE_PRIVATE);

		// Large and extra-large screens count as tablets and get the item2 row layout in getView.
		int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

		if (screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			tablet = true;
		} else if (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE){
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
		
		list_View.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				mCurrentScrollState = scrollState;
			}
			
		    @Override
		    public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount)
		    {
		        int topRowVerticalPosition = (list_View == null || list_View.getChildCount() == 0) ? 0 : list_View.getChildAt(0).getTop();
		        swipe_refresh_layout.setEnabled(firstVisibleItem == 0 && (topRowVerticalPosition >= 0));
		        
		        // True once the last visible row reaches the adapter's row count; for example,
		        // first row 4 plus 3 visible rows reaches 7 rows.
		        boolean loadMore = (firstVisibleItem + visibleItemCount) >= totalItemCount;
		        
		        // Requiring a non-idle scroll state keeps layout passes after notifyDataSetChanged
		        // from starting a load. The flag is set before the task starts, so later onScroll
		        // calls during the fetch do nothing.
		        if(json_array.length() != 0 && !mIsLoadingMore && loadMore && mCurrentScrollState != SCROLL_STATE_IDLE)
		        {
		            mIsLoadingMore = true;
		            ((MainActivity) mActivity).json_post.LoadDialog_start("Loading..");
		            new LoadDataTask().execute();
		            
		        }
		        
		    }
		});
	}
	
	public void InitView()
	{
		// Resets paging so the next LoadDataTask asks for page 2, and jumps back to the first row.
		total = 0;
		page = 1;
		mIsLoadingMore = false;
		list_View.setSelection(0);

		new Thread(new Runnable()
		{
			public void run()
			{
				json_object = ((MainActivity) mActivity).json_post.List("P",page);
				
				mHandler.post(new Runnable()
				{
					public void run()
					{
						try
						{	
							// A null response leaves the current list and the spinner as they are.
							if(json_object == null)
								return;
							
							total = json_object.getInt("Count");
							json_array = json_object.getJSONArray("List");

							if(json_array.length() > 0)
							{
								// Saves the first item's creation value under "prayer" in
								// SaveLast.
								editor = preference.edit();
								editor.putString("prayer", json_array.getJSONObject(0).getString("creation"));
								editor.commit();
							}

							adapter.notifyDataSetChanged();
							swipe_refresh_layout.setRefreshing(false);
							
						} catch (JSONException e)
						{
							e.printStackTrace();
						}
						
					}
				});
			}
			
		}).start();
	}
	
	public void onClick(View v)
	{
		switch(v.getId())
		{
		
		}
	}

	public void onRefresh()
	{
		total = 0;
		page = 1;
		mIsLoadingMore = false;

		// The dialog shows only when nothing is listed yet. The matching stop check runs before
		// json_array is replaced, so it sees the same empty array and closes the dialog it opened.
		if(json_array.length() == 0)
			((MainActivity) mActivity).json_post.LoadDialog_start("Loading..");
		
		new Thread(new Runnable()
		{
			public void run()
			{
				json_object = ((MainActivity) mActivity).json_post.List("P",page);
				
				mHandler.post(new Runnable()
				{
					public void run()
					{
						if(json_array.length() == 0)
							((MainActivity) mActivity).json_post.LoadDialog_stop();
						
						try
						{
							// Unlike InitView, a null response here still stops the spinner so the
							// gesture can be repeated.
							if(json_object == null)
							{
								swipe_refresh_layout.setRefreshing(false);
								return;
							}

							total = json_object.getInt("Count");
							json_array = json_object.getJSONArray("List");

							if(json_array.length() > 0)
							{
								editor = preference.edit();
								editor.putString("prayer", json_array.getJSONObject(0).getString("creation"));
								editor.commit();
							}

							adapter.notifyDataSetChanged();
							swipe_refresh_layout.setRefreshing(false);
							
						} catch (JSONException e)
						{
							e.printStackTrace();
						}
						
					}
				});
			}
			
		}).start();
		
	}
	
	/**
	 * Fetches the next page in doInBackground and appends it on the main thread in onPostExecute.
	 */
	private class LoadDataTask extends AsyncTask<Void,Void,Void>
	{
		// The fetched page. onPostExecute appends it on the main thread, where the adapter reads.
		private JSONArray list;
		
		@Override
		protected Void doInBackground(Void... params)
		{
			if(json_array.length() == 0)
				return null;
			
			// Fetches only while fewer items are held than total, for example 20 of 45. It waits
			// one second before advancing page and requesting it.
			if(json_array.length() < total)
			{
				try
				{
					Thread.sleep(1000);
					page++;
					
					json_object = ((MainActivity) mActivity).json_post.List("P",page);
					// A null response is sent through the JSON failure path.
					if(json_object == null)
						throw new JSONException("no response");
					list = json_object.getJSONArray("List");
					total = json_object.getInt("Count");
					
				} catch (InterruptedException e){
					// On failure page is rolled back so the next scroll retries the same page, and
					// list stays null so nothing is appended.
					page--;
					((MainActivity) mActivity).json_post.LoadDialog_stop();
					e.printStackTrace();
				} catch (JSONException e){
					page--;
					((MainActivity) mActivity).json_post.LoadDialog_stop();
					e.printStackTrace();
				}
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) 
		{
			super.onPostExecute(result);
			((MainActivity) mActivity).json_post.LoadDialog_stop();
			// Clearing the flag allows another load. It is set again below when the list holds
			// every item, for example 45 of 45, which stops further paging until a reset.
			mIsLoadingMore = false;
			if(list != null)
			{
				try
				{
					adapter.Add_list(list);
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
			adapter.notifyDataSetChanged();
			
			if(json_array.length() == 0)
				return;
			
			if(json_array.length() >= total)
				mIsLoadingMore = true;
		}
	}
	
	/**
	 * Updates share_count on every item whose stored index equals the given string, refreshing the
	 * grid for each match. The comparison calls equals on the raw stored value, so an index stored
	 * as a number does not match.
	 */
	public void ItemRefresh(String index,String type,String sh)
	{
		for( int i=0; i<json_array.length(); i++)
		{
			try
			{
				if(json_array.getJSONObject(i).get("index").equals(index))
				{
					json_array.getJSONObject(i).put("share_count", sh);
					adapter.notifyDataSetChanged();
				}
			} catch (JSONException e){
				e.printStackTrace();
			}
		}
	}
	
	private class ListAdapter extends BaseAdapter
	{
		private AdView mAdView;
		private RelativeLayout banner_layout;
		private LayoutInflater inflater = LayoutInflater.from(mActivity);
		private LinearLayout item_01,item_02;
		private ImageView item_img_01,item_img_02;
		private TextView item_text_01,item_text_02;
		
		public ListAdapter(){
			inflater = (LayoutInflater) mActivity.getApplicationContext().getSystemService(mActivity.LAYOUT_INFLATER_SERVICE);
		}
		
		/**
		 * Appends the fetched page's elements to json_array in order; the caller notifies the
		 * adapter.
		 */
		public void Add_list(JSONArray jsonarray) throws JSONException
		{
			for (int i=0; i<jsonarray.length(); i++)
			{
				json_array.put(jsonarray.get(i));
			}
		}

		/**
		 * Five items give three rows, the last holding only a left item.
		 */
		public int getCount()
		{
			// Iterate over 2 Data at a time for the grid
			return (int) Math.ceil((double) json_array.length() / 2.0);
		}
		
		public Object getItem(int position)
		{
			return position;
		}

		public long getItemId(int position) 
		{
			return position;
		}
		
		/**
		 * Row position maps to items position*2 and position*2+1, so row 2 shows items 4 and 5.
		 */
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (convertView == null)
			{
				if(tablet){
					convertView = inflater.inflate(R.layout.item2, parent, false);
				}else{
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

			// Since 2 and 3 share no factor, this holds when position+1 is a multiple of 3, so
			// rows 2, 5 and 8 carry the banner slot (row 2 gives 6 % 3 == 0). A new banner request
			// is made each time such a row is bound while InApp is false.
			if(((position + 1) * 2) % 3 == 0){

				if(preference_inapp.getBoolean("InApp",false)){
					banner_layout.setVisibility(View.GONE);
				}else{
					banner_layout.setVisibility(View.VISIBLE);
					//배너광고
					AdRequest adRequest = new AdRequest.Builder().build();
					mAdView.loadAd(adRequest);
				}

			}else{
				banner_layout.setVisibility(View.GONE);
			}

			try {

				// The item's index becomes the cell tag, which the click listener passes to
				// DetailView. Image URLs are json_post.domain_url followed by the item's img path.
				item_01.setTag(json_array.getJSONObject(position * 2).getString("index"));
				Picasso.with(mActivity).load(((MainActivity) mActivity).json_post.domain_url + json_array.getJSONObject(position * 2).getString("img")).into(item_img_01);
				
				item_text_01.setText(json_array.getJSONObject(position * 2).getString("title"));
				
				// isNull is true past the end of the array, so with an odd count the last row's
				// right cell becomes INVISIBLE and keeps its space.
				if(!json_array.isNull(position * 2 + 1))
				{
					item_02.setVisibility(VISIBLE);
					item_02.setTag(json_array.getJSONObject(position * 2 + 1).getString("index"));
					Picasso.with(mActivity).load(((MainActivity) mActivity).json_post.domain_url + json_array.getJSONObject(position * 2 + 1).getString("img")).into(item_img_02);
					item_text_02.setText(json_array.getJSONObject(position * 2 + 1).getString("title"));
				}else{
					item_02.setVisibility(INVISIBLE);
				}
				
			} catch (JSONException e){
				e.printStackTrace();
			}
			
			item_01.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					((MainActivity) mActivity).DetailView(v.getTag().toString(),"P",false);
				}
			});
			
			if(!json_array.isNull(position * 2 + 1))
			{
				item_02.setOnClickListener(new OnClickListener()
				{
					public void onClick(View v)
					{
						((MainActivity) mActivity).DetailView(v.getTag().toString(),"P",false);
					}
				});
			}else{
				// Clearing the listener stops a recycled row's hidden right cell from opening the
				// item it showed before.
				item_02.setOnClickListener(null);
			}
			
			return convertView;
		}
	}
}
