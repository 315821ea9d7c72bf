/*
 * Declares an empty public class with no fields or methods.
 */
package com.belsatro.missuniverse;

@SuppressWarnings("unused")
public class DataBindingTriggerClass {
}
