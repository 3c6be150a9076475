/*
 * Backs the upgrade list view with a fixed array of Purchasable items, drawing each row from the
 * upgrade_purchaseable layout. Owned items show a purchased label in a separate colour and ignore
 * taps. Other items show their price and toggle their selected flag when the row is tapped, so the
 * caller later reads isSelected from the same array.
 */
package com.apps.paced.breathing.billing;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.apps.paced.breathing.R;
import com.apps.paced.breathing.util.PacingUtils;

public final class PurchaseListAdapter extends BaseAdapter implements View.OnClickListener {
    private Purchasable[] items;
    private Activity activity;
    private int normalColor;
    private int purchasedColor;

    public PurchaseListAdapter(Activity activity, Purchasable[] items) {
        this.activity = activity;
        this.items = items;
        // Both colours are resolved once, from the theme at construction, so a theme change needs
        // a new adapter.
        normalColor = activity.getResources().getColor(PacingUtils.isLightTheme(activity) ? R.color.font_color_light : R.color.font_color_dark);
        purchasedColor = activity.getResources().getColor(PacingUtils.isLightTheme(activity) ? R.color.purchased_font_color_light : R.color.purchased_font_color);
    }

    @Override
    public final int getCount() {
        return items.length;
    }

    @Override 
    public final Object getItem(int position) {
        return position >= 0 && position < items.length ? items[position] : null;
    }

    @Override
    public final long getItemId(int position) {
        // Ids come from the title's hash, so two items with equal titles share an id; positions
        // out of range give -1.
        return position >= 0 && position < items.length ? items[position].title.hashCode() : -1;
    }

    @Override
    public final View getView(int position, View view, ViewGroup parent) {
        View retView = null;
        if (position >= 0 && position < items.length) {
            // Reuses the recycled row when one is given, otherwise inflates a new one; positions
            // outside the array return null.
            retView = view != null ? view : LayoutInflater.from(activity).inflate(R.layout.upgrade_purchaseable, null);
            Purchasable item = items[position];
            ((TextView) retView.findViewById(R.id.title)).setText(item.title);
            ((TextView) retView.findViewById(R.id.description)).setText(item.description);
            TextView price = (TextView) retView.findViewById(R.id.price);
            CheckBox state = (CheckBox) retView.findViewById(R.id.state);
            if (item.purchased) {
                price.setText(activity.getString(R.string.upgrade_purchased));
                price.setTextColor(purchasedColor);
                state.setEnabled(false);
                retView.setOnClickListener(null);
            }
            else {
                price.setText(item.price);
                price.setTextColor(normalColor);
                state.setEnabled(true);
                state.setChecked(item.selected);
                retView.setOnClickListener(this);
                // The position stored as the tag is how onClick finds the item this row belongs
                // to.
                retView.setTag(position);
            }
        }
        return retView;
    }

    @Override
    public final void onClick(View view) {
        int position = (Integer) view.getTag();
        // Flips the item's flag and mirrors it on the checkbox, so the data and the view stay in
        // step without a full refresh.
        items[position].selected = !items[position].selected;
        ((CheckBox) view.findViewById(R.id.state)).setChecked(items[position].selected);
    }
}
