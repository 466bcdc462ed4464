/*
 * Declares an empty class with no fields or methods.
 */
package com.brinedor.listener;

public class Listener {
}
