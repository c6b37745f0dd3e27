/*
 * Every call is a request to the host activity to switch screens; HomeUIFragment routes its
 * buttons, feature rows and curation card through these.
 */
package com.cysavan.android.gpulumera.home;

/**
 * The screens that the home UI opens through its host activity (HomeActivity).
 */
public interface HomeView {
    void openCamera(boolean skipAd);

    void openCameraWithFilter(boolean skipAd, int filterId, String itemName);

    void openGallery();

    void openFeature(String itemName);

    void openFilterEdit(String itemName);

    void openItem(String itemName, boolean selectAd);

    void openOfferwall();

    void openSettings();

    void sendAdvertisementMail();
}
