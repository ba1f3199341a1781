/*
 * Holds a list of PropertyUpdate subscribers and passes each posted value or error to all of them
 * in subscription order. When a subscriber throws, the exception is printed with printStackTrace
 * and the remaining subscribers still run.
 */
package raltavel.com.igcomponents.viewmodel

import java.util.LinkedList

class Property<T> {

    private val propertyUpdateList = LinkedList<PropertyUpdate<T>>()

    fun subscribe(callback: PropertyUpdate<T>) {
        this.propertyUpdateList.add(callback)
    }

    fun remove(callback: PropertyUpdate<T>) {
        this.propertyUpdateList.remove(callback)
    }

    fun post(value: T?) {
        for (update in propertyUpdateList) {
            try {
                // A null value goes to the no-argument onChange instead.
                if (value != null)
                    update.onChange(value)
                else
                    update.onChange()
            } catch (e: Throwable) {
                e.printStackTrace()
            }

        }
    }

    fun postError(throwable: Throwable) {
        for (update in propertyUpdateList) {
            try {
                update.onError(throwable)
            } catch (e: Throwable) {
                e.printStackTrace()
            }

        }
    }

}
