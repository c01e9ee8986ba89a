/*
 * Imports Exposed's Spring auto-configuration and makes it depend on the liquibase bean, so that
 * bean is initialised first.
 */
package de.braretix.authorization.config

import org.jetbrains.exposed.spring.autoconfigure.ExposedAutoConfiguration
import org.springframework.boot.autoconfigure.ImportAutoConfiguration
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.DependsOn

@Configuration
@DependsOn("liquibase")
@ImportAutoConfiguration(ExposedAutoConfiguration::class)
class ExposedConfig
