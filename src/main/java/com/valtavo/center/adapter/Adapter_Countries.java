/*
 * Feeds the server spinner from a list of Country objects, one padded TextView per row showing the
 * server's name.
 */
package com.valtavo.center.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valtavo.center.models.Country;

import java.util.ArrayList;

/**
 * The server spinner's adapter: one row per server, showing its name.
 */
public class Adapter_Countries extends BaseAdapter {

    private final Context mContext;
    private final ArrayList<Country> countries;

    public Adapter_Countries(Context context, ArrayList<Country> countries) {
        mContext = context;
        this.countries = countries;
    }

    @Override
    public int getCount() {
        return countries.size();
    }

    @Override
    public Object getItem(int position) {
        return countries.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row's position, not the server's id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused only if it is a TextView; otherwise a new one is made.
        TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(mContext);
        // 12 dp in pixels, e.g. 24 px at density 2.0.
        int padding = (int) (12 * mContext.getResources().getDisplayMetrics().density);
        row.setPadding(padding, padding, padding, padding);
        // the rey Spinner asks for row 0 of an empty list too
        row.setText(position < countries.size() ? countries.get(position).getName() : "");
        return row;
    }
}
