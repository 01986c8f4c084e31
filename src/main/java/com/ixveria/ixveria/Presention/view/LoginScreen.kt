/*
 * Builds the login route: an email field with a dropdown of saved addresses, a masked password
 * field, a login button, an exit button and a link to sign up. LoginScreen hosts LoginContent and
 * consumes system back presses. LoginContent keeps the typed text in remembered state, reads the
 * starting email and the address list from AppPreferences, and passes the trimmed credentials to
 * LoginViewModel. Results come back only through the view model's state flow: a LaunchedEffect
 * keyed on that state either navigates to qrcode, face_driver or pending_approval, at most once,
 * or shows an error toast. EmailDropdownField does not hold the email text; LoginContent owns it
 * and receives each change through a callback.
 */
package com.ixveria.ixveria.Presention.view

import android.app.Activity
import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.ixveria.ixveria.Presention.viewModel.LoginViewModel
import com.ixveria.ixveria.Presention.viewModel.SignInState
import com.ixveria.ixveria.R
import com.ixveria.ixveria.ui.theme.poppins
import com.ixveria.ixveria.util.AppPreferences
import com.ixveria.ixveria.util.showToast
import org.koin.androidx.compose.koinViewModel

/**
 * Entry point for the login route. The back handler is always enabled, so while this screen is
 * composed every system back press is consumed here and never reaches the navigation back stack.
 */
@Composable
fun LoginScreen(navController: NavHostController) {

    LoginContent(navController)
    BackHandler(true) {
        // Do nothing, effectively disabling the back button
    }


}

