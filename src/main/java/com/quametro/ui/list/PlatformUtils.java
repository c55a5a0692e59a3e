/*
 * Loads a contact's photo from the Android contacts provider as a Bitmap and returns null whenever
 * it cannot.
 */
package com.quametro.ui.list;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.ContactsContract;

import com.quametro.util.PermissionUtils;

import java.io.IOException;
import java.io.InputStream;

public class PlatformUtils {

    /**
     * Returns null when PermissionUtils.hasPermissions rejects the READ_CONTACTS and
     * WRITE_CONTACTS pair, when id is -1, or when the contact has no photo stream. BitmapFactory
     * may also return null for data it cannot decode.
     */
    public static Bitmap loadContactPhoto(Context context, long id) {

        if(!PermissionUtils.hasPermissions(context, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS))
            return null;

        ContentResolver resolver = context.getContentResolver();
        if(id == -1)
            return null;

        InputStream inputStream = ContactsContract.Contacts.openContactPhotoInputStream(resolver,
                ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id));

        if(inputStream != null) {
            try {
                return BitmapFactory.decodeStream(inputStream);
            } finally {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // nothing more to do
                }
            }
        } else
            return null;
    }
}
