/*
 * Shows one page of an emoji picker as a grid of 18 image slots and reports clicks as positions
 * across all pages. onCreateView calls initData to read the page number, emoji type and, for the
 * "recent" type, a list of saved entries from the fragment arguments. It then calls initUI to
 * inflate the grid, bind the slots and fill their images. Recent entries carry a drawable resource
 * id after a colon, while other types get their resource ids from Emoji by global index. Each
 * click is turned into the index page * 18 + slot and handed to the listener, which the host must
 * set first.
 */
package com.quametro.ui.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.quametro.R;
import com.quametro.ui.list.Emoji;

import java.util.ArrayList;

public class EmojiPageFragment extends Fragment {

    /**
     * Zero-based page number from the "emoji_page" argument; both the click index and the range of
     * emojis shown start at mEmojiPage * 18.
     */
    public int mEmojiPage;

    /**
     * Read from "emoji_type"; the value "recent" selects the saved list, and any other value is
     * passed to Emoji for tags and resource ids. It must be present, because equals is called on
     * it without a null check.
     */
    public String mEmojiType;

    /**
     * Set only for the "recent" type; each entry is a string whose part after the first ':' is a
     * drawable resource id.
     */
    public ArrayList<String> mEmojiList;

    // Receives the index of the clicked emoji.
    public static interface EmojiGalleryPageFragmentListener {
        public void onEmojiClicked(int index);
    }
    // Notified when an emoji on this page is clicked.
    public EmojiGalleryPageFragmentListener listener;

    /**
     * The 18 grid slots; slot n (1 to 18) shows the emoji at global index mEmojiPage * 18 + n - 1,
     * and the click handler and both fill loops follow this same mapping.
     */
    public ImageView mImageView1;
    public ImageView mImageView2;
    public ImageView mImageView3;
    public ImageView mImageView4;
    public ImageView mImageView5;
    public ImageView mImageView6;
    public ImageView mImageView7;
    public ImageView mImageView8;
    public ImageView mImageView9;
    public ImageView mImageView10;
    public ImageView mImageView11;
    public ImageView mImageView12;
    public ImageView mImageView13;
    public ImageView mImageView14;
    public ImageView mImageView15;
    public ImageView mImageView16;
    public ImageView mImageView17;
    public ImageView mImageView18;

    /**
     * Copies the arguments into fields, so it must run before initUI, which reads mEmojiType and
     * mEmojiList. The arguments bundle must have been set, because it is used without a null
     * check.
     */
    public final void initData() {

        Bundle args = this.getArguments();
        mEmojiPage = args.getInt("emoji_page");
        mEmojiType = args.getString("emoji_type");
        if (mEmojiType.equals("recent")) {
            mEmojiList = (ArrayList<String>) args.getSerializable("emojis");
        }
    }

