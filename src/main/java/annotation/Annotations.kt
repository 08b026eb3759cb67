/* Nullable marker used by BtMsgReceiverHandler's handlers; it carries no behaviour. */
package annotation

annotation class NullableAnnotation
