/* Nullable marker used by AudioRecorder's callbacks; it carries no behaviour. */
package nullability

annotation class NullableAnnotation
