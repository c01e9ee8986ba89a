/*
 * Wires the listener container factory for tenant records. It takes the base consumer settings,
 * fills in the group id and the real key and value deserializers behind the error-handling
 * wrappers, and adds an error handler with a fixed backoff. The tenant listener finds this factory
 * by its bean name, tenantListenerContainerFactory.
 */
package de.braretix.authorization.kafka.tenant

import de.braretix.authorization.id.TenantId
import de.braretix.authorization.kafka.KafkaConsumerConfiguration
import org.apache.kafka.clients.consumer.ConsumerConfig
import org.apache.kafka.common.serialization.StringDeserializer
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.kafka.annotation.EnableKafka
import org.springframework.kafka.config.ConcurrentKafkaListenerContainerFactory
import org.springframework.kafka.config.KafkaListenerContainerFactory
import org.springframework.kafka.core.DefaultKafkaConsumerFactory
import org.springframework.kafka.listener.ConcurrentMessageListenerContainer
import org.springframework.kafka.listener.DefaultErrorHandler
import org.springframework.kafka.support.serializer.ErrorHandlingDeserializer
import org.springframework.util.backoff.FixedBackOff

@Configuration
@EnableKafka
class KafkaTenantConfiguration(
        private val kafkaConsumerConfiguration: KafkaConsumerConfiguration,
) {

    @Bean
    fun tenantListenerContainerFactory(): KafkaListenerContainerFactory<ConcurrentMessageListenerContainer<String, TenantId>> {

        val factory = ConcurrentKafkaListenerContainerFactory<String, TenantId>()
        factory.consumerFactory = DefaultKafkaConsumerFactory(
                consumerConfig()
        )
        // A record whose listener throws is retried once after one second, then
        // DefaultErrorHandler's default recoverer logs it and moves on; a DeserializationException
        // counts as non-retryable by default and goes straight to that recoverer.
        factory.setCommonErrorHandler(
                DefaultErrorHandler(
                        FixedBackOff(
                                KafkaConsumerConfiguration.BACKOFF_INTERVAL,
                                KafkaConsumerConfiguration.BACKOFF_RETRY
                        )
                )
        )

        return factory
    }

    private fun consumerConfig(): MutableMap<String, Any> {
        val configProps: MutableMap<String, Any> = kafkaConsumerConfiguration.defaultConsumerConfig()

        // A new group starts at the earliest offset, per the base settings, so a fresh deployment
        // with this group id reads the whole topic.
        configProps[ConsumerConfig.GROUP_ID_CONFIG] = "just.auth-service.tenantConsumer"
        // ErrorHandlingDeserializer looks up its delegates under these two keys; without them it
        // has no deserializer to call.
        configProps[ErrorHandlingDeserializer.KEY_DESERIALIZER_CLASS] = StringDeserializer::class.java
        configProps[ErrorHandlingDeserializer.VALUE_DESERIALIZER_CLASS] = KafkaTenantDeserializer::class.java

        return configProps
    }
}
