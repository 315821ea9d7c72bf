/*
 * Encodes any object to protobuf bytes with one shared ProtobufEncoder, built at class load from
 * the data-transport runtime's generated encoder configuration.
 */
package app.transport;

import com.google.firebase.encoders.proto.ProtobufEncoder;

import com.google.android.datatransport.runtime.AutoProtoEncoderDoNotUseEncoder;

public abstract class PayloadEncoder {

    private static final ProtobufEncoder encoder = ProtobufEncoder.builder()
            .configureWith(AutoProtoEncoderDoNotUseEncoder.CONFIG)
            .build();

    public static byte[] encode(Object obj) {
        return encoder.encode(obj);
    }

}
