/*
 * Registration form data that Android can pass between components as a Parcelable. writeToParcel
 * and the private Parcel constructor must handle the fields in the same order: first_name,
 * last_name, company, email, phone, is_registration, password. That order differs from the public
 * constructor's argument order, so a change on one side must be mirrored on the other. CREATOR is
 * the entry point Android uses to rebuild instances from a Parcel.
 */
package md.msoft.tips.data.model;

import android.os.Parcel;
import android.os.Parcelable;

public class RegistrationData implements Parcelable {
    public String first_name;
    public String last_name;
    public String email;
    public String company;
    public String phone;
    public Byte is_registration;
    public String password;

    public RegistrationData(String first_name, String last_name, String email, String company, String phone, Byte is_registration, String password) {
        this.first_name = first_name;
        this.last_name = last_name;
        this.company = company;
        this.email = email;
        this.phone = phone;
        this.is_registration = is_registration;
        this.password = password;
    }

    /**
     * Leaves every field null, including is_registration.
     */
    public RegistrationData() {
    }

    private RegistrationData(Parcel in) {
        first_name = in.readString();
        last_name = in.readString();
        company = in.readString();
        email = in.readString();
        phone = in.readString();
        // readByte always yields a value, so a rebuilt instance never has a null is_registration.
        is_registration = in.readByte();
        password = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(first_name);
        dest.writeString(last_name);
        dest.writeString(company);
        dest.writeString(email);
        dest.writeString(phone);
        // writeByte takes a primitive byte, so is_registration must be non-null here or unboxing
        // throws NullPointerException.
        dest.writeByte(is_registration);
        dest.writeString(password);
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no special objects such as file descriptors.
        return 0;
    }

    public static final Creator<RegistrationData> CREATOR = new Creator<RegistrationData>() {
        @Override
        public RegistrationData createFromParcel(Parcel in) {
            return new RegistrationData(in);
        }

        @Override
        public RegistrationData[] newArray(int size) {
            // Returns an array whose slots are all null, for Android to fill.
            return new RegistrationData[size];
        }
    };
}
