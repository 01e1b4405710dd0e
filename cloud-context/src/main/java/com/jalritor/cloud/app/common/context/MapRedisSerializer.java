/*
 * Converts maps to JSON bytes in the given charset (UTF-8 by default) for Redis, and back again.
 * Writing uses fastjson and reading uses a shared Jackson ObjectMapper, so the two libraries must
 * agree on the JSON shape.
 */
package com.jalritor.cloud.app.common.context;

import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Map;

import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.data.redis.serializer.SerializationException;
import org.springframework.util.Assert;

public class MapRedisSerializer implements RedisSerializer<Map> {

    /**
     * Decimal numbers are read back as BigDecimal rather than Double, so a stored 0.1 keeps its
     * exact value. Whole numbers come back as Integer or Long, depending on size.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS, true);

    private final Charset charset;

    /**
     * Creates a new {@link MapRedisSerializer} using {@code UTF-8} as default {@link Charset}.
     */
    public MapRedisSerializer() {
        this(Charset.forName("UTF8"));
    }

    /**
     * Creates a new {@link MapRedisSerializer} using the given {@link Charset}.
     *
     * @param charset must not be {@literal null}.
     */
    public MapRedisSerializer(Charset charset) {
        Assert.notNull(charset, "Charset must not be null!");
        this.charset = charset;
    }

    @Override
    public Map deserialize(byte[] bytes) {
        String value = bytes == null ? null : new String(bytes, charset);
        // Null, empty and blank bytes all mean no value, so a missing hash field reads as null
        // rather than raising an error.
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        try {
            // With this untyped mapping, Jackson turns nested JSON objects into maps and arrays
            // into lists.
            return MAPPER.readValue(value, Map.class);
        } catch (IOException e) {
            throw new SerializationException("Could not read JSON: " + e.getMessage(), e);
        }
    }

    @Override
    public byte[] serialize(Map value) {
        // Only the map's JSON text is stored, with no type information, so deserialize can only
        // rebuild a plain Map.
        String string = JSONObject.toJSONString(value);
        return string == null ? null : string.getBytes(charset);
    }
}
