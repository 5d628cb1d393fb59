/*
 * A Gson adapter for Date, used as one shared instance. APIResponder registers it so that dates go
 * out as UTC text and can be read back in the same form.
 */
package common.utils;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.time.Instant;
import java.util.Date;

/**
 * Writes and reads a Date as ISO-8601 UTC text, such as "2026-01-31T08:00:00.250Z".
 */
public class GsonUTCDateAdapter extends TypeAdapter<Date> {
    private static final GsonUTCDateAdapter INSTANCE = new GsonUTCDateAdapter();

    public static GsonUTCDateAdapter getInstance() {
        return INSTANCE;
    }

    @Override
    public void write(JsonWriter out, Date value) throws IOException {
        if (value == null) {
            out.nullValue();
        } else {
            // Instant text prints fractional seconds only when they are present, so a time on a
            // whole second is written ending in ":00Z".
            out.value(value.toInstant().toString());
        }
    }

    @Override
    public Date read(JsonReader in) throws IOException {
        // The null token must be consumed here, because nextString would throw on it.
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        // Text that Instant.parse cannot read makes it throw.
        return Date.from(Instant.parse(in.nextString()));
    }
}
