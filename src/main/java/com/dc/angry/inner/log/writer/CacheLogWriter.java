/*
 * Caches log records as JSON lines in the shared log directory and reads them back in bounded
 * batches. write serializes a record and, once the current file would pass 2 MiB, rotates it to a
 * unique ".cache" name and prunes the type's cache files to the five newest. It then hands the
 * JSON to the reporter. cachedFiles returns an iterator that first renames non-empty pending files
 * of the type, then yields each cache file as a (file, lines, fully read) triple.
 */
package com.dc.angry.inner.log.writer;

import com.alibaba.fastjson.JSON;
import com.dc.angry.api.service.internal.IBackendLogService;
import com.dc.angry.base.arch.tuple.Tuple3;
import com.dc.angry.inner.log.backend.LogReporter;
import com.dc.angry.utils.common.CachePathUtils;
import com.dc.angry.utils.common.FileIOUtils;
import com.dc.angry.utils.log.Agl;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

abstract class CacheLogWriter<T extends IBackendLogService.AbsLogInfo> implements LogWriter<T> {
    /**
     * The reporter supplies file names, read limits and the getLogType() prefix that decides which
     * files in the directory belong to this writer.
     */
    LogReporter<T> store;
    private static final String SUFFIX = ".cache";
    /**
     * 2 MiB is both the rotation threshold in write and the per-batch byte limit when reading a
     * file.
     */
    private static final long maxFileSize = 2 * 1024 * 1024;
    private static final int maxFileCount = 5;

    CacheLogWriter(LogReporter<T> reporter) {
        store = reporter;
    }

    @Override
    public Iterator<Tuple3<File, List<String>, Boolean>> cachedFiles() {
        return new CacheFileIterator(store.getLogType());
    }

    /**
     * A name already ending in .cache is returned unchanged, so a file is never renamed twice.
     * Otherwise "crash_a" becomes "crash_a-<random UUID>.cache".
     */
    private String uniqueFileName(String oldName) {
        if (oldName.endsWith(SUFFIX)) {
            return oldName;
        }
        return String.format("%s-%s%s", oldName, UUID.randomUUID().toString(), SUFFIX);
    }

    void write(T info) {
        String content = JSON.toJSONString(info);
        // The length is counted in bytes of the platform default charset and compared with the
        // file length below.
        long contentLen = content.getBytes().length;
        String currentFileName = store.getLogFileName(System.currentTimeMillis());
        File logFile = new File(CachePathUtils.getLogDirPath(), currentFileName);
        File parent = logFile.getParentFile();
        // Rotation happens before writing when the record would push the file past 2 MiB. For
        // example, 2,097,000 existing bytes plus a 200-byte record exceeds 2,097,152.
        if (logFile.exists() && (logFile.length() + contentLen) > maxFileSize) {
            File tombFile = new File(parent, uniqueFileName(logFile.getName()));
            logFile.renameTo(tombFile);
            if (parent.exists()) {  // 删除多余日志文件
                trimCacheFiles(parent);
            }
        }
        store.write(content);
    }

    private boolean isCacheFile(File dir, String name) {
        return name.startsWith(store.getLogType()) && name.endsWith(SUFFIX);
    }

    /**
     * Deletes the oldest files so that five remain. maxFiles stays sorted oldest first and holds
     * at most defNum entries. Each file is inserted before the first newer entry, dropping the
     * newest entry when over the cap, or appended only while there is room. With 7 files, defNum
     * is 2 and the two oldest are deleted.
     */
    private void trimCacheFiles(File dir) {
        File[] files = dir.listFiles((parentDir, name) -> isCacheFile(parentDir, name));
        if (files.length > maxFileCount) {  // 删除多余日志文件
            int defNum = files.length - maxFileCount;
            List<File> maxFiles = new ArrayList<>();
            for (File f : files) {
                if (maxFiles.size() == 0) {
                    maxFiles.add(f);
                } else {
                    int replaceIndex = -1;
                    for (int l = maxFiles.size() - 1; l >= 0; l--) {
                        File maxFile = maxFiles.get(l);
                        if (f.lastModified() < maxFile.lastModified()) {
                            replaceIndex = l;
                        }
                    }
                    if (replaceIndex >= 0) {
                        maxFiles.add(replaceIndex, f);
                        if (maxFiles.size() > defNum) {
                            maxFiles.remove(maxFiles.size() - 1);
                        }
                    } else if (maxFiles.size() < defNum) {
                        maxFiles.add(f);
                    }
                }
            }
            for (File delFile : maxFiles) {
                delFile.delete();
            }
        }
    }

