/*
 * Declares a contract that turns objects into a result of type R. The default examine(Examinable)
 * takes the object's name and property stream and passes both to the two-argument overload. The
 * per-type overloads cover single property values: every primitive, every primitive array (which
 * may be null), strings and arbitrary objects.
 */
package com.dalnenex.smpregions.libs.kyori.examination;

import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An examiner is capable of decomposing objects to obtain name value relationships.
 *
 * @param <R> return type captured from the examination
 */
public interface Examiner<R> {
  @NotNull
  default R examine(final @NotNull Examinable examinable) {
    // Delegating here means an implementer only has to write the name-plus-properties form to
    // handle any Examinable. The stream is passed on without being read.
    return this.examine(examinable.examinableName(), examinable.examinableProperties());
  }

  @NotNull
  R examine(final @NotNull String name, final @NotNull Stream<? extends ExaminableProperty> properties);

  /**
   * This is the fallback for values with no dedicated overload. Null is accepted here, in the
   * String form and in every array form.
   */
  @NotNull
  R examine(final @Nullable Object value);
  @NotNull R examine(final boolean value);
  @NotNull R examine(final boolean@Nullable[]values);
  @NotNull R examine(final byte value);
  @NotNull R examine(final byte@Nullable[]values);
  @NotNull R examine(final char value);
  @NotNull R examine(final char@Nullable[]values);
  @NotNull R examine(final double value);
  @NotNull R examine(final double@Nullable[]values);
  @NotNull R examine(final float value);
  @NotNull R examine(final float@Nullable[]values);
  @NotNull R examine(final int value);
  @NotNull R examine(final int@Nullable[]values);
  @NotNull R examine(final long value);
  @NotNull R examine(final long@Nullable[]values);
  @NotNull R examine(final short value);
  @NotNull R examine(final short@Nullable[]values);
  @NotNull R examine(final @Nullable String value);
}
