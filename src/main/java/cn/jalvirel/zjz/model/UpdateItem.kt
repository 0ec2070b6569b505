/*
 * Mutable holder for an update's level, URL, version and notice text.
 */
package cn.jalvirel.zjz.model

class UpdateItem (
        var updateLevel: String,
        var updateUrl:String,
        var updateVersion:String,
        var updateNotice:String
)