    /**
     * A stateful cursor. index is the current file and offset the byte position for resuming a
     * partly read file; -1 or 0 means start of file. readCount is the running total of entries
     * across all files.
     */
    private class CacheFileIterator implements Iterator {
        private List<File> files = new ArrayList<>();
        private long offset = -1;
        private int readCount = 0;
        private int index;

        CacheFileIterator(final String type) {
            File parent = new File(CachePathUtils.getLogDirPath());
            // This runs before the listing so that freshly renamed pending files are included in
            // it, with the reporter's extra files added after them.
            renamePendingFiles(parent, type);
            files.addAll(Arrays.asList(parent.listFiles((dir, name) -> isCacheFileOf(type, dir, name))));
            File[] extraFiles = store.getExtraFiles();
            if (extraFiles != null) {
                files.addAll(Arrays.asList(extraFiles));
            }
        }

        @Override
        public Object next() {
            return readNextBatch();
        }

        private boolean isCacheFileOf(final String type, File dir, String name) {
            return name.startsWith(type) && name.endsWith(SUFFIX);
        }

        /**
         * readCount counts every line or whole file returned across all files. Iteration stops
         * once it exceeds store.getMaxReadCount().
         */
        @Override
        public boolean hasNext() {
            // The limit is checked only before each batch, so the last batch can take the total
            // past it. With a limit of 100 and readCount at 100, one more full batch is still
            // read.
            if (readCount > store.getMaxReadCount()) {
                return false;
            }
            // 游标文件下标小于文件总数量,说明游标没走完, 还有文件可以读
            return files.size() > 0 && index < files.size();
        }

        private boolean isPendingFile(final String type, File dir, String name) {
            return name.startsWith(type) && !name.endsWith(SUFFIX);
        }

        /**
         * Empty pending files are skipped and keep their names. A failed rename is only logged,
         * and that file stays out of this iteration.
         */
        private void renamePendingFiles(final File parent, final String type) {
            File[] pendingFiles = parent.listFiles((dir, name) -> isPendingFile(type, dir, name));
            for (File f : pendingFiles) {
                String name = f.getName();
                String dstName = uniqueFileName(name);
                if (f.length() <= 0) {  // 文件为空, 不做处理(删除或者整理)等其它
                    continue;
                }
                File dstFile = new File(f.getParent(), dstName);
                if (!f.renameTo(dstFile)) {
                    Agl.d("log file rename failed: " + f.getName());
                }
            }
        }

        /**
         * Returns null once exhausted. A tombstone file is read whole as one entry. Other files
         * are read line by line from offset until 2 MiB past the starting point; offset is then
         * saved and the flag is false, so the next call resumes the same file. On a read
         * exception, the lines gathered so far are returned and the file still counts as read.
         */
        public Tuple3<File, List<String>, Boolean> readNextBatch() {
            if (!hasNext()) {
                return null;
            }
            File currentFile = files.get(index);
            boolean fileRead = true;
            List<String> contents = new ArrayList<>();
            if (store.isTombstoneFile(currentFile)) {
                String content = FileIOUtils.readFile2String(currentFile);
                contents.add(content);
                readCount++;
            } else {
                RandomAccessFile rof = null;
                try {
                    rof = new RandomAccessFile(currentFile, "r");
                    if (offset > 0) {
                        rof.seek(offset);
                    }
                    for (; ; ) {
                        String line = rof.readLine();
                        if (line == null) {
                            break;
                        }
                        // readLine maps each byte to one char; the bytes are UTF-8 text.
                        contents.add(new String(line.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                        readCount++;
                        // 大于单文件最大值 2M
                        if (rof.getFilePointer() - (offset > 0 ? offset : 0) >= maxFileSize) {
                            offset = rof.getFilePointer();
                            fileRead = false;
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    FileIOUtils.close(rof);
                }
            }
            if (fileRead) {
                index++;
                offset = -1;
            }
            return new Tuple3<>(currentFile, contents, fileRead);
        }
    }
}
