/*
 * Builds the shared base settings for this service's Kafka consumers: broker addresses from
 * spring.kafka.bootstrap-servers, error-handling wrappers around key and value deserializers, and
 * earliest offset reset, to which each caller adds its own group id and delegate deserializers.
 */
package de.braretix.authorization.kafka

import org.apache.kafka.clients.consumer.ConsumerConfig
import org.springframework.beans.factory.annotation.Value
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.DependsOn
import org.springframework.kafka.annotation.EnableKafka
import org.springframework.kafka.support.serializer.ErrorHandlingDeserializer

@Configuration
@EnableKafka
@DependsOn("liquibase")
class KafkaConsumerConfiguration(
        @Value("\${spring.kafka.bootstrap-servers}")
        private val bootstrapServers: String
) {

    companion object {
        /**
         * Retry count and pause in milliseconds for a FixedBackOff: one retry after 1000 ms, so a
         * failing record gets two attempts in total.
         */
        const val BACKOFF_RETRY = 1L
        const val BACKOFF_INTERVAL = 1000L
    }

    /**
     * A fresh map is built on each call, so a caller can add entries without changing another
     * consumer's settings.
     */
    fun defaultConsumerConfig(): MutableMap<String, Any> {
        return hashMapOf<String, Any>(
                Pair(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers),
                Pair(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, ErrorHandlingDeserializer::class.java),
                Pair(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, ErrorHandlingDeserializer::class.java),

                // Read from earliest message when new consumer group
                Pair(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest"),
        )
    }
}
