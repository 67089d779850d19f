package com.smaato.sdk.util;

public final class IntConsumerDefaults {
    public static IntConsumer andThen(IntConsumer after, IntConsumer consumer) {
        Objects.requireNonNull(consumer);
        // The argument named after runs first, then consumer, each with the same value.
        return (int t) -> {
            after.accept(t);
            consumer.accept(t);
        };
    }
}
