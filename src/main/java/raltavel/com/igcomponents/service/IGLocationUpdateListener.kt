/*
 * Receives each location fix, already converted into an IGPoint.
 */
package raltavel.com.igcomponents.service

import raltavel.com.igcomponents.model.IGPoint

interface IGLocationUpdateListener {

    fun onNewPoint(location:IGPoint)
}