@Composable
fun LoginContent(navController: NavHostController) {
    // Password text, starting empty. It lives in this composition only and is read by the login
    // button's click handler.
    val password = remember { mutableStateOf("") }
    // Resolved through Koin for the current view model store owner, so recomposition reuses the
    // same instance instead of creating a new one.
    val vm: LoginViewModel = koinViewModel()
    val context = LocalContext.current
    // This screen must be hosted directly by an Activity context; the cast throws otherwise. The
    // activity is needed by the exit_app button below.
    val activity = context as Activity
    // collectAsState on the view model's state recomposes this function on each new value, which
    // drives both isLoading and the navigation effect below.
    val state by vm.state.collectAsState()

    /** ✅ email + history */
    val prefs = remember { AppPreferences(context).apply { init() } }
    // Starts empty. The effect below runs once, after the first composition, and replaces it with
    // prefs.lastEmail, so the first frame shows an empty field.
    val email = remember { mutableStateOf("") }
    LaunchedEffect(Unit) {
        email.value = prefs.lastEmail
    }

    // Recomputed on every recomposition. While the state is Loading, the login button is disabled,
    // which blocks a second submit during a pending request.
    val isLoading = state is SignInState.Loading

    // Prevent duplicate navigation
    val didNavigate = remember { mutableStateOf(false) }

    // Keyed on state, so the block restarts each time a different state value is collected, not on
    // every recomposition.
    LaunchedEffect(state) {
        // After one navigation has started, later state changes are ignored. This stops a second
        // navigate call while this composable is still on screen during the transition.
        if (didNavigate.value) return@LaunchedEffect

        when (val s = state) {
            is SignInState.SuccessQrCode -> {
                didNavigate.value = true
                Log.e("NAV", "to QRCODE")
                // Example: from the back stack [login], this leaves [qrcode]. popUpTo with
                // inclusive removes the login entry, so back cannot return to it, and
                // launchSingleTop avoids stacking a second qrcode entry.
                navController.navigate("qrcode") {
                    launchSingleTop = true
                    popUpTo("login") { inclusive = true }
                }
            }

            // Both driver outcomes share one destination and use the same back-stack handling as
            // the QR code branch.
            SignInState.SuccessDriver ,
            SignInState.SuccessDriverEnroll-> {
                didNavigate.value = true
                Log.e("NAV", "to FACE_DRIVER")
                navController.navigate("face_driver") {
                    launchSingleTop = true
                    popUpTo("login") { inclusive = true }
                }
            }

            is SignInState.PendingApproval -> {
                // Pending approval also clears login from the back stack, as the other success
                // branches do.
                didNavigate.value = true
                Log.e("NAV", "to PENDING_APPROVAL")
                navController.navigate("pending_approval") {
                    launchSingleTop = true
                    popUpTo("login") { inclusive = true }
                }
            }

            is SignInState.Error -> {
                // The toast falls back to the literal "Error" when the message is null. This
                // branch does not set didNavigate, so later states can still navigate.
                showToast(context, s.message ?: "Error")
            }

            else -> Unit
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(color = Color.White),
        contentAlignment = Alignment.Center
    ) {

        // The column takes half the screen width. Because the keyboard inset padding comes after
        // verticalScroll, it is added to the scrolled content, so the fields can be scrolled above
        // the on-screen keyboard.
        Column(
            modifier = Modifier
                .fillMaxHeight()
                .fillMaxWidth(0.5f)
                .verticalScroll(rememberScrollState())
                .background(Color.White)
                .windowInsetsPadding(WindowInsets.ime)
                .padding(16.dp)
            ,
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {



                // width(400.dp) is clamped by the column's constraints. On a narrow column the
                // logo shrinks, and ContentScale.Fit keeps its aspect ratio.
                Image(
                    painter = painterResource(id = R.drawable.ixveria_logo),
                    contentDescription = null,
                    modifier = Modifier
                        .width(400.dp)
                        .height(150.dp)
                        .align(Alignment.CenterHorizontally),
                    contentScale = ContentScale.Fit
                )
                Text(
                    text = stringResource(R.string.login),
                    modifier = Modifier.fillMaxWidth(),
                    color = Color.Gray,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = poppins,
                    textAlign = TextAlign.Center
                )

                Spacer(Modifier.height(16.dp))

                Text(
                    text = stringResource(R.string.email),
                    color = Color.Gray,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = poppins,
                    textAlign = TextAlign.Center
                )

                Spacer(Modifier.height(6.dp))

                // State is hoisted here: the dropdown shows email.value and writes back through
                // onEmailChange, both when typing and when a saved entry is picked.
                EmailDropdownField(
                    prefs = prefs,
                    email = email.value,
                    onEmailChange = { email.value = it }
                )

                Spacer(Modifier.height(16.dp))

                Text(
                    text = stringResource(R.string.password),
                    color = Color.Gray,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = poppins,
                    textAlign = TextAlign.Center
                )

                Spacer(Modifier.height(6.dp))

                // Password visibility flag, false at start, so the field begins masked with '*'.
                val contactVisibility = remember { mutableStateOf(false) }

                // Fixed at 52dp height, matching the email field and the buttons, so the form rows
                // line up.
                OutlinedTextField(
                    value = password.value,
                    onValueChange = { password.value = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.dp)
                        .background(color = Color.White),
                    placeholder = { Text(stringResource(R.string.password), color = Color.Gray) },
                    leadingIcon = { Icon(Icons.Default.Lock, contentDescription = null) },
                    visualTransformation = if (contactVisibility.value) VisualTransformation.None else PasswordVisualTransformation('*'),
                    trailingIcon = {
                        Icon(
                            painter = painterResource(
                                if (contactVisibility.value) R.drawable.outline_password_2_24
                                else R.drawable.outline_password_2_off_24
                            ),
                            contentDescription = null,
                            modifier = Modifier.clickable {
                                // Each tap on the trailing icon flips between masked and plain
                                // text and swaps the icon drawable to match.
                                contactVisibility.value = !contactVisibility.value
                            }
                        )
                    },
                    shape = RoundedCornerShape(10.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = colorResource(R.color.app_color),
                        unfocusedBorderColor = Color.Gray
                    )
                )

                Spacer(Modifier.height(24.dp))

                // Validation runs before any call to the view model. If either field is empty,
                // only a toast appears and vm.login is not called.
                Button(
                    onClick = {
                        if (email.value.isEmpty() || password.value.isEmpty()) {
                            showToast(context, context.getString(R.string.password_isEmpty))
                            return@Button
                        }

                        vm.login(email.value.trim(), password.value.trim()) {
                            // The callback result is only logged. The screen reacts to the outcome
                            // through state, in the effect above.
                            Log.d("TAG", "LoginContent: $it")
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                    enabled = !isLoading,
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = colorResource(R.color.app_color)
                    )
                ) {
                    Text(
                        "Login",
                        fontFamily = poppins,
                        fontWeight = FontWeight.SemiBold,
                        fontSize = 15.sp
                    )
                }

                Spacer(Modifier.height(8.dp))

                // Labeled with exit_app, it calls exitKioskCloseUiAndDisableLauncher on the
                // hosting activity.
                Button(
                    onClick = { exitKioskCloseUiAndDisableLauncher(activity) },
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = colorResource(R.color.white)
                    ),
                    border = BorderStroke(1.dp, colorResource(R.color.app_color))
                ) {
                    // The label comes from a string resource, while the login button's text is a
                    // literal.
                    Text(
                        stringResource(R.string.exit_app),
                        fontFamily = poppins,
                        color = colorResource(R.color.app_color),
                        fontWeight = FontWeight.SemiBold,
                        fontSize = 15.sp
                    )
                }

                // A centered row pairs the prompt text with the sign-up link.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = stringResource(R.string.dont_have_account),
                        color = colorResource(R.color.black),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                        fontFamily = poppins,
                        textAlign = TextAlign.Center
                    )
                    // Sign-up navigation uses no popUpTo, so login stays beneath it on the back
                    // stack.
                    TextButton(
                        onClick = { navController.navigate("sign_up") }
                    ) {
                        Text(
                            text = stringResource(R.string.sign_up),
                            color = colorResource(R.color.app_color),
                            fontSize = 14.sp,
                            textDecoration = TextDecoration.Underline,
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = poppins,
                            textAlign = TextAlign.Center
                        )
                    }
                }
        }
    }
}

