package com.example.tanhuos.api

/**
 * What a plain request answers: its status code and the text of its body.
 */
class ResponseBody(val code: Int, val body: String)
