/*
 * Base listener for Property with empty defaults, so subclasses override only the callbacks they
 * need.
 */
package raltavel.com.igcomponents.viewmodel

abstract class PropertyUpdate<T> {

    open fun onChange(value: T) {

    }

    open fun onChange() {

    }

    open fun onError(e: Throwable) {

    }

}
