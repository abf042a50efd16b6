/*
 * Represents one printer row from the printers database (id, model name, host name, location) that
 * can be passed through an Android Parcel; getName builds a display name from the model name and
 * location.
 */
package jp.co.welrirel.printsystem.sharpprintserviceplugin.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

public class DbPrinterInfo implements Parcelable {
    private int id;
    private String modelName;
    private String hostName;
    private String location;

    /**
     * Leaves every string null, so getName cannot be used until the model name and location are
     * set.
     */
    public DbPrinterInfo() {}

    public DbPrinterInfo(String modelName, String hostName, String location) {
        this.modelName = modelName;
        this.hostName = hostName;
        this.location = location;
    }

    public DbPrinterInfo(int id, String modelName, String hostName, String location) {
        this.id = id;
        this.modelName = modelName;
        this.hostName = hostName;
        this.location = location;
    }

    /**
     * Reads fields in the same order writeToParcel writes them; changing one order without the
     * other would mix up the fields.
     */
    private DbPrinterInfo(Parcel in) {
        this.id = in.readInt();
        this.modelName = in.readString();
        this.hostName = in.readString();
        this.location = in.readString();
    }

    /**
     * Drops a leading "sharp " prefix of any letter case and appends the location in parentheses
     * when it is not blank. Example: model "SHARP ABC" with location "2F" gives "ABC(2F)", and
     * with location "  " it gives "ABC". Requires modelName and location to be non-null.
     */
    public String getName() {
        String currentName = this.modelName;
        if (currentName.toLowerCase(Locale.US).startsWith("sharp ")) {
            currentName = this.modelName.substring("sharp ".length());
        }
        if (location.trim().length() > 0) {
            return currentName + "(" + location + ")";
        } else {
            return currentName;
        }
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(this.id);
        out.writeString(this.modelName);
        out.writeString(this.hostName);
        out.writeString(this.location);
    }

    public static final Parcelable.Creator<DbPrinterInfo> CREATOR = new Parcelable.Creator<DbPrinterInfo>() {
        public DbPrinterInfo createFromParcel(Parcel in) {
            return new DbPrinterInfo(in);
        }

        public DbPrinterInfo[] newArray(int size) {
            return new DbPrinterInfo[size];
        }
    };
}
