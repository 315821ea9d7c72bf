/*
 * Decodes an AIT section into metadata entries. decode accepts only buffers whose first byte
 * equals 116 and hands the bytes to parseAit. parseAit walks each application record, takes a URL
 * from tag 2 descriptors with protocol id 3 and a path from tag 21 descriptors, and emits an
 * AitDescriptor for each application that supplied both. When no application qualifies, decoding
 * yields null rather than empty metadata.
 */
package broadcast.ait;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.MetadataInputBuffer;
import com.google.android.exoplayer2.metadata.SimpleMetadataDecoder;

import com.google.android.exoplayer2.util.ParsableBitArray;

import com.google.common.base.Charsets;

public final class AitParser extends SimpleMetadataDecoder {

    private static Metadata parseAit(ParsableBitArray data) {
        ArrayList arrayList = new ArrayList();
        data.skipBits(12);
        // The table ends four bytes before the end of the section
        int aitLength = data.readBits(12) + data.getBytePosition() - 4;
        data.skipBits(44);
        // A 12-bit length is read and that many bytes are skipped whole before the application
        // loop starts.
        data.skipBytes(data.readBits(12));
        data.skipBits(16);
        while (data.getBytePosition() < aitLength) { // Application loop
            data.skipBits(48);
            int orgControlCode = data.readBits(8);
            data.skipBits(4);
            int appDescriptorsLength = data.readBits(12);
            // Descriptor bounds are kept as absolute byte positions so the loops can compare them
            // directly with getBytePosition.
            int appEnd = data.getBytePosition() + appDescriptorsLength;
            String url = null;
            String path = null;
            while (data.getBytePosition() < appEnd) { // Application descriptors loop
                int descriptorTag = data.readBits(8);
                int descriptorLength = data.readBits(8); // Application descriptor length
                int descriptorEnd = descriptorLength + data.getBytePosition();
                if (descriptorTag == 2) {
                    int protocolId = data.readBits(16);
                    data.skipBits(8);
                    if (protocolId == 3) {
                        while (data.getBytePosition() < descriptorEnd) {
                            int urlLength = data.readBits(8);
                            url = data.readBytesAsString(urlLength, Charsets.US_ASCII);
                            int urlBasePathsCount = data.readBits(8);
                            for (int i = 0; i < urlBasePathsCount; i++) {
                                int bytesToSkip = data.readBits(8);
                                data.skipBytes(bytesToSkip);
                            }
                        }
                    }
                } else if (descriptorTag == 21) {
                    path = data.readBytesAsString(descriptorLength, Charsets.US_ASCII);
                }
                // Jumping to the recorded end skips unread or unknown descriptor bytes and keeps
                // the next tag aligned.
                data.setPosition(descriptorEnd * 8);
            }
            data.setPosition(appEnd * 8);
            // url and path are reset for each application, so both must come from the same record;
            // url a/ and path b give the entry a/b.
            if (!(url == null || path == null)) {
                arrayList.add(new AitDescriptor(orgControlCode, url + path));
            }
        }
        return arrayList.isEmpty() ? null : new Metadata(arrayList);
    }

    @Override
    protected Metadata decode(MetadataInputBuffer inputBuffer, ByteBuffer byteBuffer) {
        // The bit array wraps the backing array from its start up to the buffer's limit, not from
        // the position after get().
        return byteBuffer.get() == 116 ? parseAit(new ParsableBitArray(byteBuffer.array(), byteBuffer.limit())) : null;
    }
}
