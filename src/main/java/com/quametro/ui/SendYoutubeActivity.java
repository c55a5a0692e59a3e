/*
 * Searches the YouTube Data API search endpoint and lists the result titles. Tapping a title
 * remembers that result's JSON and opens CheckYoutubeActivity with its video id and title. When
 * that screen returns RESULT_OK, the remembered result is turned into the chat's extras and this
 * screen finishes with them. The remembered choice is saved as a JSON string, so it survives the
 * activity being recreated while the check screen is open.
 */
package com.quametro.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.quametro.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import cz.msebera.android.httpclient.Header;

/**
 * Picks a YouTube video to send in a chat: the user searches YouTube, previews a result in
 * CheckYoutubeActivity and, on sending there, this screen returns to the chat the extras that
 * ChatBaseActivity reads: "comment" (the video's title), "thumb", "width" and "height" (its large
 * thumbnail), "video-id" and "thumbnail-url" (its small thumbnail).
 */
public class SendYoutubeActivity extends CommonActionBarActivity {

    public static final String SEARCH_URL = "https://www.googleapis.com/youtube/v3/search";
    public static final int REQUEST_CHECK = 1;

    /**
     * Kept index-aligned with the adapter's titles: list position n is mResults.get(n). Both are
     * cleared and refilled together on each search.
     */
    public final List<JSONObject> mResults = new ArrayList<>();
    public ArrayAdapter<String> mAdapter;
    /**
     * The result last opened for checking, read back in onActivityResult to build the reply.
     */
    public JSONObject mChosen;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored first so that a result delivered after recreation still finds the chosen video.
        // A malformed string only prints the error and leaves mChosen null, and the returned
        // result is then ignored.
        if (savedInstanceState != null && savedInstanceState.getString("chosen") != null) {
            try {
                mChosen = new JSONObject(savedInstanceState.getString("chosen"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setCustomView(R.layout.actionbar_custom);
            TextView titleView = actionBar.getCustomView().findViewById(R.id.txtTitle);
            titleView.setText(getString(R.string.string_send_youtube_video).toUpperCase());
        }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        final EditText search = new EditText(this);
        search.setSingleLine(true);
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        root.addView(search, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        ListView list = new ListView(this);
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(mAdapter);
        // A height of 0 with weight 1 lets the list take all the space left below the search
        // field.
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);

        search.setOnEditorActionListener((TextView v, int actionId, KeyEvent event) -> {
            String query = v.getText().toString().trim();
            if (query.isEmpty()) {
                // Returning false for a blank query leaves the editor action unhandled, so no
                // request is sent.
                return false;
            }
            search(query);
            return true;
        });

        list.setOnItemClickListener((parent, view, position, id) -> {
            mChosen = mResults.get(position);
            Intent intent = new Intent(this, CheckYoutubeActivity.class);
            intent.putExtra("video_id", mChosen.optJSONObject("id").optString("videoId"));
            intent.putExtra("video_title", mChosen.optJSONObject("snippet").optString("title"));
            startActivityForResult(intent, REQUEST_CHECK);
        });
    }

    /** Searches YouTube for videos matching query and lists their titles. */
    public void search(String query) {
        RequestParams params = new RequestParams();
        params.put("part", "snippet");
        params.put("type", "video");
        // Asks for at most 25 items, and no later pages are ever requested.
        params.put("maxResults", "25");
        params.put("q", query);
        // The API key is read from a string resource and sent as a query parameter.
        params.put("key", getString(R.string.google_api_key));
        new AsyncHttpClient().get(this, SEARCH_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                // Old results are cleared before parsing. If parsing throws midway, only the items
                // read before the error stay listed, still aligned because each item goes into
                // both lists together.
                mResults.clear();
                mAdapter.clear();
                try {
                    // The body is decoded as UTF-8. Each element of items has an id object holding
                    // videoId and a snippet holding title and thumbnails, and the click and result
                    // handlers read these.
                    JSONArray items = new JSONObject(new String(body, "UTF-8")).getJSONArray("items");
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        mResults.add(item);
                        mAdapter.add(item.getJSONObject("snippet").getString("title"));
                    }
                } catch (JSONException | java.io.UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
                // On failure the previous results stay listed, and only a toast with the error
                // message appears.
                Toast.makeText(SendYoutubeActivity.this, error.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled check, a different request code or no remembered choice all leave this
        // screen open without a result.
        if (requestCode != REQUEST_CHECK || resultCode != RESULT_OK || mChosen == null) {
            return;
        }
        JSONObject snippet = mChosen.optJSONObject("snippet");
        JSONObject thumbnails = snippet.optJSONObject("thumbnails");
        // The high thumbnail supplies the large image and its size, while default supplies the
        // small one sent as thumbnail-url.
        JSONObject high = thumbnails.optJSONObject("high");
        Intent result = new Intent();
        result.putExtra("comment", snippet.optString("title"));
        result.putExtra("thumb", high.optString("url"));
        result.putExtra("width", high.optInt("width"));
        result.putExtra("height", high.optInt("height"));
        result.putExtra("video-id", mChosen.optJSONObject("id").optString("videoId"));
        result.putExtra("thumbnail-url", thumbnails.optJSONObject("default").optString("url"));
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mChosen != null) {
            outState.putString("chosen", mChosen.toString());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }
}
