package com.pelrazo.app.billing

/**
 * 服务端发布的商品和购买能力。
 */
data class PurchaseCatalog(
    val products: List<SubscriptionProduct>,
    val configured: Boolean,
    val providers: Set<String>,
    val providerKinds: Map<String, String> = emptyMap(),
    val checkoutOrigin: String? = null,
    val checkoutPath: String? = null
)
