package app.dorvera;

import android.os.Environment;

public class StoragePaths {

    public static final String baseDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Norvel/";   //基础文件路径

    /**
     * Evaluated once when the class loads, so later changes to the storage root do not reach baseDir.
     */
    public static String folderName = "/Norvel/";   //文件目录名

    public static String filePrefix = "Norvel_";   //文件头前缀
}
