/*
 * Internal ViewModel implementing the memberless start form interface; it holds no state.
 */
package raltavel.com.igcomponents.viewmodel.route

import android.arch.lifecycle.ViewModel

internal class NewRouteStartFormViewModel : ViewModel(), INewRouteStartFormViewModel
