/*
 * Wraps the static JsonValueReaders.readValueF as a JsonValueReader object, handing the reader
 * straight through.
 */
package app.json.readers;

import android.util.JsonReader;

public final class ReaderAdapterF implements JsonValueReaders.JsonValueReader {
    public static final ReaderAdapterF INSTANCE = new ReaderAdapterF();

    public static JsonValueReaders.JsonValueReader getInstance() {
        return INSTANCE;
    }

    @Override
    public Object read(JsonReader reader) {
        // Whatever readValueF returns or throws reaches the caller unchanged.
        return JsonValueReaders.readValueF(reader);
    }
}
