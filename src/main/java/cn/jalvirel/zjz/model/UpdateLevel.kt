/*
 * Three update levels; declaration order gives the ordinals MUST 0, SHOULD 1 and MAY 2.
 */
package cn.jalvirel.zjz.model

enum class UpdateLevel {
    MUST,
    SHOULD,
    MAY
}
