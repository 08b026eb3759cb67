/*
 * Marker annotations that the views, Config and AudioPlayer put on parameters and methods: nullable
 * (p0_2, NullableAttrAnnotation), non-null (n0_2, NonNullAnnotation) and colour int (l_2,
 * ColorAnnotation). They carry no behaviour.
 */
package j

annotation class p0_2
annotation class l_2
annotation class n0_2
annotation class ColorAnnotation
annotation class NullableAttrAnnotation
annotation class NonNullAnnotation
