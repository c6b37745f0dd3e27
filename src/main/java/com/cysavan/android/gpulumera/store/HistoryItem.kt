package com.cysavan.android.gpulumera.store

/**
 * @param date 구매일 / 충전일
 * @param title 팩 이름 / 충전 방식
 * @param reward 구매 시 사용한 캔디 값 / 획득한 캔디 값
 */
class HistoryItem(val title: String,
				  val date: String,
				  val reward: String) {
}
