/*
 * Holds one embroidery entry in public fields that DBEmbroiderData reads and writes directly. Its
 * Parcelable implementation writes instances to a Parcel and rebuilds them from one.
 */
package cn.com.zenvifen.nsh.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 刺绣数据
 */
public class EmbroiderData implements Parcelable {

    /**
     * A value of 0 marks an object not yet stored; DBEmbroiderData.isAutoIncrement checks for it.
     */
    public int id;

    //刺绣名称
    public String embroiderName;

    //标签名称
    public String tabName;

    //文件夹名称
    public String folderName;

    //刺绣文件名称
    public String embroiderFileName;

    //预览图片名称
    public String previewImageName;

    /**
     * Required by DBEmbroiderData.extractObject, which creates instances reflectively.
     */
    public EmbroiderData() {
    }

    /**
     * Reads in exactly the order writeToParcel writes: the int id, then the five strings. Changing
     * one side without the other misaligns every field.
     */
    protected EmbroiderData(Parcel in) {
        id = in.readInt();
        embroiderName = in.readString();
        tabName = in.readString();
        folderName = in.readString();
        embroiderFileName = in.readString();
        previewImageName = in.readString();
    }

    public static final Creator<EmbroiderData> CREATOR = new Creator<EmbroiderData>() {
        @Override
        public EmbroiderData createFromParcel(Parcel in) {
            return new EmbroiderData(in);
        }

        @Override
        public EmbroiderData[] newArray(int size) {
            return new EmbroiderData[size];
        }
    };

    @Override
    public String toString() {
        return "EmbroiderData{" +
                "id=" + id +
                ", embroiderName='" + embroiderName + '\'' +
                ", tabName='" + tabName + '\'' +
                ", folderName='" + folderName + '\'' +
                ", embroiderFileName='" + embroiderFileName + '\'' +
                ", previewImageName='" + previewImageName + '\'' +
                '}';
    }

    /**
     * Returns 0 because the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(embroiderName);
        dest.writeString(tabName);
        dest.writeString(folderName);
        dest.writeString(embroiderFileName);
        dest.writeString(previewImageName);
    }
}