    /**
     * One shared listener for all 18 slots, which finds the clicked slot by comparing view
     * references. For example, on page 2 the fifth slot reports 2 * 18 + 4 = 40. A view that
     * matches no slot is ignored.
     */
    public View.OnClickListener mEmojiImageViewClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v == mImageView1) {
                listener.onEmojiClicked(mEmojiPage * 18);
            } else if (v == mImageView2) {
                listener.onEmojiClicked(mEmojiPage * 18 + 1);
            } else if (v == mImageView3) {
                listener.onEmojiClicked(mEmojiPage * 18 + 2);
            } else if (v == mImageView4) {
                listener.onEmojiClicked(mEmojiPage * 18 + 3);
            } else if (v == mImageView5) {
                listener.onEmojiClicked(mEmojiPage * 18 + 4);
            } else if (v == mImageView6) {
                listener.onEmojiClicked(mEmojiPage * 18 + 5);
            } else if (v == mImageView7) {
                listener.onEmojiClicked(mEmojiPage * 18 + 6);
            } else if (v == mImageView8) {
                listener.onEmojiClicked(mEmojiPage * 18 + 7);
            } else if (v == mImageView9) {
                listener.onEmojiClicked(mEmojiPage * 18 + 8);
            } else if (v == mImageView10) {
                listener.onEmojiClicked(mEmojiPage * 18 + 9);
            } else if (v == mImageView11) {
                listener.onEmojiClicked(mEmojiPage * 18 + 10);
            } else if (v == mImageView12) {
                listener.onEmojiClicked(mEmojiPage * 18 + 11);
            } else if (v == mImageView13) {
                listener.onEmojiClicked(mEmojiPage * 18 + 12);
            } else if (v == mImageView14) {
                listener.onEmojiClicked(mEmojiPage * 18 + 13);
            } else if (v == mImageView15) {
                listener.onEmojiClicked(mEmojiPage * 18 + 14);
            } else if (v == mImageView16) {
                listener.onEmojiClicked(mEmojiPage * 18 + 15);
            } else if (v == mImageView17) {
                listener.onEmojiClicked(mEmojiPage * 18 + 16);
            } else if (v == mImageView18) {
                listener.onEmojiClicked(mEmojiPage * 18 + 17);
            }
        }
    };

    /**
     * Binds all 18 slots before filling any image, so clicks work even when the early return below
     * leaves the grid empty. It needs R.layout.fragment_emoji_gridview to contain emojiview_1
     * through emojiview_18.
     */
    public final void initUI(View view) {

        float dipCoeff = getActivity().getResources().getDisplayMetrics().density;

        mImageView1 = (ImageView) view.findViewById(R.id.emojiview_1);
        mImageView1.setOnClickListener(mEmojiImageViewClickListener);
        mImageView2 = (ImageView) view.findViewById(R.id.emojiview_2);
        mImageView2.setOnClickListener(mEmojiImageViewClickListener);
        mImageView3 = (ImageView) view.findViewById(R.id.emojiview_3);
        mImageView3.setOnClickListener(mEmojiImageViewClickListener);
        mImageView4 = (ImageView) view.findViewById(R.id.emojiview_4);
        mImageView4.setOnClickListener(mEmojiImageViewClickListener);
        mImageView5 = (ImageView) view.findViewById(R.id.emojiview_5);
        mImageView5.setOnClickListener(mEmojiImageViewClickListener);
        mImageView6 = (ImageView) view.findViewById(R.id.emojiview_6);
        mImageView6.setOnClickListener(mEmojiImageViewClickListener);
        mImageView7 = (ImageView) view.findViewById(R.id.emojiview_7);
        mImageView7.setOnClickListener(mEmojiImageViewClickListener);
        mImageView8 = (ImageView) view.findViewById(R.id.emojiview_8);
        mImageView8.setOnClickListener(mEmojiImageViewClickListener);
        mImageView9 = (ImageView) view.findViewById(R.id.emojiview_9);
        mImageView9.setOnClickListener(mEmojiImageViewClickListener);
        mImageView10 = (ImageView) view.findViewById(R.id.emojiview_10);
        mImageView10.setOnClickListener(mEmojiImageViewClickListener);
        mImageView11 = (ImageView) view.findViewById(R.id.emojiview_11);
        mImageView11.setOnClickListener(mEmojiImageViewClickListener);
        mImageView12 = (ImageView) view.findViewById(R.id.emojiview_12);
        mImageView12.setOnClickListener(mEmojiImageViewClickListener);
        mImageView13 = (ImageView) view.findViewById(R.id.emojiview_13);
        mImageView13.setOnClickListener(mEmojiImageViewClickListener);
        mImageView14 = (ImageView) view.findViewById(R.id.emojiview_14);
        mImageView14.setOnClickListener(mEmojiImageViewClickListener);
        mImageView15 = (ImageView) view.findViewById(R.id.emojiview_15);
        mImageView15.setOnClickListener(mEmojiImageViewClickListener);
        mImageView16 = (ImageView) view.findViewById(R.id.emojiview_16);
        mImageView16.setOnClickListener(mEmojiImageViewClickListener);
        mImageView17 = (ImageView) view.findViewById(R.id.emojiview_17);
        mImageView17.setOnClickListener(mEmojiImageViewClickListener);
        mImageView18 = (ImageView) view.findViewById(R.id.emojiview_18);
        mImageView18.setOnClickListener(mEmojiImageViewClickListener);

        // Recent entries hold the drawable resource id after the ':'
        if (mEmojiType.equals("recent")) {

            // With no recent entries the method returns early: the listeners are already attached,
            // but every slot keeps the image from the layout.
            if (mEmojiList.size() == 0) {

                return;
            }
            // Recent entries start at slot 1 whatever mEmojiPage is, because the loop runs from
            // index 0 and the slot is i % 18.
            for (int i = 0; i < mEmojiList.size(); i++) {
                String recentKey = mEmojiList.get(i);
                int resourceId = Integer.parseInt(recentKey.split(":")[1]);
                switch (i % 18) {
                    case 0:
                        mImageView1.setImageResource(resourceId);
                        break;
                    case 1:
                        mImageView2.setImageResource(resourceId);
                        break;
                    case 2:
                        mImageView3.setImageResource(resourceId);
                        break;
                    case 3:
                        mImageView4.setImageResource(resourceId);
                        break;
                    case 4:
                        mImageView5.setImageResource(resourceId);
                        break;
                    case 5:
                        mImageView6.setImageResource(resourceId);
                        break;
                    case 6:
                        mImageView7.setImageResource(resourceId);
                        break;
                    case 7:
                        mImageView8.setImageResource(resourceId);
                        break;
                    case 8:
                        mImageView9.setImageResource(resourceId);
                        break;
                    case 9:
                        mImageView10.setImageResource(resourceId);
                        break;
                    case 10:
                        mImageView11.setImageResource(resourceId);
                        break;
                    case 11:
                        mImageView12.setImageResource(resourceId);
                        break;
                    case 12:
                        mImageView13.setImageResource(resourceId);
                        break;
                    case 13:
                        mImageView14.setImageResource(resourceId);
                        break;
                    case 14:
                        mImageView15.setImageResource(resourceId);
                        break;
                    case 15:
                        mImageView16.setImageResource(resourceId);
                        break;
                    case 16:
                        mImageView17.setImageResource(resourceId);
                        break;
                    case 17:
                        mImageView18.setImageResource(resourceId);
                        break;
                }
            }

        } else {
            // The tag array is used only for its length, which bounds the last page.
            String[] emojiTags = Emoji.getTags(mEmojiType);
            // Covers the global indices [start, end) of this page; for example, with 40 tags, page
            // 2 gives start 36 and end min(40, 54) = 40, so only slots 1 to 4 get new images and
            // slots 5 to 18 keep the layout's image.
            int start = mEmojiPage * 18;
            int end = emojiTags.length < (mEmojiPage + 1) * 18 ? emojiTags.length
                    : (mEmojiPage + 1) * 18;
            for (int i = start; i < end; i++) {
                int resourceId = Emoji.getResourceId(mEmojiType, i);
                // i % 18 turns the global index back into a slot; for example, i = 38 gives 2,
                // which is mImageView3.
                switch (i % 18) {
                    case 0:
                        mImageView1.setImageResource(resourceId);
                        break;
                    case 1:
                        mImageView2.setImageResource(resourceId);
                        break;
                    case 2:
                        mImageView3.setImageResource(resourceId);
                        break;
                    case 3:
                        mImageView4.setImageResource(resourceId);
                        break;
                    case 4:
                        mImageView5.setImageResource(resourceId);
                        break;
                    case 5:
                        mImageView6.setImageResource(resourceId);
                        break;
                    case 6:
                        mImageView7.setImageResource(resourceId);
                        break;
                    case 7:
                        mImageView8.setImageResource(resourceId);
                        break;
                    case 8:
                        mImageView9.setImageResource(resourceId);
                        break;
                    case 9:
                        mImageView10.setImageResource(resourceId);
                        break;
                    case 10:
                        mImageView11.setImageResource(resourceId);
                        break;
                    case 11:
                        mImageView12.setImageResource(resourceId);
                        break;
                    case 12:
                        mImageView13.setImageResource(resourceId);
                        break;
                    case 13:
                        mImageView14.setImageResource(resourceId);
                        break;
                    case 14:
                        mImageView15.setImageResource(resourceId);
                        break;
                    case 15:
                        mImageView16.setImageResource(resourceId);
                        break;
                    case 16:
                        mImageView17.setImageResource(resourceId);
                        break;
                    case 17:
                        mImageView18.setImageResource(resourceId);
                        break;
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * initData has to come first because initUI reads the fields it sets. The layout is inflated
     * with attachToRoot false because the returned view is handed back to the fragment framework,
     * which attaches it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        initData();
        ViewGroup gridViewLayout = (ViewGroup) inflater.inflate(
                R.layout.fragment_emoji_gridview, container, false);
        initUI(gridViewLayout);

        return gridViewLayout;
    }
}
