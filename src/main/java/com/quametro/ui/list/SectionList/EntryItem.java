package com.quametro.ui.list.SectionList;

/**
 * A row of the sectioned list: a title with a subtitle under it.
 */
public class EntryItem implements Item {

	public final String title;
	public final String subtitle;

	public EntryItem(String title, String subtitle) {
		this.title = title;
		this.subtitle = subtitle;
	}

	@Override
	public boolean isSection() {
		return false;
	}
}
