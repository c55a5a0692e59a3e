/*
 * Describes a content-provider query in public fields (Uri, projection, selection, sort order),
 * runs it through a ContentProviderClient or a ContentResolver, and reads the Cursor into a
 * scalar, list, map, rows or Mention objects. Callers create it with fromProvider or fromResolver,
 * set the Uri with setUri, optionally add where and setProjection, then call one reader. Each
 * reader runs executeQuery and closes the cursor after reading; when the query yields no cursor,
 * readers return null or -1 instead.
 */
package n.b.a.db;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import com.quametro.models.Mention;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ContentQuery implements Closeable {

    /**
     * count swaps this in as the projection so the first column of the first row holds the number
     * of matching rows.
     */
    public static final String[] COUNT_PROJECTION = {"COUNT(*) AS COUNT"};

    /**
     * Set by executeQuery; executeQuery throws while this is non-null.
     */
    public Cursor cursor;

    public ContentResolver resolver;
    /**
     * When non-null, executeQuery queries through this client instead of resolver.
     */
    public ContentProviderClient provider;
    public Uri uri;
    public String[] projection;
    public String selection;
    public String[] selectionArgs;
    public String sortOrder;

    public static ContentQuery fromProvider(ContentProviderClient provider) {
        ContentQuery contentQuery = new ContentQuery();
        contentQuery.provider = provider;
        return contentQuery;
    }

    public static ContentQuery fromResolver(ContentResolver resolver){
        ContentQuery query=new ContentQuery();
        query.resolver=resolver;
        return query;
    }

    /**
     * Returns null both when the query yields no cursor and when it matches no rows.
     */
    public String firstString() {
        // A SQL-backed provider places the sort order after ORDER BY, so this orders by the first
        // column and keeps one row.
        this.sortOrder = "1 LIMIT 1";
        if (!executeQuery()) return null;
        String result = null;
        if (cursor.moveToFirst()) {
            result = cursor.getString(0);
        }
        close();
        return result;
    }

    /**
     * Overwrites any projection set earlier; returns -1 when no cursor is obtained, and 0 when the
     * cursor has no row.
     */
    public int count() {
        this.projection = COUNT_PROJECTION;
        if (!executeQuery()) return -1;
        int count = 0;
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }
        close();
        return count;
    }

    /**
     * Also false when the query fails, because count then returns -1.
     */
    public boolean exists() {
        return count() > 0;
    }

    public ContentQuery setProjection(String... projection) {
        this.projection = projection;
        return this;
    }

    public ContentQuery setUri(Uri uri) {
        this.uri = uri;
        return this;
    }

    /**
     * Throws if a cursor is already held or no Uri was set; a RemoteException from the provider is
     * printed and leaves cursor null, so the method returns false.
     */
    public final boolean executeQuery() {
        if (cursor != null)
            throw new IllegalStateException("must be closed first");
        if (uri == null)
            throw new IllegalStateException("use on() in prior to this");
        if (provider != null) try {
            cursor = provider.query(uri, projection, selection, selectionArgs, sortOrder);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        else
            cursor= resolver.query(uri,projection,selection,selectionArgs,sortOrder);
        return cursor != null;
    }

    public ContentQuery where(String selection, String... selectionArgs) {
        this.selection = selection;
        this.selectionArgs = selectionArgs;
        return this;
    }

    /**
     * Flattens two int columns per row into one list, so rows (3, 7) and (5, 9) give [3, 7, 5, 9].
     */
    public List<Integer> queryIntPairs() {
        if (!executeQuery()) return null;
        List<Integer> list = new LinkedList<>();

        while (cursor.moveToNext()) {
            list.add(cursor.getInt(0));
            list.add(cursor.getInt(1));
        }

        close();
        return list;
    }

    @Override
    public void close() {
        // Does nothing when no cursor was obtained.
        if (cursor != null) {
            cursor.close();
        }
    }

    public List<String> queryStrings() {
        if (!executeQuery()) return null;
        List<String> list = new LinkedList<>();

        while (cursor.moveToNext()) {
            list.add(cursor.getString(0));
        }

        close();
        return list;
    }

    /**
     * Column 0 is the key and column 1 the value; a repeated key keeps the value from the later
     * row.
     */
    public Map<String, String> queryMap() {
        if (!executeQuery()) return null;
        Map<String, String> map = new HashMap<>();

        while (cursor.moveToNext()) {
            map.put(cursor.getString(0), cursor.getString(1));
        }

        close();
        return map;
    }

    /**
     * Fills begin, end and userId from columns 2, 3 and 4 of each row; the projection must supply
     * at least five columns.
     */
    public List<Mention> queryMentions(){
        if (!executeQuery()) return null;
        List<Mention> list = new LinkedList<>();

        while (cursor.moveToNext()) {
            Mention mention=new Mention();
            cursor.getString(0);
            cursor.getString(1);
            mention.begin=cursor.getString(2);
            mention.end=cursor.getString(3);
            mention.userId=cursor.getString(4);
            list.add(mention);
        }

        close();
        return list;
    }

    /**
     * Reads every column of each row as a string, one inner list per row; no rows gives an empty
     * outer list.
     */
    public List<List<String>> queryRows() {
        if (!executeQuery()) return null;
        List<List<String>> list = new ArrayList<>();

        while (cursor.moveToNext()) {
            List<String> item = new ArrayList<>();
            for (int i = 0; i < cursor.getColumnCount(); ++i) {
                item.add(cursor.getString(i));
            }
            list.add(item);
        }

        close();
        return list;
    }

    /**
     * Returns -1 when the query fails or matches no rows, so a stored -1 cannot be told apart from
     * those cases.
     */
    public int firstInt() {
        this.sortOrder = "1 LIMIT 1";
        if (!executeQuery()) return -1;
        int result = -1;
        if (cursor.moveToFirst()) {
            result = cursor.getInt(0);
        }
        close();
        return result;
    }

    /**
     * Like firstInt but reads column 0 as a long, with the same -1 result for failure or no rows.
     */
    public long firstLong() {
        this.sortOrder = "1 LIMIT 1";
        if (!executeQuery()) return -1;
        long result = -1;
        if (cursor.moveToFirst()) {
            result = cursor.getLong(0);
        }
        close();
        return result;
    }
}
