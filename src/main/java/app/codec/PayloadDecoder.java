package app.codec;

import java.nio.ByteBuffer;
import java.util.Arrays;

import app.metadata.BufferMetadataDecoder;
import app.metadata.Metadata;
import app.metadata.MetadataBuffer;

import app.util.Assertions;
import app.util.ByteReader;

public final class PayloadDecoder extends BufferMetadataDecoder {

    @Override
    protected Metadata decode(MetadataBuffer encoding, ByteBuffer inputBuffer) {
        // Only bytes up to the buffer's limit are read, and the result always holds exactly one
        // entry.
        return new Metadata(new Metadata.Entry[]{decodeRecord(new ByteReader(inputBuffer.array(), inputBuffer.limit()))});
    }

    /**
     * The record is read in this order: list string, name string, unsigned timestamp, unsigned
     * delay, then the payload up to the limit.
     */
    public DecodedRecord decodeRecord(ByteReader reader) {
        String list = (String) Assertions.checkNotNull(reader.readString());
        String name = (String) Assertions.checkNotNull(reader.readString());
        long timestamp = reader.readUnsignedInt();
        long delay = reader.readUnsignedInt();
        // The remaining bytes form the payload.
        byte[] payload = Arrays.copyOfRange(reader.getData(), reader.getPosition(), reader.limit());

        return new DecodedRecord(
                list,
                name,
                timestamp,
                delay,
                payload
        );
    }

}
