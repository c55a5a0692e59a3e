/*
 * Wraps the static JsonValueReaders.readValueE as a JsonValueReader object, handing the reader
 * straight through.
 */
package app.json.readers;

import android.util.JsonReader;

public final class ReaderAdapterE implements JsonValueReaders.JsonValueReader {
    public static final ReaderAdapterE INSTANCE = new ReaderAdapterE();

    /**
     * Returns the same shared instance on each call, never a new one.
     */
    public static JsonValueReaders.JsonValueReader getInstance() {
        return INSTANCE;
    }

    @Override
    public Object read(JsonReader reader) {
        return JsonValueReaders.readValueE(reader);
    }
}
