/*
 * Mutable settings for IGSdk.startSdk, which reads only serverUrl from them.
 */
package raltavel.com.igcomponents

class IGSdkConfig{
    var serverUrl:String = ""
    var currentUserName:String = ""
    var currentPassword:String = ""
}
