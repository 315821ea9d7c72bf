/*
 * Empty abstract class with no fields, methods or constructors declared.
 */
package com.belsatro.sdk.util.engine;

public abstract class UtilEngineMarkerC { }
