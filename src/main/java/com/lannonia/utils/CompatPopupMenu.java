/*
 * Shows a list of choices anchored to a View. On Honeycomb and later it uses a PopupMenu inflated
 * from a menu resource, and on earlier versions an AlertDialog list built from dialog_items. The
 * constructor picks the branch once, and show and setItemTitle repeat the same version check, so
 * each one only touches the widget that was built. Either way, a click reaches the listener as a
 * zero-based position. The listener is read at click time, so it can be set before or after
 * construction.
 */
package com.lannonia.utils;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

public class CompatPopupMenu {

    protected PopupMenu popupMenu;
    protected AlertDialog dialogChoose;
    protected CompatPopupMenuInterfceListener listener;
    /**
     * Held by reference, not copied, so setItemTitle writes into the caller's own array; it may be
     * null on the PopupMenu path.
     */
    protected CharSequence[] dialog_items;

    protected View v;

    protected String title;

    public CompatPopupMenu(View v, int menuResource, CharSequence[] dialog_items) {
        // Passes a null title, so the dialog path shows no title.
        this(v, menuResource, dialog_items, null);
    }

    public CompatPopupMenu(final View v, int menuResource, final CharSequence[] dialog_items, String title) {
        if (v == null) {
            throw new IllegalArgumentException("The View passed to the Compat Popup Menu is null");
        }

        this.v = v;
        this.title = title;
        this.dialog_items = dialog_items;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            initialiseMenu(v, menuResource);
        } else {
            initialiseDialog(v, dialog_items, title);
        }

    }

    public void setOnItemClickListener(CompatPopupMenuInterfceListener listener) {
        this.listener = listener;
    }

    public void show() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            popupMenu.show();
        } else {
            dialogChoose.show();
        }
    }

    protected final void initialiseDialog(View v, CharSequence[] dialog_items, String title) {
        if (dialog_items == null) {
            throw new IllegalArgumentException("The dialog_items passed to the Compat Popup Menu are null");
        }

        AlertDialog.Builder ab = new AlertDialog.Builder(v.getContext());

        ab.setItems(dialog_items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int position) {
                if (listener != null) {
                    listener.onClick(position);
                }
                dialog.dismiss();
            }
        });

        if (title != null) {
            ab.setTitle(title);
        }

        dialogChoose = ab.create();
        // Touching outside the list closes it without calling the listener.
        dialogChoose.setCanceledOnTouchOutside(true);
    }

    @SuppressLint("NewApi")
    protected final void initialiseMenu(View v, int menuResource) {
        if (menuResource == -1) {
            throw new IllegalArgumentException("The dialog_items passed to the Compat Popup Menu are null");
        }
        popupMenu = new PopupMenu(v.getContext(), v);
        popupMenu.getMenuInflater().inflate(menuResource, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                switch (item.getItemId()) {
                }
                if (listener != null) {
                    // The clicked item is matched against each top-level menu entry in order, so
                    // the listener gets its index rather than its resource id; with three items,
                    // clicking the third reports 2.
                    int menuSize = popupMenu.getMenu().size();
                    for (int i = 0; i < menuSize; i++) {
                        if (popupMenu.getMenu().getItem(i).equals(item)) {
                            listener.onClick(i);
                            break;
                        }
                    }
                }
                // Returning true marks the click as handled.
                return true;
            }
        });
    }

    public interface CompatPopupMenuInterfceListener {

        public void onClick(int pos);
    }

    /**
     * Changes the title of the item at the given position.
     *
     * @param pos
     * @param item
     */
    public void setItemTitle(int pos, CharSequence item) {
        if (dialog_items != null) {
            // When dialog_items is set, an out-of-range pos throws here, before the menu is
            // touched.
            dialog_items[pos] = item;
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            popupMenu.getMenu().getItem(pos).setTitle(item);
        } else {
            // On this path the dialog is rebuilt from the updated array and replaces dialogChoose,
            // so the next show displays the new title.
            initialiseDialog(v, dialog_items, title);
        }
    }
}
