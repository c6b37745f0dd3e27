package com.cysavan.camerapi.core.storage;

import com.cysavan.camerapi.core.util.SerializeException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public interface IAppendablePersistence<T> {
    /**
     * 데이터 추가
     *
     * @param data 데이터
     */
    void append(T data) throws SerializeException, IOException;

    void append(List<T> list) throws SerializeException, IOException;

    /**
     * 데이터 읽기 실패시 예외 발생
     */
    List<T> read() throws FileNotFoundException, SerializeException;

    /**
     * 데이터 삭제 실패시 예외 발생
     */
    void delete() throws FileNotFoundException;

    /**
     * 파일 저장 기준 타임스탬프 받아오기
     *
     * @return 타임스탬프
     */
    long lastSavedTimestamp();

    long getFileSize();
}
