/* Non-null marker used by AudioRecorder's callbacks; it carries no behaviour. */
package checks

annotation class NotNullAnnotation
