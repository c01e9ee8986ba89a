--liquibase formatted sql

--changeset just-auth:1
CREATE TABLE oauth2_registered_client (
    id UUID PRIMARY KEY,
    client_id VARCHAR(255) NOT NULL UNIQUE,
    client_name VARCHAR(255) NOT NULL,
    client_secret VARCHAR(255),
    client_authentication_methods VARCHAR(1024) NOT NULL,
    authorization_grant_types VARCHAR(1024) NOT NULL,
    scopes VARCHAR(1024) NOT NULL,
    redirect_uris VARCHAR(1024),
    post_logout_redirect_uris VARCHAR(1024),
    access_token_time_to_live BIGINT NOT NULL,
    access_token_format VARCHAR(255) NOT NULL,
    device_code_time_to_live BIGINT NOT NULL,
    reuse_refresh_tokens BOOLEAN NOT NULL,
    refresh_token_time_to_live BIGINT NOT NULL,
    id_token_signature_algorithm VARCHAR(255) NOT NULL,
    x509_certificate_bound_access_tokens BOOLEAN NOT NULL,
    authorization_code_time_to_live BIGINT NOT NULL,
    require_authorization_consent BOOLEAN NOT NULL,
    require_proof_key BOOLEAN NOT NULL,
    tenant_id UUID
);

-- An authorization goes with its client: deleting a client ends its tokens.
CREATE TABLE oauth2_authorization (
    id UUID PRIMARY KEY,
    registered_client_id UUID NOT NULL REFERENCES oauth2_registered_client (id) ON DELETE CASCADE,
    principal_name VARCHAR(255) NOT NULL,
    principal_profile_id VARCHAR(255),
    principal_tenant_id UUID,
    authorization_grant_type VARCHAR(255) NOT NULL,
    authorized_scopes VARCHAR(1024),
    authorization_attributes TEXT,
    authorization_state VARCHAR(1024),
    authorization_code_value VARCHAR(1024),
    authorization_code_issued_at TIMESTAMP,
    authorization_code_expires_at TIMESTAMP,
    authorization_code_metadata TEXT,
    access_token_value VARCHAR(4000),
    access_token_issued_at TIMESTAMP,
    access_token_expires_at TIMESTAMP,
    access_token_metadata TEXT,
    access_token_type VARCHAR(255),
    access_token_scopes VARCHAR(1024),
    oidc_id_token_value VARCHAR(4000),
    oidc_id_token_issued_at TIMESTAMP,
    oidc_id_token_expires_at TIMESTAMP,
    oidc_id_token_metadata TEXT,
    refresh_token_value VARCHAR(4000),
    refresh_token_issued_at TIMESTAMP,
    refresh_token_expires_at TIMESTAMP,
    refresh_token_metadata TEXT
);

CREATE TABLE settings (
    tenant_id UUID PRIMARY KEY,
    mfa_mandatory BOOLEAN NOT NULL
);

CREATE TABLE remember_me_token (
    series VARCHAR(255) PRIMARY KEY,
    username VARCHAR(255) NOT NULL,
    token VARCHAR(255) NOT NULL,
    last_used TIMESTAMP NOT NULL
);

CREATE TABLE totp_device (
    id UUID PRIMARY KEY,
    profile_id VARCHAR(255) NOT NULL,
    secret VARCHAR(255) NOT NULL,
    confirmed BOOLEAN NOT NULL,
    created_at TIMESTAMP NOT NULL,
    confirmed_at TIMESTAMP
);

CREATE TABLE account_failed_login (
    id UUID PRIMARY KEY,
    profile_id VARCHAR(255) NOT NULL UNIQUE,
    failed_count INT NOT NULL,
    counted_since TIMESTAMP NOT NULL
);

CREATE TABLE account_lock (
    id UUID PRIMARY KEY,
    profile_id VARCHAR(255) NOT NULL UNIQUE,
    locked_until TIMESTAMP NOT NULL
);
