/*
 * Holds no state or behaviour of its own.
 */
package com.example.tanhuos.ui.home

import androidx.lifecycle.ViewModel

class HomeViewModel : ViewModel()
