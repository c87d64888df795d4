package com.fenlenia.lsplat.work.file;

import android.os.Environment;

import java.io.File;

public class FileManager {

    /**
     * 头像文件目录: camera shots, crops and compressed copies (the FileProvider's external-path).
     */
    public static String getIconFileDir() {
        return new File(Environment.getExternalStorageDirectory(), "bitdog/icon").getAbsolutePath();
    }
}
