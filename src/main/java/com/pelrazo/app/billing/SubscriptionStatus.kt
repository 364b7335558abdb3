/*
 * Ten states covering configuration, sign-in, verification outcomes, and network, session,
 * response or storage failures.
 */
package com.pelrazo.app.billing

enum class SubscriptionStatus { UNCONFIGURED, SIGNED_OUT, CHECKING, VERIFIED_ACTIVE, VERIFIED_INACTIVE, VERIFICATION_EXPIRED, NETWORK_UNAVAILABLE, SESSION_EXPIRED, INVALID_RESPONSE, STORAGE_UNAVAILABLE }
