/*
 * Callback for taps and long presses on a list entry, passing a tag, its position and the
 * ContactItem.
 */
package com.cyvanix.android.impl;

import com.cyvanix.android.model.ContactItem;

public interface OnContactItemClickListener {
    public void onContactItemClick(String Tag, int position, ContactItem item);
    public void onContactItemLongClick(String Tag, int position, ContactItem item);
}
