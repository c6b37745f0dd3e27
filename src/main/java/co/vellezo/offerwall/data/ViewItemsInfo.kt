/*
 * Plain holder filled from JSON; with the API's snake_case naming, callToAction reads
 * call_to_action and titleBar reads title_bar. Any field may stay null.
 */
package co.vellezo.offerwall.data

/**
 * Texts and images of an offer's detail screen (`view_items`); the texts may hold reward macros.
 */
class ViewItemsInfo {
    var title: String? = null
    var subtitle: String? = null
    var callToAction: String? = null
    var eventNotice: String? = null
    var noticeDetail: String? = null
    var image: String? = null
    var eventNoticeImage: String? = null
    var titleBar: String? = null
}
