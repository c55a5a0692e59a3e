/*
 * Lets the user choose three to five passions from a loaded list shown as selectable tags, and
 * returns the choice to the caller. onCreate sets up the action bar, takes the current user from
 * Connect or from disk, and installs a tag click handler that caps the selection at five. loadData
 * fetches the passions through PassionManager, builds one tag per JSON object with colours that
 * depend on dark mode, and preselects tags whose id is among the user's stored passions. The Done
 * item maps the selected names back to ids through arrayPassions and returns both arrays with
 * RESULT_OK, while Up and Back return RESULT_CANCELED.
 */
package com.quametro.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.MenuItemCompat;

import co.lujun.androidtagview.TagContainerLayout;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quametro.R;
import com.quametro.connect.Connect;
import com.quametro.connect.WeLikeUser;
import com.quametro.manager.ColorManager;
import com.quametro.manager.PassionManager;
import com.quametro.manager.YabbManager;

import co.lujun.androidtagview.TagView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectPassionActivity extends CommonActionBarActivity {

    /**
     * Holds the loaded JSON objects, each read for "id" and "name". Tag positions match its
     * indexes because tags are built from it in order.
     */
    public JSONArray arrayPassions;
    public TagContainerLayout mTagContainerLayout;
    public TextView  txtSelectedCount;

    public WeLikeUser currentUser;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_select_passion);
        
        androidx.appcompat.app.ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowCustomEnabled(true);
            ab.setCustomView(R.layout.actionbar_custom);
            final View customNav = ab.getCustomView();
            ((TextView) customNav.findViewById(R.id.txtTitle)).setText(getString(R.string.string_passions).toUpperCase());
        }

        // Falls back to the copy saved on disk when Connect has no current user in memory.
        currentUser = Connect.getInstance(this).getCurrentUser();
        if (currentUser == null) {
            currentUser = WeLikeUser.loadFromDisk(this);
        }

        txtSelectedCount = findViewById(R.id.txtSelectedCount);

        mTagContainerLayout = findViewById(R.id.tagcontainerLayout);
        mTagContainerLayout.setOnTagClickListener(new TagView.OnTagClickListener() {

            @Override
            public void onTagClick(int position, String text) {
                // The tag is toggled first and the count checked afterwards, so a sixth selection
                // is toggled straight back. For example, with five selected, tapping a sixth gives
                // a size of 6, the tap is undone, and the label stays at (5/5).
                mTagContainerLayout.toggleSelectTagView(position);
                final List<Integer> positions = mTagContainerLayout.getSelectedTagViewPositions();

                if (positions.size() > 5) {
                    mTagContainerLayout.toggleSelectTagView(position);
                } else {
                    txtSelectedCount.setText(String.format(Locale.getDefault(), "(%d/5)", positions.size()));
                }

            }

            @Override
            public void onTagLongClick(int position, String text) {
            }

            @Override
            public void onSelectedTagDrag(int position, String text) {
            }

            @Override
            public void onTagCrossClick(int position) {
            }
        });

        loadData();
    }
    
    public final void loadData() {
        
        showProgress();
        
        // The progress indicator is dismissed before the result is checked. A null array, meaning
        // the load failed, closes the screen.
        PassionManager.getInstance(this).loadPassions(arr -> {
                
                dismissProgress();
                
                if (arr == null) {
                    finish();
                } else {
                    try {
                        arrayPassions = arr;
                        List<Integer> selectedPositions = new ArrayList<Integer>();
                        List<int[]> colorArr = new ArrayList<>();
                        List<String> arrPassions = new ArrayList<String>();
                        
                        for (int i = 0; i < arrayPassions.length(); i++) {
                            final JSONObject obj = arrayPassions.getJSONObject(i);
                            final String passID = obj.getString("id");
                            arrPassions.add(obj.getString("name"));

                            // The string id is matched against the user's stored passions.
                            // currentUser must be non-null by this point.
                            if (currentUser.passions.contains(passID)) {
                                selectedPositions.add(i);
                            }
                                                        
                            // Adds one six-colour array per tag, in the same order as arrPassions:
                            // one fixed set for dark mode, and otherwise a set that includes the
                            // selected toolbar colour.
                            if(YabbManager.getInstance().isDarkMode(SelectPassionActivity.this))
                                colorArr.add(new int[]{android.graphics.Color.TRANSPARENT,
                                        android.graphics.Color.WHITE, android.graphics.Color.WHITE, android.graphics.Color.WHITE,
                                        android.graphics.Color.GRAY, android.graphics.Color.GRAY});
                            else
                                colorArr.add(new int[]{android.graphics.Color.WHITE,
                                        android.graphics.Color.GRAY, android.graphics.Color.GRAY, android.graphics.Color.WHITE,
                                        ColorManager.getInstance().getSelectedToolbarColor(),
                                        ColorManager.getInstance().getSelectedToolbarColor()});

                        }
                        
                        mTagContainerLayout.setTags(arrPassions, colorArr);
                        
                        // Selection runs after setTags because the positions refer to the tags
                        // just created.
                        for(Integer position : selectedPositions) {
                            mTagContainerLayout.selectTagView(position);
                        }
                        
                        // The count comes from the positions actually selected, so stored ids
                        // missing from the loaded list are not counted.
                        txtSelectedCount.setText(String.format(Locale.getDefault(), "(%d/5)", selectedPositions.size()));
                        
                    } catch (JSONException e) {
                        finish();
                    }
                }
        });
    }

    @Override
    public void onBackPressed() {
        // Leaving with Back reports RESULT_CANCELED, just like the Up button.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();

        FirebaseAnalytics tracker = YabbManager.getTracker();
        if (tracker != null) {
            tracker.setCurrentScreen(this, "Select Passion Screen", null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides any open soft keyboard whenever the screen loses the foreground.
        hideSoftKeyboard();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
        }
        
         else if (item.getItemId() == 1) {
            
            // Item id 1 is the Done action added in onPrepareOptionsMenu.
            final List<String> tags = mTagContainerLayout.getSelectedTagViewText();
            // Fewer than three selections shows a warning and keeps the screen open without
            // setting a result.
            if ((tags == null || tags.size() < 3)) {
                showWarning();
                return false;
            }
            String[] values = new String[tags.size()];
            tags.toArray(values);

            final List<Integer> passionIds = new ArrayList<>();
            try {
                // Each selected name takes the id of the first passion with an equal name. A name
                // with no match adds no id, so passionIds can end up shorter than values.
                for (String tag : tags) {
                    for (int i = 0; i < arrayPassions.length(); i++) {

                        final JSONObject obj = arrayPassions.getJSONObject(i);
                        final String pName = obj.getString("name");

                        if (tag.equals(pName)) {
                            passionIds.add(obj.getInt("id"));
                            break;
                        }
                    }
                }
            } catch (JSONException e) {
                // A JSON error leaves the screen open and sets no result.
                return false;
            }

            Intent intent = new Intent();
            intent.putExtra("passions_ids", toIntArray(passionIds));
            intent.putExtra("passions_names", values);
            setResult(RESULT_OK, intent);
            finish();
        }
         
        return true;
    }
    
    /**
     * Unboxes each element in list order, so a null element would throw.
     */
    public int[] toIntArray(List<Integer> list){
        int[] ret = new int[list.size()];
        int i = 0;
        for(Integer e : list)  
            ret[i++] = e;
        return ret;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Clearing first means each preparation shows exactly one Done item, always in the action
        // bar.
        menu.clear();
        MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 1, Menu.NONE, R.string.string_done), MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onPrepareOptionsMenu(menu);
    }

    public void showWarning() {

        View dv = LayoutInflater.from(this).inflate(R.layout.dialog_simple_message, null);
        ((TextView)dv.findViewById(R.id.txtTitle)).setText(R.string.string_set_passion_warning_title);
        ((TextView)dv.findViewById(R.id.txtMessage)).setText(R.string.string_set_passion_warning_message);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dv);
        builder.setCancelable(true);
        final AlertDialog dlg = builder.create();

        Button btnConfirm = dv.findViewById(R.id.btnOK);
        // Any RuntimeException from dismissing the dialog is caught and ignored.
        btnConfirm.setOnClickListener(v -> {
            try {
                dlg.dismiss();
            } catch (RuntimeException re) {
                // do nothing
            }
        });
        dlg.show();
    }


}
