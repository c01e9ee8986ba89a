/*
 * Configures Spring Security for an OAuth2 authorization server that also serves a form login with
 * a TOTP second step. Two filter chains split the traffic: the order-1 chain handles only the
 * authorization server endpoints and is customized for password grants, mobile refresh tokens and
 * logout, and the order-2 chain handles every other request with form login, remember-me, a JWT
 * cookie filter and a TOTP-aware login filter. Both chains share one exception-handling setup, one
 * remember-me service and one token generator. The token generator adds tenant and profile claims
 * to issued tokens. At startup the client repository writes four OAuth2 clients into the database
 * through Exposed.
 */
package de.braretix.authorization.config

import com.nimbusds.jose.jwk.source.JWKSource
import com.nimbusds.jose.proc.SecurityContext
import de.braretix.authorization.filter.JwtFilter
import de.braretix.authorization.id.ProfileId
import de.braretix.authorization.id.TenantId
import de.braretix.authorization.oauth2.JustAuthenticationProvider
import de.braretix.authorization.oauth2.JustUser
import de.braretix.authorization.oauth2.JustUserDetailService
import de.braretix.authorization.oauth2.MobileClientRefreshTokenAuthenticationConverter
import de.braretix.authorization.oauth2.MobileClientRefreshTokenAuthenticationProvider
import de.braretix.authorization.oauth2.MobileOauth2RefreshTokenGenerator
import de.braretix.authorization.oauth2.client.ExposedRegisteredClientRepository
import de.braretix.authorization.oauth2.client.Oauth2AuthorizationService
import de.braretix.authorization.oauth2.client.tenantId
import de.braretix.authorization.oauth2.passwordGrant.OAuth2PasswordGrantAuthenticationConverter
import de.braretix.authorization.oauth2.passwordGrant.OAuth2PasswordGrantAuthenticationProvider
import de.braretix.authorization.token.JWTService
import de.braretix.authorization.token.RememberMeTokenRepository
import de.braretix.authorization.totp.TOTPAuthentication
import de.braretix.authorization.totp.TOTPAuthenticationException
import de.braretix.authorization.totp.TOTPAuthenticationManager
import de.braretix.authorization.totp.TOTPAuthenticationService
import de.braretix.authorization.totp.TOTPAuthenticationSuccessHandler
import de.braretix.authorization.totp.TOTPAwareRememberMeService
import de.braretix.authorization.totp.TOTPAwareUsernamePasswordAuthenticationFilter
import de.braretix.authorization.totp.TotpAwareAccessDeniedHandler
import de.braretix.authorization.trusteddevice.TrustedDeviceAuthenticationHandler
import de.braretix.jwtfilter.verifier.JwtVerifier
import jakarta.servlet.FilterChain
import jakarta.servlet.ServletRequest
import jakarta.servlet.ServletResponse
import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.NoSuchAlgorithmException
import java.util.HashMap
import java.util.function.Supplier
import javax.sql.DataSource
import org.jetbrains.exposed.sql.Database
import org.jetbrains.exposed.sql.transactions.transaction
import org.springframework.beans.factory.annotation.Value
import org.springframework.cloud.context.config.annotation.RefreshScope
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.DependsOn
import org.springframework.core.annotation.Order
import org.springframework.http.HttpStatus
import org.springframework.http.MediaType
import org.springframework.security.authentication.AbstractAuthenticationToken
import org.springframework.security.authentication.AuthenticationEventPublisher
import org.springframework.security.authentication.AuthenticationManager
import org.springframework.security.authentication.DefaultAuthenticationEventPublisher
import org.springframework.security.authentication.event.AuthenticationFailureBadCredentialsEvent
import org.springframework.security.authorization.AuthorizationDecision
import org.springframework.security.authorization.AuthorizationManager
import org.springframework.security.config.Customizer
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder
import org.springframework.security.config.annotation.web.builders.HttpSecurity
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity
import org.springframework.security.config.annotation.web.configurers.ExceptionHandlingConfigurer
import org.springframework.security.config.annotation.web.configurers.oauth2.server.resource.OAuth2ResourceServerConfigurer
import org.springframework.security.config.http.SessionCreationPolicy
import org.springframework.security.core.Authentication
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder
import org.springframework.security.crypto.password.DelegatingPasswordEncoder
import org.springframework.security.crypto.password.PasswordEncoder
import org.springframework.security.oauth2.core.OAuth2Token
import org.springframework.security.oauth2.jwt.JwtDecoder
import org.springframework.security.oauth2.jwt.NimbusJwtEncoder
import org.springframework.security.oauth2.server.authorization.client.RegisteredClient
import org.springframework.security.oauth2.server.authorization.client.RegisteredClientRepository
import org.springframework.security.oauth2.server.authorization.config.annotation.web.configuration.OAuth2AuthorizationServerConfiguration
import org.springframework.security.oauth2.server.authorization.config.annotation.web.configurers.OAuth2AuthorizationServerConfigurer
import org.springframework.security.oauth2.server.authorization.config.annotation.web.configurers.OAuth2ClientAuthenticationConfigurer
import org.springframework.security.oauth2.server.authorization.config.annotation.web.configurers.OidcConfigurer
import org.springframework.security.oauth2.server.authorization.config.annotation.web.configurers.OidcLogoutEndpointConfigurer
import org.springframework.security.oauth2.server.authorization.settings.AuthorizationServerSettings
import org.springframework.security.oauth2.server.authorization.token.DelegatingOAuth2TokenGenerator
import org.springframework.security.oauth2.server.authorization.token.JwtEncodingContext
import org.springframework.security.oauth2.server.authorization.token.JwtGenerator
import org.springframework.security.oauth2.server.authorization.token.OAuth2AccessTokenGenerator
import org.springframework.security.oauth2.server.authorization.token.OAuth2RefreshTokenGenerator
import org.springframework.security.oauth2.server.authorization.token.OAuth2TokenCustomizer
import org.springframework.security.oauth2.server.authorization.token.OAuth2TokenGenerator
import org.springframework.security.web.DefaultRedirectStrategy
import org.springframework.security.web.SecurityFilterChain
import org.springframework.security.web.authentication.HttpStatusEntryPoint
import org.springframework.security.web.authentication.LoginUrlAuthenticationEntryPoint
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter
import org.springframework.security.web.authentication.preauth.AbstractPreAuthenticatedProcessingFilter
import org.springframework.security.web.authentication.rememberme.RememberMeAuthenticationFilter
import org.springframework.security.web.servlet.util.matcher.PathPatternRequestMatcher
import org.springframework.security.web.session.InvalidSessionStrategy
import org.springframework.security.web.session.RequestedUrlRedirectInvalidSessionStrategy
import org.springframework.security.web.util.matcher.MediaTypeRequestMatcher
import org.springframework.security.web.util.matcher.OrRequestMatcher
import org.springframework.security.web.util.matcher.RequestMatcher
import org.springframework.security.web.access.intercept.RequestAuthorizationContext
import org.springframework.web.filter.GenericFilterBean

