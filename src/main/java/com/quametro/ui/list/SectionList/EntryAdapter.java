/*
 * Renders a list that mixes section headers and entries. getView fetches the Item at the position
 * and asks isSection to pick a layout. It then casts the item to SectionItem or EntryItem to fill
 * in the text. The same list object is handed to ArrayAdapter and kept in items, so both see one
 * backing list.
 */
package com.quametro.ui.list.SectionList;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quametro.R;

import java.util.ArrayList;

public class EntryAdapter extends ArrayAdapter<Item> {

	public ArrayList<Item> items;
	public LayoutInflater vi;

	public EntryAdapter(Context context, ArrayList<Item> items) {
		// Resource id 0 is passed because getView inflates its own layouts and never uses
		// ArrayAdapter's default row view.
		super(context, 0, items);
		this.items = items;
		vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		Item i = items.get(position);
		// A null item skips both branches, so convertView, which may itself be null, is returned
		// unchanged.
		if (i != null) {
			if (i.isSection()) {
				SectionItem si = (SectionItem) i;
				// A new row is inflated on every call, whatever convertView holds; with a null
				// parent, the layout root's own layout params are ignored.
				v = vi.inflate(R.layout.section_list_item_section, null);

				v.setOnClickListener(null);
				v.setOnLongClickListener(null);
				v.setLongClickable(false);

				TextView sectionView = (TextView) v.findViewById(R.id.list_item_section_text);
				sectionView.setText(si.getTitle());
			} else {
				EntryItem ei = (EntryItem) i;
				v = vi.inflate(R.layout.section_list_item_entry, null);

				final TextView title = (TextView) v.findViewById(R.id.list_item_entry_title);
				final TextView subtitle = (TextView) v.findViewById(R.id.list_item_entry_summary);

				if (title != null) {
					title.setText(ei.title);
					title.setVisibility(View.VISIBLE);
				} else {
					title.setVisibility(View.GONE);
				}

				if (subtitle != null) {
					subtitle.setVisibility(View.VISIBLE);
					subtitle.setText(ei.subtitle);
				} else {
					subtitle.setVisibility(View.GONE);
				}

			}
		}
		return v;
	}

}
