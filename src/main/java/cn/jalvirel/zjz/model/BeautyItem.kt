package cn.jalvirel.zjz.model

@Suppress("PropertyName")
class BeautyItem constructor(var largeEye: Float, var smallMouth: Float, var whiteSkin: Float) {}
