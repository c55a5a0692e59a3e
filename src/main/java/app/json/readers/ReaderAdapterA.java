/*
 * Wraps the static JsonValueReaders.readValueA as a JsonValueReader object, handing the reader
 * straight through.
 */
package app.json.readers;

import android.util.JsonReader;

public final class ReaderAdapterA implements JsonValueReaders.JsonValueReader {
    /**
     * Holds no state, so this single instance can be shared.
     */
    public static final ReaderAdapterA INSTANCE = new ReaderAdapterA();

    public static JsonValueReaders.JsonValueReader getInstance() {
        return INSTANCE;
    }

    @Override
    public Object read(JsonReader reader) {
        return JsonValueReaders.readValueA(reader);
    }
}
