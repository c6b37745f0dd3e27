package com.cysavan.android.gpulumera.store

/**
 * @param packType 팩 종류
 * @param itemName 필터 팩 이름
 * @param count 필터 개수
 * @param itemExplanation 필터 설명
 * @param itemTag 태그
 * @param price 가격
 * @param bonusCount 보너스 개수
 * @param level 필터 레벨
 * @param downloaded 다운로드된 팩인지 아닌지 구분
 */
class FilterItem(val packType: Int,
				 val itemName: String,
				 val count: Int,
				 val itemExplanation: String,
				 val itemTag: String,
				 val price: Int,
				 val bonusCount: Int,
				 val level: Int,
				 val downloaded: Boolean) {
	val name get() = itemName
	val explanation get() = itemExplanation
	val tag get() = itemTag
}
