// Stand-in for Flutter's StandardMethodCodec: method calls and reply envelopes (success or error),
// with the values written by StandardMessageCodec.
package io.flutter.plugin.common;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public final class StandardMethodCodec {
    public static final StandardMethodCodec INSTANCE = new StandardMethodCodec();

    private final StandardMessageCodec values = StandardMessageCodec.INSTANCE;

    public ByteBuffer encodeMethodCall(MethodCall call) {
        return encode(call.method, call.arguments);
    }

    public MethodCall decodeMethodCall(ByteBuffer message) {
        try {
            DataInputStream in = StandardMessageCodec.input(message);
            return new MethodCall((String) values.readValue(in), values.readValue(in));
        } catch (IOException e) {
            throw new IllegalArgumentException("Method call corrupted", e);
        }
    }

    public ByteBuffer encodeSuccessEnvelope(Object result) {
        return encode(true, result);
    }

    public ByteBuffer encodeErrorEnvelope(String code, String message, Object details) {
        return encode(false, code, message, details);
    }

    /** The reply's value; an error reply throws with its code and message. */
    public Object decodeEnvelope(ByteBuffer envelope) {
        try {
            DataInputStream in = StandardMessageCodec.input(envelope);
            if ((Boolean) values.readValue(in)) {
                return values.readValue(in);
            }
            throw new IllegalStateException(values.readValue(in) + ": " + values.readValue(in));
        } catch (IOException e) {
            throw new IllegalArgumentException("Envelope corrupted", e);
        }
    }

    private ByteBuffer encode(Object... items) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            DataOutputStream out = new DataOutputStream(bytes);
            for (Object item : items) {
                values.writeValue(out, item);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return ByteBuffer.wrap(bytes.toByteArray());
    }
}
