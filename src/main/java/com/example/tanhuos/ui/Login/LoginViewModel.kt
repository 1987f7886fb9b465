package com.example.tanhuos.ui.Login

import androidx.lifecycle.ViewModel

/**
 * LoginActivity only obtains it; the code step keeps no state of its own beyond the dialog.
 */
class LoginViewModel : ViewModel()
