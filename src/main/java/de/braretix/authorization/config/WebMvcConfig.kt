/*
 * Adds MVC hooks for typed ids and the authorization context. The two string converters let
 * handler parameters such as path variables or request parameters bind to TenantId and ProfileId.
 * AuthorizationContextResolver joins the handler argument resolvers.
 */
package de.braretix.authorization.config

import com.fasterxml.jackson.databind.Module
import de.braretix.authorization.id.ItemIdSerializer
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.format.FormatterRegistry
import org.springframework.web.method.support.HandlerMethodArgumentResolver
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer

@Configuration
class WebMvcConfig: WebMvcConfigurer {

    override fun addFormatters(registry: FormatterRegistry) {
        registry.addConverter(StringToTenantIdConverter())
        registry.addConverter(StringToProfileIdConverter())
    }

    override fun addArgumentResolvers(argumentResolvers: MutableList<HandlerMethodArgumentResolver>) {
        // Custom resolvers added here are consulted after Spring's built-in ones. A parameter type
        // that a built-in resolver already supports never reaches this one.
        argumentResolvers.add(AuthorizationContextResolver())
    }

    /**
     * Spring Boot hands Module beans to its ObjectMapper, so answers write ids in their typed form.
     */
    @Bean
    fun itemIdSerializer(): Module = ItemIdSerializer
}
