/*
 * Holds the two drawable resource ids a tab icon switches between when unselected or selected.
 */
package com.quametro.ui.views;

public class CustomTabItem {

	public int normalImageResource;		// * Required * 
	public int selectedImageResource;		// * Required * 
	
	public CustomTabItem(String title, int normalImageResource, int selectedImageResource) {
		this.normalImageResource = normalImageResource;
		this.selectedImageResource = selectedImageResource;
	}
}
