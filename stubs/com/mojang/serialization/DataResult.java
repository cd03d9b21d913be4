// Stand-in for DataFixerUpper's DataResult (a value or an error message).
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * A result is either Success with a value or Error with a lazily built message. map and flatMap
 * run only on Success, and an Error passes its supplier on unchanged. Unlike the library, an Error
 * here carries no partial value.
 */
public sealed interface DataResult<R> {
    static <R> DataResult<R> success(R result) {
        return new Success<>(result);
    }

    static <R> DataResult<R> error(Supplier<String> message) {
        return new Error<>(message);
    }

    Optional<R> result();

    Optional<Error<R>> error();

    <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> function);

    default <T> DataResult<T> map(Function<? super R, ? extends T> function) {
        return this.flatMap(value -> success(function.apply(value)));
    }

    default R getOrThrow() {
        return this.result().orElseThrow(() -> new IllegalStateException(this.error().orElseThrow().message()));
    }

    record Success<R>(R value) implements DataResult<R> {
        @Override
        public Optional<R> result() {
            return Optional.of(this.value);
        }

        @Override
        public Optional<Error<R>> error() {
            return Optional.empty();
        }

        @Override
        public <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> function) {
            return function.apply(this.value);
        }
    }

    record Error<R>(Supplier<String> messageSupplier) implements DataResult<R> {
        public String message() {
            return this.messageSupplier.get();
        }

        @Override
        public Optional<R> result() {
            return Optional.empty();
        }

        @Override
        public Optional<Error<R>> error() {
            return Optional.of(this);
        }

        @Override
        public <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> function) {
            return new Error<>(this.messageSupplier);
        }
    }
}
