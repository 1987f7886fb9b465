package com.example.tanhuos.api

/**
 * What a plain request answers; its one caller reads nothing of it.
 */
class ResponseBody
