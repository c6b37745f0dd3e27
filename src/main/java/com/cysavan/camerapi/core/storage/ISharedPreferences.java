package com.cysavan.camerapi.core.storage;

/**
 * 애플리케이션 세부 설정을 저장하는 저장소.
 */
public interface ISharedPreferences {
	/**
	 * 불린 데이터 저장.
	 * 
	 * @param key 키
	 * @param value 값
	 * @throws NullPointerException 키, 값이 null
	 */
	void putBoolean(String key, Boolean value) throws NullPointerException;
	
	/**
	 * 문자열 데이터 저장.
	 * 
	 * @param key 키
	 * @param value 값
	 * @throws NullPointerException 키, 값이 null
	 */
	void putString(String key, String value) throws NullPointerException;
	
	/**
	 * 정수 데이터 저장.
	 * 
	 * @param key 키
	 * @param value 값
	 * @throws NullPointerException 키, 값이 null
	 */
	void putInt(String key, Integer value) throws NullPointerException;

	/**
	 * 긴 정수 데이터 저장.
	 *
	 * @param key 키
	 * @param value 값
	 * @throws NullPointerException 키, 값이 null
	 */
	void putLong(String key, Long value) throws NullPointerException;
	
	/**
	 * 실수 데이터 저장.
	 * 
	 * @param key 키
	 * @param value 값
	 * @throws NullPointerException 키, 값이 null
	 */
	void putDouble(String key, Double value) throws NullPointerException;
	
	/**
	 * 불린 데이터 읽기.
	 * 
	 * @param key 키
	 * @param defaultValue 데이터가 없는 경우 기본값
	 * @return 값
	 */
	Boolean getBoolean(String key, Boolean defaultValue);
	
	/**
	 * 문자열 데이터 읽기.
	 * 
	 * @param key 키
	 * @param defaultValue 데이터가 없는 경우 기본값
	 * @return 값
	 * @throws NullPointerException 키가 null
	 */
	String getString(String key, String defaultValue) throws NullPointerException;
	
	/**
	 * 정수 데이터 읽기.
	 * 
	 * @param key 키
	 * @param defaultValue 데이터가 없는 경우 기본값
	 * @return 값
	 */
	Integer getInt(String key, Integer defaultValue);

	/**
	 * 긴 정수 데이터 읽기.
	 *
	 * @param key 키
	 * @param defaultValue 데이터가 없는 경우 기본값
	 * @return 값
	 */
	Long getLong(String key, Long defaultValue);
	
	/**
	 * 실수 데이터 읽기.
	 * 
	 * @param key 키
	 * @param defaultValue 데이터가 없는 경우 기본값
	 * @return 값
	 */
	Double getDouble(String key, Double defaultValue);
	
	/**
	 * 데이터 삭제.
	 * @param key 키
	 */
	void removeValue(String key) throws NullPointerException;
	
	/**
	 * 키 포함 여부.
	 * 
	 * @param key 키
	 * @return 포함 여부
	 */
	boolean containsKey(String key) throws NullPointerException;
	
	/**
	 * 모든 데이터 삭제.
	 */
	void clear();
}
