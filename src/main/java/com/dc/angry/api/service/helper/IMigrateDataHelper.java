package com.dc.angry.api.service.helper;

import com.dc.angry.base.ex.IBusinessException;
import com.dc.angry.base.task.ITask;

/**
 * Moves the caches, login and events of older SDK versions into the current storage.
 */
public interface IMigrateDataHelper {

    /**
     * Unchecked, so it can pass out of task callbacks; like PayCenterException it exposes the
     * message through getInfo.
     */
    class MigrateDataException extends RuntimeException implements IBusinessException {

        private Integer code;
        private String msg;

        public MigrateDataException(Integer code, String msg) {
            this.code = code;
            this.msg = msg;
        }

        public Integer getCode() {
            return code;
        }

        public String getInfo() {
            return msg;
        }
    }

    /**
     * Migrates once; path is the directory of the old login file. Yields 1 when done.
     */
    ITask<Integer> migrateCache(String path);
}
