/*
 * Marker interface with no members, implemented by NewRouteStartFormViewModel.
 */
package raltavel.com.igcomponents.viewmodel.route

interface INewRouteStartFormViewModel
