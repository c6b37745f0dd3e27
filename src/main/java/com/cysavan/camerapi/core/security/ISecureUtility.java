package com.cysavan.camerapi.core.security;

import com.cysavan.camerapi.core.Exceptions.SecureUtilityException;

/**
 * 암호화, 복호화 유틸리티.
 */
public interface ISecureUtility {
    /**
     * 바이트 배열 암호화.
     *
     * @param arr 바이트 배열
     * @return 암호화된 바이트 배열
     * @throws SecureUtilityException 암호화중 예외 발생
     * @throws NullPointerException 배열이 null
     */
    byte[] encrypt(byte[] arr) throws SecureUtilityException, NullPointerException;

    /**
     * 문자열 암호화.
     *
     * @param original 문자열
     * @return 암호화된 문자열
     * @throws SecureUtilityException 암호화중 예외 발생
     * @throws NullPointerException 문자열이 null
     */
    String encrypt(String original) throws SecureUtilityException, NullPointerException;


    /**
     * 바이트 배열 복호화.
     *
     * @param arr 바이트 배열
     * @return 복호화된 바이트 배열
     * @throws SecureUtilityException 복호화중 예외 발생
     * @throws NullPointerException 배열이 null
     */
    byte[] decrypt(byte[] arr) throws SecureUtilityException, NullPointerException;

    /**
     * 문자열 복호화.
     *
     * @param original 문자열
     * @return 복호화된 문자열
     * @throws SecureUtilityException 복호화중 예외 발생
     * @throws NullPointerException 문자열이 null
     */
    String decrypt(String original) throws SecureUtilityException, NullPointerException;
}
