/**
 * Makes every type in this package non-null by default under JSpecify.
 */
@NullMarked
package com.dalnenex.smpregions.libs.kyori.option.value;

import org.jspecify.annotations.NullMarked;
