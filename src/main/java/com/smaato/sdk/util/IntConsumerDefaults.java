package com.smaato.sdk.util;

public final class IntConsumerDefaults {
    public static IntConsumer andThen(IntConsumer consumer, IntConsumer after) {
        Objects.requireNonNull(after);
        // consumer runs first, then after, each with the same value.
        return (int t) -> {
            consumer.accept(t);
            after.accept(t);
        };
    }
}
