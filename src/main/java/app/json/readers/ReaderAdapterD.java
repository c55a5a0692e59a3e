/*
 * Wraps the static JsonValueReaders.readValueD as a JsonValueReader object, handing the reader
 * straight through.
 */
package app.json.readers;

import android.util.JsonReader;

public final class ReaderAdapterD implements JsonValueReaders.JsonValueReader {
    /**
     * Holds no state, so this single instance can be shared.
     */
    public static final ReaderAdapterD INSTANCE = new ReaderAdapterD();

    public static JsonValueReaders.JsonValueReader getInstance() {
        return INSTANCE;
    }

    @Override
    public Object read(JsonReader reader) {
        return JsonValueReaders.readValueD(reader);
    }
}
