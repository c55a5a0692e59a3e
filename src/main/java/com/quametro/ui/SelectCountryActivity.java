/*
 * Lets the user pick a country dialling entry from an alphabetical list and returns the choice to
 * the caller. onCreate reads the current selection from the launching intent, builds Entry objects
 * from four parallel lists, sorts them by country name and shows them in an indexable list with
 * letter headers; onStart then scrolls to the current entry. Typing in the search field filters
 * entries by case-insensitive substring into a second list view that replaces the main one.
 * Tapping a row in either list returns country, idd, ccode and flag with RESULT_OK, while the Up
 * button returns RESULT_CANCELED.
 */
package com.quametro.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.Space;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quametro.R;
import com.quametro.manager.YabbManager;
import com.quametro.ui.widget.IndexableListView;
import com.quametro.util.ButtonAwesome;
import com.quametro.util.PhoneNumberIsoUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class SelectCountryActivity extends CommonActionBarActivity {

    /**
     * The caller's current selection, used to scroll to it in onStart and to draw the check mark
     * in getView; mCurrentFlag is -1 when the intent carries no flag extra.
     */
    public String mCurrentCountry;
    public String mCurrentIdd;
    public String mCurrentIcc;
    public Integer mCurrentFlag;

    public IndexableListView list;
    public ListView searchListView;

    /**
     * entries is the full list, sorted by country; searchEntries holds the matches of the latest
     * query and is cleared at the start of every search, and getView reads from it whenever it is
     * non-empty.
     */
    public List<Entry> entries;
    public List<Entry> searchEntries;

    public EditText editSearch;
    public TextView txtHint;
    public Button btnCancel;

    public final void initActionBar() {

        androidx.appcompat.app.ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowCustomEnabled(true);
            ab.setCustomView(R.layout.actionbar_custom);
            final View customNav = ab.getCustomView();
            ((TextView) customNav.findViewById(R.id.txtTitle)).setText(getString(R.string.string_select_country).toUpperCase());
            ((Space) customNav.findViewById(R.id.span)).setVisibility(View.VISIBLE);
        }
    }

    /**
     * The four lists are read at the same index, so they must line up and each must be at least as
     * long as the idd list, which sets the count. Sorting by name is needed both for the letter
     * headers, which compare neighbouring rows, and for the binary search in onStart.
     */
    public final void initEntries() {
        final List<String> countries = PhoneNumberIsoUtils.getCountriesList();
        final List<String> idd = PhoneNumberIsoUtils.getIddList();
        final List<String> icc = PhoneNumberIsoUtils.getIccList();
        final List<Integer> flags = PhoneNumberIsoUtils.getFlagList();

        final int length = idd.size();

        entries = new ArrayList<>(length);
        searchEntries = new ArrayList<>();

        for (int i = 0; i < length; i++) {
            entries.add(new Entry(countries.get(i), idd.get(i), icc.get(i), flags.get(i)));
        }

        // Sort entries
        Collections.sort(entries, new EntryComparator());
    }

    /**
     * Fast scroll draws its index from the adapter's SectionIndexer methods below.
     */
    public final void initList() {
        final Adapter adapter = new Adapter(this, R.layout.item_country_code, entries);
        list = findViewById(android.R.id.list);
        list.setAdapter(adapter);
        list.setFastScrollEnabled(true, true);
    }

    public final void initListeners() {

        // Position indexes entries directly because this list's adapter is always built over
        // entries.
        list.setOnItemClickListener((parent, view, position, id) -> {
            final Entry item = entries.get(position);
            final Intent output = new Intent();
            output.putExtra("country", item.country);
            output.putExtra("idd", item.idd);
            output.putExtra("ccode", item.ccode);
            output.putExtra("flag", item.flag);
            setResult(RESULT_OK, output);
            finish();
        });
    }

    public final void initUI() {

        searchListView = findViewById(R.id.searchListView);
        // Same result extras as the main list, with the same keys that onCreate reads from the
        // launching intent, but indexed into the current search matches.
        searchListView.setOnItemClickListener((parent, view, position, id) -> {
            final Entry item = searchEntries.get(position);
            final Intent output = new Intent();
            output.putExtra("country", item.country);
            output.putExtra("idd", item.idd);
            output.putExtra("ccode", item.ccode);
            output.putExtra("flag", item.flag);
            setResult(RESULT_OK, output);
            finish();
        });

        txtHint = findViewById(R.id.txtHint);
        txtHint.setHint(R.string.string_search_country_to_call);

        btnCancel = findViewById(R.id.btnCancel);
        // Clearing the text fires afterTextChanged with an empty string, which makes performSearch
        // restore the full list.
        btnCancel.setOnClickListener(v -> {
            editSearch.setText("");
            txtHint.setVisibility(View.GONE);

            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editSearch.getWindowToken(), 0);
        });

        editSearch = findViewById(R.id.editSearch);
        // Only the Done action is consumed; returning false lets other editor actions take their
        // default handling.
        editSearch.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // hide virtual keyboard
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editSearch.getWindowToken(), 0);
                return true;
            }
            return false;
        });
        editSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // ignore
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // ignore
            }

            @Override
            public void afterTextChanged(Editable s) {
                performSearch(s.toString());
            }
        });

        // Global layout fires on every layout pass, so the cancel button shows and hides as the
        // keyboard opens and closes.
        editSearch.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            if (isKeyboardShown(editSearch.getRootView())) {
                btnCancel.setVisibility(View.VISIBLE);
            } else {
                btnCancel.setVisibility(View.GONE);
            }
        });

        // Starting without focus and with the keyboard state hidden keeps the keyboard closed when
        // the screen first opens.
        editSearch.clearFocus();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Compares how far the visible window frame falls short of the root view's bottom, in dp,
     * against a fixed threshold. For example, at density 2.0 a 600 px gap is 300 dp, which is
     * above 128, so the keyboard counts as shown.
     */
    public final boolean isKeyboardShown(View rootView) {

        /* the keyboard counts as shown once the visible frame shrinks by more than this many dp */
        final int softKeyboardHeight = 128;

        Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);
        DisplayMetrics dm = rootView.getResources().getDisplayMetrics();
        int heightDiff = rootView.getBottom() - r.bottom;

        float dp = heightDiff / dm.density;

        return dp > softKeyboardHeight;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_country);

        // getIntExtra autoboxes into the Integer field, and -1 is the value when no flag was
        // passed.
        mCurrentCountry = getIntent().getStringExtra("country");
        mCurrentIdd = getIntent().getStringExtra("idd");
        mCurrentIcc = getIntent().getStringExtra("ccode");
        mCurrentFlag = getIntent().getIntExtra("flag", -1);

        // initList must run before initListeners, because initListeners attaches to the list field
        // that initList assigns.
        initActionBar();
        initUI();
        initEntries();
        initList();
        initListeners();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The 200 ms delay hides the keyboard again after resume. The Handler posts to the looper
        // of the thread that calls onResume.
        new Handler().postDelayed(() -> {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editSearch.getWindowToken(), 0);
        }, 200);

        FirebaseAnalytics tracker = YabbManager.getTracker();
        if (tracker != null) {
            tracker.setCurrentScreen(this, "Select Country Screen", null);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (mCurrentCountry != null) {
            // The probe Entry only needs the country, because the comparator compares nothing else
            // and entries was sorted with the same comparator. The returned index goes straight to
            // setSelection.
            final int selectedIndex = Collections.binarySearch(entries, new Entry(mCurrentCountry, mCurrentIdd, mCurrentIcc, mCurrentFlag)
                    , new EntryComparator());
            list.setSelection(selectedIndex);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Orders entries by String.compareTo on the country name, which is case-sensitive and compares
     * UTF-16 code units.
     */
    public static class EntryComparator implements Comparator<Entry> {
        private EntryComparator() {}

        @Override
        public int compare(Entry e1, Entry e2)
        {
            return e1.country.compareTo(e2.country);
        }
    }

    /**
     * An empty query puts a fresh adapter over the full list and hides the search list. Otherwise
     * every entry whose lower-cased name contains the lower-cased query is collected. For example,
     * "ger" matches both "Algeria" and "Germany".
     */
    public final void performSearch(String q) {

        searchEntries.clear();

        if (TextUtils.isEmpty(q)) {

            // searchEntries was just cleared, so this adapter builds its section letters.
            Adapter adp = new Adapter(this, R.layout.item_country_code, entries);
            list.setAdapter(adp);
            list.scrollTo(0, 0);
            list.setVisibility(View.VISIBLE);
            searchListView.setVisibility(View.GONE);
            txtHint.setVisibility(View.GONE);

        } else {

            for (int i = 0; i < entries.size(); i++) {

                final Entry e = entries.get(i);
                if (e.country.toLowerCase().contains(q.toLowerCase()))
                    searchEntries.add(e);
            }

            // With no matches the hint shows the query, and an empty adapter is still set below,
            // so old results disappear.
            if (searchEntries.size() == 0) {
                txtHint.setVisibility(View.VISIBLE);
                txtHint.setText(String.format(Locale.getDefault(), "No matches found for %s", q));
            } else {
                txtHint.setVisibility(View.GONE);
            }

            // searchEntries is non-empty here whenever anything matched, so this adapter builds no
            // section letters.
            Adapter adp = new Adapter(this, R.layout.item_country_code, searchEntries);
            searchListView.setAdapter(adp);
            searchListView.scrollTo(0, 0);

            list.setVisibility(View.GONE);
            searchListView.setVisibility(View.VISIBLE);
        }
    }

    public static class Entry {

        public String country;
        public String idd;
        public String ccode;
        public Integer flag;

        public Entry(String country, String idd, String ccode, Integer flag) {
            this.country = country;
            this.idd = idd;
            this.ccode = ccode;
            this.flag = flag;
        }
    }

    public static class Holder {

        public TextView sectionHeader;
        public ImageView imgFlag;
        public TextView name;
        public TextView code;
        public ButtonAwesome checkMark;

        public Holder(View v) {
            sectionHeader = v.findViewById(R.id.section_header);
            imgFlag = v.findViewById(R.id.imgFlag);
            name = v.findViewById(R.id.name);
            code = v.findViewById(R.id.code);
            checkMark = v.findViewById(R.id.customCheck);
        }
    }

    /**
     * getView picks its row from searchEntries or entries rather than from its own item list, so
     * the outer lists must stay in step with the list the adapter was built over.
     */
    public class Adapter extends ArrayAdapter<Entry> implements SectionIndexer {

        public LayoutInflater inflater;
        public int textViewResourceId;
        public int[] cellStates;
        public List<String> sections;

        public Adapter(Context context, int textViewResourceId, List<Entry> objects) {
            super(context, textViewResourceId, objects);
            this.textViewResourceId = textViewResourceId;
            this.inflater = LayoutInflater.from(context);
            // Caches, per position, whether the row starts a section: 0 means not yet computed, 1
            // means it shows a header and 2 means it does not.
            this.cellStates = new int[objects.size()];

            this.sections = new ArrayList<>();

            // Letters are collected only when searchEntries is empty at construction. A letter is
            // added each time a name's first character differs from the previous name's first
            // character, which gives one letter per run only because the list is sorted. Country
            // names must be non-empty, because charAt(0) is read from each one.
            if (searchEntries.size() == 0) {
                char lastL = 0;
                for (int i = 0; i < objects.size(); i++) {
                    final String ent = objects.get(i).country;
                    char l = ent.charAt(0);
                    if (l != lastL) {
                        lastL = l;
                        sections.add(ent.substring(0, 1).toUpperCase());
                    }
                }
            }
        }

        @Override
        public int getPositionForSection(int sectionIndex) {

            for (int i = 0; i < getCount(); i++) {
                Entry item = getItem(i);
                if (item.country.toUpperCase().charAt(0) == sections.get(sectionIndex).charAt(0))
                    return i;
            }
            return 0;
        }

        @Override
        public int getSectionForPosition(int position) {
            return 0;
        }

        @Override
        public Object[] getSections() {
            String[] sectionsArr = new String[sections.size()];
            sections.toArray(sectionsArr);
            return sectionsArr;
        }

        @SuppressLint("SetTextI18n")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            Holder holder;
            if (convertView == null) {
                convertView = inflater.inflate(textViewResourceId, parent, false);
                holder = new Holder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            boolean isNewSection = false;
            // Both this and the previous-row lookup below read from searchEntries when it has
            // matches, and from entries otherwise.
            final Entry item = (searchEntries.size() > 0 ? searchEntries : entries).get(position);

            switch (cellStates[position]){

                case 1:
                    isNewSection = true;
                    break;

                case 2:
                    isNewSection = false;
                    break;

                default:

                    // A row gets a header when its first character differs from the row before it.
                    // For example, "Chile" after "Canada" gets none, while "Denmark" after
                    // "Czechia" gets one. The result is cached in cellStates so the comparison
                    // runs once per position.
                    if (position == 0)
                        isNewSection = true;
                    else if ((searchEntries.size() > 0 ? searchEntries : entries).get(position - 1).country.charAt(0) == item.country.charAt(0))
                        isNewSection = false;
                    else
                        isNewSection = true;

                    cellStates[position] = isNewSection ? 1 : 2;
                    break;
            }

            // A positive flag is used as a drawable resource id. Any other value clears the image
            // so that a recycled row keeps no old flag.
            if (item.flag > 0) {
                holder.imgFlag.setImageResource(item.flag);
            } else {
                holder.imgFlag.setImageDrawable(null);
            }
            holder.name.setText(item.country);
            holder.code.setText("+" + item.idd);

            // The check mark needs both the country name and idd to match the caller's selection.
            if(item.country.equals(mCurrentCountry) && item.idd.equals(mCurrentIdd)) {
                holder.checkMark.setText(getResources().getString(R.string.fa_check_circle));
            } else {
                holder.checkMark.setText("");
            }

            if (isNewSection) {
                // The header shows the name's first character as it is, whereas the fast-scroll
                // letters are upper-cased.
                holder.sectionHeader.setText(item.country.substring(0, 1));
                holder.sectionHeader.setVisibility(View.VISIBLE);
            } else {
                holder.sectionHeader.setVisibility(View.GONE);
            }

            return convertView;
        }
    }
}
