// Stand-in for Firebase's entry object (com.google.firebase.Firebase), which can't be had here:
// it only serves as the receiver of the product extensions such as Firebase.analytics.
package com.google.firebase

object Firebase