/** ✅ Email field with a dropdown of previously used emails */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EmailDropdownField(
    prefs: AppPreferences,
    email: String,
    onEmailChange: (String) -> Unit,
) {
    // Open or closed state of the menu, local to this field and closed at start.
    val expanded = remember { mutableStateOf(false) }
    // The history is read from prefs only once, when this composable enters composition. Entries
    // saved later appear only after it is composed again.
    val history = remember { prefs.emailsHistory }

    // A tap on the anchor toggles the menu, so a second tap closes an open menu.
    ExposedDropdownMenuBox(
        expanded = expanded.value,
        onExpandedChange = { expanded.value = !expanded.value },
    ) {

        // menuAnchor ties the dropdown's position and width to this text field inside the box
        // scope.
        OutlinedTextField(
            value = email,
            onValueChange = onEmailChange,
            modifier = Modifier
                .fillMaxWidth()
                .menuAnchor()
                .height(52.dp)
                .background(color = Color.White),
            placeholder = { Text(stringResource(R.string.email), color = Color.Gray) },
            leadingIcon = { Icon(Icons.Default.Email, contentDescription = null) },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded.value) },
            shape = RoundedCornerShape(10.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = colorResource(R.color.app_color),
                unfocusedBorderColor = Color.Gray
            ),
        )

        // Tapping outside the menu, or pressing back while it is open, closes it without changing
        // the email.
        ExposedDropdownMenu(
            expanded = expanded.value,
            onDismissRequest = { expanded.value = false },
        ) {
            // Every saved entry is listed, whatever has been typed. With an empty history the menu
            // opens with no items. Choosing an entry replaces the whole field text and closes the
            // menu.
            history.forEach { saved ->
                DropdownMenuItem(
                    text = { Text(saved) },
                    onClick = {
                        onEmailChange(saved)
                        expanded.value = false
                    },
                )
            }
        }
    }
}
