/*
 * Records in Firestore whether a user has a screen open. enterScreen and exitScreen fill fixed
 * flag and state values into update, which writes one document per user under presence.
 */
package com.ixveria.ixveria.Firebase.fireStoreDataBase

import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions

class PresenceWriter(private val db: FirebaseFirestore) {

    fun update(
        userId: Int,
        isPixOpen: Boolean,
        state: String,      // "ENTER" | "EXIT"
        screen: String
    ) {
        db.collection("presence")
            .document(userId.toString())
            .set(
                mapOf(
                    "isPixOpen" to isPixOpen,
                    "state" to state,
                    "screen" to screen,
                    "updatedAt" to FieldValue.serverTimestamp()
                ),
                SetOptions.merge()
            )
    }

    fun enterScreen(userId: Int, screen: String) {
        update(
            userId = userId,
            isPixOpen = true,
            state = "ENTER",
            screen = screen
        )
    }

    fun exitScreen(userId: Int, screen: String) {
        update(
            userId = userId,
            isPixOpen = false,
            state = "EXIT",
            screen = screen
        )
    }
}
