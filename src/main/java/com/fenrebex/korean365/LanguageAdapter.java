/*
 * Backs a single-choice list of language display names and holds the index of the checked row.
 * getView checks only the row at that index, and getSelectedLanguage reads the array there, so
 * initialPosition must lie within the array or that read throws.
 */
package com.fenrebex.korean365;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

/**
 * Rows of language display names; one row at a time is selected, by a tap on it.
 */
public class LanguageAdapter extends BaseAdapter {
    private Context context;
    private String[] languages;
    private int selectedPosition;

    public LanguageAdapter(Context context, String[] languages, int initialPosition) {
        this.context = context;
        this.languages = languages;
        this.selectedPosition = initialPosition;
    }

    @Override
    public int getCount() {
        return languages.length;
    }

    @Override
    public Object getItem(int position) {
        return languages[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Recycled rows skip inflation but are still fully rebound below: text, check state
            // and listener.
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_single_choice, parent, false);
        }
        CheckedTextView row = (CheckedTextView) convertView;
        row.setText(languages[position]);
        row.setChecked(position == selectedPosition);
        // The listener captures this row's position, and notifyDataSetChanged rebinds every
        // visible row, which clears the check on the row chosen before so exactly one stays
        // checked.
        row.setOnClickListener(v -> {
            selectedPosition = position;
            notifyDataSetChanged();
        });
        return convertView;
    }

    public String getSelectedLanguage() {
        return languages[selectedPosition];
    }
}
