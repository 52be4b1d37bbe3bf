package com.fenrebex.korean365;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Client of the board server: the notice list, this device's push setting and the unread count.
 * The requests block, so callers run them on their own threads.
 */
public class JSON_POST
{
	String domain_url = "http://learning-app.example/app/";
	Context mContext;
	ProgressDialog progress_dialog;
	
	public JSON_POST(Context context)
	{
		mContext = context;
	}
	
	public void LoadDialog_start(String msg)
	{
		progress_dialog = new ProgressDialog(mContext);
		progress_dialog.setMessage(msg);
		progress_dialog.setCancelable(false);
		progress_dialog.show();
	}
	
	public void LoadDialog_stop()
	{
		if(progress_dialog != null){
			progress_dialog.dismiss();
		}
	}
	
	/**
	 * Sends the stored push flag ("Y"/"N") with this device's id. The answer is not read.
	 */
	public void AppPushSet()
	{
		SharedPreferences preference = mContext.getSharedPreferences("PUSH", Context.MODE_PRIVATE);
		String device_id = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		Post("push_set.php", "device_id=" + Encode(device_id)
				+ "&push_yn=" + (preference.getBoolean("push_yn", true) ? "Y" : "N"));
	}
	
	/**
	 * The server's notices under "List", or an empty object when the request fails.
	 */
	public JSONObject NoticeList()
	{
		String result = Post("notice_list.php", "");
		try
		{
			if(result != null){
				return new JSONObject(result);
			}
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		return new JSONObject();
	}
	
	/**
	 * {"Count": n} for the posts newer than the last-seen creation of each board, or null when the
	 * request fails.
	 */
	public JSONObject NoViewCount(String word, String divide, String prayer)
	{
		String result = Post("no_view_count.php", "word=" + Encode(word)
				+ "&divide=" + Encode(divide) + "&prayer=" + Encode(prayer));
		try
		{
			if(result != null){
				return new JSONObject(result);
			}
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	String Encode(String value)
	{
		try
		{
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (IOException e)
		{
			return "";
		}
	}
	
	/**
	 * POSTs a form-encoded body to a page of the server. Returns the body of a 200 answer, null
	 * otherwise.
	 */
	String Post(String page, String data)
	{
		try
		{
			HttpURLConnection conn = (HttpURLConnection) new URL(domain_url + page).openConnection();
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			
			OutputStream os = conn.getOutputStream();
			os.write(data.getBytes("UTF-8"));
			os.flush();
			os.close();
			
			if(conn.getResponseCode() != HttpURLConnection.HTTP_OK){
				conn.disconnect();
				return null;
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			StringBuilder response = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				response.append(line);
			}
			reader.close();
			conn.disconnect();
			return response.toString();
			
		} catch (IOException e)
		{
			e.printStackTrace();
			return null;
		}
	}
}
