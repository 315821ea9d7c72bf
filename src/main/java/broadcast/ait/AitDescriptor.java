/*
 * Carries one parsed application entry, a control code plus a combined URL, as an ExoPlayer
 * metadata entry that can travel through a Parcel. The parcel writer puts the URL first and the
 * code second, and the creator reads them back in that same order before calling the constructor.
 * The media-metadata and wrapped-format hooks only defer to the interface defaults.
 */
package broadcast.ait;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.util.Assertions;

public final class AitDescriptor implements Metadata.Entry {
    public final int controlCode;
    public final String url;
	
    public static final Parcelable.Creator<AitDescriptor> CREATOR = new Parcelable.Creator<AitDescriptor>() {
        @Override
        public AitDescriptor createFromParcel(Parcel parcel) {
            // The URL is read first to match writeToParcel; a null string fails the assertion
            // instead of building an entry with no URL.
            String url = (String) Assertions.checkNotNull(parcel.readString());
            return new AitDescriptor(parcel.readInt(), url);
        }

        @Override
        public AitDescriptor[] newArray(int size) {
            return new AitDescriptor[size];
        }
    };

    public AitDescriptor(int controlCode, String url) {
        this.controlCode = controlCode;
        this.url = url;
    }

    @Override
    public void populateMediaMetadata(MediaMetadata.Builder builder) {
        Metadata.Entry.super.populateMediaMetadata(builder);
    }

    @Override
    public byte[] getWrappedMetadataBytes() {
        return Metadata.Entry.super.getWrappedMetadataBytes();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        // For code 1 and URL a/b this prints Ait(controlCode=1,url=a/b).
        return "Ait(controlCode=" + this.controlCode + ",url=" + this.url + ")";
    }

    @Override
    public Format getWrappedMetadataFormat() {
        return Metadata.Entry.super.getWrappedMetadataFormat();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.url);
        parcel.writeInt(this.controlCode);
    }
}
