/*
 * Wraps the static JsonValueReaders.readValueB as a JsonValueReader object, handing the reader
 * straight through.
 */
package app.json.readers;

import android.util.JsonReader;

public final class ReaderAdapterB implements JsonValueReaders.JsonValueReader {
    public static final ReaderAdapterB INSTANCE = new ReaderAdapterB();

    /**
     * Returns the same shared instance on each call, never a new one.
     */
    public static JsonValueReaders.JsonValueReader getInstance() {
        return INSTANCE;
    }

    @Override
    public Object read(JsonReader reader) {
        return JsonValueReaders.readValueB(reader);
    }
}
