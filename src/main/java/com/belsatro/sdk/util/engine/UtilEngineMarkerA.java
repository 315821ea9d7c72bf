/*
 * Empty abstract class with no fields, methods or constructors declared.
 */
package com.belsatro.sdk.util.engine;

abstract public class UtilEngineMarkerA {}
