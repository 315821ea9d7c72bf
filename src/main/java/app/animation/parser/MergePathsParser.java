package app.animation.parser;

import java.io.IOException;

import com.airbnb.lottie.model.content.MergePaths;
import com.airbnb.lottie.parser.moshi.JsonReader;

abstract class MergePathsParser {

    /**
     * The option order sets the indices the switch matches: 0 is the name, 1 the mode id and 2 the
     * hidden flag.
     */
    private static final JsonReader.Options MERGE_PATH_NAMES = JsonReader.Options.of("nm", "mm", "hd");

    static MergePaths parseMergePaths(JsonReader reader) throws IOException {
        String name = null;
        MergePaths.MergePathsMode mode = null;
        boolean hidden = false;

        // There is no beginObject or endObject here, so the caller must open the object first and
        // close it afterwards.
        while (reader.hasNext()) {
            switch (reader.selectName(MERGE_PATH_NAMES)) {
                case 0:
                    name = reader.nextString();
                    break;
                case 1:
                    mode = MergePaths.MergePathsMode.forId(reader.nextInt());
                    break;
                case 2:
                    hidden = reader.nextBoolean();
                    break;
                default:
                    // When selectName finds no match it leaves the name unread, so the name is
                    // skipped before its value.
                    reader.skipName();
                    reader.skipValue();
            }
        }

        return new MergePaths(name, mode, hidden);
    }
}
