package common.utils;

import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * For raw Map and List values: numbers read from JSON stay whole numbers as Long, and only those
 * with a fraction or an exponent become Double. Writing is Gson's own.
 */
public class CustomizedObjectTypeAdapter extends TypeAdapter<Object> {
    private static final CustomizedObjectTypeAdapter INSTANCE = new CustomizedObjectTypeAdapter();

    private final TypeAdapter<Object> delegate = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create().getAdapter(Object.class);

    public static CustomizedObjectTypeAdapter getInstance() {
        return INSTANCE;
    }

    @Override
    public void write(JsonWriter out, Object value) throws IOException {
        delegate.write(out, value);
    }

    @Override
    public Object read(JsonReader in) throws IOException {
        return delegate.read(in);
    }
}
