/* Non-null marker on the decompiled enums' getters and fields; it carries no behaviour. */
package vr

annotation class k_2
