/*
 * Wraps the static JsonValueReaders.readValueG as a JsonValueReader object, handing the reader
 * straight through.
 */
package app.json.readers;

import android.util.JsonReader;

public final class ReaderAdapterG implements JsonValueReaders.JsonValueReader {
    /**
     * Holds no state, so this single instance can be shared.
     */
    public static final ReaderAdapterG INSTANCE = new ReaderAdapterG();

    public static JsonValueReaders.JsonValueReader getInstance() {
        return INSTANCE;
    }

    @Override
    public Object read(JsonReader reader) {
        return JsonValueReaders.readValueG(reader);
    }
}
