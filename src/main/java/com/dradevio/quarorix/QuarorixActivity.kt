/*
 * Base activity that obtains the FirebaseAnalytics instance in onCreate, so subclasses can use
 * firebaseAnalytics only after calling super.onCreate.
 */
package com.dradevio.quarorix

import android.os.Bundle
import android.support.v7.app.AppCompatActivity

import com.google.firebase.analytics.FirebaseAnalytics

abstract class QuarorixActivity : AppCompatActivity() {

    protected lateinit var firebaseAnalytics: FirebaseAnalytics

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.firebaseAnalytics = FirebaseAnalytics.getInstance(this)
    }
}
