/*
 * Holds a clothing entry's type, resource name, display name, index and key.
 */
package cn.jalvirel.zjz.model

@Suppress("PropertyName")
class ClothItem constructor(val type: String, val res_name: String, val name: String, var index: Int, var key: String) {}
