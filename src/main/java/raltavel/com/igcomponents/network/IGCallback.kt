/*
 * Generic callback that reports either a result value or a Throwable.
 */
package raltavel.com.igcomponents.network

interface IGCallback<T> {
    fun onResult(result:T)
    fun onFailure(exception:Throwable)
}
