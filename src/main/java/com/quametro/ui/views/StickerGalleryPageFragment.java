/*
 * Shows one page of up to eight sticker thumbnails in a fixed grid and reports each tap as a
 * global sticker index. onCreateView first calls initData to read the type, page and sticker list
 * from the fragment arguments, then inflates the layout and calls initUI. initUI binds the eight
 * slots and fills them from one of three sources chosen by mStickerType. A single shared click
 * listener turns the tapped slot into mStickerPage * 8 plus its slot number and passes that to
 * listener.
 */
package com.quametro.ui.views;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.quametro.R;
import com.quametro.api.domain.Sticker;
import com.quametro.manager.StickerManager;
import com.quametro.ui.list.AnimatedMessage;

import java.io.IOException;
import java.util.ArrayList;

public class StickerGalleryPageFragment extends Fragment {
    /**
     * A value of -1 selects the names in mNormalStickers, 0 selects built-in thumbnails found from
     * the page number, and any positive value selects the Sticker objects in mExtendStickers;
     * other negative values leave both lists null and initUI sets no images.
     */
    public int mStickerType;
    /**
     * Zero-based page number; slot k on this page stands for index mStickerPage * 8 + k, so page
     * 2, slot 3 is index 19.
     */
    public int mStickerPage;
    public ArrayList<String> mNormalStickers;
    public ArrayList<Sticker> mExtendStickers;

    /**
     * The eight grid slots in order; the order decides both which list entry a slot shows and
     * which index a tap on it reports.
     */
    public ImageView mFirstStickerImageView;
    public ImageView mSecondStickerImageView;
    public ImageView mThirdStickerImageView;
    public ImageView mFourthStickerImageView;
    public ImageView mFifthStickerImageView;
    public ImageView mSixthStickerImageView;
    public ImageView mSeventhStickerImageView;
    public ImageView mEightStickerImageView;

    /**
     * Receives the tapped index; it is not assigned in this class, so the host must set it before
     * any slot is clicked.
     */
    public StickerGalleryPageFragmentListener listener;

    /**
     * Must run before initUI, which reads mStickerType and the list chosen here; getArguments() is
     * dereferenced without a null check, so arguments must be supplied.
     */
    public final void initData() {
        Bundle bundle = this.getArguments();
        this.mStickerType = bundle.getInt("sticker_type");
        this.mStickerPage = bundle.getInt("sticker_page");
        // Both list types read the same "stickers" key, and only the list for the current type is
        // filled; type 0 reads no list because its images depend on the page alone.
        if (mStickerType == -1) {
            this.mNormalStickers = (ArrayList<String>) bundle.getSerializable("stickers");
        }

        if (mStickerType > 0) {
            this.mExtendStickers = (ArrayList<Sticker>) bundle.getSerializable("stickers");
        }
    }

