/*
 * Declares an empty final class that has no fields, methods or constructors of its own.
 */
package com.dalratix.jp.dataviewer;

public final class CipherActivity$$ExternalSyntheticApiModelOutline0 {
}
