/*
 * Turns bytes into lowercase hex, two digits each: 0x0f becomes "0f".
 */
package cn.jalvirel.zjz.common

fun ByteArray.toHex(): String {
  return joinToString("") { "%02x".format(it) }
}
