/*
 * Shows a modal dialog that asks for a numeric code before exiting, and reports the outcome
 * through three callbacks: success, wrong code or cancel. The caller owns visibility through show
 * and is expected to hide the dialog from onDismiss. The typed code and an error flag live in
 * local Compose state. The Exit button compares the code with correctCode, and the text field
 * filters input and clears the error flag.
 */
package com.ixveria.ixveria.Presention.view

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.ixveria.ixveria.R

@Composable
fun CodeExitDialog(
    show: Boolean,
    onDismiss: () -> Unit,

    onExitSuccess: () -> Unit,
    onExitWrongCode: () -> Unit,
    onExitCancel: () -> Unit,
    correctCode: String = "1234"
) {
    // Both states are created before the early return below, so they stay in composition while the
    // dialog is hidden. The code uses rememberSaveable and survives configuration changes, while
    // error uses remember and starts false again after recreation.
    var code by rememberSaveable { mutableStateOf("") }
    var error by remember { mutableStateOf(false) }

    // Nothing is drawn while hidden; the caller decides visibility.
    if (!show) return

    // With an empty onDismissRequest and back press and outside taps disabled in DialogProperties,
    // the two buttons are the only way the dialog reacts to closing.
    AlertDialog(
        onDismissRequest = { },
        confirmButton = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top
            ) {
                // On a match, onExitSuccess runs before onDismiss, and the field is emptied so it
                // is blank when shown again. On a mismatch, error is set and the field is emptied,
                // but onDismiss is not called, so the dialog stays open for another try.
                TextButton(
                    onClick = {
                        if (code == correctCode) {
                            error = false
                            onExitSuccess()
                            onDismiss()
                            code = ""
                        } else {
                            error = true
                            onExitWrongCode()
                            code = ""
                        }
                    },
                    modifier = Modifier.weight(1f).height(60.dp),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.textButtonColors(
                        containerColor = colorResource(R.color.app_color)
                    )
                ) {
                    Text(text = stringResource(R.string.exit), color = colorResource(R.color.white))
                }
                Spacer(Modifier.width(16.dp))
                // Cancel does not clear code, so any digits typed stay in the saved state and
                // reappear if the dialog is shown again.
                TextButton(
                    onClick = {
                        onExitCancel()
                        onDismiss()
                    },
                    modifier = Modifier.weight(1f).height(60.dp),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.textButtonColors(
                        containerColor = colorResource(R.color.white)
                    ),
                    border = BorderStroke(1.dp, colorResource(R.color.app_color)),
                )
                {
                    Text(text = stringResource(R.string.cancel), color = colorResource(R.color.app_color))
                }

            }
        },

        text = {
            Column(


                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Non-digits are dropped, so typing or pasting "12a3" stores "123". Any edit
                // resets error, which hides the wrong-code message as soon as the user types
                // again.
                OutlinedTextField(
                    value = code,
                    onValueChange = { input ->
                        code = input.filter { it.isDigit() }
                        error = false
                    },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = {
                        Text(text = stringResource(R.string.enter_code), color = Color.Gray)
                    },
                    isError = error,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.NumberPassword,
                        imeAction = ImeAction.Done
                    ),
                    singleLine = true,
                )
                // The message appears only between a failed Exit press and the next edit of the
                // field.
                if (error) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = stringResource(R.string.wrong_code),
                        color = Color.Red
                    )
                }

            }
        },
        containerColor = Color.White,
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false
        )
    )
}
