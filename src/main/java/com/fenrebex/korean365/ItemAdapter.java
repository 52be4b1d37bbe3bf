package com.fenrebex.korean365;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Adapter for the phrase list. Only one row is expanded at a time, and all rows share one
 * MediaPlayer, so starting a sound on any row stops the previous one.
 */
public class ItemAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<Item> items;
    /**
     * -1 means no row is expanded. Any other value is the single expanded row.
     */
    private int expandedPosition = -1; // No item expanded by default
    private MediaPlayer mediaPlayer;
    private boolean isPlaying = false;
    private ImageView currentPlayingIcon; // Keep track of currently playing icon
    /**
     * Holds the view id of the icon that is playing, so its idle drawable can be restored:
     * play_icon gets play_btn, any other id gets play_slow_btn.
     */
    private int currentPlayingIconId = -1; // Keep track of currently playing icon's ID
    private SharedPreferences sharedPreferences;
    private String[] favoritesKeys;


    public ItemAdapter(Context context, ArrayList<Item> items, String[] favoritesKeys) {
        this.context = context;
        this.items = items;
        // Same "app_prefs" file that LanguageSelectionActivity writes "selected_language" to and
        // shareText reads it from.
        this.sharedPreferences = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE); // Initialize sharedPreferences
        this.favoritesKeys = favoritesKeys; // 초기화
    }


    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Row views are recycled, so everything below (listeners, tags, visibility, background,
        // margin) must be set on every call. Otherwise a reused row shows another row's state.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_layout, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.mainLayout = convertView.findViewById(R.id.main_layout); // Store reference to the main layout
            viewHolder.mainText = convertView.findViewById(R.id.main_text);
            viewHolder.icon = convertView.findViewById(R.id.favorites_icon);
            viewHolder.secondLine = convertView.findViewById(R.id.second_line);
            viewHolder.thirdLine = convertView.findViewById(R.id.third_line);
            viewHolder.extraIcons = convertView.findViewById(R.id.extra_icons);
            viewHolder.expandableLayout = convertView.findViewById(R.id.expandable_layout); // Store reference to the expandable layout
            viewHolder.shareIcon = convertView.findViewById(R.id.share_icon); // Store reference to the share icon
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Item item = items.get(position);

        // Remove leading numbering such as "12. "
        String mainText = item.getSelectedLangText().replaceAll("^\\d+\\.\\s*", "");
        String secondLine = item.getKoreanText().replaceAll("^\\d+\\.\\s*", "");
        String thirdLine = item.getRomanizationText().replaceAll("^\\d+\\.\\s*", "");


        // Set text
        viewHolder.mainText.setText(mainText);

        // Set click listener for the share icon
        viewHolder.shareIcon.setOnClickListener(v -> shareText(mainText,secondLine, item.getCategory(),item.getIndex()));


        // Set the icon based on whether the item is a favorite
        if (item.isFavorite()) {
            viewHolder.icon.setImageResource(R.drawable.star_on_yellow);
        } else {
            viewHolder.icon.setImageResource(R.drawable.star_off_grey);
        }

        // Set click listener for the icon
        viewHolder.icon.setOnClickListener(v -> {
            // 즐겨찾기 상태를 변경하고 notifyDataSetChanged를 호출하여 어댑터 데이터를 업데이트한다.
            boolean isFavorite = !item.isFavorite();
            item.setFavorite(isFavorite);
            // Redraws the star right away. The preference write below is asynchronous.
            notifyDataSetChanged(); // 어댑터 데이터를 업데이트

            // One favorites set per category. For example, category 3 and index 12 use
            // "favorite_items_category3" and "favorite_items_category3_timestamp_12".
            String key = "favorite_items_category" + item.getCategory();
            Set<String> favoriteItems = sharedPreferences.getStringSet(key, new HashSet<>());
            // The set returned by getStringSet must not be modified. Changes go into a copy, which
            // is then put back as a new value.
            Set<String> favoriteItemsCopy = new HashSet<>(favoriteItems);
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (isFavorite) {
                favoriteItemsCopy.add(String.valueOf(item.getIndex()));
                // The timestamp exists only while the item is a favorite. It is removed again on
                // unfavorite.
                editor.putLong(key + "_timestamp_" + item.getIndex(), System.currentTimeMillis());
            } else {
                favoriteItemsCopy.remove(String.valueOf(item.getIndex()));
                editor.remove(key + "_timestamp_" + item.getIndex());
            }

            editor.putStringSet(key, favoriteItemsCopy);
            editor.apply();
        });



        // Set click listener for the main text
        viewHolder.mainText.setOnClickListener(v -> {
            // Toggle the expanded position
            expandedPosition = expandedPosition == position ? -1 : position;
            // Refresh the ListView to reflect the changes
            notifyDataSetChanged();
        });

        // Handle play and play_slow icons in extra_icons layout
        ImageView playIcon = viewHolder.extraIcons.findViewById(R.id.play_icon);
        // Re-tagged on every bind, so a recycled icon carries its current row's position. The
        // listener reads the position at click time.
        playIcon.setTag(R.id.position_tag, position); // Use a unique tag
        playIcon.setOnClickListener(v -> {
            Integer pos = (Integer) v.getTag(R.id.position_tag); // Retrieve the position tag
            if (pos != null) {
                // Normal speed with play_btn as the idle drawable. The slow icon below uses 0.6
                // speed with play_slow_btn.
                handleIconClick(playIcon, pos, 1.0F, R.drawable.play_btn, R.drawable.pause_btn);
            }
        });




        ImageView playSlowIcon = viewHolder.extraIcons.findViewById(R.id.play_slow_icon);
        playSlowIcon.setTag(R.id.position_tag, position); // Use a unique tag
        playSlowIcon.setOnClickListener(v -> {
            Integer pos = (Integer) v.getTag(R.id.position_tag); // Retrieve the position tag
            if (pos != null) {
                handleIconClick(playSlowIcon, pos, 0.6F, R.drawable.play_slow_btn, R.drawable.pause_btn);
            }
        });



        // Show or hide the expandable layout based on the position
        if (position == expandedPosition) {
            // Show the expandable layout
            viewHolder.expandableLayout.setVisibility(View.VISIBLE);
            // Set the background color to gray to highlight the selected item
            viewHolder.mainLayout.setBackgroundColor(Color.parseColor("#E2E2E2")); // Slight gray background
            // Set the text for second and third lines
            viewHolder.secondLine.setText(secondLine);
            // The second and third lines are only set while the row is expanded. Collapsed rows
            // keep older text, but it is hidden.
            viewHolder.thirdLine.setText(thirdLine);
        } else {
            // Hide the expandable layout
            viewHolder.expandableLayout.setVisibility(View.GONE);
            // Reset the background color to white
            viewHolder.mainLayout.setBackgroundColor(Color.WHITE);
        }

        // Add margin at the bottom for the item at position 49
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) viewHolder.extraIcons.getLayoutParams();
        // Only row 49 gets the extra bottom space, for example 80 dp × 3.0 density = 240 px. All
        // other rows reset it to 0 because layout params travel with recycled views.
        if (position == 49) {
            // Convert 80dp to pixels
            float density = context.getResources().getDisplayMetrics().density;
            params.bottomMargin = (int) (80 * density);
        } else {
            params.bottomMargin = 0;
        }
        // The changed params only take effect once they are set back on the view.
        viewHolder.extraIcons.setLayoutParams(params);

        return convertView;
    }

    /**
     * Replaces any currently expanded row. The position is not checked against the item count.
     */
    public void expandItem(int position) {
        expandedPosition = position;
        notifyDataSetChanged(); // Refresh the ListView to reflect the changes
    }
    private void shareText(String mainText, String secondLine, int currentCategory, int itemIndex) {
        // SharedPreferences에서 선택된 언어를 불러옴
        SharedPreferences sharedPreferences = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        String selectedLanguage = sharedPreferences.getString("selected_language", "en");

        // 동적으로 선택된 언어의 app_display_name 리소스를 가져옴
        int appDisplayNameResId = context.getResources().getIdentifier("app_display_name_" + selectedLanguage, "string", context.getPackageName());
        // getIdentifier returns 0 when no "app_display_name_<lang>" string exists, so the default
        // app_display_name is used instead.
        String appDisplayName = (appDisplayNameResId != 0) ? context.getString(appDisplayNameResId) : context.getString(R.string.app_display_name);

        String baseUrl = "http://phrases.example/learnkorean/learnkorean.php";
        // For example, category 2 and item 15 give "...learnkorean.php?category=2&item=15".
        String url = baseUrl+"?category="+currentCategory+"&item="+ itemIndex;

        // 메시지를 조합하여 누군가에게 전달할 메시지로 만듦
        String message = "[" + appDisplayName + "]\n\n" +
                mainText + "\n" +
                secondLine + "\n\n" +
                "▼Explore more phrases▼ " + url;

        // 공유 인텐트 생성
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, message);

        // 공유 다이얼로그 표시
        context.startActivity(Intent.createChooser(shareIntent, "Share via"));
    }






    /**
     * Caches the child views of one row view so findViewById runs only when the row is inflated.
     */
    private static class ViewHolder {
        LinearLayout mainLayout; // Reference to the main layout
        TextView mainText;
        ImageView icon;
        TextView secondLine;
        TextView thirdLine;
        LinearLayout extraIcons;
        LinearLayout expandableLayout; // Reference to the expandable layout
        ImageView shareIcon; // Reference to the share icon
    }


    /**
     * Toggles playback. Clicking the icon that is already playing stops it. Any other icon
     * restores the previous icon's idle drawable, takes over, and starts its sound.
     */
    private void handleIconClick(ImageView icon, int position, float speed, int playIconRes, int stopIconRes) {
        int resId = items.get(position).getSoundResourceId();

        // Debugging: Log position and resId to verify correctness
        Log.d("ItemAdapter", "Clicked Item Position: " + position + ", Sound Resource ID: " + resId);

        if (isPlaying && currentPlayingIcon == icon) {
            // Stop sound and reset icon if it's already playing with the same icon
            stopSound();
            icon.setImageResource(playIconRes);
            currentPlayingIcon = null;
        } else {
            // Reset previous icon if different
            if (currentPlayingIcon != null) {
                currentPlayingIcon.setImageResource(currentPlayingIconId == R.id.play_icon ? R.drawable.play_btn : R.drawable.play_slow_btn);
            }

            // Update current playing icon and start playing new sound
            currentPlayingIcon = icon;
            currentPlayingIconId = icon.getId();
            icon.setImageResource(stopIconRes);
            // playSound stops and releases any earlier player first.
            playSound(resId, speed);
        }
    }


    public void playSound(int soundResourceId, float speed) {
        stopSound(); // Stop any currently playing sound

        // create returns null when the resource cannot be opened. That case is only logged and
        // nothing plays.
        mediaPlayer = MediaPlayer.create(context, soundResourceId);

        if (mediaPlayer != null) {
            mediaPlayer.setOnPreparedListener(mp -> {
                mp.setPlaybackParams(mp.getPlaybackParams().setSpeed(speed));
                mp.start();
                isPlaying = true;

                // On completion the icon is reset and the player released, so the next click
                // starts from a fresh player.
                mp.setOnCompletionListener(mp2 -> {
                    isPlaying = false;
                    if (currentPlayingIcon != null) {
                        currentPlayingIcon.setImageResource(currentPlayingIconId == R.id.play_icon ? R.drawable.play_btn : R.drawable.play_slow_btn);
                        currentPlayingIcon = null;
                    }
                    stopSound();
                });
            });
        } else {
            // Debugging: Log if MediaPlayer is null to catch potential issues
            Log.e("ItemAdapter", "MediaPlayer creation failed for resource ID: " + soundResourceId);
        }
    }




    /**
     * Reports the adapter's flag, not the MediaPlayer's own state.
     */
    public boolean isPlaying() {
        return isPlaying;
    }

    /**
     * Can be called repeatedly. Nulling after release keeps a released player from being reused,
     * and a later call does nothing.
     */
    public void stopSound() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
            isPlaying = false;
        }
    }
}
