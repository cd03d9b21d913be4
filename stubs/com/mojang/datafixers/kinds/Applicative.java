// Stand-in for DataFixerUpper's Applicative (combines N values of kind F with one function).
package com.mojang.datafixers.kinds;

import java.util.List;
import java.util.function.Function;

public interface Applicative<F extends K1, Mu> {
    <R> App<F, R> apply(Function<Object[], R> function, List<App<F, ?>> args);
}
