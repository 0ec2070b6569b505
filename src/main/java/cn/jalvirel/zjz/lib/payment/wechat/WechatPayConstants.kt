/*
 * Declares an empty singleton object in the WeChat payment package.
 */
package cn.jalvirel.zjz.lib.payment.wechat

object WechatPayConstants
