package app.transport;

import encoding.EncoderBuilder;

public abstract class PayloadEncoder {

    /**
     * Built once, when the class loads, and shared by every encode call.
     */
    private static final EncoderBuilder encoder = EncoderBuilder.builder()
            .configureWith(PayloadEncoderConfig.CONFIG)
            .build();

    public static byte[] encode(Object obj) {
        return encoder.encode(obj);
    }

}
