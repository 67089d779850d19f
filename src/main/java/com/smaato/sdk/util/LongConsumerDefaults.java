package com.smaato.sdk.util;

public final class LongConsumerDefaults {
    public static LongConsumer andThen(LongConsumer after, LongConsumer consumer) {
        Objects.requireNonNull(consumer);
        // The argument named after runs first, then consumer, each with the same value.
        return (long t) -> {
            after.accept(t);
            consumer.accept(t);
        };
    }
}
