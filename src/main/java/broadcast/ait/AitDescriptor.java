package broadcast.ait;

import android.os.Parcel;
import android.os.Parcelable;

import s7.l2_2;
import s7.y1_2;

/**
 * Holds a control code and a full URL built by AitParser.
 */
public final class AitDescriptor implements k8.a_2.b_2 {
    public final int controlCode;
    public final String url;
	
    public static final Parcelable.Creator<AitDescriptor> CREATOR = new Parcelable.Creator<AitDescriptor>() {
        @Override
        public AitDescriptor createFromParcel(Parcel parcel) {
            // The URL is read before the int because writeToParcel writes it first; the two must
            // stay in the same order.
            String url = (String) n9.a_2.e(parcel.readString());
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
    public void D(l2_2.b_2 builder) {
        k8.b_2.c(this, builder);
    }

    @Override
    public byte[] L() {
        return k8.b_2.a(this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "Ait(controlCode=" + this.controlCode + ",url=" + this.url + ")";
    }

    @Override
    public y1_2 v() {
        return k8.b_2.b(this);
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.url);
        parcel.writeInt(this.controlCode);
    }
}
