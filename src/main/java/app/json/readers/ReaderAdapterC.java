/*
 * Wraps the static JsonValueReaders.readValueC as a JsonValueReader object, handing the reader
 * straight through.
 */
package app.json.readers;

import android.util.JsonReader;

public final class ReaderAdapterC implements JsonValueReaders.JsonValueReader {
    public static final ReaderAdapterC INSTANCE = new ReaderAdapterC();

    public static JsonValueReaders.JsonValueReader getInstance() {
        return INSTANCE;
    }

    @Override
    public Object read(JsonReader reader) {
        // Whatever readValueC returns or throws reaches the caller unchanged.
        return JsonValueReaders.readValueC(reader);
    }
}
