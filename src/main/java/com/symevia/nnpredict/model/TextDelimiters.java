package com.symevia.nnpredict.model;

public class TextDelimiters {
    /**
     * File name endings that EntityRecognizer.matchUrl does not take for a host name.
     */
    public static final String[] fileSuffixes = {".jpg", ".jpeg", ".png", ".gif", ".bmp", ".txt", ".doc", ".docx",
            ".xls", ".xlsx", ".ppt", ".pptx", ".pdf", ".zip", ".rar", ".apk", ".mp3", ".mp4"};
}
