/*
 * Lets the user pick a location to send, or shows a location received in a chat message, depending
 * on whether the launching intent carries a "message-id" extra. In send mode, each device fix from
 * LocationService centres the map and starts a nearby Places search. The results go through
 * PlacesTask, then ParserTask, into the locations list, the bottom list and the map markers.
 * Picking a row runs sendLocationInfo (after PlaceDetailsTask for a place row), which returns an
 * Intent with address, coordinates and a thumbnail through setResult. In view mode the stored
 * coordinates are pinned on a fixed map, and whisper messages show a countdown refreshed by a
 * Timer and Handler pair until the activity closes.
 */
package com.quametro.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.quametro.R;
import com.quametro.jabber.JabberLayer;
import com.quametro.manager.LocationService;
import com.quametro.manager.YabbManager;
import com.quametro.providers.ChatProviderManager;
import com.quametro.providers.TimeBombManager;
import com.quametro.services.PostService;
import com.quametro.util.Base64Utils;
import com.quametro.util.PermissionUtils;

import com.google.android.gms.maps.GoogleMap;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself with LocationService so that each location fix arrives in
 * OnLocationCompleteListener.
 */
public class ViewLocationActivity extends CommonActionBarActivity
		implements LocationService.LocationCompleteListener {

	public ConstraintLayout searchLayout;

	public EditText mEditSearch;

	public GoogleMap mGoogleMap;

	public ImageView marker;

	public ListView listviewSearchItems;
	public ListAdapter listAdapter;

	/**
	 * Set in onCreate: true exactly when no "message-id" extra was passed.
	 */
	public boolean isSendMode = false;
	public String messageId = null;
	public TextView titleView;

	public boolean isSearching = false;
	/**
	 * Place results from the last search; list rows from index 2 onward map to this list at
	 * position minus 2.
	 */
	public ArrayList<LocationItem> locations = new ArrayList<LocationItem>();
	/**
	 * Decides both whether place rows are listed and whether markers are drawn.
	 */
	public boolean showPlaces = false;
	public boolean isWhisper = false;
	/**
	 * Counts countdown ticks that read zero; the handler finishes the activity once it exceeds 2,
	 * so on the third zero reading.
	 */
	public int whisperHitCount = 0;

	/**
	 * In send mode, the latest device fix; in view mode, the coordinates parsed from the message's
	 * media URL.
	 */
	public LatLng myPosition;
	/**
	 * Kept so that a new search can cancel the request still running for the previous one.
	 */
	public PlacesTask placesTask;

	/**
	 * Row 0 sends the current position, row 1 toggles place display, and later rows pick a place;
	 * for example, tapping row 4 uses locations.get(2).
	 */
	public AdapterView.OnItemClickListener listClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
			if (i == 0) {
				if (myPosition != null) {
					// Coordinates are narrowed to float here, so the sent values have float
					// precision.
					new sendLocationInfo(ViewLocationActivity.this, (float) myPosition.latitude, (float) myPosition.longitude, null, null, null).execute();
				}
			} else if (i == 1) {
				if (locations.size() > 0) {
					// The assignment flips showPlaces inside the condition: when it becomes true
					// the markers are redrawn, otherwise the map is cleared.
					if ((showPlaces = !showPlaces)) {
						addMarkers();
					} else {
						if (mGoogleMap != null) {
							mGoogleMap.clear();
						}
					}
					// Rebuilding the rows flips row 1 between the hide and show labels and adds or
					// removes the place rows.
					setBottomListViewContent();
				}
			} else {
				// Place rows are only listed while showPlaces is true, so with places hidden only
				// rows 0 and 1 exist and this branch cannot run.
				double latitude = locations.get(i - 2).latitude;
				double longitude = locations.get(i - 2).longitude;
				String placeId = locations.get(i - 2).placeId;
				new PlaceDetailsTask(ViewLocationActivity.this, latitude, longitude, placeId).execute();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_location);
		// A missing extra means the user is choosing a location to send rather than viewing one.
		messageId = getIntent().getStringExtra("message-id");
		if (messageId == null) {
			isSendMode = true;
		} else {
			isSendMode = false;
		}

		if (!isSendMode) {
			// Only an incoming whisper counts; it is reported as displayed as soon as it is
			// opened.
			if (messageId != null && TimeBombManager.getInstance(this).isWhisper(messageId) && ChatProviderManager.isIncomingMessage(getContentResolver(), messageId)) {
				isWhisper = true;
				JabberLayer.getInstance().setMessageDisplayed(messageId);
			}
		}

		final androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setCustomView(R.layout.actionbar_custom);
			View v = actionBar.getCustomView();
			titleView = v.findViewById(R.id.txtTitle);

			if (isSendMode) {
				titleView.setText(getString(R.string.string_select_location).toUpperCase());
			} else {
				titleView.setText(getString(R.string.string_view_location).toUpperCase());
			}

			v.findViewById(R.id.span).setVisibility(View.VISIBLE);
		}
		if (isWhisper) {
			setActionBarTitle();
			// The first tick runs at once and then every 500 ms until onDestroy cancels the timer.
			timer.schedule(timerTask, 0, 500);
		}
		marker = (ImageView) findViewById(R.id.marker);
		listviewSearchItems = (ListView) findViewById(R.id.listview_serach_items);
		listviewSearchItems.setOnItemClickListener(listClickListener);
		listviewSearchItems.setEnabled(true);

		searchLayout = (ConstraintLayout) findViewById(R.id.searchLayout);
		if (!isSendMode) {
			searchLayout.setVisibility(View.GONE);
		}
		searchLayout.clearFocus();

		mEditSearch = (EditText) findViewById(R.id.editSearch);
		// Only the IME search action is handled; an empty query still hides the keyboard and
		// consumes the event, and a non-empty one clears the field after searching.
		mEditSearch.setOnEditorActionListener(((v, actionId, event) -> {
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				String query = mEditSearch.getText().toString();
				UiUtils.hideOnScreenKeyboard(this, mEditSearch);
				if (!TextUtils.isEmpty(query)) {
					searchLocations(query);
					v.setText("");
				}
				return true;
			}
			return false;
		}));

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		new Geocoder(this, Locale.getDefault());
		// A fix may arrive before the map is ready, so both paths position the camera: the fix
		// handler checks mGoogleMap, and the map callback checks myPosition.
		LocationService.getInstance().setLocationCompleteListener(this);
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_fragment);

		if (mapFragment != null) {
			mapFragment.getMapAsync(googleMap -> {
				// Without either location permission the callback returns early, leaving
				// mGoogleMap null, so later marker and camera calls are skipped.
				if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
						!= PackageManager.PERMISSION_GRANTED && androidx.core.content.ContextCompat.checkSelfPermission(this,
						Manifest.permission.ACCESS_COARSE_LOCATION)
						!= PackageManager.PERMISSION_GRANTED) {
					return;
				}
				if (googleMap != null) {
					mGoogleMap = googleMap;
					// normal map type
					mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

					if (isSendMode) {
						mGoogleMap.setMyLocationEnabled(true);
						if (myPosition != null) {
							mGoogleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(myPosition, 15));
						}
					} else {
						String mediaUrl = ChatProviderManager.getMediaUrl(getContentResolver(), messageId);
						if (mediaUrl != null) {
							// Splits on commas and reads the first two fields as latitude and
							// longitude; any further fields are ignored, and fewer than two closes
							// the screen.
							String[] split = mediaUrl.split(",");

							if (split.length < 2) {
								Toast.makeText(ViewLocationActivity.this,
										this.getResources().getString(R.string.string_cannot_find_location),
										Toast.LENGTH_LONG).show();
								finish();
								return;
							}
							this.myPosition = new LatLng(Float.parseFloat(split[0]), Float.parseFloat(split[1]));
							MarkerOptions markerOptions = new MarkerOptions();
							markerOptions.position(myPosition);
							mGoogleMap.addMarker(markerOptions);
							mGoogleMap.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(myPosition, 15));
							// The centre pin overlay is hidden because a real marker is placed,
							// and gestures are disabled so the view stays on that point.
							marker.setVisibility(View.GONE);
							mGoogleMap.getUiSettings().setAllGesturesEnabled(false);
							listviewSearchItems.setVisibility(View.GONE);
						}
					}
				} else {
					// A null map closes the screen.
					finish();
				}
			});
		}
	}

	public void startLocationService() {
		if (PermissionUtils.hasPermissions(this, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)) {
			LocationService.getInstance().startLocationService(ViewLocationActivity.this);
		} else {
			// The request code 2011 is matched in onRequestPermissionsResult, which retries this
			// method once permission is granted.
			PermissionUtils.requestPermissions(this, 2011, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with unregister in onStop, so PostService is registered only while the screen is
		// visible.
		PostService.register(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onStop() {
		PostService.unregister();
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Cancelling stops further ticks, and nulling the field keeps a second call from touching
		// the timer again.
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
			// Item id 1 also closes the screen; the method reports every item as handled.
			case 1:
				finish();
				break;
			default:
				break;
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 2011:
				// Only the first permission result is checked before location updates start.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// granted.
					startLocationService();
				}
				break;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		UiUtils.hideOnScreenKeyboard(this, mEditSearch);
		// Updates stop on pause and start again in onResume, which asks for permission again if it
		// is still missing.
		LocationService.getInstance().stopLocationService(this);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Clearing first leaves the action bar with no menu items.
		menu.clear();
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		super.onResume();
		startLocationService();
		FirebaseAnalytics tracker = YabbManager.getTracker();
		if (null != tracker) {
			tracker.setCurrentScreen(this, "View Localtion Screen", null);
		}
	}

	/**
	 * Reverse-geocodes a single result and joins its non-empty locality, admin area and country
	 * with ", ", for example "Lyon, Auvergne-Rhône-Alpes, France", or just "France" if only the
	 * country is set. It returns null on no result or on any exception, and an empty string if
	 * none of the three parts is set; it blocks, so it is called from doInBackground.
	 */
	public static String getAddress(Context ctx, double latitude, double longitude) {
		String resultAddress = null;
		try {
			Geocoder geocoder = new Geocoder(ctx, Locale.getDefault());
			List<Address> addressList = geocoder.getFromLocation(latitude, longitude, 1);
			if (!addressList.isEmpty()) {
				Address address = addressList.get(0);
				StringBuilder sb = new StringBuilder();
				if (address.getLocality() != null && address.getLocality().length() > 0) {
					sb.append(address.getLocality());
				}
				if (address.getAdminArea() != null && address.getAdminArea().length() > 0) {
					if (sb.length() > 0) {
						sb.append(", ");
					}
					sb.append(address.getAdminArea());
				}
				if (address.getCountryName() != null && address.getCountryName().length() > 0) {
					if (sb.length() > 0) {
						sb.append(", ");
					}
					sb.append(address.getCountryName());
				}
				resultAddress = sb.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultAddress;
	}

	public static Bitmap getMapImage(Context ctx, double latitude, double longitude, int width, int height) {
		// Locale.US keeps a decimal point in the coordinates so the Static Maps URL parses,
		// whatever the device locale.
		String imgUrl = String.format(Locale.US,
				"https://maps.googleapis.com/maps/api/staticmap?" +
						"center=%f,%f" +
						"&zoom=14" +
						"&size=%dx%d" +
						"&maptype=roadmap" +
						"&sensor=false" +
						"&key=%s",
				latitude, longitude, width, height, ctx.getResources().getString(R.string.google_browse_apiKey));

		Bitmap combined;
		Bitmap map = null;
		try (InputStream in = (InputStream) new URL(imgUrl).getContent()) {
			map = BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// If the download or decode fails, a bundled location drawable is used as the thumbnail
		// instead.
		if (map == null) {
			combined = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.mark_location);
		} else {
			Bitmap pin = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.map_marker_icon);
			combined = overlayMarker(map, pin);
			// The overlay was drawn into a new bitmap, so the downloaded map can be recycled here.
			map.recycle();
		}
		return combined;
	}

	/**
	 * Copies the map into a new bitmap and fits the pin inside a box one third of the map's size
	 * while keeping the pin's aspect ratio. The pin's bottom edge sits at the map centre. For a
	 * 320x240 map and a 48x64 pin, the box is 106.7x80 and is narrowed to 60x80, so dest is
	 * (130,40)-(190,120).
	 */
	public static Bitmap overlayMarker(Bitmap map_bitmap, Bitmap overlay_bitmap) {
		Bitmap mutableBitmap = Bitmap.createBitmap(map_bitmap.getWidth(), map_bitmap.getHeight(), map_bitmap.getConfig());
		Canvas canvas = new Canvas(mutableBitmap);

		canvas.drawBitmap(map_bitmap, 0, 0, null);

		float ww = map_bitmap.getWidth() / 3.0f;
		float hh = map_bitmap.getHeight() / 3.0f;

		float w2 = overlay_bitmap.getWidth();
		float h2 = overlay_bitmap.getHeight();

		if (ww / hh > w2 / h2) {
			ww = hh * w2 / h2;
		} else {
			hh = ww / (w2 / h2);
		}

		Rect source = new Rect(0, 0, overlay_bitmap.getWidth(), overlay_bitmap.getHeight());

		Rect dest = new Rect((int) (map_bitmap.getWidth() / 2 - ww / 2), (int) (map_bitmap.getHeight() / 2 - hh),

				(int) (map_bitmap.getWidth() / 2 + ww / 2), map_bitmap.getHeight() / 2);

		canvas.drawBitmap(overlay_bitmap, source, dest, null);

		return mutableBitmap;
	}

	@Override
	public void OnLocationCompleteListener(Location location) {
		if (location == null)
			return;

		double lat = location.getLatitude();
		double lng = location.getLongitude();

		if (!isSendMode)
			return;

		myPosition = new LatLng(lat, lng);

		if (mGoogleMap != null) {
			mGoogleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(myPosition, 15));
		}
		listviewSearchItems.setVisibility(View.VISIBLE);

		// A null query selects the nearby search around myPosition.
		searchLocations(null);

		setBottomListViewContent();
	}

	/**
	 * Clears old results and shows the searching row before building either a nearby-search URL
	 * (1000 m around myPosition) or a text-search URL. Without a position, the nearby search is
	 * dropped and the list shows no matches.
	 */
	public void searchLocations(String query) {
		isSearching = true;
		showPlaces = true;
		locations.clear();
		setBottomListViewContent();

		StringBuilder url;
		if (query == null) {
			if (myPosition == null) {
				isSearching = false;
				setBottomListViewContent();
				return;
			}
			url = new StringBuilder("https://maps.googleapis.com/maps/api/place/search/json?");
			url.append("location=");
			url.append(myPosition.latitude);
			url.append(",");
			url.append(myPosition.longitude);
			url.append("&radius=1000");
			url.append("&sensor=true");
		} else {
			query = query.trim();
			try {
				// URLEncoder turns spaces into "+"; the catch does the same replacement by hand.
				query = URLEncoder.encode(query, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				query = query.replace(" ", "+");
			}
			url = new StringBuilder("https://maps.googleapis.com/maps/api/place/textsearch/json?");
			url.append("query=");
			url.append(query);
		}
		url.append("&key=");
		url.append(getResources().getString(R.string.google_browse_apiKey));
		if (placesTask != null) {
			placesTask.cancel(true);
		}
		placesTask = null;

		placesTask = new PlacesTask(this);

		placesTask.execute(url.toString());
	}

	/**
	 * Row 0 is always the send row. Row 1 reads searching, no matches, hide places or show places,
	 * and the place names follow only while showPlaces is true. For example, three results shown
	 * give five rows.
	 */
	public void setBottomListViewContent() {
		ArrayList<String> llItems = new ArrayList<String>();
		llItems.add(getString(R.string.string_send_your_location));

		if (!isSearching) {
			if (locations.size() == 0) {
				llItems.add(getString(R.string.string_no_matches));
			} else if (showPlaces) {
				llItems.add(getString(R.string.string_hide_places));
			} else {
				llItems.add(getString(R.string.string_show_places));
			}
		} else {
			llItems.add(getString(R.string.string_search__));
		}

		if (showPlaces) {
			for (LocationItem li : locations) {
				// "%100s" with an empty argument appends 100 spaces after each name.
				llItems.add(String.format("%s%100s", li.name, ""));
			}
		}

		listAdapter = new ArrayAdapter<String>(this, R.layout.item_location_listview, llItems);

		listviewSearchItems.setAdapter(listAdapter);
		listviewSearchItems.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	}

	/**
	 * Clearing first removes the previous markers, then adds one marker per place titled "name :
	 * vicinity", where a missing vicinity reads "-NA-".
	 */
	public void addMarkers() {
		if (mGoogleMap == null)
			return;

		mGoogleMap.clear();
		MarkerOptions markerOptions;

		for (int i = 0; i < locations.size(); i++) {
			markerOptions = new MarkerOptions();

			double lat1 = locations.get(i).latitude;
			double lng1 = locations.get(i).longitude;
			String name = locations.get(i).name;
			String vicinity = locations.get(i).vicinity;

			markerOptions.position(new LatLng(lat1, lng1));
			markerOptions.title(name + " : " + vicinity);
			mGoogleMap.addMarker(markerOptions);
		}
	}

	/**
	 * Joins the response lines without line breaks. An error while reading is printed and returns
	 * "" (or any text read before it), while an exception from opening or connecting reaches the
	 * caller; the connection is disconnected in every case once connect has succeeded.
	 */
	public final String downloadUrl(String strUrl) throws IOException {
		String data = "";

		HttpURLConnection urlConnection = (HttpURLConnection) new URL(strUrl).openConnection();
		urlConnection.connect();
		try (InputStream iStream = urlConnection.getInputStream();
			 BufferedReader br = new BufferedReader(new InputStreamReader(iStream))) {
			StringBuilder sb = new StringBuilder();

			String line = "";
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
			data = sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			urlConnection.disconnect();
		}
		return data;
	}

	/**
	 * Parses the Places JSON off the main thread, then on the main thread replaces locations,
	 * redraws markers and clears the searching state.
	 */
	public static class ParserTask
			extends AsyncTask<String, Integer, List<HashMap<String, String>>> {
		public WeakReference<ViewLocationActivity> activityReference;
		public JSONObject jObject;

		public ParserTask(ViewLocationActivity activity) {
			super();
			activityReference = new WeakReference<>(activity);
		}

		@Override
		public List<HashMap<String, String>> doInBackground(
				String... jsonData) {
			List<HashMap<String, String>> places = null;
			PlaceJSONParser placeJsonParser = new PlaceJSONParser();

			try {
				// Any parse failure, including a response without "results", leaves places null.
				jObject = new JSONObject(jsonData[0]);

				places = placeJsonParser.parse(jObject);

			} catch (Exception e) {
			}
			return places;
		}

		@Override
		public void onPostExecute(List<HashMap<String, String>> list) {
			ViewLocationActivity activity = activityReference.get();
			if (activity == null || activity.isFinishing()) {
				return;
			}

			activity.locations.clear();

			// A null list leaves locations empty, so the list shows no matches.
			for (int i = 0; list != null && i < list.size(); i++) {
				HashMap<String, String> hmPlace = list.get(i);

				double lat = Double.parseDouble(hmPlace.get("lat"));

				double lng = Double.parseDouble(hmPlace.get("lng"));

				String name = hmPlace.get("place_name");
				String vicinity = hmPlace.get("vicinity"); // -NA-
				String place_id = hmPlace.get("place_id");

				LocationItem li = new LocationItem();
				li.name = name;
				li.vicinity = vicinity;
				li.latitude = lat;
				li.longitude = lng;
				li.placeId = place_id;

				activity.locations.add(li);
			}

			activity.addMarkers();

			activity.isSearching = false;
			activity.setBottomListViewContent();
		}
	}

	/**
	 * Runs on the PlaceDetailsTask background thread and requests Place Details for one id. It
	 * returns {name, url}, or null when the download or parsing fails or either field is missing,
	 * since getString throws on a missing key.
	 */
	public String[] queryGooglePlusInfo(String placeId) {
		String googleApiUrl = String.format("https://maps.googleapis.com/maps/api/place/details/json?placeid=%s&key=%s", placeId, getResources().getString(R.string.google_browse_apiKey));

		String jsonData = null;
		try {
			jsonData = downloadUrl(googleApiUrl);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (jsonData == null)
			return null;
		try {
			JSONObject jObject = new JSONObject(jsonData);
			JSONObject result = jObject.getJSONObject("result");
			String urlString = result.getString("url");
			String name = result.getString("name");
			if (urlString == null || name == null)
				return null;
			return new String[]{name, urlString};
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Shows a progress dialog while place details load, then always starts sendLocationInfo with
	 * the stored coordinates, adding the name and url only when they were found.
	 */
	public static class PlaceDetailsTask extends AsyncTask<Void, Void, String[]> {
		public double lat = 0, lng = 0;
		public String placeId;
		public ProgressDialog mLoadingDialog;
		public WeakReference<ViewLocationActivity> activityReference;

		public PlaceDetailsTask(ViewLocationActivity activity, double lat, double lng, String placeId) {
			activityReference = new WeakReference<>(activity);
			mLoadingDialog = new ProgressDialog(activity);
			this.lat = lat;
			this.lng = lng;
			this.placeId = placeId;
		}

		@Override
		public void onPreExecute() {
			mLoadingDialog.show();
		}

		@Override
		public String[] doInBackground(Void... params) {
			ViewLocationActivity activity = activityReference.get();
			if (activity == null || activity.isFinishing())
				return null;
			return activity.queryGooglePlusInfo(placeId);
		}

		@Override
		public void onPostExecute(String[] result) {
			try {
				// Dismissal is guarded because the dialog's window may already be gone by the time
				// the task ends.
				mLoadingDialog.dismiss();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			ViewLocationActivity activity = activityReference.get();
			if (activity == null || activity.isFinishing()) {
				return;
			}
			if (result != null) {
				new sendLocationInfo(activity, (float) lat, (float) lng, null, result[0], result[1]).execute();
			} else {
				new sendLocationInfo(activity, (float) lat, (float) lng, null, null, null).execute();
			}
		}
	}

	/**
	 * Downloads the raw Places JSON and hands it to a new ParserTask. The list leaves the
	 * searching state here already and is rebuilt again when parsing completes; a null result
	 * (failed download or closed activity) skips parsing.
	 */
	public static class PlacesTask extends AsyncTask<String, Integer, String> {

		public String data = null;
		public WeakReference<ViewLocationActivity> activityReference;

		public PlacesTask(ViewLocationActivity activity) {
			super();
			activityReference = new WeakReference<>(activity);
		}

		@Override
		public String doInBackground(String... url) {
			ViewLocationActivity activity = activityReference.get();
			if (activity == null || activity.isFinishing()) {
				return null;
			}
			try {
				data = activity.downloadUrl(url[0]);

			} catch (Exception e) {
			}
			return data;
		}

		@Override
		public void onPostExecute(String result) {
			ViewLocationActivity activity = activityReference.get();
			if (activity == null || activity.isFinishing()) {
				return;
			}

			ParserTask parserTask = new ParserTask(activity);

			if (result != null) {
				parserTask.execute(result);
			}

			activity.isSearching = false;
			activity.setBottomListViewContent();
		}
	}

	/**
	 * Builds the result Intent on a background thread, returns it with RESULT_OK and closes the
	 * activity.
	 */
	public static class sendLocationInfo extends AsyncTask<Void, Void, Intent> {
		public float latitude;
		public float longitude;
		public Bitmap _thumb_bmp;

		public String gplus_name;
		public String gplus_url;

		public ProgressDialog mLoadingDialog;
		public WeakReference<ViewLocationActivity> activityReference;

		public sendLocationInfo(ViewLocationActivity activity, float lat, float lng, Bitmap thumb, String gname, String gurl) {
			super();
			activityReference = new WeakReference<>(activity);
			mLoadingDialog = new ProgressDialog(activity);
			latitude = lat;
			longitude = lng;
			_thumb_bmp = thumb;

			gplus_name = gname;
			gplus_url = gurl;
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			mLoadingDialog.show();
		}

		@Override
		public Intent doInBackground(Void... arg0) {
			ViewLocationActivity activity = activityReference.get();

			if (activity == null || activity.isFinishing()) {
				return null;
			}

			String addressString = getAddress(activity, latitude, longitude);

			// Prefers the place name, placed above the geocoded address when both exist, for
			// example "Cafe X\nParis, Île-de-France, France"; with neither, the generic location
			// string is used.
			if (addressString == null) {
				if (gplus_name != null) {
					addressString = gplus_name;
				} else {
					addressString = activity.getString(R.string.string_location);
				}
			} else {
				if (gplus_name != null) {
					addressString = gplus_name + "\n" + addressString;
				}
			}

			Bitmap thumb;
			// Each caller shown passes a null thumbnail, so the Static Maps image is fetched every
			// time.
			if (_thumb_bmp != null) {
				thumb = _thumb_bmp;
			} else {
				thumb = getMapImage(activity, latitude, longitude, 320, 240);
			}

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Compressed as JPEG at quality 85 and sent as Base64 along with its width and height.
			thumb.compress(Bitmap.CompressFormat.JPEG, 85, baos);
			byte[] tmp = baos.toByteArray();
			String imageBase64 = Base64Utils.encode(tmp);
			String getLatitude;
			String getLongitude;
			if (gplus_name != null) {
				String encodedName = Base64Utils.encode(gplus_name);
				String encodedUrl = Base64Utils.encode(gplus_url);

				// The default locale may print a decimal comma, so commas are replaced with dots
				// so that commas only separate fields; for example, "48,137154" becomes
				// "48.137154".
				getLatitude = String.format(Locale.getDefault(), "%f", latitude);
				getLongitude = String.format(Locale.getDefault(), "%f", longitude);

				getLatitude = getLatitude.replace(",", ".");
				getLongitude = getLongitude.replace(",", ".");
				// getLatitude is reused to hold the whole location string, "lat,lng" plus the
				// Base64-encoded name and url when a place was chosen.
				getLatitude = String.format("%s,%s,%s,%s", getLatitude, getLongitude, encodedName, encodedUrl);
			} else {
				getLatitude = String.format(Locale.getDefault(), "%f", latitude);
				getLongitude = String.format(Locale.getDefault(), "%f", longitude);

				getLatitude = getLatitude.replace(",", ".");
				getLongitude = getLongitude.replace(",", ".");
				getLatitude = String.format("%s,%s", getLatitude, getLongitude);
			}
			Intent data = new Intent();
			data.putExtra("address", addressString);
			data.putExtra("location", getLatitude);
			data.putExtra("thumb", imageBase64);
			data.putExtra("width", thumb.getWidth());
			data.putExtra("height", thumb.getHeight());
			return data;
		}

		@Override
		public void onPostExecute(Intent data) {
			super.onPostExecute(data);
			try {
				mLoadingDialog.dismiss();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			ViewLocationActivity activity = activityReference.get();
			if (activity == null || activity.isFinishing())
				return;

			activity.setResult(RESULT_OK, data);
			activity.finish();
		}
	}

	/**
	 * A negative timeout leaves the title unchanged; otherwise the view-location text is followed
	 * by the count, so 12 shows as "…(12)".
	 */
	public void setActionBarTitle() {
		int progress = TimeBombManager.getInstance(ViewLocationActivity.this).getWhisperTimeout(messageId);
		if (progress < 0) {
			return;
		}
		String title = String.format(Locale.getDefault(), "%s(%d)", getString(R.string.string_view_location), progress);
		titleView.setText(title);
	}

	/**
	 * Created with every instance, but scheduled only for whispers.
	 */
	public Timer timer = new Timer();
	public TimerTask timerTask = new TimerTask() {
		@Override
		public void run() {
			// TimerTask runs on the timer's own thread, so it only posts message 1 to the handler,
			// which updates the UI on the main thread.
			if (isFinishing()) {
				return;
			}
			Message signal = new Message();
			signal.what = 1;
			handler.sendMessage(signal);
		}
	};


	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				int progress = TimeBombManager.getInstance(ViewLocationActivity.this).getWhisperTimeout(messageId);
				if (progress == 0) {
					whisperHitCount++;
				}
				if (whisperHitCount > 2) {
					finish();
				} else {
					setActionBarTitle();

				}
			}
			super.handleMessage(msg);
		}

	};

	/**
	 * One place result, filled from the map produced by PlaceJSONParser.
	 */
	public static class LocationItem {
		public double latitude;
		public double longitude;
		public String vicinity;
		public String name;
		public String placeId;
	}

	/**
	 * Turns each entry of "results" into a map with keys place_name, vicinity, lat, lng, and
	 * place_id when present.
	 */
	public static class PlaceJSONParser {
		public List<HashMap<String, String>> parse(JSONObject jObject) {
			JSONArray jPlaces = null;
			try {
				jPlaces = jObject.getJSONArray("results");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return getPlaces(jPlaces);
		}

		public final List<HashMap<String, String>> getPlaces(JSONArray jPlaces) {
			int placesCount = jPlaces.length();
			List<HashMap<String, String>> placesList = new ArrayList<HashMap<String, String>>();
			HashMap<String, String> place = null;

			for (int i = 0; i < placesCount; i++) {
				try {
					// An entry whose read throws JSONException is skipped and the loop continues.
					place = getPlace((JSONObject) jPlaces.get(i));
					placesList.add(place);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return placesList;
		}

		public final HashMap<String, String> getPlace(JSONObject jPlace) {

			HashMap<String, String> place = new HashMap<String, String>();
			// Missing name or vicinity becomes "-NA-"; a missing place_id key is simply left out.
			String placeName = "-NA-";
			String vicinity = "-NA-";
			String placeId = null;
			String latitude = "";
			String longitude = "";

			try {
				if (!jPlace.isNull("name")) {
					placeName = jPlace.getString("name");
				}

				if (!jPlace.isNull("vicinity")) {
					vicinity = jPlace.getString("vicinity");
				}

				if (!jPlace.isNull("place_id")) {
					placeId = jPlace.getString("place_id");
				}

				// Coordinates stay as text for ParserTask to parse, and the puts come after these
				// reads, so an entry without geometry yields an empty map.
				latitude = jPlace.getJSONObject("geometry").getJSONObject("location").getString("lat");

				longitude = jPlace.getJSONObject("geometry").getJSONObject("location").getString("lng");

				place.put("place_name", placeName);
				place.put("vicinity", vicinity);
				if (placeId != null) {
					place.put("place_id", placeId);
				}
				place.put("lat", latitude);
				place.put("lng", longitude);

			} catch (JSONException e) {
				e.printStackTrace();
			}
			return place;
		}
	}
}
