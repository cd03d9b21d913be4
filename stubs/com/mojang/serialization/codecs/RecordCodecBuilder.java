// Stand-in for DataFixerUpper's RecordCodecBuilder (record codecs from named fields and a constructor).
package com.mojang.serialization.codecs;

import com.mojang.datafixers.Products;
import com.mojang.datafixers.kinds.App;
import com.mojang.datafixers.kinds.Applicative;
import com.mojang.datafixers.kinds.K1;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import java.util.List;
import java.util.function.Function;

/**
 * Each builder pairs a getter with a field's MapCodec, and group bundles the builders.
 * Instance.apply merges them into one builder whose codec writes the fields in order through their
 * getters and reads them into the constructor's array. create turns that builder into a Codec.
 */
public final class RecordCodecBuilder<O, F> implements App<RecordCodecBuilder.Mu<O>, F> {
    private final Function<O, F> getter;
    private final MapCodec<F> codec;

    private RecordCodecBuilder(Function<O, F> getter, MapCodec<F> codec) {
        this.getter = getter;
        this.codec = codec;
    }

    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> codec) {
        return new RecordCodecBuilder<>(getter, codec);
    }

    public static <O> Codec<O> create(Function<Instance<O>, ? extends App<Mu<O>, O>> builder) {
        return unbox(builder.apply(new Instance<>())).codec.codec();
    }

    public static <O, F> RecordCodecBuilder<O, F> unbox(App<Mu<O>, F> box) {
        return (RecordCodecBuilder<O, F>) box;
    }

    private <T> DataResult<T> encodeField(O record, DynamicOps<T> ops, T map) {
        return this.codec.encode(this.getter.apply(record), ops, map);
    }

    public static final class Mu<O> implements K1 {
    }

    public static final class Instance<O> implements Applicative<Mu<O>, Instance<O>> {
        public <T1, T2> Products.P2<Mu<O>, T1, T2> group(App<Mu<O>, T1> t1, App<Mu<O>, T2> t2) {
            return new Products.P2<>(t1, t2);
        }

        public <T1, T2, T3> Products.P3<Mu<O>, T1, T2, T3> group(
                App<Mu<O>, T1> t1, App<Mu<O>, T2> t2, App<Mu<O>, T3> t3) {
            return new Products.P3<>(t1, t2, t3);
        }

        public <T1, T2, T3, T4, T5, T6> Products.P6<Mu<O>, T1, T2, T3, T4, T5, T6> group(
                App<Mu<O>, T1> t1, App<Mu<O>, T2> t2, App<Mu<O>, T3> t3,
                App<Mu<O>, T4> t4, App<Mu<O>, T5> t5, App<Mu<O>, T6> t6) {
            return new Products.P6<>(t1, t2, t3, t4, t5, t6);
        }

        /** The record's fields, encoded in order and decoded into the constructor's arguments. */
        @Override
        @SuppressWarnings("unchecked")
        public <R> App<Mu<O>, R> apply(Function<Object[], R> constructor, List<App<Mu<O>, ?>> args) {
            List<RecordCodecBuilder<O, ?>> fields = args.stream().<RecordCodecBuilder<O, ?>>map(RecordCodecBuilder::unbox).toList();
            return new RecordCodecBuilder<O, R>(record -> (R) record, new MapCodec<>() {
                @Override
                public <T> DataResult<T> encode(R input, DynamicOps<T> ops, T map) {
                    DataResult<T> result = DataResult.success(map);
                    for (RecordCodecBuilder<O, ?> field : fields) {
                        result = result.flatMap(encoded -> field.encodeField((O) input, ops, encoded));
                    }
                    return result;
                }

                @Override
                public <T> DataResult<R> decode(DynamicOps<T> ops, T map) {
                    Object[] values = new Object[fields.size()];
                    for (int i = 0; i < values.length; i++) {
                        DataResult<?> field = fields.get(i).codec.decode(ops, map);
                        // Stops at the first field that fails and returns only that field's
                        // message, where the library gathers the messages of every failing field.
                        if (field.error().isPresent()) {
                            return DataResult.error(field.error().get().messageSupplier());
                        }
                        values[i] = field.result().orElseThrow();
                    }
                    return DataResult.success(constructor.apply(values));
                }
            });
        }
    }
}
