/*
 * Uses SimpleAdapter's row binding, then on every getView sets the row's toggle from the shared
 * selected array and installs a listener that writes changes back into it. The choice therefore
 * lives in the array and survives when rows are recycled.
 */
package com.ov.omniwificam;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SimpleAdapter;
import android.widget.ToggleButton;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * A SimpleAdapter whose rows also carry a toggle button; toggle i is kept in step with
 * selected[i], so the caller reads the choice from the array it handed in.
 */
public class lvButtonCustomAdapter extends SimpleAdapter {
	private final boolean[] selected;

	public lvButtonCustomAdapter(Context context, List<? extends Map<String, ?>> data,
			int resource, String[] from, int[] to, boolean[] selected) {
		// the toggle is bound here, so SimpleAdapter gets one view id for each key
		super(context, data, resource, from, Arrays.copyOf(to, from.length));
		this.selected = selected;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		ToggleButton toggle = (ToggleButton) view.findViewById(R.id.toggleButton_fwchoose);
		// The old listener is removed first, because otherwise setChecked on a recycled row would
		// fire the previous position's listener and overwrite that entry.
		toggle.setOnCheckedChangeListener(null);
		toggle.setChecked(selected[position]);
		toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// position is the row this view was bound for; the selected array must be at least
				// as long as the data list.
				selected[position] = isChecked;
			}
		});
		return view;
	}
}
