/*
 * Single entry point for stored-data migrations, which runs the Version000301 preference step.
 */
package cn.jalvirel.zjz.update

object Update {

    fun update() {
        Version000301.update()
    }

}
