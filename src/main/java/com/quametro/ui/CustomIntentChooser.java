/*
 * Builds a chooser dialog that lists the activities able to handle a target intent, plus extra
 * entries added with addChoice. The item list is filled once at construction from the package
 * manager. addChoice appends to that list and stores its listener in a sparse array keyed by the
 * item's position, so custom choices belong before show, which builds the adapter over the same
 * list. When a row is tapped, DialogItemClickListener checks that position. A registered custom
 * listener runs instead of any launch; otherwise a copy of the target intent, aimed at the chosen
 * package and class, is passed to the OnChoiceListener for the caller to start.
 */
package com.quametro.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.quametro.R;

import java.util.ArrayList;
import java.util.List;

public class CustomIntentChooser {
    public final Intent target;
    public final Context context;
    public final PackageManager pm;
    public final List<Item> items;
    public final SparseArray<OnCustomChoiceListener> customListeners;

    public CustomIntentChooser(Context context, Intent target) {
        this.context = context;
        this.target = target;
        this.pm = context.getPackageManager();
        this.items = createItems();
        this.customListeners = new SparseArray<>();
    }

    public CustomIntentChooser addChoice(String label, Drawable icon, OnCustomChoiceListener listener) {
        // The key is the index the new item will take, because size is read before the add; with 3
        // resolved activities, the first custom choice gets key 3.
        customListeners.append(items.size(), listener);
        items.add(new Item(label, icon));
        return this;
    }

    public final List<Item> createItems() {
        // Every activity the package manager resolves for the target is turned into a row, except
        // the system fallback.
        List<ResolveInfo> targets = pm.queryIntentActivities(target, 0);
        List<Item> items = new ArrayList<>(targets.size());

        for (ResolveInfo info : targets) {
            ActivityInfo activityInfo = info.activityInfo;
            String packageName = activityInfo.packageName;
            String className = activityInfo.name;

            // skip the system fallback activity
            if ("com.android.fallback".equals(packageName) && "com.android.fallback.Fallback".equals(className)) continue;

            // Label and icon are loaded up front for each entry, so construction cost grows with
            // the number of matching activities.
            String label = info.loadLabel(pm).toString();
            Drawable icon = info.loadIcon(pm);

            items.add(new Item(label, icon, packageName, className));
        }
        return items;
    }

    public void show(String dialogTitle, OnChoiceListener listener) {
        Adapter adapter = new Adapter(context, items);
        new AlertBuilder().setTitle(dialogTitle).setAdapter(adapter, listener).show();
    }

    public interface OnChoiceListener {
        public void onChoice(Intent intent);
    }

    public interface OnCustomChoiceListener {
        void onCustomChoice();
    }

    /**
     * Custom items keep null package and class names; those are read only for positions that have
     * no custom listener.
     */
    public static class Item {
        public final String label;
        public final Drawable icon;

        public String packageName;
        public String className;

        public Item(String label, Drawable icon) {
            this(label, icon, null, null);
        }

        public Item(String label, Drawable icon, String pName, String cName) {
            this.label = label;
            this.icon = icon;
            this.packageName = pName;
            this.className = cName;
        }
    }

    /**
     * super.getView inflates or reuses chooser_item and fills R.id.text from toString. The row
     * text is then replaced with the item's label, and its icon is set.
     */
    public static class Adapter extends ArrayAdapter<Item> {
        public Adapter(Context context, List<Item> items) {
            super(context, R.layout.chooser_item, R.id.text, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);

            Item item = getItem(position);
            TextView tv = (TextView) view.findViewById(R.id.text);
            tv.setText(item.label);
            ImageView iv = (ImageView) view.findViewById(R.id.icon);
            iv.setImageDrawable(item.icon);

            return view;
        }
    }

    public class DialogItemClickListener implements DialogInterface.OnClickListener {
        public final OnChoiceListener choiceListener;

        public DialogItemClickListener(OnChoiceListener choiceListener) {
            this.choiceListener = choiceListener;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // which is the row position, and it indexes items directly because the adapter was
            // built on that same list.
            Item item = items.get(which);
            // Copying the target leaves the shared intent unchanged when the class name is set on
            // this copy.
            Intent intent = new Intent(target);

            OnCustomChoiceListener customChoiceListener = customListeners.get(which);
            if (customChoiceListener != null) {
                customChoiceListener.onCustomChoice();
            } else {
                intent.setClassName(item.packageName, item.className);
                choiceListener.onChoice(intent);
            }
        }
    }

    /**
     * Wraps AlertDialog.Builder so that every adapter click is routed through
     * DialogItemClickListener.
     */
    public class AlertBuilder {
        public AlertDialog.Builder builder;

        public AlertBuilder() {
            this.builder = new AlertDialog.Builder(context);
        }

        public AlertBuilder setAdapter(ListAdapter adapter, OnChoiceListener choiceListener) {
            builder.setAdapter(adapter, new DialogItemClickListener(choiceListener));
            return this;
        }

        public AlertBuilder setTitle(String title) {
            builder.setTitle(title);
            return this;
        }

        public void show() {
            builder.show();
        }
    }
}
