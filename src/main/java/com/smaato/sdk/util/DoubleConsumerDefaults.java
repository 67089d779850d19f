package com.smaato.sdk.util;

public final class DoubleConsumerDefaults {
    public static DoubleConsumer andThen(DoubleConsumer after, DoubleConsumer consumer) {
        Objects.requireNonNull(consumer);
        // The argument named after runs first, then consumer, each with the same value.
        return (double t) -> {
            after.accept(t);
            consumer.accept(t);
        };
    }
}
