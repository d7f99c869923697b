// Stand-in for the Firebase Unity SDK's activity, which the Unity host app provides at run time and
// no registry serves. It only lets this library compile and its tests run; it is not packaged.
package com.google.firebase

import android.app.Activity

/**
 * An empty Activity subclass that serves here only as the class a notification's tap intent names.
 */
open class MessagingUnityPlayerActivity : Activity()
