/*
 * Marks list rows; isSection tells EntryAdapter whether to render a header or an entry.
 */
package com.quametro.ui.list.SectionList;

public interface Item {
	
	public boolean isSection();
	
}