    /**
     * For the list types, entry i goes to slot i, so entries past the eighth are ignored and a
     * shorter list leaves the later slots without an image.
     */
    public final void initUI(View view)
    {
        this.mFirstStickerImageView = (ImageView) view.findViewById(R.id.stickerview_1);
        this.mFirstStickerImageView.setOnClickListener(this.mStickerImageViewClickListener);
        this.mSecondStickerImageView = (ImageView) view.findViewById(R.id.stickerview_2);
        this.mSecondStickerImageView.setOnClickListener(this.mStickerImageViewClickListener);
        this.mThirdStickerImageView = (ImageView) view.findViewById(R.id.stickerview_3);
        this.mThirdStickerImageView.setOnClickListener(this.mStickerImageViewClickListener);
        this.mFourthStickerImageView = (ImageView) view.findViewById(R.id.stickerview_4);
        this.mFourthStickerImageView.setOnClickListener(this.mStickerImageViewClickListener);
        this.mFifthStickerImageView = (ImageView) view.findViewById(R.id.stickerview_5);
        this.mFifthStickerImageView.setOnClickListener(this.mStickerImageViewClickListener);
        this.mSixthStickerImageView = (ImageView) view.findViewById(R.id.stickerview_6);
        this.mSixthStickerImageView.setOnClickListener(this.mStickerImageViewClickListener);
        this.mSeventhStickerImageView = (ImageView) view.findViewById(R.id.stickerview_7);
        this.mSeventhStickerImageView.setOnClickListener(this.mStickerImageViewClickListener);
        this.mEightStickerImageView = (ImageView) view.findViewById(R.id.stickerview_8);
        this.mEightStickerImageView.setOnClickListener(this.mStickerImageViewClickListener);

        if (this.mStickerType == -1) {
            for (int i = 0; i < this.mNormalStickers.size(); i++) {
                String stickername = this.mNormalStickers.get(i);
                // A drawable that fails to load is logged, its slot is left blank, and the loop
                // continues with the next name.
                try {
                    Drawable stickerimage = AnimatedMessage.getDrawable(
                            this.getActivity(), stickername, false);
                    switch (i) {
                        case 0:
                            this.mFirstStickerImageView.setImageDrawable(stickerimage);
                            break;
                        case 1:
                            this.mSecondStickerImageView.setImageDrawable(stickerimage);
                            break;
                        case 2:
                            this.mThirdStickerImageView.setImageDrawable(stickerimage);
                            break;
                        case 3:
                            this.mFourthStickerImageView.setImageDrawable(stickerimage);
                            break;
                        case 4:
                            this.mFifthStickerImageView.setImageDrawable(stickerimage);
                            break;
                        case 5:
                            this.mSixthStickerImageView.setImageDrawable(stickerimage);
                            break;
                        case 6:
                            this.mSeventhStickerImageView.setImageDrawable(stickerimage);
                            break;
                        case 7:
                            this.mEightStickerImageView.setImageDrawable(stickerimage);
                            break;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else if (this.mStickerType == 0) {
            // Covers global indices page*8 through page*8+7, for example 8 to 15 on page 1, and i
            // % 8 maps each one back to slot 0 to 7.
            for(int i = this.mStickerPage * 8; i < (this.mStickerPage + 1) * 8; i++) {
                int resId = AnimatedMessage.getResourceThumbId(i);
                switch (i % 8) {
                    case 0:
                        this.mFirstStickerImageView.setImageResource(resId);
                        break;
                    case 1:
                        this.mSecondStickerImageView.setImageResource(resId);
                        break;
                    case 2:
                        this.mThirdStickerImageView.setImageResource(resId);
                        break;
                    case 3:
                        this.mFourthStickerImageView.setImageResource(resId);
                        break;
                    case 4:
                        this.mFifthStickerImageView.setImageResource(resId);
                        break;
                    case 5:
                        this.mSixthStickerImageView.setImageResource(resId);
                        break;
                    case 6:
                        this.mSeventhStickerImageView.setImageResource(resId);
                        break;
                    case 7:
                        this.mEightStickerImageView.setImageResource(resId);
                        break;
                }
            }
        } else if (this.mStickerType > 0) {
            // Each Sticker is turned into a bitmap by the StickerManager instance for this
            // activity and shown in slot i.
            for (int i = 0; i < this.mExtendStickers.size(); i++) {
                Sticker sticker = this.mExtendStickers.get(i);
                switch (i) {
                    case 0:
                        this.mFirstStickerImageView.setImageBitmap(
                                StickerManager.getInstance(this.getActivity()).getStickerImage(sticker, false));
                        break;
                    case 1:
                        this.mSecondStickerImageView.setImageBitmap(
                                StickerManager.getInstance(this.getActivity()).getStickerImage(sticker, false));
                        break;
                    case 2:
                        this.mThirdStickerImageView.setImageBitmap(
                                StickerManager.getInstance(this.getActivity()).getStickerImage(sticker, false));
                        break;
                    case 3:
                        this.mFourthStickerImageView.setImageBitmap(
                                StickerManager.getInstance(this.getActivity()).getStickerImage(sticker, false));
                        break;
                    case 4:
                        this.mFifthStickerImageView.setImageBitmap(
                                StickerManager.getInstance(this.getActivity()).getStickerImage(sticker, false));
                        break;
                    case 5:
                        this.mSixthStickerImageView.setImageBitmap(
                                StickerManager.getInstance(this.getActivity()).getStickerImage(sticker, false));
                        break;
                    case 6:
                        this.mSeventhStickerImageView.setImageBitmap(
                                StickerManager.getInstance(this.getActivity()).getStickerImage(sticker, false));
                        break;
                    case 7:
                        this.mEightStickerImageView.setImageBitmap(
                                StickerManager.getInstance(this.getActivity()).getStickerImage(sticker, false));
                        break;
                }
            }
        }
    }

    /**
     * Adds nothing to the superclass behaviour.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // initData must come before initUI, because initUI reads the type, page and list that
        // initData sets.
        this.initData();
        // Inflated with attachToRoot set to false, since the fragment framework adds the returned
        // view to container itself.
        ViewGroup root = (ViewGroup)inflater.inflate(R.layout.fragment_sticker_gridview, container, false);
        this.initUI(root);

        return root;

    }

    /**
     * Identifies the slot by comparing view references, then reports page*8 + slot whatever the
     * type, so a tap on page 1, third slot reports 10. Empty slots still report their index when
     * tapped.
     */
    public View.OnClickListener mStickerImageViewClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) {
            if(v == mFirstStickerImageView)
                listener.onStickerClicked(mStickerPage * 8);
            else if(v == mSecondStickerImageView)
                listener.onStickerClicked(mStickerPage * 8 + 1);
            else if(v == mThirdStickerImageView)
                listener.onStickerClicked(mStickerPage * 8 + 2);
            else if(v == mFourthStickerImageView)
                listener.onStickerClicked(mStickerPage * 8 + 3);
            else if(v == mFifthStickerImageView)
                listener.onStickerClicked(mStickerPage * 8 + 4);
            else if(v == mSixthStickerImageView)
                listener.onStickerClicked(mStickerPage * 8 + 5);
            else if(v == mSeventhStickerImageView)
                listener.onStickerClicked(mStickerPage * 8 + 6);
            else if(v == mEightStickerImageView)
                listener.onStickerClicked(mStickerPage * 8 + 7);
        }
    };

    /**
     * Implemented by the host to receive the global index of a tapped slot.
     */
    public interface StickerGalleryPageFragmentListener {
        void onStickerClicked(int position);
    }
}
