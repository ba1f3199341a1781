/*
 * Open single-result callback whose onResult accepts null and does nothing by default.
 */
package raltavel.com.igcomponents.viewmodel

open class SCallback<T> {

    open fun onResult(obj: T?) {

    }

}
