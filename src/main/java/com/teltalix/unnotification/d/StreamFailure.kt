/*
 * Marker throwable for a stream failure, carrying no message or cause.
 */
package com.teltalix.unnotification.d

class StreamFailure : Throwable()
