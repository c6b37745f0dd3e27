package com.elvaren.android.sticker.model;

/**
 * 기본탑재형태 / default config
 */

public class DefaultSticker extends Sticker {
}
