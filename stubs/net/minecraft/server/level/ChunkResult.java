// Stand-in for Minecraft's ChunkResult.
package net.minecraft.server.level;

public interface ChunkResult<T> {
    static <R> ChunkResult<R> of(R value) {
        return new Success<>(value);
    }

    static <R> ChunkResult<R> error(String error) {
        return new Fail<>(error);
    }

    default boolean isSuccess() {
        return this instanceof Success;
    }

    default String getError() {
        return this instanceof Fail<T> fail ? fail.error() : null;
    }

    record Success<T>(T value) implements ChunkResult<T> {
    }

    record Fail<T>(String error) implements ChunkResult<T> {
    }
}
