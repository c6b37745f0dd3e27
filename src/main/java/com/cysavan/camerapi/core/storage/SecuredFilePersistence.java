package com.cysavan.camerapi.core.storage;

import com.cysavan.camerapi.core.io.SecuredFile;
import com.cysavan.camerapi.core.util.SerializeUtility;

/**
 * 보안 파일 로컬 저장소.
 */
public class SecuredFilePersistence<T> extends BaseFilePersistence<T> {
    /**
     * 생성자.
     *
     * @param directoryPath 파일 위치 경로
     * @param fileName 파일 명
     */
    public SecuredFilePersistence(String directoryPath, String fileName) {
        super(new SecuredFile(directoryPath, fileName), new SerializeUtility<T>());
    }
}