/**
 * Depends on the liquibase bean, so the database writes in registeredClientRepository happen only
 * after that bean exists.
 */
@DependsOn("liquibase")
@RefreshScope
@Configuration
@EnableWebSecurity
class SecurityConfig(
    private val justAuthProvider: JustAuthenticationProvider,
    val totpAuthenticationManager: TOTPAuthenticationManager
) {

    /**
     * Builds a ProviderManager from the HttpSecurity's shared builder, which tries
     * justAuthProvider first and the TOTP manager second. Setting the parent to null means there
     * is no fallback manager when neither provider accepts the token.
     */
    @Bean
    fun authManager(http: HttpSecurity): AuthenticationManager {
        val authenticationManagerBuilder = http.getSharedObject(AuthenticationManagerBuilder::class.java)
        authenticationManagerBuilder.parentAuthenticationManager(null)
            .authenticationProvider(justAuthProvider)
            .authenticationProvider(totpAuthenticationManager)
        return authenticationManagerBuilder.build()
    }

    /**
     * Publishes failed TOTP checks as bad-credentials events.
     */
    @Bean
    fun authenticationEventPublisher(): AuthenticationEventPublisher {
        val eventPublisher = DefaultAuthenticationEventPublisher()
        // Without this entry the publisher has no event for TOTPAuthenticationException and
        // publishes nothing when it is thrown.
        eventPublisher.setAdditionalExceptionMappings(
            mapOf(TOTPAuthenticationException::class.java to AuthenticationFailureBadCredentialsEvent::class.java)
        )
        return eventPublisher
    }

    /**
     * Order 1 makes this chain match before the default chain. applyDefaultSecurity limits its
     * request matcher to the authorization server endpoints, so every other request falls through
     * to the order-2 chain.
     */
    @Bean
    @Order(1)
    fun authorizationServerSecurityFilterChain(
        http: HttpSecurity,
        registeredClientRepository: RegisteredClientRepository,
        justTokenGenerator: OAuth2TokenGenerator<out OAuth2Token>,
        jwkSource: JWKSource<SecurityContext>,
        rememberMeServices: TOTPAwareRememberMeService,
        authorizationService: Oauth2AuthorizationService,
        trustedDeviceAuthenticationHandler: TrustedDeviceAuthenticationHandler,
        justAuthenticationProvider: JustAuthenticationProvider,
        @Value("\${just.common.system.domainprefix}") systemDomainPrefix: String
    ): SecurityFilterChain {
        // Set before the defaults are applied, so the authorization server configurers pick up
        // this key source for the JWK set endpoint and for token signing.
        http.setSharedObject(JWKSource::class.java,  jwkSource)
        OAuth2AuthorizationServerConfiguration.applyDefaultSecurity(http)
        // Each customizer replaces or extends one endpoint's default behaviour: OIDC logout gets a
        // custom response handler, client authentication also accepts the mobile refresh-token
        // form, the authorization endpoint gets a custom success handler, and the token endpoint
        // gets the password grant. The last call makes every grant issue tokens through
        // justTokenGenerator.
        http.getConfigurer(OAuth2AuthorizationServerConfigurer::class.java)
            .oidc { oidc: OidcConfigurer ->
                    oidc.logoutEndpoint { l: OidcLogoutEndpointConfigurer ->
                        l.logoutResponseHandler(
                            LogoutSuccessHandler(
                                rememberMeServices,
                                systemDomainPrefix
                            )
                        )
                    }
            }
            .clientAuthentication { clientAuthentication:
                                    OAuth2ClientAuthenticationConfigurer ->
                clientAuthentication.authenticationConverter(MobileClientRefreshTokenAuthenticationConverter())
                .authenticationProvider(MobileClientRefreshTokenAuthenticationProvider(registeredClientRepository))

            }
            .authorizationEndpoint {
                    it.authorizationResponseHandler(
                        InvalidateSessionAndAddTrustedDeviceAndRedirectHandler(
                            trustedDeviceAuthenticationHandler
                        )
                    )
                }
            .tokenEndpoint {
                    // The password grant shares the same user provider, authorization store and
                    // token generator as the rest of the server, so its tokens carry the same
                    // claims.
                    it.accessTokenRequestConverter(OAuth2PasswordGrantAuthenticationConverter())
                    .authenticationProvider(
                        OAuth2PasswordGrantAuthenticationProvider(
                            justAuthenticationProvider,
                            authorizationService,
                            justTokenGenerator
                        )
                    )
            }
            .tokenGenerator(justTokenGenerator)
        // Browsers asking for HTML are redirected to /login and JSON clients get a bare 401. A JWT
        // bearer token on these endpoints is validated with the jwtDecoder bean. NEVER stops
        // Spring Security from creating sessions here, though an existing session is still used.
        http.exceptionHandling { exceptions: ExceptionHandlingConfigurer<HttpSecurity> ->
            this.configureExceptionHandling(
                exceptions
            )
        }
            .oauth2ResourceServer { resourceServer: OAuth2ResourceServerConfigurer<HttpSecurity> ->
                resourceServer.jwt(
                    Customizer.withDefaults()
                )
            }
            .sessionManagement { it.sessionCreationPolicy(SessionCreationPolicy.NEVER) }
            .exceptionHandling { it.accessDeniedHandler(TotpAwareAccessDeniedHandler()) }
        return http.build()
    }

    /**
     * Adds the JWT cookie to the response for matching requests. It runs after the remember-me
     * filter, so a login restored from the remember-me cookie already counts.
     */
    class AddJustIdCookieFilter(
        val requestMatcher: RequestMatcher,
        val jwtService: JWTService
    ) : GenericFilterBean() {
        override fun doFilter(request: ServletRequest, response: ServletResponse, chain: FilterChain) {
            if (requestMatcher.matches(request as HttpServletRequest)) {
                val authentication = SecurityContextHolder.getContext().authentication
                // A null authentication fails this type check, so requests with no login yet pass
                // through without a cookie.
                if (authentication is AbstractAuthenticationToken) {
                    jwtService.addJwtCookie(authentication, response as HttpServletResponse)
                }
            }
            // The chain always continues, whether or not a cookie was added.
            chain.doFilter(request, response)
        }
    }


    /**
     * Catches every request that the order-1 chain did not match.
     */
    @Bean
    @Order(2)
    fun defaultSecurityFilterChain(
        http: HttpSecurity,
        @Value("\${just.common.system.domainprefix}") systemDomainPrefix: String,
        rememberMeServices: TOTPAwareRememberMeService,
        jwtVerifier: JwtVerifier,
        totpAuthenticationService: TOTPAuthenticationService,
        totpAuthenticationSuccessHandler: TOTPAuthenticationSuccessHandler,
        jwtService: JWTService
    ): SecurityFilterChain {
        val pathPatternRequestMatcher = PathPatternRequestMatcher.withDefaults()
        // The same provider setup as the authManager bean, built against this chain's HttpSecurity
        // and reused by the TOTP login filter below.
        val authenticationManager = authManager(http)
        // The first matching rule wins, so the public paths must come first. /api/jwt accepts a
        // remember-me login, while anyRequest's fullyAuthenticated rejects one, so those requests
        // need a fresh login.
        http.authorizeHttpRequests {
            it.requestMatchers(*UNAUTHORIZED_PATHS).permitAll()
            it.requestMatchers("/totp/**").access(mfaAuthenticated())
            it.requestMatchers("/api/jwt").authenticated()
            it.anyRequest().fullyAuthenticated()
        }
            .formLogin { formLogin -> formLogin.loginPage("/login").permitAll() }
            .authenticationManager(authenticationManager)
            .csrf { csrf -> csrf.ignoringRequestMatchers(*UNAUTHORIZED_PATHS) }
            .sessionManagement { session -> session.sessionCreationPolicy(SessionCreationPolicy.NEVER).invalidSessionStrategy(invalidSessionStrategy()) }
            .rememberMe { remember -> remember.rememberMeServices(rememberMeServices) }
        // The JwtFilter is placed after the pre-authentication filter and is told to require
        // cookie verification only on /api/jwt and /login.
        val filter = JwtFilter(jwtVerifier, systemDomainPrefix)
        http.addFilterAfter(
            filter.applyRequireCookieVerificationMatcher(
                OrRequestMatcher(
                    pathPatternRequestMatcher.matcher("/api/jwt"),
                    pathPatternRequestMatcher.matcher("/login")
                )
            ), AbstractPreAuthenticatedProcessingFilter::class.java
        ).addFilterAt(
            TOTPAwareUsernamePasswordAuthenticationFilter(
                totpAuthenticationService,
                authenticationManager,
                totpAuthenticationSuccessHandler,
                rememberMeServices
            ),
            UsernamePasswordAuthenticationFilter::class.java
        )
        http
            .addFilterAfter(
                AddJustIdCookieFilter(
                    pathPatternRequestMatcher.matcher("/api/jwt"),
                    jwtService
                ),
                RememberMeAuthenticationFilter::class.java
            )
            .exceptionHandling { exceptions -> this.configureExceptionHandling(exceptions) }
        return http.build()
    }

    /**
     * Chooses the entry point by the request's media type. HTML requests are redirected to /login,
     * and JSON requests get 401 with no redirect. Both chains use this setup.
     */
    private fun configureExceptionHandling(
        exceptions: ExceptionHandlingConfigurer<HttpSecurity>
    ): ExceptionHandlingConfigurer<HttpSecurity> {
        return exceptions
            .defaultAuthenticationEntryPointFor(
                LoginUrlAuthenticationEntryPoint("/login"),
                MediaTypeRequestMatcher(MediaType.TEXT_HTML)
            )
            .defaultAuthenticationEntryPointFor(
                HttpStatusEntryPoint(HttpStatus.UNAUTHORIZED),
                MediaTypeRequestMatcher(MediaType.APPLICATION_JSON)
            )
    }

    /**
     * When a request carries an unknown session id, it is redirected back to the URL it asked for.
     * Because the redirect is context-relative, that URL is resolved under the application's
     * context path.
     */
    private fun invalidSessionStrategy(): InvalidSessionStrategy {
        val invalidSessionStrategy = RequestedUrlRedirectInvalidSessionStrategy()
        val redirectStrategy = DefaultRedirectStrategy()
        redirectStrategy.setContextRelative(true)
        invalidSessionStrategy.setRedirectStrategy(redirectStrategy)
        return invalidSessionStrategy
    }

    @Bean
    fun mfaAuthenticated(): AuthorizationManager<RequestAuthorizationContext> {
        // Grants access only when the current authentication is a TOTPAuthentication. A
        // password-only login, or a null result from the supplier, gets a negative decision. The
        // supplier itself is asserted non-null with !!.
        return AuthorizationManager<RequestAuthorizationContext> { authentication: Supplier<Authentication?>?, requestContext: RequestAuthorizationContext? ->  AuthorizationDecision(authentication!!.get() is TOTPAuthentication) }
    }

    /**
     * The key "just" goes into every remember-me token. The cookie and the login form parameter
     * are both named "remember". The secure flag means browsers send the cookie only over HTTPS,
     * and each token stays valid for 30 days.
     */
    @Bean
    fun rememberMeServices(rememberMeTokenRepository: RememberMeTokenRepository, userDetailService: JustUserDetailService): TOTPAwareRememberMeService {
        val service = TOTPAwareRememberMeService("just", userDetailService, rememberMeTokenRepository)
        service.setCookieName("remember")
        service.setParameter("remember")
        service.setUseSecureCookie(true)
        service.setTokenValiditySeconds(THIRTY_DAYS_IN_SECONDS)
        return service
    }

    /**
     * DelegatingOAuth2TokenGenerator asks each generator in turn and returns the first non-null
     * token. JwtGenerator handles JWT-format access tokens and ID tokens,
     * OAuth2AccessTokenGenerator handles reference-format access tokens, and the mobile refresh
     * generator is reached only when the standard refresh generator returns null. RefreshScope
     * rebuilds this bean, including its encoder over jwkSource, on a context refresh.
     */
    @RefreshScope
    @Bean
    fun justTokenGenerator(
        jwkSource: JWKSource<SecurityContext>
    ): OAuth2TokenGenerator<out OAuth2Token> {
        val jwtGenerator = JwtGenerator(NimbusJwtEncoder(jwkSource))
        // For a JustUser principal, the profile claim is always added and the tenant claim only
        // when tenantId is set. For example, a user whose tenantId is null gets a token with the
        // profile claim alone.
        val customizer = OAuth2TokenCustomizer { context: JwtEncodingContext ->
            val principal = context.getPrincipal<AbstractAuthenticationToken>().principal
            if (principal is JustUser) {
                if (principal.tenantId != null) {
                    context.claims.claim(TenantId.jsonKey, principal.tenantId.toTypedString())
                }
                context.claims.claim(ProfileId.jsonKey, principal.profileId.toTypedString())
            }
        }
        jwtGenerator.setJwtCustomizer(customizer)
        val accessTokenGenerator = OAuth2AccessTokenGenerator()
        // Same claims as the JWT customizer for JustUser principals. A String principal, as with a
        // client authenticating as itself, has no user, so the tenant is taken from the registered
        // client and is left out when that client has none.
        accessTokenGenerator.setAccessTokenCustomizer { context ->
            val principal: Any? = context.getPrincipal<Authentication>().principal
            if (principal is JustUser) {
                if (principal.tenantId != null) {
                    context.claims.claim(TenantId.jsonKey, principal.tenantId.toTypedString())
                }
                context.claims.claim(ProfileId.jsonKey, principal.profileId.toTypedString())
            } else  if (principal is String) {
                val client: RegisteredClient? = context.get(RegisteredClient::class.java)
                if (client?.tenantId() != null) {
                    context.claims.claim(TenantId.jsonKey, client.tenantId()
                        ?.toTypedString()
                    )
                }
            }
        }
        val refreshTokenGenerator = OAuth2RefreshTokenGenerator()
        val mobileRefreshTokenGenerator = MobileOauth2RefreshTokenGenerator()
        return DelegatingOAuth2TokenGenerator(
            jwtGenerator, accessTokenGenerator, refreshTokenGenerator, mobileRefreshTokenGenerator
        )
    }

    /**
     * Writes the four known OAuth2 clients on every startup. Each is first looked up by client id,
     * and the stored id (or null on a first start) is passed to its factory, so the rebuilt client
     * carries the existing id.
     */
    @Bean("registeredClientRepository")
    fun registeredClientRepository(dataSource: DataSource, justAuthClients: JustOauthClients): RegisteredClientRepository {
        val repository = ExposedRegisteredClientRepository()
        // Registers the data source as Exposed's default database, which the transaction block
        // below depends on.
        Database.connect(dataSource)
        // All four lookups and saves run in one transaction, so a failure in any of them fails the
        // whole block.
        transaction {
            var client = repository.findByClientId(JustOauthClients.JUST_TORO_MOBILE_LOGIN_CLIENT_ID)
            repository.save(justAuthClients.toroMobileLoginClient(client?.id))
            client = repository.findByClientId(JustOauthClients.JUST_TORO_LOGIN_CLIENT_ID)
            repository.save(justAuthClients.toroJustLoginClient(client?.id))
            client = repository.findByClientId(justAuthClients.introspectionClientId)
            repository.save(justAuthClients.gatewayIntrospectionClient(client?.id))
            client = repository.findByClientId(JustOauthClients.SWAGGER_CLIENT_ID)
            repository.save(justAuthClients.swaggerClient(client?.id))
        }
        return repository
    }

    /**
     * Uses the same JWK source that signs tokens, so JWTs issued by this server pass the
     * resource-server check on the order-1 chain.
     */
    @RefreshScope
    @Bean
    fun jwtDecoder(jwkSource: JWKSource<SecurityContext>): JwtDecoder {
        return OAuth2AuthorizationServerConfiguration.jwtDecoder(jwkSource)
    }

    @Bean
    fun authorizationServerSettings(): AuthorizationServerSettings {
        // No issuer is configured, so the authorization server resolves it from each incoming
        // request, and all endpoint paths keep their defaults.
        return AuthorizationServerSettings.builder()
            .build()
    }

    @Bean
    fun passwordEncoder(): PasswordEncoder {
        // DelegatingPasswordEncoder prefixes new hashes with {bcrypt} and, when matching, picks
        // the encoder by the stored prefix. A stored hash whose prefix is not in this map fails to
        // match.
        val defaultEncoding = "bcrypt"
        val encoders =
            HashMap<String, PasswordEncoder>()
        // Uses the $2b variant with cost 12, which means 2^12 = 4096 key-expansion rounds per
        // hash.
        encoders[defaultEncoding] =
            BCryptPasswordEncoder(BCryptPasswordEncoder.BCryptVersion.`$2B`, TORO_BCRYPT_STRENGTH)
        return DelegatingPasswordEncoder(defaultEncoding, encoders)
    }


    companion object {
        /**
         * These paths are used both as permitAll rules and as CSRF exemptions in the default
         * chain.
         */
        private val UNAUTHORIZED_PATHS =
            arrayOf(
                "/oauth2/token/**",
                "/internal/**",
                "/error",
                "/images/**",
                "/account/**",
                "/registration/**",
                "/about/**"
            )
        private const val TORO_BCRYPT_STRENGTH = 12

        private const val KEY_SIZE = 2048

        /**
         * 30 days × 24 hours × 3600 seconds = 2,592,000.
         */
        private const val THIRTY_DAYS_IN_SECONDS = 2592000

        /**
         * Creates a fresh 2048-bit RSA key pair on each call. The checked NoSuchAlgorithmException
         * is rethrown as an unchecked IllegalStateException, so callers need no try block.
         */
        fun generateRsaKey(): KeyPair {
            try {
                val keyPairGenerator = KeyPairGenerator.getInstance("RSA")
                keyPairGenerator.initialize(KEY_SIZE)
                return keyPairGenerator.generateKeyPair()
            } catch (e: NoSuchAlgorithmException) {
                throw IllegalStateException(e)
            }
        }

    }
}
