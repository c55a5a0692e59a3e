/*
 * Lists sticker packs for a shop screen, one row per pack with a thumbnail, name, optional price
 * and a download button. Each bind loads the thumbnail from a URL built from the pack id and
 * styles the button from the pack's purchase state. The button is tinted with the selected toolbar
 * color, and its click is wired to the listener field with the row's current pack.
 */
package com.quametro.ui.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.quametro.R;
import com.quametro.api.domain.StickerPack;
import com.quametro.manager.ColorManager;
import com.quametro.manager.StickerManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

public class StickerShopAdatper extends ArrayAdapter<StickerPack> {

    public static class StickerPackHolder {

        public ImageView imageViewSticker;
        public TextView textViewName;
        public TextView textViewPrice;
        public ImageButton btnDownload;

        /**
         * Looks up the four child views once per inflated row, so rebinding a recycled row skips
         * the findViewById calls.
         */
        public StickerPackHolder(View view) {
            imageViewSticker = (ImageView) view.findViewById(R.id.imageview_sticker);
            textViewName = (TextView) view.findViewById(R.id.textview_sticker);
            textViewPrice = (TextView) view.findViewById(R.id.textview_price);
            btnDownload = (ImageButton) view.findViewById(R.id.btnDownload);
        }

    }

    public Context mContext;

    /**
     * The list given to the constructor, read directly by getView to find each row's pack.
     */
    public ArrayList<StickerPack> mPacks;

    public StickerShopAdatper(Context context, int textViewResourceId,
                              ArrayList<StickerPack> stickerPackList) {
        super(context, textViewResourceId, stickerPackList);
        mContext = context;
        mPacks = stickerPackList;
    }

    /**
     * While this is null, download clicks are ignored.
     */
    public StickerShopAdapterListener listener;

    public interface StickerShopAdapterListener {
        void onDownloadClicked(StickerPack stickerPack);
    }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        StickerPackHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(R.layout.list_item_stickerpack, parent, false);
            holder = new StickerPackHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (StickerPackHolder) convertView.getTag();
        }

        final StickerPack pack = mPacks.get(position);

        // Keeps the memory cache enabled and shows the image without a fade animation or any
        // transformation.
        RequestOptions options = new RequestOptions()
                .skipMemoryCache(false)
                .dontAnimate()
                .dontTransform();


        try {
            // With packId 12 the address is the sticker_url base followed by /12/thumb_shop.png.
            Glide
                    .with(getContext())
                    .load(mContext.getResources().getString(R.string.sticker_url) + "/" + pack.packId + "/thumb_shop.png")
                    .apply(options)
                    .into(holder.imageViewSticker);
        } catch (RuntimeException ex) {
            // image load failures are ignored
        }


        holder.textViewName.setText(pack.name);
        // Both branches set the visibility, so a row recycled from a paid pack stops showing a
        // price when it is bound to a free one.
        if (pack.isPaidSticker()) {
            holder.textViewPrice.setVisibility(View.VISIBLE);
            holder.textViewPrice.setText(pack.priceStr);
        } else {
            holder.textViewPrice.setVisibility(View.GONE);
        }

        // The states cover enabled and disabled, and every color slot holds the same toolbar
        // color, so the tint looks the same whichever state the button is in.
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_enabled}, // enabled
                new int[]{-android.R.attr.state_enabled}, // disabled
                new int[]{-android.R.attr.state_enabled}, // disabled
                new int[]{android.R.attr.state_enabled}  // enabled
        };

        int[] colors = new int[]{
                ColorManager.getInstance().getSelectedToolbarColor(),
                ColorManager.getInstance().getSelectedToolbarColor(),
                ColorManager.getInstance().getSelectedToolbarColor(),
                ColorManager.getInstance().getSelectedToolbarColor()
        };

        ColorStateList tintColor = new ColorStateList(states, colors);
        // States 0 and 1 both show the tinted plus icon with 20 px padding on an enabled button.
        // State 2 shows the untinted added icon with no padding and disables the button, so it no
        // longer delivers clicks. Any other value leaves the button as the recycled row last set
        // it.
        switch (StickerManager.getInstance(mContext).getStickerPurchasedState(pack)){
            case 0:
                holder.btnDownload.setImageTintList(tintColor);
                holder.btnDownload.setPadding(20, 20, 20, 20);
                holder.btnDownload.setImageResource(R.drawable.ic_plus);
                holder.btnDownload.setEnabled(true);
                break;
            case 1:
                holder.btnDownload.setImageTintList(tintColor);
                holder.btnDownload.setPadding(20, 20, 20, 20);
                holder.btnDownload.setImageResource(R.drawable.ic_plus);
                holder.btnDownload.setEnabled(true);
                break;
            case 2:
                holder.btnDownload.setImageTintList(null);
                holder.btnDownload.setPadding(0,0,0,0);
                holder.btnDownload.setImageResource(R.drawable.ic_added);
                holder.btnDownload.setEnabled(false);
                break;
        }

        // Set on every bind, so the lambda captures this row's pack rather than the one a recycled
        // view showed before.
        holder.btnDownload.setOnClickListener(v -> {
            if (listener != null) {
                listener.onDownloadClicked(pack);
            }
        });
        return convertView;
    }

}
