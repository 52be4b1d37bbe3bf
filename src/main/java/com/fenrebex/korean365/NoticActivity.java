/*
 * Screen that lists notices fetched through JSON_POST.NoticeList and shows each as a row whose
 * body expands and collapses when its title is tapped. InitView and onRefresh both fetch on a new
 * thread and post the result back through mHandler. As a result, json_array is replaced and the
 * adapter notified only on the main thread. ListAdapter reads json_array directly and expects a
 * "List" array of objects with title, creation and content strings. The scroll listener lets the
 * pull-to-refresh gesture start only while the list sits at its very top.
 */
package com.fenrebex.korean365;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoticActivity extends Activity implements View.OnClickListener,SwipeRefreshLayout.OnRefreshListener
{
	CustomButton back_btn;
	SwipeRefreshLayout swipe_refresh_layout;
	ListView list_View;
	ListAdapter adapter;
	JSON_POST json_post;
	JSONArray json_array;
	JSONObject json_object;
	Activity mActivity;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted from the
	 * worker threads run on the UI thread.
	 */
	Handler mHandler = new Handler();
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notice);
		mActivity = this;
		
		json_post = new JSON_POST(this);
		back_btn = findViewById(R.id.back_btn);
		back_btn.setOnClickListener(this);
		
		// Starts empty so getCount returns zero before the first response arrives.
		json_array = new JSONArray();
		
		swipe_refresh_layout = findViewById(R.id.swipe_refresh_layout);
		swipe_refresh_layout.setOnRefreshListener(this);
		
		list_View = findViewById(R.id.list_View);
		list_View.setCacheColorHint(Color.alpha(0));
		list_View.setSelector(android.R.color.transparent); 
		
		adapter = new ListAdapter();
		list_View.setAdapter(adapter);
		
		list_View.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState){}
			
		    @Override
		    public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount)
		    {
		        // Offset of the first visible row, with an empty list counting as 0. Refresh is
		        // enabled only when row 0 is shown with its top at or below the list's top; a top
		        // of -12 after a small scroll disables it.
		        int topRowVerticalPosition = (list_View == null || list_View.getChildCount() == 0) ? 0 : list_View.getChildAt(0).getTop();
		        swipe_refresh_layout.setEnabled(firstVisibleItem == 0 && (topRowVerticalPosition >= 0));
		    }
		});
		
		InitView();
	}
	
	public void InitView()
	{
		// The dialog opened here is closed in the posted runnable before parsing starts, so it
		// closes even when parsing fails.
		json_post.LoadDialog_start("Loading..");
		
		new Thread(new Runnable()
		{
			public void run()
			{
				json_object = json_post.NoticeList();
				
				mHandler.post(new Runnable()
				{
					public void run()
					{
						json_post.LoadDialog_stop();
						
						try
						{
							// Replacing the whole array and then notifying keeps the adapter's
							// count and rows in step with the newest response.
							json_array = json_object.getJSONArray("List");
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
		switch (v.getId())
		{
			case R.id.back_btn:
				onBackPressed();
			break;
			
		}
	}
	
	public void onBackPressed()
	{
		// Closing plays the out-left animation while the screen below stays still.
		finish();
		overridePendingTransition(R.anim.activity_no_change, R.anim.activity_out_l);
	}

	private class ListAdapter extends BaseAdapter
	{
		private LayoutInflater inflater = LayoutInflater.from(mActivity);
		private TextView title_text,date_text,content_text;
		private LinearLayout title_layout,content_layout;
		private ImageView arrow_img;

		public ListAdapter(){
			inflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		public int getCount()
		{
			return json_array.length();
		}
		
		public Object getItem(int position)
		{
			return position;
		}

		public long getItemId(int position) 
		{
			return position;
		}
		
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (convertView == null)
			{
				convertView = inflater.inflate(R.layout.notice_item, parent, false);
			}
			
			title_text = convertView.findViewById(R.id.title_text);
			date_text = convertView.findViewById(R.id.date_text);
			content_text = convertView.findViewById(R.id.content_text);
			
			title_layout = convertView.findViewById(R.id.title_layout);
			content_layout = convertView.findViewById(R.id.content_layout);
			arrow_img = convertView.findViewById(R.id.arrow_img);
			
			// Tags tie a row's parts together by position. For row 3 the title holds "3", its body
			// "content_3" and its arrow "arrow_3", and the click handler uses these to find them
			// again.
			title_layout.setTag(String.valueOf(position));
			content_layout.setTag("content_" + String.valueOf(position));
			arrow_img.setTag("arrow_" + String.valueOf(position));
			// A recycled row starts collapsed.
			content_layout.setVisibility(View.GONE);
			arrow_img.setImageResource(R.drawable.arrow_down);
			
			try
			{
				title_text.setText(json_array.getJSONObject(position).getString("title"));
				date_text.setText(json_array.getJSONObject(position).getString("creation"));
				content_text.setText(json_array.getJSONObject(position).getString("content"));
				
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
			
			// Views are looked up by tag at click time instead of using the adapter fields, which
			// later getView calls overwrite. The body is searched across the whole ListView, but
			// the arrow is searched only inside the tapped title layout, so the arrow must sit
			// within it.
			title_layout.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					content_layout = list_View.findViewWithTag("content_" + v.getTag().toString());
					arrow_img = v.findViewWithTag("arrow_" + v.getTag().toString());
					
					// Toggles the row: a hidden body is shown with the up arrow, and a shown body
					// is hidden with the down arrow.
					if(content_layout.getVisibility() == View.GONE)
					{
						arrow_img.setImageResource(R.drawable.arrow_up);
						content_layout.setVisibility(View.VISIBLE);
						
					}else{
						arrow_img.setImageResource(R.drawable.arrow_down);
						content_layout.setVisibility(View.GONE);
						
					}
					
				}
			});
			
			return convertView;
		}
	}

	/**
	 * Same fetch as InitView but without the dialog, since the swipe spinner already shows
	 * progress. The spinner stops before parsing, so it stops even when the response has no List
	 * array.
	 */
	public void onRefresh()
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				json_object = json_post.NoticeList();
				
				mHandler.post(new Runnable()
				{
					public void run()
					{
						swipe_refresh_layout.setRefreshing(false);
						try
						{
							json_array = json_object.getJSONArray("List");
							adapter.notifyDataSetChanged();
							
						} catch (JSONException e)
						{
							e.printStackTrace();
						}
						
					}
				});
			}
			
		}).start();
		
	}
}
