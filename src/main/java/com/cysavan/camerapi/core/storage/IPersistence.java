package com.cysavan.camerapi.core.storage;

import com.cysavan.camerapi.core.util.SerializeException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 파일, 데이터베이스 기반 로컬 저장소.
 */
public interface IPersistence<T> {
    /**
     * 데이터 저장.
     *
     * 오류시 예외 발생
     * @param data 데이터
     */
    void save(T data) throws SerializeException, IOException;

    /**
     * 저장된 데이터 읽기.
     *
     * 읽기 실패시 예외 발생
     */
    T read() throws FileNotFoundException, SerializeException;

    /**
     * 데이터 삭제.
     *
     * 삭제 실패시 예외 발생
     */
    void delete() throws FileNotFoundException;

    /**
     * 마지막으로 저장된 시각 얻기.
     *
     * @return 시각
     */
    long lastSavedTimestamp();
}
