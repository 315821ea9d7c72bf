/*
 * Parses a metadata buffer into a single EventMessage entry laid out as two null-terminated
 * strings, two unsigned 32-bit integers, and then the remaining bytes as the raw payload.
 */
package app.codec;

import java.nio.ByteBuffer;
import java.util.Arrays;

import com.google.android.exoplayer2.metadata.SimpleMetadataDecoder;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.MetadataInputBuffer;
import com.google.android.exoplayer2.metadata.emsg.EventMessage;

import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.ParsableByteArray;

public final class PayloadDecoder extends SimpleMetadataDecoder {

    @Override
    protected Metadata decode(MetadataInputBuffer encoding, ByteBuffer inputBuffer) {
        // Reads from the buffer's backing array up to its limit, so the buffer must be
        // array-backed.
        return new Metadata(new Metadata.Entry[]{decodeRecord(new ParsableByteArray(inputBuffer.array(), inputBuffer.limit()))});
    }

    public EventMessage decodeRecord(ParsableByteArray reader) {
        // checkNotNull fails if the reader returns null instead of a string.
        String list = (String) Assertions.checkNotNull(reader.readNullTerminatedString());
        String name = (String) Assertions.checkNotNull(reader.readNullTerminatedString());
        long timestamp = reader.readUnsignedInt();
        long delay = reader.readUnsignedInt();
        // The remaining bytes form the payload.
        byte[] payload = Arrays.copyOfRange(reader.getData(), reader.getPosition(), reader.limit());

        // For a 20-byte record holding the strings "a" and "b" with their terminators plus two
        // 4-byte integers, reading stops at position 12, so the payload is the last 8 bytes;
        // timestamp and delay are passed as the third and fourth arguments.
        return new EventMessage(
                list,
                name,
                timestamp,
                delay,
                payload
        );
    }

}
