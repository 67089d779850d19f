package com.smaato.sdk.util;

public final class LongConsumerDefaults {
    public static LongConsumer andThen(LongConsumer consumer, LongConsumer after) {
        Objects.requireNonNull(after);
        // consumer runs first, then after, each with the same value.
        return (long t) -> {
            consumer.accept(t);
            after.accept(t);
        };
    }
}
