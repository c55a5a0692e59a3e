/*
 * Parses a GIF search result with org.json: each element of results becomes a GifMedia, and next
 * is read last. Each GifMedia keeps four renditions from its first media entry as GifInfo, keyed
 * by name. A JSONException is printed, and whatever was read before it stays.
 */
package com.quametro.api.domain;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Gif {
	public String next;
	public ArrayList<GifMedia> results = new ArrayList<GifMedia>();

	public Gif(JSONObject json) {
		try {
			JSONArray data = json.getJSONArray("results");

			for (int i = 0; i < data.length(); ++i) {
				results.add(new GifMedia(data.getJSONObject(i)));
			}
			
			// Read after the loop, so a missing next key, or an element that is not an object,
			// leaves next null.
			this.next = json.getString("next");
			
		} catch (JSONException e) {
			e.printStackTrace();
		}		
	}//gif
	
	/**
	 * These are inner, non-static classes, so each needs an enclosing Gif instance.
	 */
	public class GifMedia {
		public String gifID;
		public HashMap<String, GifInfo> media = new HashMap<String, GifInfo>();
		
		public GifMedia(JSONObject data) {
			try {
				JSONArray mediaArray = data.getJSONArray("media");
				if (mediaArray.length()>0) {
					// Only the first media entry is used; if one of the four keys is missing, the
					// renditions added before it stay and gifID is not read.
					JSONObject gifMedia = mediaArray.getJSONObject(0);
					media.put("gif", new GifInfo(gifMedia.getJSONObject("gif")));
					media.put("mediumgif", new GifInfo(gifMedia.getJSONObject("mediumgif")));
					media.put("tinygif", new GifInfo(gifMedia.getJSONObject("tinygif")));
					media.put("nanogif", new GifInfo(gifMedia.getJSONObject("nanogif")));
				}
				
				gifID = data.getString("id");
			
			} catch (JSONException e){
				e.printStackTrace();
			}				
		} //GifMedia
		
	}//GifMedia
	
	public class GifInfo {
		public String url;
		public String preview;
		public String size;
		public ArrayList<String> dims = new ArrayList<String>();
		
		public GifInfo(JSONObject j) {
			try {
				this.url = j.getString("url");
				this.preview = j.getString("preview");
				this.size = j.getString("size");				
				JSONArray dimsArray = j.getJSONArray("dims");
				// Only the first two dims entries are kept; with fewer than two, the read throws
				// and dims stays partly filled.
				this.dims.add(dimsArray.getString(0));
				this.dims.add(dimsArray.getString(1));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}//GifInfo
		
	}//GifInfo
	
}
