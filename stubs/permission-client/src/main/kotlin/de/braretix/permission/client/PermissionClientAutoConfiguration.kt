// Stand-in for the maker's de.braretix.permission.client library, written from its callers in this project.
package de.braretix.permission.client

import de.braretix.permission.client.rest.PermissionRequestConnector
import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.autoconfigure.AutoConfiguration
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean
import org.springframework.context.annotation.Bean

@AutoConfiguration
class PermissionClientAutoConfiguration {

    /**
     * just.permission.grants lists the grants separated by ';', since a typed id holds a comma.
     */
    @Bean
    @ConditionalOnMissingBean
    fun permissionRequestConnector(@Value("\${just.permission.grants:}") grants: String) =
        PermissionRequestConnector(grants.split(';'))
}
