package broadcast.ait;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import k8.e_2;
import k8.h_2;

import n9.f0_2;

import zb.d_2;

/**
 * Parser whose per-application entry needs both a URL and a path.
 */
public final class AitParser extends h_2 {

    /**
     * Returns null when no application yields both parts.
     */
    private static k8.a_2 parseAit(f0_2 data) {
        ArrayList arrayList = new ArrayList();
        data.r(12);
        // The table ends four bytes before the end of the section
        int aitLength = data.h(12) + data.d() - 4;
        data.r(44);
        data.s(data.h(12));
        data.r(16);
        while (data.d() < aitLength) { // Application loop
            data.r(48);
            int orgControlCode = data.h(8);
            data.r(4);
            int appDescriptorsLength = data.h(12);
            // appEnd bounds the inner loop to this application's declared descriptor length.
            int appEnd = data.d() + appDescriptorsLength;
            String url = null;
            // Reset for each application, so parts never carry over between applications.
            String path = null;
            while (data.d() < appEnd) { // Application descriptors loop
                int descriptorTag = data.h(8);
                int descriptorLength = data.h(8); // Application descriptor length
                int descriptorEnd = descriptorLength + data.d();
                if (descriptorTag == 2) {
                    int protocolId = data.h(16);
                    data.r(8);
                    if (protocolId == 3) {
                        while (data.d() < descriptorEnd) {
                            int urlLength = data.h(8);
                            // Each loop pass overwrites url, so the last entry in the descriptor
                            // wins.
                            url = data.l(urlLength, d_2.a);
                            int urlBasePathsCount = data.h(8);
                            for (int i = 0; i < urlBasePathsCount; i++) {
                                int bytesToSkip = data.h(8);
                                data.s(bytesToSkip);
                            }
                        }
                    }
                } else if (descriptorTag == 21) {
                    path = data.l(descriptorLength, d_2.a);
                }
                data.p(descriptorEnd * 8);
            }
            data.p(appEnd * 8);
            // Only a complete pair is kept, joined as url + path.
            if (!(url == null || path == null)) {
                arrayList.add(new AitDescriptor(orgControlCode, url + path));
            }
        }
        return arrayList.isEmpty() ? null : new k8.a_2(arrayList);
    }

    @Override
    protected k8.a_2 b(e_2 inputBuffer, ByteBuffer byteBuffer) {
        // Only buffers whose first byte is 116 are parsed; anything else gives null.
        return byteBuffer.get() == 116 ? parseAit(new f0_2(byteBuffer.array(), byteBuffer.limit())) : null;
    }
}
