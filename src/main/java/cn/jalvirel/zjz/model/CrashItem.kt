/*
 * Defines three crash severity levels, each carrying a Chinese display label.
 */
package cn.jalvirel.zjz.model

class CrashItem {
    enum class Level(val value: String) {
        FATEL("严重"), ERROR("错误"), WARNING("警告");
    }
}
