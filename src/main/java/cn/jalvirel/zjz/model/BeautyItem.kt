/*
 * Holds three mutable float values named for eye, mouth and skin adjustments.
 */
package cn.jalvirel.zjz.model

class BeautyItem constructor(var largeEye: Float, var smallMouth: Float, var whiteSkin: Float) {}
