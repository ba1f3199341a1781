/*
 * Enumerates route errors; the only case is an existing route already started.
 */
package raltavel.com.igcomponents.viewmodel.route

enum class RouteError {
    EXISTING_ROUTE_ALREADY_STARTED
}
