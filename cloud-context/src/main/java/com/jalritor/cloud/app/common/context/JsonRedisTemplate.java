/*
 * Primary RedisTemplate bean that stores keys and hash fields as plain strings, and values and
 * hash values as JSON through MapRedisSerializer. CloudContext uses this setup for its per-context
 * hashes. Values passed in must be Maps, and each stored attribute comes back as a Map, as
 * CloudContext.currentUser and CloudContextUtil expect.
 */
package com.jalritor.cloud.app.common.context;


import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ser.BeanPropertyFilter;
import com.fasterxml.jackson.databind.ser.FilterProvider;
import com.fasterxml.jackson.databind.ser.PropertyFilter;

import java.util.Map;

import org.springframework.context.annotation.Primary;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;
import org.springframework.stereotype.Component;

@Primary
@Component
public class JsonRedisTemplate extends RedisTemplate<String, Object> {

    public JsonRedisTemplate(RedisConnectionFactory redisConnectionFactory) {
        ObjectMapper mapper = new ObjectMapper();
        mapper.setFilterProvider(new FilterProvider() {
            @Override
            public BeanPropertyFilter findFilter(Object filterId) {
                return null;
            }

            @Override
            public PropertyFilter findPropertyFilter(Object filterId, Object valueToFilter) {
                return null;
            }
        });


        RedisSerializer<Map> jsonSerializer = new MapRedisSerializer();
        RedisSerializer<String> stringSerializer = new StringRedisSerializer();

        // String serializers let the context id be used directly, as readable text, for the Redis
        // key.
        this.setKeySerializer(stringSerializer);
        this.setValueSerializer(jsonSerializer);
        this.setHashKeySerializer(stringSerializer);
        this.setHashValueSerializer(jsonSerializer);

        this.setConnectionFactory(redisConnectionFactory);
    }
}
