/*
 * Final, package-private class with no fields or methods declared.
 */
package com.belravan.afp;

final class DestructionManager {
}
