/*
 * Package-internal exception whose message is always SECURE_SESSION_STORAGE_UNAVAILABLE, and it is
 * constructed without a cause.
 */
package com.pelrazo.app.billing

internal class SubscriptionStorageException : Exception("SECURE_SESSION_STORAGE_UNAVAILABLE")
