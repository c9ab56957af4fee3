package com.dc.angry.inner.log.crash.common;

/**
 * 抽象的Library Loader，用于加载JNI库文件
 */
public interface LibraryLoader {
    //在特定的Loader上加载JNI库文件
    void loadLibrary(String name);
}
