/*
 * Collects ContentProviderOperations in a list and applies them as one batch, through the
 * ContentProviderClient given at construction or, when authority is set, through the
 * ContentResolver. Callers set a Uri with setUri before insert or updateWhere, finish the returned
 * builders and pass them to add, then call execute. Each 100th builder passed to add is marked as
 * a yield point.
 */
package n.b.a.db;

import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;

import java.util.ArrayList;

public class ContentBatch {

    /**
     * Pending operations; execute clears them only after applyBatch returns without throwing, so a
     * failed apply leaves them queued.
     */
    public final ArrayList<ContentProviderOperation> operations;

    /**
     * Used by execute only when authority is non-null; otherwise provider receives the batch.
     */
    public ContentResolver resolver;
    public ContentProviderClient provider;

    public Uri uri;
    public String authority;
    /**
     * Builders added through add since the last yield point; reset to 0 when it reaches 100.
     */
    public int operationCount = 0;

    public ContentBatch(ContentProviderClient provider) {
        this(provider, 0);
    }

    /**
     * size is only the initial capacity of the operations list.
     */
    public ContentBatch(ContentProviderClient provider, int size) {
        this.provider = provider;
        operations = new ArrayList<>(size);
    }

    public void add(ContentProviderOperation.Builder builder) {
        // Starting from 0, the 100th call raises the count to 100, so that operation allows the
        // provider to yield its transaction, and the reset makes the 200th call do the same.
        if (++operationCount >= 100) {
            builder.withYieldAllowed(true);
            operationCount = 0;
        }

        addOperation(builder.build());
    }

    public final void addOperation(ContentProviderOperation operation) {
        operations.add(operation);
    }

    /**
     * Guard for the builder methods that read uri; throws if setUri has not been called.
     */
    public final ContentBatch ensureUri() {
        if (uri == null)
            throw new IllegalStateException("use on() in prior to this");
        return this;
    }

    /**
     * With no pending operations nothing is applied and neither provider nor resolver is touched.
     */
    public void execute() throws RemoteException, OperationApplicationException {
        if (operations.size() > 0) {
            if (authority == null)
                provider.applyBatch(operations);
            else
                resolver.applyBatch(authority, operations);
            operations.clear();
        }
    }

    public Builder insert() {
        ensureUri();
        return newInsert(uri);
    }

    public Builder newInsert(Uri uri) {
        return ContentProviderOperation.newInsert(uri);
    }

    public Builder newUpdate(Uri uri) {
        return ContentProviderOperation.newUpdate(uri);
    }

    public Builder newUpdateWhere(Uri uri, String selection, String... selectionArgs) {
        return ContentProviderOperation.newUpdate(uri).withSelection(selection, selectionArgs);
    }

    public Builder updateWhere(String selection, String... selectionArgs) {
        ensureUri();
        return newUpdateWhere(uri, selection, selectionArgs);
    }

    public ContentBatch setUri(Uri uri) {
        this.uri = uri;
        return this;
    }

    @Override
    public String toString() {
        // Each pending operation's text, separated by a semicolon and newline.
        return TextUtils.join(";\n", operations);
    }
}
