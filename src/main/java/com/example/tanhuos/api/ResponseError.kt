package com.example.tanhuos.api

/**
 * A failed request: the server's own message when it sent one, otherwise what went wrong.
 */
class ResponseError(val message: String)
