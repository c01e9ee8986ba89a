package de.braretix.authorization.oauth2.client

import de.braretix.authorization.id.TenantId
import org.springframework.security.oauth2.server.authorization.client.RegisteredClient
import org.springframework.security.oauth2.server.authorization.settings.ClientSettings

/**
 * Reads the tenant stored under the "tenantId" client setting; returns null when the client has no
 * such setting.
 */
fun RegisteredClient.tenantId(): TenantId? =
    clientSettings.getSetting<String?>("tenantId")?.let { TenantId.fromString(it) }

/**
 * A null tenant leaves the builder unchanged, so no setting is written and tenantId() later yields
 * null.
 */
fun ClientSettings.Builder.tenantId(tenantId: TenantId?) = tenantId?.let { setting("tenantId", it.toTypedString()) }
    ?: this
