package com.smaato.sdk.util;

public final class DoubleConsumerDefaults {
    public static DoubleConsumer andThen(DoubleConsumer consumer, DoubleConsumer after) {
        Objects.requireNonNull(after);
        // consumer runs first, then after, each with the same value.
        return (double t) -> {
            consumer.accept(t);
            after.accept(t);
        };
    }
}
