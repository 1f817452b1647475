/*
 * Turns a list of TrendItem records, four strings each, into rows for a list widget. The adapter
 * keeps one list for its whole life. updateItems replaces that list's contents in place and then
 * calls notifyDataSetChanged, so the widget asks again for getCount and getView. getView builds
 * each row in code as a rounded dark card with four stacked TextViews from makeText, and numbers
 * the rows from one.
 */
package com.raltefen;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class TrendingAdapter extends BaseAdapter {

    /**
     * A plain mutable record whose fields may be null; getView then shows a null title, artist or
     * category as the word null after its label, as Java string concatenation does.
     */
    public static class TrendItem {
        public String category;
        public String title;
        public String artist;
        public String status;

        public TrendItem(String category, String title, String artist, String status) {
            this.category = category;
            this.title = title;
            this.artist = artist;
            this.status = status;
        }
    }

    private final Context context;
    private final List<TrendItem> items;

    public TrendingAdapter(Context context, List<TrendItem> items) {
        this.context = context;
        // The caller's list is stored, not copied, so the adapter and the caller share it. A null
        // argument becomes a new empty list so that getCount and updateItems never meet null.
        this.items = items != null ? items : new ArrayList<TrendItem>();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public TrendItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so after updateItems the same id can name a different item.
        return position;
    }

    public void updateItems(List<TrendItem> newItems) {
        // The copy is taken before clear so that passing the adapter's own list still works;
        // without it, clear would also empty newItems and the adapter would end up with nothing. A
        // null argument just leaves the list empty.
        List<TrendItem> snapshot = newItems != null ? new ArrayList<TrendItem>(newItems) : null;
        items.clear();
        if (snapshot != null) {
            items.addAll(snapshot);
        }
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // List.get throws IndexOutOfBoundsException for a position outside 0 to getCount()-1.
        TrendItem item = getItem(position);

        // A new card is built on every call and convertView is not used, so each row gets its own
        // set of views.
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        // Padding, corner radius, stroke width and margins in this method are raw pixel counts, so
        // they look smaller on denser screens.
        card.setPadding(28, 24, 28, 24);

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.argb(245, 18, 18, 24));
        bg.setCornerRadius(28f);
        bg.setStroke(2, Color.rgb(120, 0, 0));

        card.setBackground(bg);

        LinearLayout.LayoutParams lp =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );

        lp.setMargins(20, 12, 20, 12);

        card.setLayoutParams(lp);

        TextView title = makeText(23, Color.WHITE, true);
        // Rows are numbered from one: position 0 with the title Echo shows "#1  🎵  Echo".
        title.setText("#" + (position + 1) + "  🎵  " + item.title);

        TextView artist = makeText(16, Color.rgb(215, 215, 220), false);
        artist.setText("Artist: " + item.artist);

        TextView category = makeText(16, Color.rgb(200, 200, 205), false);
        category.setText("Category: " + item.category);

        TextView status = makeText(15, Color.rgb(255, 70, 70), true);
        status.setText(item.status);

        card.addView(title);
        card.addView(artist);
        card.addView(category);
        card.addView(status);

        return card;
    }

    /**
     * setTextSize(float) reads size as scaled pixels. bold is the only style switch, and a
     * non-bold view keeps the TextView default typeface.
     */
    private TextView makeText(float size, int color, boolean bold) {

        TextView tv = new TextView(context);

        tv.setTextSize(size);
        tv.setTextColor(color);
        tv.setGravity(Gravity.START);

        tv.setPadding(0, 5, 0, 5);

        if (bold) {
            tv.setTypeface(Typeface.DEFAULT_BOLD);
        }

        return tv;
    }
}
